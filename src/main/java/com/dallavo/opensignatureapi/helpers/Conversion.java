package com.dallavo.opensignatureapi.helpers;

import org.zalmero.sign.Rectangle;

/**
 * A conversion helper class.
 */
public class Conversion {

  /**
   * Converts mm to dots.
   *
   * @param resolution the resolution.
   * @param mm         the mm value.
   * @return the calculated dots value out of the given mm value and resolution.
   */
  public static int mmToDots(double resolution, double mm) {
    // There are 25.4 mm per inch. The cast truncates toward zero, so adding 0.5 rounds to nearest
    // only for non-negative values. For example, 10 mm at 7200 dpi is 2834.6, giving 2835.
    return (int) ((mm * resolution / 25.4) + 0.5);
  }

  /**
   * Converts mm to pixels.
   *
   * @param resolution the resolution.
   * @param mm         the mm value.
   * @return the calculated pixel value out of the given mm value and resolution.
   */
  public static int mmToPixels(double resolution, double mm) {
    // Rounds to dots first, then truncates the quotient. For example, 10 mm at 7200 dpi gives 2835
    // / 36.61 = 77.4, so 77.
    return (int) (mmToDots(resolution, mm) / 36.61);
  }

  /**
   * Converts dots to pixels.
   *
   * @param dots the dot value.
   * @return the calculated pixels value out of the given dot value.
   */
  public static int dotsToPixels(double dots) {
    return (int) (dots / 36.61);
  }

  /**
   * Converts pixels to dot.
   *
   * @param pixel the pixel value.
   * @return the calculated dot value out of the given pixel value.
   */
  public static int pixelToDots(double pixel) {
    // The factor is fixed and does not depend on resolution; the result is truncated. For example,
    // 100 pixels give 3661 dots.
    return (int) (pixel * 36.61);
  }

  /**
   * Converts a pixel value to dot value. The dpi value is not used.
   *
   * @param pixel the pixel value.
   * @param dpi   the dpi value.
   * @return the calculated dot value out of the given pixel value.
   */
  public static int pixelToDots(double pixel, int dpi) {
    return (int) (pixel * 36.61);
  }

  /**
   * Converts a rectangle.
   *
   * @param r        The rectangle to convert
   * @param newDpi The new resolution of the rectangle
   * @return the rectangle converted to new dpi.
   */
  public static Rectangle convertRectangle(Rectangle r, double newDpi) {
    // Scales by newDpi / old resolution, so the physical size is kept. For example, x = 720 at
    // 7200 dpi becomes 7.2 at 72 dpi.
    double x = (r.getX() * newDpi) / r.getResolution();
    double y = (r.getY() * newDpi) / r.getResolution();
    double width = (r.getWidth() * newDpi) / r.getResolution();
    double height = (r.getHeight() * newDpi) / r.getResolution();
    return new Rectangle(newDpi, x, y, width, height);
  }

  /**
   * Zooms a rectangle to a given width.
   *
   * @param r    the rectangle to zoom to new width
   * @param width the width, the rectangle has to have afterwards
   * @return a rectangle on given width
   */
  public static Rectangle zoomRectangleToWidth(Rectangle r, int width) {
    // The resolution is scaled along with the coordinates, so the size in inches is unchanged. For
    // example, width 100 zoomed to 200 at 72 dpi gives factor 2 and 144 dpi.
    double factor = width / r.getWidth();
    return new Rectangle(r.getResolution() * factor, r.getX() * factor, r.getY() * factor, r.getWidth() * factor,
        r.getHeight() * factor);
  }

  /**
   * This method inflates a rectangle, converted to the given dpi, to the
   * proportions of the given width and height.
   *
   * If the height to width ratio of the rectangle is below 1.5, the height is
   * inflated and the y position is moved by the added height.
   *
   * Otherwise the width is inflated and the rectangle is centered horizontally
   * on the old one.
   *
   * @param r      the rectangle to inflate.
   * @param width  the width of the proportions.
   * @param height the height of the proportions.
   * @param dpi    the dpi of the params.
   * @return the inflate rectangle.
   */
  public static Rectangle inflateRectangle(Rectangle r, int width, int height, double dpi) {
    r = Conversion.convertRectangle(r, dpi);

    // Example: a rectangle 400 wide and 100 high, with proportions 200 x 100, has ratio 0.25 and
    // gets a new height of 200. y moves up by 100, so y + height is unchanged. A smaller new
    // height moves y down instead.
    if ((r.getHeight() / r.getWidth()) < 1.5) {
      // inflate height
      int newHeight = (int) (height * r.getWidth() / width);
      double heightDiff = newHeight - r.getHeight();

      return new Rectangle(r.getResolution(), r.getX(), r.getY() - heightDiff, r.getWidth(), newHeight);
    } else {
      // inflate width
      int newWidth = (int) (width * r.getHeight() / height);
      // newWidth / 2 is integer division, so for an odd newWidth the new centre lies half a unit
      // right of the old one.
      double widthDiff = newWidth / 2 - r.getWidth() / 2.0;

      return new Rectangle(r.getResolution(), r.getX() - widthDiff, r.getY(), newWidth, r.getHeight());
    }

  }
}
