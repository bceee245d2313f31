package com.dallavo.opensignatureapi.device.messages;

import java.awt.image.BufferedImage;

import org.zalmero.sign.BaseMessage;

/**
 * Image to show on the sign screen of a color device.
 */
public class ImageUploadMessage extends BaseMessage {
	private final BufferedImage image;

	public ImageUploadMessage(BufferedImage image) {
		this.image = image;
	}

	public BufferedImage getImage() {
		return image;
	}
}
