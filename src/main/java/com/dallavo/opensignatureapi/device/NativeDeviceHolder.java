/*
 * Finds attached signing pads, opens them and keeps them in a static table keyed by HID path, so
 * later lookups reuse the open devices. deviceSearch enumerates HID devices through the native
 * library and keeps those that match both a vendor ID and a name prefix. It opens each match and
 * wraps it through NativeDeviceFactory. getDevice and getAllInterfaces only read the table, so
 * they find nothing until a search has run.
 */
package com.dallavo.opensignatureapi.device;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import dallevo.HidDevice;
import dallevo.HidDeviceInfo;
import dallevo.DalleVo;

/**
 *NativeDeviceHolder create and contains  NativeDevices.
 */

public class NativeDeviceHolder {
	private static final Logger log = Logger.getLogger(NativeDeviceHolder.class
			.getSimpleName());
	/**
	 * Replaced by every search; maps each opened device's HID path to its wrapper.
	 */
	private static Hashtable<String, NativeDevice> deviceTable = new Hashtable<String, NativeDevice>();

	/**
	 * Runs a full new search, so the table is rebuilt as a side effect; returns only the paths of
	 * devices that opened.
	 */
	public static String[] deviceSearchString() throws IOException {
		ArrayList<String> pathList = new ArrayList<String>();
		for (NativeDevice device : deviceSearch())
			pathList.add(device.getHidDevice().getHidDeviceInfo().getPath());
		return pathList.toArray(new String[0]);
	}

	public static NativeDevice getDevice(String identifier) {
		return deviceTable.get(identifier);
	}

	/**
	 * Picks out the HID interfaces of one physical pad: entries with the same product ID, vendor
	 * ID and serial number. The given device is included when it is in the table.
	 */
	public static NativeDevice[] getAllInterfaces(NativeDevice nativeDevice) {
		ArrayList<NativeDevice> allInterfaces = new ArrayList<NativeDevice>();
		for (NativeDevice device : deviceTable.values()) {
			HidDeviceInfo deviceInfo = device.getHidDevice().getHidDeviceInfo();
			HidDeviceInfo deviceInfoMaster = nativeDevice.hidDevice
					.getHidDeviceInfo();
			// Objects.equals lets two devices with no serial number match; the given device's info
			// must not be null.
			if (deviceInfo != null
					&& deviceInfo.getProductId() == deviceInfoMaster
							.getProductId()
					&& deviceInfo.getVendorId() == deviceInfoMaster
							.getVendorId()
					&& Objects.equals(deviceInfo.getSerialNumberString(),
							deviceInfoMaster.getSerialNumberString()))
				allInterfaces.add(device);
		}
		return allInterfaces.toArray(new NativeDevice[0]);
	}

	public static NativeDevice[] deviceSearch() throws IOException {
		// Cleared first, so an empty enumeration also leaves the table empty.
		deviceTable = new Hashtable<String, NativeDevice>();
		ArrayList<HidDeviceInfo> deviceInfoList = new ArrayList<>();
		List<HidDeviceInfo> deviceList = DalleVo.enumerateDevices();

		if (deviceList == null || deviceList.isEmpty())
			return new NativeDevice[0];
		for (HidDeviceInfo device : deviceList) {
			log.info(device.toString());
			// The vendor ID must be one of two values and the product or manufacturer string must
			// start with the prefix, ignoring case; a null string counts as no match.
			if ((device.getVendorId() == 0x22C9 || device.getVendorId() == 0x1690)
					&& ((device.getProductString() != null && device
							.getProductString().toLowerCase()
							.startsWith("stepover")) || (device
							.getManufacturerString() != null && device
							.getManufacturerString().toLowerCase()
							.startsWith("stepover")))) {
				log.info("found stepover device");
				deviceInfoList.add(device);
			}
		}

		for (HidDeviceInfo deviceInfo : deviceInfoList) {
			HidDevice device = null;
			// A device that fails to open is logged and skipped, so it is neither in the table nor
			// in the result.
			try {
				device = DalleVo.openDevice(deviceInfo);
			} catch (IOException e) {
				log.log(Level.SEVERE, "open failed", e);
				continue;
			}
			log.info("open succeeded!");
			deviceTable.put(device.getHidDeviceInfo().getPath(),
					NativeDeviceFactory.instance(device));
		}
		// Order follows Hashtable iteration, not enumeration order.
		return deviceTable.values().toArray(new NativeDevice[0]);
	}
}
