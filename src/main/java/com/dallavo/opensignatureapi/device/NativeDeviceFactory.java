package com.dallavo.opensignatureapi.device;

import dallevo.HidDevice;

public class NativeDeviceFactory {
	
	/**
	 * @param device - base device
	 * @return returns instance of device with special funtions enabled
	 */
	public static NativeDevice instance(HidDevice device) {
		// Unknown ids throw here, before the switch is reached.
		NativeDevice.DeviceType deviceType = NativeDevice.getDeviceType(device);
		switch (deviceType) {
		case G12:
			return new NativeG12Device(device);
		case BW:
			return new NativeMonochromeDevice(device);
		case G13:
			return new NativeG13Device(device);
		case Color:
		// Color and any type added later without its own case get NativeColorDevice.
		default:
			return new NativeColorDevice(device);			
		} 
	}
}
