/*
 * Lists and opens devices through purejavahidapi, adding a scripted pad when pad.script is set.
 * Unlike a plain HID library, a listing failure only logs a warning and still returns that pad,
 * and openDevice builds the pad itself without calling purejavahidapi.
 */
package dallevo;

import dallevo.pad.Pad;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.github.jna4usb.purejavahidapi.PureJavaHidApi;

/*
 * Stand-in for the HID library that the SDK names dallevo (outside code): lists and opens HID
 * devices through the served original, io.github.jna4usb:purejavahidapi, and adds the pad stand-in
 * (dallevo.pad.Pad) when the system property pad.script names its script.
 */
public class DalleVo {
    private static final Logger log = Logger.getLogger(DalleVo.class.getName());

    public static List<HidDeviceInfo> enumerateDevices() {
        List<HidDeviceInfo> devices = new ArrayList<>();
        try {
            for (io.github.jna4usb.purejavahidapi.HidDeviceInfo info : PureJavaHidApi.enumerateDevices())
                devices.add(new Served(info));
        } catch (Exception | LinkageError e) {
            log.log(Level.WARNING, "HID devices cannot be listed here: " + e);
        }
        if (System.getProperty("pad.script") != null)
            devices.add(new Pad.Info());
        return devices;
    }

    public static HidDevice openDevice(HidDeviceInfo info) throws IOException {
        if (info instanceof Pad.Info)
            return new Pad(info);
        io.github.jna4usb.purejavahidapi.HidDevice device = PureJavaHidApi.openDevice(((Served) info).info);
        return new HidDevice() {
            public int setFeatureReport(byte[] data, int length) {
                return device.setFeatureReport(data, length);
            }

            public int getFeatureReport(byte[] buffer, int length) {
                return device.getFeatureReport(buffer, length);
            }

            public int setOutputReport(byte reportId, byte[] data, int length) {
                return device.setOutputReport(reportId, data, length);
            }

            public void setDeviceRemovalListener(Consumer<HidDevice> listener) {
                // Removal listeners get this wrapper, not the purejavahidapi device.
                device.setDeviceRemovalListener(removed -> listener.accept(this));
            }

            public HidDeviceInfo getHidDeviceInfo() {
                return info;
            }

            public void close() {
                device.close();
            }
        };
    }

    /** A device of the served library; the interface number is read from the path where it names it. */
    private static class Served extends HidDeviceInfo {
        final io.github.jna4usb.purejavahidapi.HidDeviceInfo info;

        Served(io.github.jna4usb.purejavahidapi.HidDeviceInfo info) {
            this.info = info;
            m_Path = info.getPath();
            m_DeviceId = info.getDeviceId();
            m_SerialNumberString = info.getSerialNumberString();
            m_ManufactureString = info.getManufacturerString();
            m_ProductString = info.getProductString();
            m_VendorId = info.getVendorId();
            m_ProductId = info.getProductId();
            m_ReleaseNumber = info.getReleaseNumber();
            m_UsagePage = info.getUsagePage();
            // Windows paths carry "mi_00", Linux sysfs paths ":1.0/" (configuration.interface)
            Matcher m = Pattern.compile("(?i)mi_(\\d+)|:\\d+\\.(\\d+)/").matcher(String.valueOf(m_Path));
            if (m.find())
                m_InterfaceNumber = Integer.valueOf(m.group(1) != null ? m.group(1) : m.group(2));
        }
    }
}
