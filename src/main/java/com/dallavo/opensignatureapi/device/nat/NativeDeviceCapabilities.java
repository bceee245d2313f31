/*
 * Answers capability queries for a NativeDevice from the static device table. The table entry is
 * looked up once in the constructor, which throws for unknown vendor/product ids. Colour support
 * and pixel size come from that entry, while the display size and message support are fixed
 * values.
 */
package com.dallavo.opensignatureapi.device.nat;

import com.dallavo.opensignatureapi.device.SoSigningDeviceCapabilities;

import org.zalmero.sign.BaseMessage;
import org.zalmero.sign.Dimension;

import dallevo.HidDevice;

public class NativeDeviceCapabilities extends SoSigningDeviceCapabilities {
	HidDevice device;
	Object[] deviceInfo;

	public NativeDeviceCapabilities(NativeDevice device) {
		super(device);
		this.device = device.getHidDevice();
		deviceInfo = NativeDevice.getDeviceInfo(device.getHidDevice());
	}

	@Override
	public boolean isColorSupported() {
		return ((NativeDevice.DeviceType) deviceInfo[NativeDevice.DEVICE_TYPE]).colorSupported;
	}

	@Override
	public Dimension getDisplaySize() {
		return new Dimension(720.0, 0.0, 0.0);
	}

	@Override
	public java.awt.Dimension getDisplayPixelSize() {
		// The entries are Integer objects boxed in the Object[] table, and the cast unboxes them.
		int width = (int) deviceInfo[NativeDevice.LCD_WIDTH_PIXEL];
		int height = (int) deviceInfo[NativeDevice.LCD_HEIGHT_PIXEL];
		return new java.awt.Dimension(width, height);
	}

	@Override
	public boolean isMessageSupported(Class<? extends BaseMessage> messageClass) {
		return true;
	}
}
