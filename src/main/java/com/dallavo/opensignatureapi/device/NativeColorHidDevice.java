package com.dallavo.opensignatureapi.device;

import dallevo.HidDevice;

/**
 * Derived from SoHidDevice to implement device specific functions 
 */
public class NativeColorHidDevice extends NativeColorDevice {

	/**
	 * This adds nothing to NativeColorDevice; all of its behavior comes from the base class.
	 */
	public NativeColorHidDevice(HidDevice device) {
		super(device);
	}
}
