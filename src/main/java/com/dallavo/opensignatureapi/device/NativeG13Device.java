/*
 * Replaces the parent's mode setup completely and never calls it. Signing only hides the plain
 * next, previous and rotate buttons, leaving accept, repeat and cancel as they were. DocView
 * behaves as in the parent. DocSign sets the in-document accept, repeat and cancel buttons as the
 * parent does, then hides the in-document next, previous and rotate buttons. It sets no signature
 * colour and does not fall through into Signing. Button polling is inherited unchanged.
 */
package com.dallavo.opensignatureapi.device;

import java.io.IOException;

import dallevo.HidDevice;

public class NativeG13Device extends NativeG12Device {
	public NativeG13Device(HidDevice hidDevice) {
		super(hidDevice);
	}

	@Override
	public void configureMode(NativeDevice.Mode mode) throws IOException {
		byte ret;
		switch (mode) {
		// Unlike the parent, Signing does not activate accept, repeat or cancel here.
		case Signing:
			ret = nativeBase.setButtonConfiguration(
					NativeDevice.Button.NextSignature,
					NativeDevice.ButtonState.Hidden);
			if (ret != 0x01)
				log.severe("couldn't set next button configuration");

			ret = nativeBase.setButtonConfiguration(
					NativeDevice.Button.PreviousSignature,
					NativeDevice.ButtonState.Hidden);
			if (ret != 0x01)
				log.severe("couldn't set prev button configuration");

			ret = nativeBase.setButtonConfiguration(
					NativeDevice.Button.RotateSignature,
					NativeDevice.ButtonState.Hidden);
			if (ret != 0x01)
				log.severe("couldn't set rotate 90 button configuration");
			break;
		case DocView:
			// The start-signing button is shown only when a callback exists to handle it.
			if (configuration.getStartSigningCallback() == null) {
				ret = nativeBase.setButtonConfiguration(
						NativeDevice.Button.StartSigning,
						NativeDevice.ButtonState.Hidden);
				if (ret != 0x01)
					log.severe("couldn't set start signing button configuration");
			} else {
				ret = nativeBase.setButtonConfiguration(
						NativeDevice.Button.StartSigning,
						NativeDevice.ButtonState.Active);
				if (ret != 0x01)
					log.severe("couldn't set start signing button configuration");
			}
			break;
		case DocSign:
			// Accept, repeat and cancel follow the show-buttons-during-signature setting; a status
			// other than 0x01 is only logged.
			if (!getConfiguration().isShowButtonsDuringSignature()) {
				ret = nativeBase.setButtonConfiguration(
						NativeDevice.Button.AcceptSignatureInDoc,
						NativeDevice.ButtonState.Hidden);
				if (ret != 0x01)
					log.severe("couldn't set ok button configuration");

				ret = nativeBase.setButtonConfiguration(
						NativeDevice.Button.RepeatSignatureInDoc,
						NativeDevice.ButtonState.Hidden);
				if (ret != 0x01)
					log.severe("couldn't set repeat button configuration");

				ret = nativeBase.setButtonConfiguration(
						NativeDevice.Button.CancelSignatureInDoc,
						NativeDevice.ButtonState.Hidden);
				if (ret != 0x01)
					log.severe("couldn't set cancel button configuration");
			} else {
				ret = nativeBase.setButtonConfiguration(
						NativeDevice.Button.AcceptSignatureInDoc,
						NativeDevice.ButtonState.Active);
				if (ret != 0x01)
					log.severe("couldn't set ok button configuration");

				ret = nativeBase.setButtonConfiguration(
						NativeDevice.Button.RepeatSignatureInDoc,
						NativeDevice.ButtonState.Active);
				if (ret != 0x01)
					log.severe("couldn't set repeat button configuration");

				ret = nativeBase.setButtonConfiguration(
						NativeDevice.Button.CancelSignatureInDoc,
						NativeDevice.ButtonState.Active);
				if (ret != 0x01)
					log.severe("couldn't set cancel button configuration");
			}

			// These three stay hidden whatever the show-buttons setting is.
			ret = nativeBase.setButtonConfiguration(
					NativeDevice.Button.NextSignatureInDoc,
					NativeDevice.ButtonState.Hidden);
			if (ret != 0x01)
				log.severe("couldn't set next button configuration");

			ret = nativeBase.setButtonConfiguration(
					NativeDevice.Button.PreviousSignatureInDoc,
					NativeDevice.ButtonState.Hidden);
			if (ret != 0x01)
				log.severe("couldn't set prev button configuration");

			ret = nativeBase.setButtonConfiguration(
					NativeDevice.Button.RotateSignatureInDoc,
					NativeDevice.ButtonState.Hidden);
			if (ret != 0x01)
				log.severe("couldn't set rotate 90 button configuration");
			break;
		case Uninitialized:
			break;
		}
	}

}
