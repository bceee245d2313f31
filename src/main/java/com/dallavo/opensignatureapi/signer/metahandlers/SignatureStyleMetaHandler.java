/*
 * Reads the signature color from a style meta field, applies it to the bridge of the signer's
 * signing device, and returns the same meta.
 */
package com.dallavo.opensignatureapi.signer.metahandlers;

import com.dallavo.opensignatureapi.bridge.LibraryBridge;
import com.dallavo.opensignatureapi.helpers.SoLogger;

import java.util.logging.Logger;

import org.zalmero.sign.Color;
import org.zalmero.sign.MetaInfoField;
import org.zalmero.sign.SignatureStyleMetaInfoField;
import org.zalmero.sign.Signer;

/**
 * Signature style meta handler
 * 
 *
 */
public class SignatureStyleMetaHandler extends AbstractMetaHandler {

	Logger log = SoLogger.getLogger(this.getClass().getName());
	@Override
	public MetaInfoField handle(Signer signer, MetaInfoField meta) {
		log.fine("SignatureStyleMetaHandler handle");
		// The meta must be a SignatureStyleMetaInfoField, or the cast throws. Its color is already
		// the library type, so it is passed on without wrapping.
		Color color = ((SignatureStyleMetaInfoField)meta).getSignatureColor();
		LibraryBridge.instance(signer.getSigningDevice()).setSignatureColor(color);
		return meta;
	}
	
}
