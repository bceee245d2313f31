/*
 * Answers capability queries for one pad from its row in NativeDevice's table, read once in the
 * constructor: color support comes from the device type and pixel size from the LCD columns.
 */
package com.dallavo.opensignatureapi.device;

import org.zalmero.sign.BaseMessage;
import org.zalmero.sign.Dimension;

import dallevo.HidDevice;

public class NativeDeviceCapabilities extends SoSigningDeviceCapabilities {

    HidDevice device;
	Object[] deviceInfo;

	public NativeDeviceCapabilities(NativeDevice soHidDevice) {
		super(soHidDevice);
		this.device = soHidDevice.getHidDevice();		
		// Throws RuntimeException if the pad's vid/pid has no row.
		this.deviceInfo = NativeDevice.getDeviceInfo(soHidDevice.getHidDevice());
	}

	@Override
	public boolean isColorSupported() {
		return ((NativeDevice.DeviceType)deviceInfo[NativeDevice.DEVICE_TYPE]).colorSupported;	
	}

	@Override
	public Dimension getDisplaySize() {
		// The same fixed value for every model, unlike the pixel size.
		return new Dimension(720, 0, 0);
	}

	@Override
	public java.awt.Dimension getDisplayPixelSize() {
		// E.g. "22c9/0d01" gives 1024 by 600.
		int width = (int) deviceInfo[NativeDevice.LCD_WIDTH_PIXEL];
		int height = (int) deviceInfo[NativeDevice.LCD_HEIGHT_PIXEL];
		return new java.awt.Dimension(width, height);
	}
	
	@Override
	public boolean isMessageSupported(Class<? extends BaseMessage> messageClass) {
		return true;
	}
}
