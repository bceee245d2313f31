/*
 * Holds the outcome of a signature: the signature image, the signature, the signed document stream
 * and optional biometric data. These are set only through the constructors and read back through
 * getters. The three-argument constructor leaves bioData null, so getBioData returns null for such
 * instances.
 */
package com.dallavo.opensignatureapi.signer;

import com.dallavo.opensignatureapi.helpers.SoLogger;
import com.dallavo.opensignatureapi.jna.sopad.BioData;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.logging.Logger;

import org.zalmero.sign.Signature;
import org.zalmero.sign.SignatureData;

public class SoSignatureData implements SignatureData {
	private BufferedImage signatureImage;
	private Signature signature;
	private InputStream signedDocumentStream;
	private BioData bioData;
	/**
	 * The logger is named after the runtime class, so subclasses log under their own name.
	 */
	private Logger log = SoLogger.getLogger(this.getClass().getName());
	
	public SoSignatureData(BufferedImage signatureImage, Signature signature,
			InputStream signedDocumentStream) {
		super();
		this.log.fine("new SoSignatureData");
		this.signatureImage = signatureImage;
		this.signature = signature;
		this.signedDocumentStream = signedDocumentStream;
	}

	public SoSignatureData(BufferedImage signatureImage, Signature signature,
			InputStream signedDocumentStream, BioData bioData) {
		super();
		this.log.fine("new SoSignatureData");
		this.signatureImage = signatureImage;
		this.signature = signature;
		this.signedDocumentStream = signedDocumentStream;
		// The only place bioData is assigned.
		this.bioData = bioData;
	}
	
	@Override
	public BufferedImage getSignatureImage() {
		this.log.fine("getSignatureImage called");
		return signatureImage;
	}

	@Override
	public Signature getSignature() {
		this.log.fine("getSignature called");
		return signature;
	}

	@Override
	public InputStream getSignedDocumentStream() {
		this.log.fine("getSignedDocumentStream");
		// The same stream object is returned on every call, so a second reader continues from
		// wherever an earlier reader stopped.
		return signedDocumentStream;
	}

	@Override
	public BioData getBioData() {
		return bioData;
	}

}
