package com.dallavo.opensignatureapi.device;

import org.zalmero.sign.Version;

/**
 * A version given as text, e.g. a firmware version.
 */
public class SoVersion implements Version {

    private final String version;

    public SoVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return version;
    }

}
