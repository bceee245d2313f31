/*
 * Immutable region given as origin and size, measured in units of the stored resolution in dots
 * per inch.
 */
package org.zalmero.sign;

/**
 * Position and size in units of the given resolution (dots per inch).
 */
public class Rectangle {
    private final double resolution;
    private final double x;
    private final double y;
    private final double width;
    private final double height;

    /**
     * The viewer passes a page's own resolution with origin 0,0; for example, at zoom 200 a page
     * 600 wide gives width 300.
     */
    public Rectangle(double resolution, double x, double y, double width, double height) {
        this.resolution = resolution;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public double getResolution() {
        return resolution;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
