/*
 * Carries a signature background image as meta data; unlike the colour holder's fields, this field
 * is package-visible and not final.
 */
package com.dallavo.opensignatureapi.signer.meta;

import java.awt.image.BufferedImage;

/**
 * Signature background image meta data container
 * 
 *
 */
public class SignatureBackgroundImage extends BaseMeta {

	BufferedImage backgroundImage;
	
	public SignatureBackgroundImage(BufferedImage backgroundImage){
		this.backgroundImage = backgroundImage;
	}
	
	public BufferedImage getBackgroundImage() {
		return backgroundImage;
	}
	
}
