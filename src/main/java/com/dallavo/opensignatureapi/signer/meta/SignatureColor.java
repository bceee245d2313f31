package com.dallavo.opensignatureapi.signer.meta;

import java.awt.Color;

/**
 * Signature (ink) color meta data container
 *
 *
 */
public class SignatureColor extends BaseMeta {

	private final Color color;

	public SignatureColor(Color color) {
		this.color = color;
	}

	public Color getColor() {
		return color;
	}

}
