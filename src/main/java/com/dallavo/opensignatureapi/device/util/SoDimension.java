/*
 * Adds only a constructor that passes resolution, width and height to Dimension.
 */
package com.dallavo.opensignatureapi.device.util;

import org.zalmero.sign.Dimension;

@Deprecated
public class SoDimension extends Dimension {
	
	public SoDimension(double resolution, double width, double height) {
		super(resolution, width, height);
	}
}
