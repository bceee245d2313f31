/*
 * Calls purejavahidapi's package-private MacOsXHidDevice helpers by reflection. Parameter types
 * are cut to the argument count, so createPathForDevide looks up (IOHIDDeviceRef) only.
 */
package dallevo.macosx;

import java.lang.reflect.Method;
import java.util.Arrays;

import io.github.jna4usb.purejavahidapi.macosx.CoreFoundationLibrary.CFStringRef;
import io.github.jna4usb.purejavahidapi.macosx.IOHIDManagerLibrary.IOHIDDeviceRef;
import io.github.jna4usb.purejavahidapi.macosx.MacOsXHidDevice;

/*
 * Stand-in for the HID library's macOS device helpers (outside code) that
 * dallevo/macosx/HidDeviceInfo calls; they hand on to the served purejavahidapi, where they are
 * package-private.
 */
class HidDevice {
    static int getIntProperty(IOHIDDeviceRef dev, CFStringRef key) {
        return (Integer) call("getIntProperty", dev, key);
    }

    static String getStringProperty(IOHIDDeviceRef dev, CFStringRef key) {
        return (String) call("getStringProperty", dev, key);
    }

    static String createPathForDevide(IOHIDDeviceRef dev) {
        return (String) call("createPathForDevide", dev);
    }

    private static Object call(String name, Object... args) {
        try {
            Method method = MacOsXHidDevice.class.getDeclaredMethod(name, Arrays.copyOf(new Class<?>[] { IOHIDDeviceRef.class, CFStringRef.class }, args.length));
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
