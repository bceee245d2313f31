/*
 * Read-only facts about one device, from its name and serial number to its firmware version,
 * vendor and a picture.
 */
package org.zalmero.sign;

import java.awt.image.BufferedImage;

/**
 * Describes a signing device.
 */
public interface SigningDeviceInfo {
    String getDescription();

    String getSerialNumber();

    BufferedImage getImage();

    Version getFirmwareVersion();

    String getName();

    Vendor getVendor();
}
