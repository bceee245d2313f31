/*
 * Supplies fixed descriptive data for the headless device: every text field is "headless", there
 * is no image, and each call builds a new version or vendor object. No device or locale state is
 * consulted.
 */
package com.dallavo.opensignatureapi.device;

import java.awt.image.BufferedImage;

import org.zalmero.sign.SigningDeviceInfo;
import org.zalmero.sign.Vendor;
import org.zalmero.sign.Version;

@Deprecated
public class SoHeadlessSigningDeviceInfo implements SigningDeviceInfo {

	@Override
	public String getDescription() {
		return "headless";
	}

	@Override
	public String getSerialNumber() {
		return "headless";
	}

	@Override
	public BufferedImage getImage() {
		return null;
	}

	@Override
	public Version getFirmwareVersion() {
		return new SoVersion("headless");
	}

	@Override
	public String getName() {
		return "headless";
	}

	@Override
	public Vendor getVendor() {
		return new SoVendor();
	}

}
