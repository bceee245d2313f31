/*
 * Holds an immutable colour and line thickness for the signature field border; the int thickness
 * is stored boxed and read back through getThickness.
 */
package com.dallavo.opensignatureapi.signer.meta;

import java.awt.Color;

/**
 * Signature field border meta data container
 *
 *
 */
public class SignatureBorder extends BaseMeta {

	private final Color color;
	private final Integer thickness;

	public SignatureBorder(Color color, int thickness) {
		this.color = color;
		this.thickness = thickness;
	}

	public Color getColor() {
		return color;
	}

	public Integer getThickness() {
		return thickness;
	}

}
