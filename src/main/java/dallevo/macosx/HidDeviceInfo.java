/*
 * Builds the shared HID device description from a macOS IOHIDDevice reference by reading its
 * registry properties through HidDevice helpers. Device ids come from a static counter, so they
 * depend on construction order within one process run.
 */
package dallevo.macosx;

import io.github.jna4usb.purejavahidapi.macosx.*;

class HidDeviceInfo extends dallevo.HidDeviceInfo{
    /**
     * Shared by every instance and post-incremented, so the first device built gets id "1", the
     * next "2".
     */
    private static int m_NextDeviceId = 1;

    public HidDeviceInfo(IOHIDManagerLibrary.IOHIDDeviceRef dev) {
        m_DeviceId = Integer.toString(m_NextDeviceId++);

        // The short cast keeps the low 16 bits of the integer property.
        m_ProductId = (short) HidDevice.getIntProperty(dev, CoreFoundationLibrary.CFSTR("ProductID"));
        m_VendorId = (short) HidDevice.getIntProperty(dev, CoreFoundationLibrary.CFSTR("VendorID"));
        m_Path = HidDevice.createPathForDevide(dev);

        m_ManufactureString = HidDevice.getStringProperty(dev, CoreFoundationLibrary.CFSTR("Manufacturer"));
        m_SerialNumberString =  HidDevice.getStringProperty(dev, CoreFoundationLibrary.CFSTR("SerialNumber"));
        m_ProductString = HidDevice.getStringProperty(dev, CoreFoundationLibrary.CFSTR("Product"));
        m_ReleaseNumber = (short) HidDevice.getIntProperty(dev, CoreFoundationLibrary.CFSTR("VersionNumber"));
        m_UsagePage = (short) HidDevice.getIntProperty(dev, CoreFoundationLibrary.CFSTR("PrimaryUsagePage"));
        // Kept as a full int, unlike the short-cast fields above.
        m_InterfaceNumber = HidDevice.getIntProperty(dev, CoreFoundationLibrary.CFSTR("bInterfaceNumber"));
    }
}
