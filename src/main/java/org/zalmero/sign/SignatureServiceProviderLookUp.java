package org.zalmero.sign;

import com.dallavo.opensignatureapi.NativeServiceProvider;
import com.dallavo.opensignatureapi.helpers.OpenSignatureException;

/**
 * Hands out the default provider: the one that talks to the pads over HID and needs no native
 * library.
 */
public class SignatureServiceProviderLookUp {

    public static SignatureServiceProvider getDefaultSignatureServiceProvider() {
        try {
            return new NativeServiceProvider();
        } catch (OpenSignatureException e) {
            throw new IllegalStateException(e);
        }
    }
}
