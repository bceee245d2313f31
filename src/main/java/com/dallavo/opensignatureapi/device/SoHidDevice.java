package com.dallavo.opensignatureapi.device;

import java.awt.image.BufferedImage;
import java.io.IOException;

import dallevo.HidDevice;

/**
 * Interface for HID signing devices.
 *
 */
public interface SoHidDevice {

	/**
	 * Configure the display to a given mode.
	 */
	public void configureMode(NativeDevice.Mode mode) throws IOException;
	
	/**
	 * Upload an image to the display.
	 * 
	 */
	public void uploadImage(ImageType imageType, BufferedImage image,
			int soiMode, int bpp, Integer transparentColor) throws IOException;

	/**
	 * Switch the display to a given mode.
	 */
	public void setMode(NativeDevice.Mode mode) throws IOException;

	/**
	 * Switch the display to a given mode.
	 */
	public void setMode(NativeDevice.Mode mode, Byte ecoMode) throws IOException;

	/**
	 * add a button event listener
	 */
	public void addButtonEventListener(ButtonEventListener listener);

	/**
	 * start button event thread
	 */
	public void startButtonEventThread() throws IOException;

	/**
	 * set button state
	 */
	public void setButtonState(NativeDevice.Button button, NativeDevice.ButtonState state);

	/**
	 * set the initial signing rectangle
	 *
	 */
	public void setSignatureRectangle(SignatureRectangle signatureRectangle, boolean updateScreen) throws IOException;

	public void disconnect(HidDevice hidDevice);
	
	/**
	 * Kinds of image passed to uploadImage.
	 */
	public enum ImageType {
		Bmp_PdfPage,
		Bmp_SignInfoFg,
		Bmp_SignInfoBg,
		Bmp_SignInput
	}

	/**
	 * Registered through addButtonEventListener. Key presses are reported from the thread started
	 * by startButtonEventThread.
	 */
	public interface ButtonEventListener {
		/**
		 * Notify of a key press.
		 * 
		 * @param buttonCode
		 */
		public void keyPressed(int buttonCode);
	}
}
