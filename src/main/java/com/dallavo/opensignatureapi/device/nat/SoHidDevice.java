/*
 * Declares what a pad driver offers: mode configuration, image upload, button state and
 * button-event listening, the signature rectangle, mode switching and disconnect.
 */
package com.dallavo.opensignatureapi.device.nat;

import com.dallavo.opensignatureapi.device.util.SignatureRectangle;

import java.awt.image.BufferedImage;
import java.io.IOException;

import dallevo.HidDevice;

public interface SoHidDevice {

	enum ImageType {
		Bmp_PdfPage,
		Bmp_SignInfoFg,
		Bmp_SignInfoBg,
		Bmp_SignInput
	}

	/**
	 * Receives the raw code of a button press; the G12 poll calls it only with non-zero codes,
	 * each on its own executor task.
	 */
	interface ButtonEventListener {
		void keyPressed(int buttonCode);
	}

	void configureMode(NativeDevice.Mode mode) throws IOException;

	void uploadImage(ImageType imageType, BufferedImage image, int soiMode, int bpp, Integer transparentColor)
			throws IOException;

	void addButtonEventListener(ButtonEventListener buttonEventListener);

	void startButtonEventThread() throws IOException;

	void setButtonState(NativeDevice.Button button, NativeDevice.ButtonState buttonState);

	void setSignatureRectangle(SignatureRectangle signatureRectangle, boolean signInDoc) throws IOException;


	void setMode(NativeDevice.Mode mode) throws IOException;

	void setMode(NativeDevice.Mode mode, Byte parameter) throws IOException;

	void disconnect(HidDevice hidDevice);
}
