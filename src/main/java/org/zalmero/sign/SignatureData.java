package org.zalmero.sign;

import com.dallavo.opensignatureapi.jna.sopad.BioData;

import java.awt.image.BufferedImage;
import java.io.InputStream;

/**
 * Outputs of one signing: shown image, verification data, signed document and captured points.
 */
public interface SignatureData {
    /**
     * @return The image displayed to the signer in the signature canvas screen.
     */
    BufferedImage getSignatureImage();

    /**
     * @return All the data captured to allow signature verification.
     */
    Signature getSignature();

    /**
     * @return An open stream, ending and closing the operation may be requested, but it is not guaranteed.
     */
    InputStream getSignedDocumentStream();

    /**
     * @return Contains the points captured during the signature, if available.
     */
    BioData getBioData();

}
