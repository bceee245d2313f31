package dallevo;

/*
 * Stand-in for the HID library that the SDK names dallevo (outside code, served as
 * io.github.jna4usb:purejavahidapi): what a HID device reports about itself, with the members the
 * SDK and the OS subclasses use.
 */
public class HidDeviceInfo {
    protected String m_Path;
    protected String m_DeviceId;
    protected String m_SerialNumberString;
    protected String m_ManufactureString;
    protected String m_ProductString;
    protected short m_VendorId;
    protected short m_ProductId;
    protected short m_ReleaseNumber;
    protected short m_UsagePage;
    protected Integer m_InterfaceNumber;

    public String getPath() {
        return m_Path;
    }

    public String getSerialNumberString() {
        return m_SerialNumberString;
    }

    public String getManufacturerString() {
        return m_ManufactureString;
    }

    public String getProductString() {
        return m_ProductString;
    }

    public short getVendorId() {
        return m_VendorId;
    }

    public short getProductId() {
        return m_ProductId;
    }

    public short getReleaseNumber() {
        return m_ReleaseNumber;
    }

    public Integer getInterfaceNumber() {
        return m_InterfaceNumber;
    }

    @Override
    public String toString() {
        return String.format("HidDeviceInfo [path=%s, deviceId=%s, vendorId=%04x, productId=%04x, release=%04x, usagePage=%04x, interface=%s, manufacturer=%s, product=%s, serial=%s]",
                m_Path, m_DeviceId, m_VendorId, m_ProductId, m_ReleaseNumber, m_UsagePage, m_InterfaceNumber, m_ManufactureString, m_ProductString, m_SerialNumberString);
    }
}
