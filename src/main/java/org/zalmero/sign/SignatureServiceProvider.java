package org.zalmero.sign;

/**
 * Finds signing devices and creates signers for them.
 */
public interface SignatureServiceProvider {
    Signer createSigner();

    Signer createSigner(SigningDevice signingDevice);

    SigningDevice findSigningDevice(String name);

    SigningDevice[] getSigningDevices();
}
