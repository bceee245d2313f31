package com.dallavo.opensignatureapi.viewer;

import com.dallavo.opensignatureapi.device.SoSigningDevice;
import com.dallavo.opensignatureapi.device.nat.NativeDevice;
import com.dallavo.opensignatureapi.device.nat.NativeDevice.DocViewButton;
import com.dallavo.opensignatureapi.device.nat.NativeDevice.Mode;
import com.dallavo.opensignatureapi.device.nat.SoHidDevice.ImageType;
import com.dallavo.opensignatureapi.helpers.SoLogger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.zalmero.sign.DocumentRenderer;
import org.zalmero.sign.Rectangle;

/**
 * Shows the renderer's pages on the pad in document view and follows the pad's buttons: next and
 * previous page, zoom in and out, rotate, and start signing.
 */
public class SoDefaultDocumentViewer extends AbstractDocumentViewer {

	private static final Logger log = SoLogger.getLogger(SoDefaultDocumentViewer.class.getName());

	/** zoom step in percent; 100 shows the whole page. */
	static final int ZOOM_STEP = 50;

	protected DocumentRenderer renderer;
	protected NativeDevice device;
	/** 0-based, like the renderer's page index. */
	protected int currentPage = 0;
	protected int zoomLevel = 100;
	protected int rotation = 0;
	protected volatile boolean viewing = false;

	public SoDefaultDocumentViewer(DocumentRenderer renderer, SoSigningDevice device) {
		this.renderer = renderer;
		this.device = (NativeDevice) device;
		this.device.addButtonEventListener(this::keyPressed);
	}

	/**
	 * Puts the pad into document view, shows the current page and starts listening to the buttons.
	 */
	@Override
	public void run() {
		log.fine("start viewing");
		try {
			viewing = true;
			// a document not shown before starts on its first page
			if (device.getRenderer() != renderer)
				currentPage = 0;
			renderer = device.getRenderer();
			device.configureMode(Mode.DocView);
			forceRender();
			device.setMode(Mode.DocView);
		} catch (IOException e) {
			log.log(Level.SEVERE, "document view failed", e);
		}
	}

	/**
	 * Handles one button press; the pad's poller ends after each press, so it is started again.
	 */
	void keyPressed(int buttonCode) {
		log.fine("button pressed: " + buttonCode);
		if (!viewing)
			return;
		if (buttonCode == DocViewButton.NextPage.buttonCode) {
			currentPage = Math.min(currentPage + 1, renderer.getTotalPageCount() - 1);
		} else if (buttonCode == DocViewButton.PreviousPage.buttonCode) {
			currentPage = Math.max(currentPage - 1, 0);
		} else if (buttonCode == DocViewButton.ZoomIn.buttonCode) {
			zoomLevel += ZOOM_STEP;
		} else if (buttonCode == DocViewButton.ZoomOut.buttonCode) {
			zoomLevel = Math.max(zoomLevel - ZOOM_STEP, 100);
		} else if (buttonCode == DocViewButton.Rotate.buttonCode) {
			rotation = (rotation + 90) % 360;
		} else if (device.getConfiguration().getStartSigningCallback() != null) {
			// the only other button shown in document view is start signing
			stopViewingSoftly();
			device.getConfiguration().getStartSigningCallback().onStartSigning();
			return;
		}
		forceRender();
		try {
			device.startButtonEventThread();
		} catch (IOException e) {
			log.log(Level.SEVERE, "document view failed", e);
		}
	}

	/**
	 * Renders the current page at the pad's display size, zoomed from the top left corner and
	 * rotated, and uploads it.
	 */
	public void forceRender() {
		Dimension display = device.getCapabilities().getDisplayPixelSize();
		org.zalmero.sign.Dimension page = renderer.getPageSize(currentPage);
		double width = page.getWidth() * 100 / zoomLevel, height = page.getHeight() * 100 / zoomLevel;
		boolean turned = rotation % 180 != 0;
		double scale = Math.min(display.width / (turned ? height : width), display.height / (turned ? width : height));
		BufferedImage image = new BufferedImage(display.width, display.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, display.width, display.height);
		g.rotate(Math.toRadians(rotation), display.width / 2.0, display.height / 2.0);
		g.translate((display.width - width * scale) / 2, (display.height - height * scale) / 2);
		g.scale(scale, scale);
		renderer.render(currentPage, new Rectangle(page.getResolution(), 0, 0, width, height), g);
		g.dispose();
		try {
			device.uploadImage(ImageType.Bmp_PdfPage, image, 1, 16, null);
		} catch (IOException e) {
			log.log(Level.SEVERE, "page upload failed", e);
		}
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setZoomLevel(Integer zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	/**
	 * Stops listening to the buttons and puts the pad back to its logo.
	 */
	@Override
	public void stopViewing() {
		log.fine("stop viewing");
		viewing = false;
		try {
			device.setMode(Mode.CustomerLogo);
		} catch (IOException e) {
			log.log(Level.SEVERE, "stop viewing failed", e);
		}
	}

	/**
	 * Stops listening to the buttons; the document stays on the pad for signing in it.
	 */
	@Override
	public void stopViewingSoftly() {
		log.fine("stop viewing softly");
		if (viewing) {
			viewing = false;
			try {
				device.setMode(Mode.Idle);
			} catch (IOException e) {
				log.log(Level.SEVERE, "stop viewing failed", e);
			}
		}
	}

}
