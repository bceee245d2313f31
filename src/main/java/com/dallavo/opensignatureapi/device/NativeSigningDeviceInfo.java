/*
 * Presents an opened HID pad as a SigningDeviceInfo. Name and serial number come from the HID info
 * read in the constructor. The image is loaded by a file name derived from the product name.
 * Description, firmware version and vendor are fixed values that do not depend on the device.
 */
package com.dallavo.opensignatureapi.device;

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

public class NativeSigningDeviceInfo implements SigningDeviceInfo {
	private final HidDeviceInfo signingDeviceInfo;
	private HidDevice signingDevice;

	protected java.util.Locale locale;
	protected java.util.ResourceBundle nameBundle;
	protected ImageLoader imageLoader;

	protected final String UNKNOWN_DEVICE = "unknown device: ";
	protected final String RESOURCES_FOLDER = "com/dallavo/opensignatureapi/device/resources/";
	protected final String NAMES_BUNDLE = "com.dallavo.opensignatureapi.device.resources.names";

	protected Logger log = SoLogger.getLogger(this.getClass().getName());

	/**
	 * signingDevice must not be null; its HID info is fetched once here and every getter reads
	 * that stored object.
	 */
	public NativeSigningDeviceInfo(Locale locale, HidDevice signingDevice) {
		log.fine("new SoSigningDeviceInfo");
		this.signingDevice = signingDevice;
		signingDeviceInfo = signingDevice.getHidDeviceInfo();
		log.fine("device name: " + signingDeviceInfo.getProductString());
		log.fine("serial number: " + signingDeviceInfo.getSerialNumberString());
		log.fine("firmware version: " + signingDeviceInfo.getReleaseNumber());
	}

	@Override
	public String getDescription() {
		log.fine("getDescription called");
		// Always empty, whatever the device.
		return "";
	}

	@Override
	public String getSerialNumber() {
		return signingDeviceInfo.getSerialNumberString();
	}

	@Override
	public BufferedImage getImage() {
		// Spaces become underscores and the name is lowercased, so product "Pad Model X" loads
		// pad_model_x.png; a null product string throws NullPointerException.
		String imageFileName = signingDeviceInfo.getProductString()
				.replaceAll(" ", "_").toLowerCase()
				+ ".png";
		return ImageLoader.load(imageFileName);
	}

	@Override
	public Version getFirmwareVersion() {
		// Always "1", regardless of the release number in the HID info.
		return new SoVersion("1");
	}

	@Override
	public String getName() {
		return signingDeviceInfo.getProductString();
	}

	@Override
	public Vendor getVendor() {
		return new SoVendor();
	}
}
