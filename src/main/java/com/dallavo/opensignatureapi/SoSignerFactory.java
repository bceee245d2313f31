/*
 * Builds a Signer for a signing device by wrapping the device in a new SoDefaultSigner on each
 * call.
 */
package com.dallavo.opensignatureapi;

import com.dallavo.opensignatureapi.device.SoSigningDevice;
import com.dallavo.opensignatureapi.signer.SoDefaultSigner;

import org.zalmero.sign.Signer;

/**
 * Creates the signer of a signing device.
 */
public class SoSignerFactory {

	public static Signer getSigner(SoSigningDevice signingDevice) {
		return new SoDefaultSigner(signingDevice);
	}
}
