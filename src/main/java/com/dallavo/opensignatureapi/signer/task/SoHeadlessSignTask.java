/*
 * Signs the context's document without a pad and reports the outcome. It reads the stamp image
 * from the stamp meta field, which is looked up by its class name because that field's getType
 * returns exactly that. It then loads and signs the document and hands DONE or FAILED to the
 * listener.
 */
package com.dallavo.opensignatureapi.signer.task;

import com.dallavo.opensignatureapi.signer.SoSignatureData;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.logging.Level;

import org.zalmero.sign.SignatureResult;
import org.zalmero.sign.StampImageMetaInfoField;

/**
 * Signs the document of the context with the configuration's certificate and the stamp image,
 * without a pad.
 */
public class SoHeadlessSignTask extends AbstractSignTask {

	@Override
	public void run() {
		log.fine("run called");
		// Both start as null so the result built after a failure still carries whatever was
		// produced before the exception.
		BufferedImage stamp = null;
		InputStream signedDocument = null;
		try {
			stamp = ((StampImageMetaInfoField) getMeta(StampImageMetaInfoField.class.getName())).getImage();
			loadDoc(context.getDocument());
			signedDocument = signDoc(context, stamp, true);
			state = SignatureResult.State.DONE;
		} catch (Exception e) {
			log.log(Level.SEVERE, "certificate signing failed: " + e.getMessage(), e);
			state = SignatureResult.State.FAILED;
		}
		// This runs on success and on failure alike, and cleanup follows only after the listener
		// has been told.
		listener.signatureFinished(new SignatureResult(state, new SoSignatureData(stamp, null, signedDocument)));
		cleanup();
	}

}
