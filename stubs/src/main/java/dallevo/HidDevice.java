package dallevo;

import java.util.function.Consumer;

/*
 * Stand-in for the HID library that the SDK names dallevo (outside code, served as
 * io.github.jna4usb:purejavahidapi): an opened HID device, with the members the SDK calls.
 */
public interface HidDevice {
    /** data[0] is the report id. */
    int setFeatureReport(byte[] data, int length);

    /** Returns the bytes read, 0 or -1 when there is nothing. */
    int getFeatureReport(byte[] buffer, int length);

    int setOutputReport(byte reportId, byte[] data, int length);

    void setDeviceRemovalListener(Consumer<HidDevice> listener);

    HidDeviceInfo getHidDeviceInfo();

    void close();
}
