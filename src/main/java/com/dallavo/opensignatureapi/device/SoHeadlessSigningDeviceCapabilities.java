/*
 * Describes what the headless device can do: it reports colour support and fixed display sizes. It
 * decides message support by asking the handler registry about the device given at construction.
 */
package com.dallavo.opensignatureapi.device;

import com.dallavo.opensignatureapi.device.messagehandlers.MessageHandlerRegistry;
import com.dallavo.opensignatureapi.helpers.SoLogger;

import java.util.logging.Logger;

import org.zalmero.sign.BaseMessage;
import org.zalmero.sign.Dimension;
import org.zalmero.sign.SigningDeviceCapabilities;

@Deprecated
public class SoHeadlessSigningDeviceCapabilities extends SigningDeviceCapabilities {

	private Logger log = SoLogger.getLogger(getClass().getName());
	private SoSigningDevice signingDevice;

	public SoHeadlessSigningDeviceCapabilities(SoSigningDevice signingDevice) {
		this.signingDevice = signingDevice;
	}

	@Override
	public boolean isColorSupported() {
		return true;
	}

	@Override
	public Dimension getDisplaySize() {
		// Returns a fixed value, built as a new object on every call.
		return new Dimension(1000000.0, 3332000.0, 4443000.0);
	}

	/**
	 * display resolution 640x480.
	 */
	@Override
	public java.awt.Dimension getDisplayPixelSize() {
		return new java.awt.Dimension(640, 480);
	}

	@Override
	public boolean isMessageSupported(
			Class<? extends BaseMessage> messageClass) {
		log.fine("isMessageSupported called: " + messageClass.getName());
		// Support follows whatever handlers that device registered. messageClass must not be null,
		// because its name is logged before the lookup.
		return MessageHandlerRegistry.isMessageRegistered(signingDevice, messageClass);
	}

}
