/*
 * Keeps a process-wide table of opened signature pads keyed by HID path. deviceSearch enumerates
 * HID devices, keeps those that pass a vendor-ID and name filter, opens each one and wraps it
 * through NativeDeviceFactory, and replaces the whole table on every call. deviceSearchString runs
 * that search, while getDevice and getAllInterfaces only read the table, so they see nothing until
 * a search has run.
 */
package com.dallavo.opensignatureapi.device.nat;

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

public class NativeDeviceHolder {
    private static final Logger log = Logger.getLogger(NativeDeviceHolder.class.getSimpleName());
    /**
     * Static and shared by every caller; each search assigns a new table rather than clearing this
     * one, so code still iterating the old table keeps the old contents.
     */
    private static Hashtable<String, NativeDevice> deviceTable = new Hashtable<String, NativeDevice>();

    /**
     * Runs a fresh search, so it also rebuilds deviceTable, and returns the path of each opened
     * device; devices that failed to open are absent.
     */
    public static String[] deviceSearchString() throws IOException {
        ArrayList<String> pathList = new ArrayList<String>();
        for (NativeDevice device : NativeDeviceHolder.deviceSearch()) {
            pathList.add(device.getHidDevice().getHidDeviceInfo().getPath());
        }
        return pathList.toArray(new String[]{});
    }

    /**
     * Returns null for any path not opened by the most recent search.
     */
    public static NativeDevice getDevice(String identifier) {
        return deviceTable.get(identifier);
    }

    /**
     * Collects every table entry whose product ID, vendor ID and serial number all match the given
     * device, with serials compared null-safely; the given device itself is included when it is in
     * the table, so a pad opened under several paths yields one entry per path.
     */
    public static NativeDevice[] getAllInterfaces(NativeDevice nativeDevice) {
        ArrayList<NativeDevice> allInterfaces = new ArrayList<NativeDevice>();
        for (NativeDevice device : deviceTable.values()) {
            HidDeviceInfo deviceInfo = device.getHidDevice().getHidDeviceInfo();
            HidDeviceInfo deviceInfoMaster = nativeDevice.hidDevice.getHidDeviceInfo();
            if (deviceInfo != null && deviceInfo.getProductId() == deviceInfoMaster.getProductId()
                    && deviceInfo.getVendorId() == deviceInfoMaster.getVendorId()
                    && Objects.equals(deviceInfo.getSerialNumberString(), deviceInfoMaster.getSerialNumberString())) {
                allInterfaces.add(device);
            }
        }
        return allInterfaces.toArray(new NativeDevice[]{});
    }

    public static NativeDevice[] deviceSearch() throws IOException {
        HidDevice device;
        // The table is replaced before enumeration, so a null or empty enumeration also leaves it
        // empty.
        deviceTable = new Hashtable<String, NativeDevice>();
        ArrayList<HidDeviceInfo> deviceInfoList = new ArrayList<HidDeviceInfo>();
        List<HidDeviceInfo> deviceList = DalleVo.enumerateDevices();
        if (deviceList != null && !deviceList.isEmpty()) {
            for (HidDeviceInfo hidDeviceInfo : deviceList) {
                log.info(hidDeviceInfo.toString());
                // Since && binds tighter than ||, a device is skipped when its vendor ID is
                // neither listed value, or when neither its product string nor its manufacturer
                // string starts with the prefix, compared lower-cased; a null string counts as no
                // match.
                if (hidDeviceInfo.getVendorId() != 8905 && hidDeviceInfo.getVendorId() != 5776 || (hidDeviceInfo.getProductString() == null || !hidDeviceInfo.getProductString().toLowerCase().startsWith("stepover")) && (hidDeviceInfo.getManufacturerString() == null || !hidDeviceInfo.getManufacturerString().toLowerCase().startsWith("stepover"))) {
                    continue;
                }
                log.info("found stepover device");
                deviceInfoList.add(hidDeviceInfo);
            }
            for (HidDeviceInfo deviceInfo : deviceInfoList) {
                try {
                    // An open failure is logged and that device is left out, and the search goes
                    // on with the rest.
                    device = DalleVo.openDevice(deviceInfo);
                } catch (IOException e) {
                    log.log(Level.SEVERE, "open failed", e);
                    continue;
                }
                log.info("open succeeded!");
                // Keyed by the path the opened device reports, so two devices with the same path
                // leave only the later one.
                deviceTable.put(device.getHidDeviceInfo().getPath(), NativeDeviceFactory.instance(device));
            }
            return deviceTable.values().toArray(new NativeDevice[]{});
        }
        return new NativeDevice[]{};
    }
}
