/*
 * Builds the NativeDevice subclass that matches the table type of a HID device. Color types fall
 * through to NativeColorDevice, and unknown ids throw from getDeviceType.
 */
package com.dallavo.opensignatureapi.device.nat;

import dallevo.HidDevice;

public class NativeDeviceFactory {
	public static NativeDevice instance(HidDevice hidDevice) {
		switch (NativeDevice.getDeviceType(hidDevice)) {
			case G12:
				return new NativeG12Device(hidDevice);
			case BW:
				return new NativeMonochromeDevice(hidDevice);
			case G13:
				return new NativeG13Device(hidDevice);
		}
		return new NativeColorDevice(hidDevice);
	}
}
