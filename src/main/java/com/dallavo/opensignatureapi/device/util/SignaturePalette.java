package com.dallavo.opensignatureapi.device.util;

import java.awt.Color;

/**
 * Shades of the signature colour for anti aliasing: index 0 is the colour itself, index 1024
 * white, the ones between go linearly from one to the other.
 */
public class SignaturePalette {

	private final Color[] colors = new Color[1025];

	public SignaturePalette(Color color) {
		for (int i = 0; i < colors.length; i++) {
			colors[i] = new Color(color.getRed() + (255 - color.getRed()) * i / 1024,
					color.getGreen() + (255 - color.getGreen()) * i / 1024,
					color.getBlue() + (255 - color.getBlue()) * i / 1024);
		}
	}

	public Color get(int index) {
		return colors[index];
	}

	/**
	 * @return the luminance of the colour (ITU-R BT.601 weights), 0 for black to 255 for white
	 */
	public static double luminance(Color color) {
		return 0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue();
	}
}
