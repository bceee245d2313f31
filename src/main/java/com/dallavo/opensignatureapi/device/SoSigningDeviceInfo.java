/*
 * Describes one signing device from data read once, in the constructor, through the LibraryBridge.
 * The constructor first selects the device, then reads its raw name, serial number and firmware
 * string. The raw name is the key for everything else: it looks up the display name and
 * description in a locale-specific resource bundle, and it is turned into an image file name.
 * Later getters only return the cached strings or build objects from them.
 */
package com.dallavo.opensignatureapi.device;

import com.dallavo.opensignatureapi.bridge.LibraryBridge;
import com.dallavo.opensignatureapi.helpers.ImageLoader;
import com.dallavo.opensignatureapi.helpers.SoLogger;

import java.awt.image.BufferedImage;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import org.zalmero.sign.SigningDevice;
import org.zalmero.sign.SigningDeviceInfo;
import org.zalmero.sign.Vendor;
import org.zalmero.sign.Version;

/**
 *
 * Device information: serial number, firmware version, name Different signing
 * pad services provider can adapt the default information delivered by the
 * signing pad dll (e.g. the device name).
 *
 * @see SigningDeviceInfo
 *
 *
 */
public class SoSigningDeviceInfo implements SigningDeviceInfo {

    protected Locale locale;
    protected ResourceBundle nameBundle;
    protected String key;
    protected String serialNumber;
    protected String firmwareVersion;
    protected ImageLoader imageLoader;
    protected final String UNKNOWN_DEVICE = "unknown device: ";
    protected final String RESOURCES_FOLDER = "com/dallavo/opensignatureapi/device/resources/";
    protected final String NAMES_BUNDLE = "com.dallavo.opensignatureapi.device.resources.names";
    protected Logger log = SoLogger.getLogger(this.getClass().getName());
    protected SigningDevice signingDevice;

    /**
     * Every bridge call happens here, so building this object talks to the device. The getters
     * that follow never do.
     */
    public SoSigningDeviceInfo(Locale locale, SigningDevice signingDevice) {
        log.fine("new SoSigningDeviceInfo");
        this.locale = locale;
        // With a null locale, getBundle(name) picks the bundle for the JVM's default locale.
        if (locale == null) {
            nameBundle = ResourceBundle.getBundle(NAMES_BUNDLE);
        } else {
            nameBundle = ResourceBundle.getBundle(NAMES_BUNDLE, locale);
        }
        imageLoader = new ImageLoader(RESOURCES_FOLDER);
        this.signingDevice = signingDevice;

        // select the device before querying its information
        LibraryBridge.instance(null).setPad(signingDevice);
        // get device raw name
        key = LibraryBridge.instance(signingDevice).getDeviceName();
        log.fine("device name: " + key);
        // get device serial number
        serialNumber = LibraryBridge.instance(signingDevice).getSerialNumber();
        log.fine("serial number: " + serialNumber);
        // get device firmware version
        firmwareVersion = LibraryBridge.instance(signingDevice).getFirmwareVersion();
        log.fine("firmware version: " + firmwareVersion);
    }

    @Override
    public String getDescription() {
        log.fine("getDescription called");
        // Returns an empty string, not null, when the raw name has no bundle entry; the miss is
        // logged at info level. A null key makes getString throw NullPointerException, which is
        // not caught.
        String ret = "";
        try {
            ret = nameBundle.getString(key);
        } catch (MissingResourceException e) {
            log.info(UNKNOWN_DEVICE + key);
        }
        return ret;
    }

    @Override
    public Version getFirmwareVersion() {
        log.fine("getFirmwareVersion called");
        // Each call builds a new SoVersion from the stored firmware string.
        return new SoVersion(firmwareVersion);
    }

    @Override
    public BufferedImage getImage() {
        log.fine("getImage called");
        // Only spaces are replaced before lower-casing, so a raw name "Pad One" becomes
        // "pad_one.png". Other characters pass through unchanged.
        String imageName = key.replaceAll(" ", "_").toLowerCase();
        imageName += ".png";
        return ImageLoader.load(imageName);
    }

    @Override
    public String getName() {
        log.fine("getName called");
        String ret = "";
        try {
            // Same lookup as getDescription, so name and description always return the same text.
            ret = nameBundle.getString(key);
        } catch (MissingResourceException e) {
            log.info(UNKNOWN_DEVICE + key);
        }
        return ret;
    }

    @Override
    public String getSerialNumber() {
        log.fine("getSerialNumber called");
        return serialNumber;
    }

    @Override
    public Vendor getVendor() {
        log.fine("getVendor called");
        // Each call returns a new SoVendor.
        return new SoVendor();
    }

}
