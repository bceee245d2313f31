/*
 * Immutable holder that pairs a background colour with a transparency value; its type string comes
 * from BaseMeta, so the type is the simple class name.
 */
package com.dallavo.opensignatureapi.signer.meta;

import java.awt.Color;

/**
 * Signature background color meta data container
 *
 *
 */
public class SignatureBackgroundColor extends BaseMeta {

	private final Color color;
	private final float transparency;

	public SignatureBackgroundColor(Color color, float transparency) {
		this.color = color;
		this.transparency = transparency;
	}

	public Color getColor() {
		return color;
	}

	public float getTransparency() {
		return transparency;
	}

}
