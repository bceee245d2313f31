/*
 * Exposes a HID device's descriptor fields through the SigningDeviceInfo interface. Name and
 * serial number come straight from the HID info captured at construction, the firmware version is
 * formatted from the HID release number, and the image is loaded by a file name built from the
 * product string.
 */
package com.dallavo.opensignatureapi.device.nat;

import com.dallavo.opensignatureapi.device.SoVendor;
import com.dallavo.opensignatureapi.device.SoVersion;
import com.dallavo.opensignatureapi.helpers.ImageLoader;
import com.dallavo.opensignatureapi.helpers.SoLogger;

import java.awt.image.BufferedImage;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import org.zalmero.sign.SigningDeviceInfo;
import org.zalmero.sign.Vendor;
import org.zalmero.sign.Version;

import dallevo.HidDevice;
import dallevo.HidDeviceInfo;

/**
 * Describes the signature pad
 */
public class NativeSigningDeviceInfo implements SigningDeviceInfo {

    /**
     * Fetched once in the constructor; every getter reads from it.
     */
    private final HidDeviceInfo signingDeviceInfo;
    private HidDevice signingDevice;

    protected Locale locale;

    protected ResourceBundle nameBundle;

    protected ImageLoader imageLoader;

    protected final String UNKNOWN_DEVICE = "unknown device: ";

    protected final String RESOURCES_FOLDER = "com/dallavo/opensignatureapi/device/resources/";
    /**
     * Dots replace slashes to form the bundle base name
     * com.dallavo.opensignatureapi.device.resources.names.
     */
    protected final String NAMES_BUNDLE = RESOURCES_FOLDER.replaceAll("/", ".") + "names";


    protected Logger log = SoLogger.getLogger(getClass().getName());

    /**
     * The device must be non-null, because its info is read at once.
     */
    public NativeSigningDeviceInfo(Locale locale, HidDevice signingDevice) {
        log.fine("new SoSigningDeviceInfo");

        this.signingDevice = signingDevice;
        this.signingDeviceInfo = signingDevice.getHidDeviceInfo();

        log.fine("device name: " + signingDeviceInfo.getProductString());
        log.fine("serial number: " + signingDeviceInfo.getSerialNumberString());
        log.fine("firmware version: " + signingDeviceInfo.getReleaseNumber());


    }

    @Override
    public String getDescription() {
        // Returns no text; the call is only logged.
        log.fine("getDescription called");
        return "";
    }

    @Override
    public String getSerialNumber() {
        return signingDeviceInfo.getSerialNumberString();
    }

    @Override
    public BufferedImage getImage() {
        // Needs a non-null product string; spaces become underscores and the result is
        // lower-cased, so "Pad Model 2" maps to "pad_model_2.png".
        String imageFileName = signingDeviceInfo.getProductString().replaceAll(" ", "_").toLowerCase() + ".png";
        return ImageLoader.load(imageFileName);
    }

    @Override
    public Version getFirmwareVersion() {
        // The HID release number, binary-coded decimal: 0x0100 is "1.00".
        return new SoVersion(String.format("%x.%02x", signingDeviceInfo.getReleaseNumber() >> 8 & 0xFF, signingDeviceInfo.getReleaseNumber() & 0xFF));
    }

    @Override
    public String getName() {
        return signingDeviceInfo.getProductString();
    }

    @Override
    public Vendor getVendor() {
        // Built with no arguments, so the result does not depend on this device.
        return new SoVendor();
    }
}
