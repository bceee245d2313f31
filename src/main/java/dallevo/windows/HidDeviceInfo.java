/*
 * Fills the shared HID device description on Windows from a handle the caller already opened and
 * the attributes it already queried. It adds the usage page from preparsed capability data and the
 * three descriptor strings read into one native buffer. Any exception is printed and swallowed,
 * leaving later fields unset.
 */
package dallevo.windows;

import com.sun.jna.Memory;
import com.sun.jna.platform.win32.WinNT;
import io.github.jna4usb.purejavahidapi.windows.HidLibrary;

class HidDeviceInfo extends dallevo.HidDeviceInfo {
    public HidDeviceInfo(String path, String deviceId, WinNT.HANDLE handle, HidLibrary.HIDD_ATTRIBUTES attrib) {
        try{
            m_Path = path;
            m_DeviceId = deviceId;

            m_VendorId = attrib.VendorID;
            m_ProductId = attrib.ProductID;

            HidLibrary.HIDP_CAPS caps = new HidLibrary.HIDP_CAPS();
            final HidLibrary.HIDP_PREPARSED_DATA[] ppd = new HidLibrary.HIDP_PREPARSED_DATA[1];

            // The preparsed data is released only when it was obtained, and only after
            // HidP_GetCaps has read it.
            if (HidLibrary.HidD_GetPreparsedData(handle, ppd)) {
                // 0x00110000 is HIDP_STATUS_SUCCESS
                if (HidLibrary.HidP_GetCaps(ppd[0], caps) == 0x00110000) {
                    m_UsagePage = caps.UsagePage;
                }
                HidLibrary.HidD_FreePreparsedData(ppd[0]);
            }

            // One 256-byte buffer serves all three string reads. Each successful call overwrites
            // it, so each value is copied out before the next call.
            Memory wstr = new Memory(256);
            int sizeofWstr = (int) wstr.size();

            if (HidLibrary.HidD_GetSerialNumberString(handle, wstr, sizeofWstr))
                m_SerialNumberString = wstr.getWideString(0);

            if (HidLibrary.HidD_GetManufacturerString(handle, wstr, sizeofWstr))
                m_ManufactureString = wstr.getWideString(0);

            if (HidLibrary.HidD_GetProductString(handle, wstr, sizeofWstr))
                m_ProductString = wstr.getWideString(0);

            // Only the last character is parsed, so "Interface 2" gives 2 - 1 = 1.
            if (m_ProductString.startsWith("Interface"))
                m_InterfaceNumber = Integer.parseInt(m_ProductString.charAt(m_ProductString.length() - 1) + "") - 1;

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
