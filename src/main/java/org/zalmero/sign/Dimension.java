package org.zalmero.sign;

/**
 * Width and height in units of the given resolution (dots per inch).
 */
public class Dimension {
    private final double resolution;
    private final double width;
    private final double height;

    public Dimension(double resolution, double width, double height) {
        this.resolution = resolution;
        this.width = width;
        this.height = height;
    }

    public double getResolution() {
        return resolution;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
