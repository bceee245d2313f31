package com.dallavo.opensignatureapi.device;

import com.mortennobel.imagescaling.ResampleOp;
import com.dallavo.opensignatureapi.bridge.LibraryBridge;
import com.dallavo.opensignatureapi.helpers.Conversion;
import com.dallavo.opensignatureapi.signer.meta.BaseMeta;
import com.dallavo.opensignatureapi.signer.meta.SignatureBackgroundColor;
import com.dallavo.opensignatureapi.signer.meta.SignatureBorder;
import com.dallavo.opensignatureapi.signer.meta.SignatureColor;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.zalmero.sign.DocumentRenderer;
import org.zalmero.sign.MetaInfoField;
import org.zalmero.sign.Rectangle;
import org.zalmero.sign.SignatureContext;
import org.zalmero.sign.SigningDevice;

/**
 * This class represents the calculated signature rectangle of the requested signature
 */
public class SignatureRectangle {

  /**
   * The requested signature rectangle in the device pixel format
   */
  Rectangle signatureRectangle;
  /**
   * The requested signature rectangle in the display pixel format
   */
  java.awt.Rectangle signatureRectangleDisplayPixel;

  SoDeviceConfiguration deviceConfiguration;

  SigningDevice signingDevice;

  int displayWidth;

  int displayHeight;
  int deltaY = 0;
  int deltaX = 0;

  SignatureBorder signatureBorder = new SignatureBorder(Color.RED, 4);
  SignatureBackgroundColor signatureBackgroundColor = new SignatureBackgroundColor(Color.BLUE, 0.25f);
  SignatureColor signatureColor = new SignatureColor(Color.BLUE);

  boolean is10inch = false;

  DocumentRenderer documentRenderer;

  int pageNumber;

  public SignatureRectangle(SigningDevice signingDevice, Rectangle signatureRectangle, DocumentRenderer documentRenderer,
      SignatureContext signatureContext, SoDeviceConfiguration deviceConfiguration) {
    // Display size minus the device gutters
    Dimension dimension = LibraryBridge.instance(signingDevice).getDisplayPixelSize();
    Object[] deviceInfo = NativeDevice.getDeviceInfo(((NativeDevice) signingDevice).getHidDevice());
    int gutterWidth = (Integer) deviceInfo[NativeDevice.GUTTER_VERT_SIZE_PIXEL];
    int gutterHeight = (Integer) deviceInfo[NativeDevice.GUTTER_HORI_SIZE_PIXEL];
    // Generation 13 devices keep only one gutter, depending on the display orientation
    if (((SoSigningDevice) signingDevice).isGeneration(SoSigningDevice.GEN13)) {
      // A portrait display keeps only the height reduction, and a landscape one keeps only the
      // width reduction.
      if (dimension.getHeight() > dimension.getWidth()) {
        gutterWidth = 0;
      } else {
        gutterHeight = 0;
      }
    }
    displayWidth = (int) dimension.getWidth() - gutterWidth;
    displayHeight = (int) dimension.getHeight() - gutterHeight;

    this.signatureRectangle = signatureRectangle;
    this.documentRenderer = documentRenderer;
    pageNumber = signatureContext.getPageNumber();

    // Take border, background and signature colors from the meta info fields
    for (MetaInfoField meta : signatureContext.getMetaInfoFields()) {
      if (meta.getType().equals(BaseMeta.getType(SignatureBorder.class))) {
        signatureBorder = (SignatureBorder) meta;
      } else if (meta.getType().equals(BaseMeta.getType(SignatureBackgroundColor.class))) {
        signatureBackgroundColor = (SignatureBackgroundColor) meta;
      } else if (meta.getType().equals(BaseMeta.getType(SignatureColor.class))) {
        signatureColor = (SignatureColor) meta;
      }
    }

    this.signingDevice = signingDevice;
    this.deviceConfiguration = deviceConfiguration;

    is10inch = ((SoSigningDevice) signingDevice).isGeneration(SoSigningDevice.GEN13);
  }

  /**
   * Creates an instance that only holds the rectangle in display pixels.
   * @param signatureRectangle which will be reference by the signatureRectangleDisplayPixel
   */
  public SignatureRectangle(java.awt.Rectangle signatureRectangle) {
    signatureRectangleDisplayPixel = signatureRectangle;
  }

  public BufferedImage getDeviceImage() {

    int dpi = (int) documentRenderer.getPageSize(pageNumber).getResolution();

    // Get the desired signature rectangle
    org.zalmero.sign.Rectangle roi = Conversion.convertRectangle(signatureRectangle, dpi);

    org.zalmero.sign.Rectangle oldRect = roi;

    Integer signatureFieldSizeInPercent = deviceConfiguration.getSignatureFieldSizeInPercent();

    // Null means the configuration sets no size.
    if (signatureFieldSizeInPercent == null) {
      if (is10inch) { // set default of the 10" display to 70 percent
        signatureFieldSizeInPercent = 70;
      } else { // all other devices have a default of 100 percent
        signatureFieldSizeInPercent = 100;
      }
    }

    // Inflate the conversion rectangle to get a textbox
    roi = inflateRectangle(roi, signatureFieldSizeInPercent);

    // Put signature rectangle in deviceDisplay ratio
    roi = ratio(roi, displayWidth, displayHeight, false);

    // Place of signature in Picture to get offsets
    deltaX = (int) (roi.getX()) - (int) (oldRect.getX());
    deltaY = (int) (roi.getY()) - (int) (oldRect.getY());

    // Defines the BufferedImage and topColor to display for the given signatureRectangle
    BufferedImage bufferedImage = new BufferedImage((int) roi.getWidth(), (int) roi.getHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics2D = bufferedImage.createGraphics();
    graphics2D.setColor(Color.LIGHT_GRAY);
    graphics2D.fillRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());

    // Render the rectangle of interest to the graphics object
    documentRenderer.render(pageNumber, roi, graphics2D);

    int oldHeight = bufferedImage.getHeight();
    int oldWidth = bufferedImage.getWidth();

    // Display signature textbox rectangle for the bufferedImage
    org.zalmero.sign.Rectangle rect = Conversion.convertRectangle(signatureRectangle, dpi);
    signatureRectangleDisplayPixel =
        new java.awt.Rectangle(Math.abs(deltaX), Math.abs(deltaY), (int) rect.getWidth(), (int) rect.getHeight());

    // Read colors, width, thickness and fill transparent rectangle
    // Initialise a new object
    graphics2D = bufferedImage.createGraphics();

    graphics2D.setColor(signatureBackgroundColor.getColor());
    // SRC_ATOP paints only over existing alpha. The opaque gray fill makes the whole field take
    // the tint at the given transparency.
    graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, signatureBackgroundColor.getTransparency()));
    graphics2D.fillRect((int) signatureRectangleDisplayPixel.getX(), (int) signatureRectangleDisplayPixel.getY(),
        (int) signatureRectangleDisplayPixel.getWidth(), (int) signatureRectangleDisplayPixel.getHeight());

    graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
    graphics2D.dispose();

    // Convert the generated image to the DeviceDisplaySize
    ResampleOp resampleOp = new ResampleOp(displayWidth, displayHeight);
    // ratio already matched the display aspect ratio, so this scale keeps the proportions.
    bufferedImage = resampleOp.filter(bufferedImage, null);

    // Calculate scale factor doc to display edge
    double factorX = (double) bufferedImage.getWidth() / oldWidth;
    double factorY = (double) bufferedImage.getHeight() / oldHeight;

    // Initialise a new object
    graphics2D = bufferedImage.createGraphics();

    // Set the border Color, thickness and draw the border
    graphics2D.setColor(signatureBorder.getColor());
    // The border is drawn after resampling, so its thickness is in display pixels and is not
    // resized.
    graphics2D.setStroke(new BasicStroke(signatureBorder.getThickness().intValue()));

    // display rectangle for textbox extended bottom edge
    graphics2D.drawRect((int) (signatureRectangleDisplayPixel.getX() * factorX),
        (int) (signatureRectangleDisplayPixel.getY() * factorY),
        (int) (signatureRectangleDisplayPixel.getWidth() * factorX),
        (int) (signatureRectangleDisplayPixel.getHeight() * factorY));

    graphics2D.dispose();

    // Set new coordinates depending on the scalefactor
    signatureRectangle = new Rectangle(dpi, signatureRectangle.getX() * factorX, signatureRectangle.getY() * factorY,
        signatureRectangle.getWidth() * factorX, signatureRectangle.getHeight() * factorY);

    signatureRectangleDisplayPixel = new java.awt.Rectangle((int) (signatureRectangleDisplayPixel.getX() * factorX),
        (int) (signatureRectangleDisplayPixel.getY() * factorY), (int) (signatureRectangleDisplayPixel.getWidth() * factorX),
        (int) (signatureRectangleDisplayPixel.getHeight() * factorY));

    return bufferedImage;
  }

  /**
   * The field ends up as percent of the inflated box. At 70 percent a width of 140 becomes 200. A
   * percent of 0 divides by zero. A height/width ratio below 1.5 counts as a normal box.
   */
  private Rectangle inflateRectangle(Rectangle roi, int percent) {

    // Inflate the conversion rectangle to get a textbox
    if (is10inch) {
      // check if it's a normal signature box
      if (roi.getHeight() / roi.getWidth() < 1.5) {
        // On generation 13 the normal box grows to twice the inflated height, and x and y move by
        // only a quarter of the growth.
        double width = roi.getWidth() * (1 / (percent / 100d));
        double height = roi.getHeight() * (1 / (percent / 100d) * 2);
        double x = roi.getX() - (width - roi.getWidth()) / 4; // divided by 4 instead of 2
        double y = roi.getY() - (height - roi.getHeight()) / 4; // same as X

        return new Rectangle(roi.getResolution(), x, y, width, height);
      } else { // other rectangle
        double width = roi.getWidth() * (1 / (percent / 100d));
        double height = roi.getHeight() * (1 / (percent / 100d));
        double x = roi.getX() - (width - roi.getWidth()) / 4; // divided by 4 instead of 2
        double y = roi.getY() - (height - roi.getHeight()) / 4; // same as X
        return new Rectangle(roi.getResolution(), x, y, width, height);
      }

    } else {
      if (roi.getHeight() / roi.getWidth() < 1.5) {
        // Inflate the conversion rectangle to get a textbox
        double width = roi.getWidth() * (1 / (percent / 100d));
        double height = roi.getHeight() * (1 / (percent / 100d));
        // The box is centred horizontally, and y moves by the full growth, so the bottom edge
        // stays put and the added space lies above the field.
        double x = roi.getX() - (width - roi.getWidth()) / 2;
        double y = roi.getY() - (height - roi.getHeight());
        return new Rectangle(roi.getResolution(), x, y, width, height);

      } else {
        // tall rectangle: height is inflated only by half the factor
        double width = roi.getWidth() * (1 / (percent / 100d));
        // Even at 100 percent the height halves. y still keeps the bottom edge.
        double height = roi.getHeight() * (1 / (percent / 100d) * 0.5);
        double x = roi.getX() - (width - roi.getWidth()) / 2;
        double y = roi.getY() - (height - roi.getHeight());
        return new Rectangle(roi.getResolution(), x, y, width, height);
      }
    }
  }

  /**
   * Returns the rectangle in the scale ratio of the device display
   * @param roi rectangle with the measurements
   * @param displayWidth of the device display
   * @param displayHeight of the device display
   * @param onHeight not supported, null is returned when set
   *
   * @return return the Rectangle
   */
  public Rectangle ratio(Rectangle roi, int displayWidth, int displayHeight, boolean onHeight) {

    int oldX = (int) roi.getX();
    int oldY = (int) roi.getY();

    if (is10inch) {

      double width = roi.getWidth();
      double height = roi.getHeight();

      if (!onHeight) {
        // Expand to the display aspect ratio without shrinking either side
        height = roi.getWidth() * displayHeight / displayWidth;
        if (height < roi.getHeight()) {
          height = roi.getHeight();
          width = displayWidth * roi.getHeight() / displayHeight;
        }
        return new Rectangle(roi.getResolution(), roi.getX() - (width - roi.getWidth()) / 4,
            roi.getY() - (height - roi.getHeight()), width, height);
      }
    } else {
      double width = roi.getWidth();
      double height = roi.getHeight();

      if (!onHeight) {
        // Expand to the display aspect ratio without shrinking either side
        height = roi.getWidth() * displayHeight / displayWidth;
        if (height < roi.getHeight()) {
          height = roi.getHeight();
          width = displayWidth * roi.getHeight() / displayHeight;
        }
        return new Rectangle(roi.getResolution(), roi.getX() - (width - roi.getWidth()) / 2,
            roi.getY() - (height - roi.getHeight()), width, height);
      }
    }
    return null;
  }

  public Rectangle getSignatureRectangle() {
    return signatureRectangle;
  }

  public java.awt.Rectangle getSignatureRectangleDisplayPixel() {
    return signatureRectangleDisplayPixel;
  }

  public void setSignatureColor(SignatureColor signatureColor) {
    this.signatureColor = signatureColor;
  }

  public SignatureColor getSignatureColor() {
    return signatureColor;
  }
}
