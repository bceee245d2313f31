package com.dallavo.opensignatureapi.device;

import org.zalmero.sign.Vendor;

/**
 * Vendor of this API and its devices.
 */
public class SoVendor implements Vendor {

    @Override
    public String getName() {
        return "Dallavo";
    }

}
