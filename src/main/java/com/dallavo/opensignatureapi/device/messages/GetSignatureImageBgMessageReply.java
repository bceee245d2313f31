/*
 * Message that carries one BufferedImage, set in the constructor and returned by
 * getBackgroundImage without any copying or conversion.
 */
package com.dallavo.opensignatureapi.device.messages;

import java.awt.image.BufferedImage;

import org.zalmero.sign.BaseMessage;

public class GetSignatureImageBgMessageReply extends BaseMessage {
	BufferedImage backgroundImage;

	public GetSignatureImageBgMessageReply(BufferedImage backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	public BufferedImage getBackgroundImage() {
		return backgroundImage;
	}
}
