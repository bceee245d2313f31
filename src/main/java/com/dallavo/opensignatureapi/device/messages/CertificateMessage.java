package com.dallavo.opensignatureapi.device.messages;

import java.io.InputStream;

import org.zalmero.sign.BaseMessage;

/**
 * Carries a certificate for the library bridge to read.
 */
public class CertificateMessage extends BaseMessage {
	private final InputStream inputStream;

	public CertificateMessage(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public InputStream getInputStream() {
		return inputStream;
	}
}
