package org.zalmero.sign;

import java.awt.image.BufferedImage;

/**
 * Receives the renderings during signing and the result at its end.
 */
public interface SignatureListener {
    void updateRendering(BufferedImage image);

    void signatureFinished(SignatureResult result);
}
