/*
 * Wraps a signature decorator so it can travel as a meta field. Construction and each getter call
 * write a fine-level log entry.
 */
package com.dallavo.opensignatureapi.signer.meta;

import com.dallavo.opensignatureapi.helpers.SoLogger;
import com.dallavo.opensignatureapi.signer.decorator.SignatureDecorator;

import java.util.logging.Logger;

/**
 * Signature decorator meta data container
 * 
 *
 */
public class SoSignatureDecoratorMeta extends BaseMeta {

	private SignatureDecorator signatureDecorator;
	private Logger log = SoLogger.getLogger(getClass().getName());

	public SoSignatureDecoratorMeta(SignatureDecorator signatureDecorator) {
		// The decorator is dereferenced here to log its class name, so passing null throws a
		// NullPointerException before anything is stored.
		log.fine("new SoSignatureDecoratorMeta: " + signatureDecorator.getClass().getName());
		this.signatureDecorator = signatureDecorator;
	}

	public SignatureDecorator getSignitureDecorator() {
		log.fine("getSignitureDecorator called");
		return signatureDecorator;
	}

}
