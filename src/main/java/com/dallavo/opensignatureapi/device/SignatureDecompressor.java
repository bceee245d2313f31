package com.dallavo.opensignatureapi.device;

import com.dallavo.opensignatureapi.device.util.SignaturePalette;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class that decompress the byte array and can draw the short lines with smooth spline
 * functionality and use palette for colorizing.
 */
public class SignatureDecompressor {

  double pointsOwnWeight = 0.2;
  double mirroredWeight = 0.5;
  double moveLimit = 1.5;
  private int width;
  private int height;
  private int byteIndex;

  private int[][] pixels;

  private Logger logger;

  ArrayList<SmoothData> pointInfoList;
  ArrayList<SmoothData> updateList;

  Graphics2D graphics2D;
  BufferedImage bufferedImage;
  volatile boolean drawSignature = true;
  SignaturePalette signaturePalette;
  // The thickness of paint pen
  int globalHighResBMPPenWidth = 2;

  // Ratio image/device
  double xScale;
  double yScale;

  Color signatureColor;

  public Boolean refresh;

  /**
   * This object is used to hold pixel data
   */
  class SmoothData {
    // Origin coordinates
    double xi;
    double yi;
    // Smooth coordinates
    double xr;
    double yr;

    ArrayList<SmoothData> neighbors = new ArrayList<>();
  }

  /**
   * Constructor. Set the signatureColor to the default color blue.
   * @param width - width of the display
   * @param height - height of the display
   * @param oddWidthFix - should an odd width be rounded up to the next even number
   * @param bufferedImage - bufferedImage that will be filed with signature
   */
  public SignatureDecompressor(int width, int height, boolean oddWidthFix, BufferedImage bufferedImage, Color signatureColor,
      NativeDevice nativeDevice) {

    this.signatureColor = new Color(0, 0, 255);
    this.refresh = false;

    logger = Logger.getLogger(getClass().getSimpleName());

    this.bufferedImage = bufferedImage;

    if (oddWidthFix) {
      // An odd width is rounded up, 321 to 322. Even widths are unchanged.
      this.width = (int) (Math.ceil((double) width / (double) 2) * 2);
    } else {
      this.width = width;
    }
    logger.info("supplied width:" + width + ",set width:" + this.width);

    this.height = height;
    logger.info("set height:" + this.height);

    pixels = new int[this.width][this.height];
    pointInfoList = new ArrayList<>();
    // Initial list with the width*height nulls
    for (int loop = 0; loop < this.width * height; loop++) {
      pointInfoList.add(null);
    }
    updateList =  new ArrayList<>();

    xScale = (double) bufferedImage.getWidth() / (double) width;
    yScale = (double) bufferedImage.getHeight() / (double) height;

    graphics2D = bufferedImage.createGraphics();
    graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF); // off
    graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    graphics2D.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
    graphics2D.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
    graphics2D.setColor(signatureColor);

    signaturePalette = new SignaturePalette(signatureColor);

    // Task that periodically smooths and draws the new points.
    Runnable runnable = () -> {
      while (drawSignature && !Thread.interrupted()) { // Check the interrupted flag
        drawSmooth(20);
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          logger.log(Level.INFO, e.getMessage(), e);
          break; // Exit the loop
        }
      }
    };
    // Submit the task to the device's executor
    nativeDevice.getThreadExecuter().submit(runnable);
  }

  /**
   * Method that stop drawing the Smooth Lines
   */
  public void stopDrawing() {
    drawSignature = false;
  }

  /**
   * Writes the signature byte to bufferedImage byte by byte
   * @param byteData - byte delivered from the display
   * @param bufferedImage - bufferedImage used by zalmero as signature
   * @return - true if signature was changed at byte else false
   */
  public boolean writeByteBmp(int byteData, BufferedImage bufferedImage) {
    boolean changed = false;
    // Each byte is a column of 8 vertical pixels, bit i at row ys + i, and bytes run across the
    // width before starting the next band of 8 rows. With width 320, byteIndex 325 gives x = 5 and
    // rows 8 to 15.
    int x = byteIndex % width;
    int ys = (byteIndex / width) * 8;

    for (int i = 0; i <= 7; i++) {
      int y = ys + i;
      if ((byteData & (1 << i)) != 0) {
        if (updatePointInfo(x, y)) {
          changed = true;
        }
      }
    }
    // Advances for zero bytes too, so the position stays in step with the stream.
    byteIndex++;
    return changed;
  }

  /**
   * Returns true only the first time a pixel is set. A repeat keeps the existing point and its
   * smoothed position. Coordinates outside the list are logged and ignored.
   */
  private boolean updatePointInfo(int x, int y) {
    try {
      SmoothData pInfo = getPointAt(x, y);
      if (pInfo != null) {
        return false;
      }
      pInfo = new SmoothData();
      pInfo.xi = x;
      pInfo.xr = x;
      pInfo.yi = y;
      pInfo.yr = y;
      pointInfoList.set(x + (y * width), pInfo);

      // updateList is shared with the drawing task, so every access locks on it.
      synchronized (updateList) {
        updateList.add(pInfo);
      }

      return true;
    } catch (IndexOutOfBoundsException e) {
      logger.fine("coordinates out of bounds: x=" + x + " y=" + y);
      return false;
    }
  }

  /**
   * Parses the byte array and decompress it. Writes the byte to bufferedImage byte by byte
   * @param data - byte array delivered from the display
   * @param addr - start position in the bitmap where the data is written
   * @param len - length of the data
   * @param bufferedImage - bufferedImage that will be filed with signature
   * @return - true if signature was changed at data else false
   */
  public boolean parseDataRLE(byte[] data, int addr, int len, BufferedImage bufferedImage) {
    int i;
    boolean changed = false;
    byteIndex = addr;
    // A zero byte is followed by a count n and stands for n zero bytes. The pair uses two input
    // bytes, hence the extra i++. For example, 00 05 skips five columns, and a count of 0 writes
    // nothing. Zero bytes never set changed because they add no points.
    for (i = 0; i < len; i++) {
      int val = (data[i] & 0xff);
      if (val == 0) {// Decompress 00 nn to nn times 00
        int length = (data[i + 1] & 0xff);
        for (int c = 1; c <= length; c++) {
          writeByteBmp(0, bufferedImage);
        }
        i++;
      } else if (writeByteBmp(val, bufferedImage)) {
        changed = true;
      }
    }
    return changed;
  }

  /**
   * Smooths and draws all points added since the last call
   * @param smoothIterations number of smooth iterations
   */
  public void drawSmooth(int smoothIterations) {
    ArrayList<SmoothData> copy;

    // Takes a snapshot and empties the list under the lock so the reader can keep adding points.
    // Points added after this belong to the next pass.
    synchronized (updateList) {
      copy = (ArrayList<SmoothData>) updateList.clone();
      updateList.clear();
    }

    for (SmoothData point : copy) {
      int x = (int) Math.round(point.xi);
      int y = (int) Math.round(point.yi);
      // Links each new point with every set pixel in its 3x3 window, in both directions. The
      // clamping keeps the window inside the grid at the edges.
      for (int xf = Math.max(0, x - 1); xf <= Math.min(x + 1, width - 1); xf++) {
        for (int yf = Math.max(0, y - 1); yf <= Math.min(y + 1, height - 1); yf++) {
          SmoothData smoothData = getPointAt(xf, yf);
          if (smoothData != null && (x != xf || y != yf)) {
            addToSet(point, smoothData);
            addToSet(smoothData, point);
          }
        }
      }
    }

    // Each instance does its work in the constructor and is then discarded.
    for (int i = 0; i < smoothIterations; i++) {
      new SmoothPointInfo();
    }

    // Pen radius in image pixels. Pen width 2 at scale 1.5 gives 3.
    double realRadius = (double) globalHighResBMPPenWidth * (Math.max(xScale, yScale));
    // Only the points from this pass are drawn. Older points whose smoothed position moved are not
    // repainted.
    for (SmoothData point : copy) {
      drawSmoothPixel(point.xr, point.yr, xScale, yScale, realRadius);
    }
    synchronized (this) {
      refresh = true;
    }
  }

  /**
   * Returns true at most once per drawSmooth pass and resets the flag.
   */
  public boolean hasRefreshed() {
    synchronized (this) {
      if (refresh) {
        refresh = false;
        return true;
      }
      return false;
    }
  }

  private SmoothData getPointAt(int x, int y) {
    int idx = x + (y * width);
    try {
      return pointInfoList.get(idx);
    } catch (IndexOutOfBoundsException e) {
      logger.log(Level.FINE, "point out of range: x:" + x + ", y:" + y);
    }
    return null;
  }

  private SmoothData getPointAtIndex(int index) {
    return pointInfoList.get(index);
  }

  private void addToSet(SmoothData addTo, SmoothData addWhat) {
    // contains compares by identity here, so each neighbour is listed only once.
    if (!addTo.neighbors.contains(addWhat)) {
      addTo.neighbors.add(addWhat);
    }
  }

  private void drawSmoothPixel(double xSmooth, double ySmooth, double xScale, double yScale, double realRadius) {
    double scaleSquared = xScale * yScale;
    int xSmoothScale = (int) (xSmooth * xScale);
    int ySmoothScale = (int) (ySmooth * yScale);
    double realRadiusSquared = realRadius * realRadius;

    for (double sx = Math.floor(xSmoothScale - realRadius); sx <= Math.ceil(xSmoothScale + realRadius); sx++) {
      // Positions outside the image are skipped, and so are column 0 and row 0.
      if (sx <= 0 || sx >= this.bufferedImage.getWidth()) {
        continue;
      }
      double xSquared = Math.pow((xSmooth - (sx / xScale)), 2);
      for (double sy = Math.floor(ySmoothScale - realRadius); sy <= Math.ceil(ySmoothScale + realRadius); sy++) {
        if (sy <= 0 || sy >= this.bufferedImage.getHeight()) {
          continue;
        }
        double ySquared = Math.pow((ySmooth - (sy / yScale)), 2);

        Color oldColor = new Color(bufferedImage.getRGB((int) sx, (int) sy));
        if (oldColor != null) {
          double distSquared = (xSquared + ySquared) * scaleSquared;
          if (distSquared <= realRadiusSquared) {
            // Distances up to xScale map to 0 and realRadius maps to 1, and squaring gives the
            // palette index. With xScale 1.5, radius 3 and distance 2.25: 0.5, then 0.25, then
            // index 256.
            double dist = (Math.sqrt(distSquared) - xScale) / (realRadius - xScale);
            if (dist < 0) {
              dist = 0;
            }
             // Apply quadratic at this position
            double normalizedDistSquared = (dist * dist);
            Color newColor = signaturePalette.get((int) Math.round(normalizedDistSquared * 1024));


            // Set the palette color-value for the supplied concrete pixel, just when the
            // palette value is darker than the actual pixel value or the pixel is black
            if (SignaturePalette.luminance(newColor) < SignaturePalette.luminance(oldColor) || oldColor.equals(Color.BLACK)) {
              bufferedImage.setRGB((int) sx, (int) sy, newColor.getRGB());
            }
          }
        }
      }
    }
  }

  /**
   * class which smooths points with the flattening of the pixels on the straight lines.
   */
  class SmoothPointInfo {
    SmoothData behindNeighbour;
    double smX;
    double smY;
    double denominator;

    /**
     * One construction is one full smoothing pass. Points are updated in place, so points visited
     * later in the same pass already see their neighbours' new positions. A point with fewer than
     * two neighbours keeps only its own weight and so stays where it was.
     */
    public SmoothPointInfo() {
      for (SmoothData point : pointInfoList) {
        if (point == null) {
          continue;
        }
        boolean doSplineIneterpolation = isOnAline(point);
        smX = point.xr * pointsOwnWeight;
        smY = point.yr * pointsOwnWeight;
        denominator = pointsOwnWeight;
        // Check if there is more than one neighbour
        if (point.neighbors.size() > 1) {
          for (SmoothData PNeighbour : point.neighbors) {
            if (doSplineIneterpolation) {
              // Check if neighbour is on aline
              if (isOnAline(PNeighbour)) {
                // Get the point on other side
                behindNeighbour = getOtherPoint(PNeighbour, point);

                // Check if there is a neighbour behind
                if (behindNeighbour != null) {
                  // Do interpolate/mirror this side
                  smX += mirror(behindNeighbour.xr, PNeighbour.xr) * mirroredWeight;
                  smY += mirror(behindNeighbour.yr, PNeighbour.yr) * mirroredWeight;
                  denominator += mirroredWeight;
                }
              }
            }
            // Anyway do the normal interpolation...
            smX += PNeighbour.xr;
            smY += PNeighbour.yr;
            denominator++;
          }
        }
        // Normalize the average
        smX /= denominator;
        smY /= denominator;

        // Move from "real" pixel position only the limit in each direction
        smX = limit(point.xi, smX);
        smY = limit(point.yi, smY);


        // Store smooth points
        point.xr = smX;
        point.yr = smY;
      }
    }

    private double limit(double i, double r) {
      if (r < i - moveLimit) {
        return i - moveLimit;
      } else if (r > i + moveLimit) {
        return i + moveLimit;
      } else {
        return r;
      }
    }

    private boolean isOnAline(SmoothData point) {
      // Exactly two neighbours counts as lying on a line.
      return point.neighbors.size() == 2;
    }

    private SmoothData getOtherPoint(SmoothData point, SmoothData notThisOne) {
      for (SmoothData neighbour : point.neighbors) {
        if (!neighbour.equals(notThisOne)) {
          return neighbour;
        }
      }
      return null;
    }

    private double mirror(double r, double at) {
      return at + (at - r);
    }
  }
}
