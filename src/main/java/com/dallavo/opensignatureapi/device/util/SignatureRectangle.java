/*
 * Builds the picture shown on a signing pad's display when a signature is requested. The first
 * constructor reads the pad's display size minus its gutter and takes border, background and ink
 * settings from the signature context's meta fields. getDeviceImage then widens the field's
 * rectangle with inflateRectangle, fits it to the display's aspect with ratio, and renders that
 * page region. It tints the field, scales the image to the display, and draws the border. The
 * field's rectangles are left in display scale for the getters.
 */
package com.dallavo.opensignatureapi.device.util;

import com.mortennobel.imagescaling.ResampleOp;
import com.dallavo.opensignatureapi.bridge.LibraryBridge;
import com.dallavo.opensignatureapi.device.SoDeviceConfiguration;
import com.dallavo.opensignatureapi.device.SoSigningDevice;
import com.dallavo.opensignatureapi.device.nat.NativeDevice;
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

public class SignatureRectangle {

	Rectangle signatureRectangle;
	java.awt.Rectangle signatureRectangleDisplayPixel;
	SoDeviceConfiguration deviceConfiguration;
	SigningDevice signingDevice;
	/**
	 * Display size after the gutter is removed. deltaX and deltaY are set by getDeviceImage to the
	 * offset of the rendered region from the field.
	 */
	int displayWidth, displayHeight, deltaY = 0, deltaX = 0;

	/**
	 * Defaults, kept unless a meta field of the same type is found in the signature context.
	 */
	SignatureBorder signatureBorder = new SignatureBorder(Color.RED, 4);
	SignatureBackgroundColor signatureBackgroundColor = new SignatureBackgroundColor(Color.BLUE, 0.25f);
	SignatureColor signatureColor = new SignatureColor(Color.BLUE);

	/**
	 * True only when the pad reports generation 13. It selects the default field size and the
	 * offsets in inflateRectangle and ratio.
	 */
	boolean is10inch = false;
	DocumentRenderer documentRenderer;
	int pageNumber;

	public SignatureRectangle(SigningDevice signingDevice, Rectangle signatureRectangle, DocumentRenderer documentRenderer, SignatureContext signatureContext,
			SoDeviceConfiguration deviceConfiguration) {
		// The gutter sizes come from the native device info, so signingDevice must be a
		// NativeDevice and also a SoSigningDevice, or the casts throw.
		Dimension dimension = LibraryBridge.instance(signingDevice).getDisplayPixelSize();
		Object[] deviceInfo = NativeDevice.getDeviceInfo(((NativeDevice) signingDevice).getHidDevice());
		int gutterVert = (int) deviceInfo[NativeDevice.GUTTER_VERT_SIZE_PIXEL], gutterHori = (int) deviceInfo[NativeDevice.GUTTER_HORI_SIZE_PIXEL];
		// On generation 13 only one gutter is subtracted. A portrait display (taller than wide)
		// keeps its horizontal gutter and a landscape one keeps its vertical gutter.
		if (((SoSigningDevice) signingDevice).isGeneration(13)) {
			if (dimension.getHeight() > dimension.getWidth()) {
				gutterVert = 0;
			} else {
				gutterHori = 0;
			}
		}
		this.displayWidth = (int) dimension.getWidth() - gutterVert;
		this.displayHeight = (int) dimension.getHeight() - gutterHori;
		this.signatureRectangle = signatureRectangle;
		this.documentRenderer = documentRenderer;
		this.pageNumber = signatureContext.getPageNumber();

		// A later meta field of the same type replaces an earlier one.
		for (MetaInfoField meta : signatureContext.getMetaInfoFields()) {
			if (meta.getType().equals(BaseMeta.getType(SignatureBorder.class))) {
				this.signatureBorder = (SignatureBorder) meta;
			} else if (meta.getType().equals(BaseMeta.getType(SignatureBackgroundColor.class))) {
				this.signatureBackgroundColor = (SignatureBackgroundColor) meta;
			} else if (meta.getType().equals(BaseMeta.getType(SignatureColor.class))) {
				this.signatureColor = (SignatureColor) meta;
			}
		}
		this.signingDevice = signingDevice;
		this.deviceConfiguration = deviceConfiguration;
		this.is10inch = ((SoSigningDevice) signingDevice).isGeneration(13);
	}

	public SignatureRectangle(java.awt.Rectangle signatureRectangle) {
		this.signatureRectangleDisplayPixel = signatureRectangle;
	}

	/**
	 * Only objects built with the first constructor have the renderer and configuration this
	 * method reads. The method also replaces both field rectangles with display-scaled ones.
	 */
	public BufferedImage getDeviceImage() {
		
		int dpi = (int) (documentRenderer.getPageSize(pageNumber).getResolution());
		Rectangle roi = Conversion.convertRectangle(signatureRectangle, dpi);
		// Holds the field before it is enlarged, since roi is reassigned below.
		Rectangle oldRect = roi;

		// The configured percentage wins. Without one the field fills 70 percent of the region on
		// generation 13 and 100 percent otherwise.
		Integer signatureFieldSizeInPercent = deviceConfiguration.getSignatureFieldSizeInPercent();
		if (signatureFieldSizeInPercent == null) {
			if (is10inch == true) {
				signatureFieldSizeInPercent = 70;
			} else {
				signatureFieldSizeInPercent = 100;
			}
		}
		roi = inflateRectangle(roi, signatureFieldSizeInPercent); // pixels
		roi = ratio(roi, displayWidth, displayHeight, false);

		// Offset of the enlarged region from the field. Its absolute value places the field inside
		// the region image.
		this.deltaX = (int) roi.getX() - (int) oldRect.getX();
		this.deltaY = (int) roi.getY() - (int) oldRect.getY();

		BufferedImage bufferedImage = new BufferedImage((int) roi.getWidth(), (int) roi.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics2D = bufferedImage.createGraphics();
		graphics2D.setColor(Color.LIGHT_GRAY);
		graphics2D.fillRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
		// The light gray fill lies under whatever the renderer paints for the region.
		documentRenderer.render(pageNumber, roi, graphics2D);

		// scaling
		int oldHeight = bufferedImage.getHeight();
		int oldWidth = bufferedImage.getWidth();

		Rectangle rect = Conversion.convertRectangle(signatureRectangle, dpi);

		this.signatureRectangleDisplayPixel = new java.awt.Rectangle(Math.abs(deltaX), Math.abs(deltaY), (int) rect.getWidth(), (int) rect.getHeight());

		graphics2D = bufferedImage.createGraphics();
		// --------------Background-----------------
		graphics2D.setColor(signatureBackgroundColor.getColor());
		// SRC_ATOP keeps the destination's alpha. Over the opaque image this blends the tint
		// across the whole field at the given transparency.
		graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, signatureBackgroundColor.getTransparency()));
		graphics2D.fillRect((int) signatureRectangleDisplayPixel.getX(), (int) signatureRectangleDisplayPixel.getY(), (int) signatureRectangleDisplayPixel.getWidth(),
				(int) signatureRectangleDisplayPixel.getHeight());
		graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
		graphics2D.dispose();

		// Stretches the region to the display size. Because ratio already matched the display's
		// aspect, both factors below are about equal.
		ResampleOp resampleOp = new ResampleOp(displayWidth, displayHeight);
		bufferedImage = resampleOp.filter(bufferedImage, null);

		double factorX = (double) bufferedImage.getWidth() / (double) oldWidth;
		double factorY = (double) bufferedImage.getHeight() / (double) oldHeight;

		// --------------Border-----------------
		graphics2D = bufferedImage.createGraphics();
		graphics2D.setColor(signatureBorder.getColor());
		graphics2D.setStroke(new BasicStroke(signatureBorder.getThickness().intValue()));

		graphics2D.drawRect((int) (signatureRectangleDisplayPixel.getX() * factorX), (int) (signatureRectangleDisplayPixel.getY() * factorY),
				(int) (signatureRectangleDisplayPixel.getWidth() * factorX), (int) (signatureRectangleDisplayPixel.getHeight() * factorY));
		graphics2D.dispose();

		// The field is rescaled with the same factors, so the getters return display-pixel
		// positions after this call.
		signatureRectangle = new Rectangle(dpi, signatureRectangle.getX() * factorX, signatureRectangle.getY() * factorY, signatureRectangle.getWidth() * factorX, signatureRectangle.getHeight() * factorY);

		signatureRectangleDisplayPixel = new java.awt.Rectangle((int) (signatureRectangleDisplayPixel.getX() * factorX),
				(int) (signatureRectangleDisplayPixel.getY() * factorY), (int) (signatureRectangleDisplayPixel.getWidth() * factorX),
				(int) (signatureRectangleDisplayPixel.getHeight() * factorY));

		return bufferedImage;
	}

	/**
	 * Grows r to 100/percent of its size. The first branch for generation 13 and the
	 * non-generation-13 branches are split by height/width at 1.5.
	 */
	private Rectangle inflateRectangle(Rectangle r, int percent) {
		if (is10inch == true) {
			// On generation 13 fields less than 1.5 times as tall as wide grow to twice the
			// inflated height, and taller ones grow evenly. Other pads halve the height of taller ones.
			if (r.getHeight() / r.getWidth() < 1.5) {
				// 70 percent scales by 1/0.7, about 1.43, so the field fills 70 percent of the
				// region's width and 35 percent of its height; 100 keeps the width.
				double width = r.getWidth() * (1.0 / ((double) percent / 100.0));
				double height = r.getHeight() * (1.0 / ((double) percent / 100.0) * 2.0);
				double x = r.getX() - (width - r.getWidth()) / 4.0;
				double y = r.getY() - (height - r.getHeight()) / 4.0;
				return new Rectangle(r.getResolution(), x, y, width, height);
			} else {
				double width = r.getWidth() * (1.0 / ((double) percent / 100.0));
				double height = r.getHeight() * (1.0 / ((double) percent / 100.0));
				double x = r.getX() - (width - r.getWidth()) / 4.0;
				double y = r.getY() - (height - r.getHeight()) / 4.0;
				return new Rectangle(r.getResolution(), x, y, width, height);
			}
		} else {
			// Other pads shift x by half the growth, keeping the field centred across, and y by
			// the full growth, keeping the bottom edge. With 80 percent, a 200x100 field becomes
			// 250x125 with x and y each moved back 25.
			if (r.getHeight() / r.getWidth() < 1.5) {
				double width = r.getWidth() * (1.0 / ((double) percent / 100.0));
				double height = r.getHeight() * (1.0 / ((double) percent / 100.0));
				double x = r.getX() - (width - r.getWidth()) / 2.0;
				double y = r.getY() - (height - r.getHeight());
				return new Rectangle(r.getResolution(), x, y, width, height);
			} else {
				double width = r.getWidth() * (1.0 / ((double) percent / 100.0));
				// A field at least 1.5 times as tall as wide keeps only half the inflated height.
				double height = r.getHeight() * (1.0 / ((double) percent / 100.0) * 0.5);
				double x = r.getX() - (width - r.getWidth()) / 2.0;
				double y = r.getY() - (height - r.getHeight());
				return new Rectangle(r.getResolution(), x, y, width, height);
			}
		}
	}

	/**
	 * All measurements in pixel
	 * 
	 * @param rectange
	 * @param displayWidth
	 * @param displayHeight
	 * @param onHeight
	 * @return the rectangle adjusted to the display ratio, or null if onHeight
	 *         is set
	 */
	public Rectangle ratio(Rectangle rectange, int displayWidth, int displayHeight, boolean onHeight) {
		int oldX = (int) rectange.getX();
		int oldY = (int) rectange.getY();
		// Keeps the width and derives the height from the display's aspect. If that is too short,
		// it keeps the height and widens instead. For a 800x480 display and a 300x100 region, the
		// height becomes 300*480/800=180, so y moves up 80 and the bottom stays fixed.
		if (is10inch == true) {
			double width = rectange.getWidth();
			double height = rectange.getHeight();
			if (!onHeight) {
				height = rectange.getWidth() * displayHeight / displayWidth;
				if (height < rectange.getHeight()) {
					height = (rectange.getHeight());
					width = (displayWidth * rectange.getHeight() / displayHeight);
				}
				// Generation 13 moves x back by a quarter of the width growth.
				return new Rectangle(rectange.getResolution(), rectange.getX() - (width - rectange.getWidth()) / 4.0, rectange.getY() - (height - rectange.getHeight()), width, height);
			}
		} else {
			double width = rectange.getWidth();
			double height = rectange.getHeight();
			if (!onHeight) {
				height = rectange.getWidth() * displayHeight / displayWidth;
				if (height < rectange.getHeight()) {
					height = (rectange.getHeight());
					width = (displayWidth * rectange.getHeight() / displayHeight);
				}
				// Other pads move x back by half the width growth, which centres the region
				// across.
				return new Rectangle(rectange.getResolution(), rectange.getX() - (width - rectange.getWidth()) / 2.0, rectange.getY() - (height - rectange.getHeight()), width, height);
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
