/*
 * startSigning takes the context and a listener that receives renderings and then the result. The
 * other methods query support, existing signatures and the device.
 */
package org.zalmero.sign;

import javax.imageio.stream.ImageInputStream;

/**
 * Signs documents on a signing device.
 */
public interface Signer {
    void close();

    Signature[] getSignatures(ImageInputStream documentStream);

    SigningDevice getSigningDevice();

    void startSigning(SignatureContext context, SignatureListener listener);

    boolean isMetaInfoFieldSupported(Class<? extends MetaInfoField> fieldType);

    boolean isSigningSupportedFor(ImageInputStream documentStream);
}
