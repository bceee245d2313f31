/*
 * Applies a colour meta field to the device: handle casts the field to SignatureColor, wraps its
 * AWT colour in the library's own colour type, sends it through the device's LibraryBridge and
 * returns the same meta unchanged.
 */
package com.dallavo.opensignatureapi.signer.metahandlers;

import com.dallavo.opensignatureapi.bridge.LibraryBridge;
import com.dallavo.opensignatureapi.helpers.SoLogger;
import com.dallavo.opensignatureapi.signer.meta.SignatureColor;

import java.awt.Color;
import java.util.logging.Logger;

import org.zalmero.sign.MetaInfoField;
import org.zalmero.sign.Signer;

/**
 * Signature color meta handler
 * 
 *
 */
public class SignatureColorMetaHandler extends AbstractMetaHandler {

	Logger log = SoLogger.getLogger(this.getClass().getName());
	@Override
	public MetaInfoField handle(Signer signer, MetaInfoField meta) {
		log.fine("SignatureColorMetaHandler handle");
		// A meta of any other class fails here with a ClassCastException.
		Color color = ((SignatureColor)meta).getColor();
		LibraryBridge.instance(signer.getSigningDevice()).setSignatureColor(new org.zalmero.sign.Color(color));
		return meta;
	}
	
}
