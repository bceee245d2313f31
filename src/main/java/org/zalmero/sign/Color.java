/*
 * Immutable red, green and blue triple. The AWT constructor copies the three channels and drops
 * alpha.
 */
package org.zalmero.sign;

/**
 * RGB color of the signing API.
 */
public class Color {
    private final int red;
    private final int green;
    private final int blue;

    /**
     * Values are stored as given, with no check against the 0 to 255 range.
     */
    public Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public Color(java.awt.Color color) {
        this(color.getRed(), color.getGreen(), color.getBlue());
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }
}
