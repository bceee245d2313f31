/*
 * Loads a PDF entirely into main memory and serves page images rendered at 300 dpi through the
 * DocumentRenderer interface. getImage renders each page once with PDFBox and caches the RGB
 * bitmap by zero-based page index, so getPageSize and render share the same image. render copies a
 * pixel region of that cached bitmap onto the caller's Graphics2D. All page access goes through
 * the document and renderer that the constructor sets up.
 */
package com.dallavo.opensignatureapi.renderer;

import com.mortennobel.imagescaling.ResampleOp;
import com.dallavo.opensignatureapi.helpers.Conversion;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.zalmero.sign.Dimension;
import org.zalmero.sign.DocumentRenderer;
import org.zalmero.sign.DocumentRendererListener;
import org.zalmero.sign.Rectangle;

public class NativeDocumentRenderer implements DocumentRenderer{
	BufferedImage image=null;
	PDFRenderer renderer;
	Vector<DocumentRendererListener> listeners = new Vector<DocumentRendererListener>();
	PDDocument doc;
	/**
	 * Cache of rendered pages keyed by zero-based index. It grows by one bitmap per distinct page
	 * requested and is not cleared anywhere in this class.
	 */
	HashMap<Integer,BufferedImage> images = new HashMap<Integer, BufferedImage>();
	Logger logger = Logger.getLogger(DocumentRenderer.class.getSimpleName());
	/**
	 * Dots per inch used both for rendering and for converting regions. For example, a page 612
	 * points wide renders 612 / 72 * 300 = 2550 pixels wide.
	 */
	final int resolution=300;

	public NativeDocumentRenderer(InputStream file) {
		try {
			// The whole PDF is buffered in the heap. If loading throws, doc and renderer stay
			// null.
			doc=PDDocument.load(file, MemoryUsageSetting.setupMainMemoryOnly());
			renderer = new PDFRenderer(doc);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}
	/**
	 * get the pixel width/height of the given page rendered at 300 dpi
	 *
	 * @param pageIndex 1st page is 0
	 */
	@Override
	public Dimension getPageSize(int pageIndex) {
		try {
		// The first call for a page renders and caches it. Later calls reuse the bitmap.
		BufferedImage bi= getImage(pageIndex);
		return new Dimension(resolution, bi.getWidth(),bi.getHeight());
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);		
		}
		// Reached only when rendering the page failed.
		return null;
	}

	@Override
	public int getTotalPageCount() {
		return doc.getNumberOfPages();
	}
	/**
	 * rendering ONE page
	 */
	@Override
	public void render(int pageIndex, Rectangle regionOfInterest, Graphics2D target) {
		// Converts the requested region with the same resolution as the cached bitmap, so its
		// coordinates can index that bitmap's pixels.
		regionOfInterest= Conversion.convertRectangle(regionOfInterest, resolution);
		int width= (int)regionOfInterest.getWidth();
		int height= (int)regionOfInterest.getHeight();
		int x= (int)regionOfInterest.getX();
		int y= (int)regionOfInterest.getY();  
		try {
			BufferedImage bi= getImage(pageIndex);
			
			// Copies the source rectangle (x,y)-(x+width,y+height) to (0,0)-(width,height) on the
			// target at the same size. For example, a region at x=100, y=200 of size 500x300 lands
			// at the target's origin, unscaled.
			target.drawImage(bi, 0, 0, width, height, x, y, x+width, y+height, null);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}
	
	public BufferedImage scale(BufferedImage bufferedImage, double scale){
		// The target size is truncated to int. For example, 2550 pixels at scale 0.5 gives 1275.
		ResampleOp resampleOp = new ResampleOp((int)(bufferedImage.getWidth()*scale), (int)(bufferedImage.getHeight()*scale));
        return  resampleOp.filter(bufferedImage, null);
	}
	
	@Override
	public void addListener(DocumentRendererListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(DocumentRendererListener listener) {
		listeners.remove(listener);
	}

	/**
	 * get 300dpi image for given page 
	 * @param page
	 * @throws IOException
	 */
	private BufferedImage getImage(int page) throws IOException {
		//store page with 300dpi
		if (images.containsKey(page))
			return images.get(page);
		else {
			// The page index is zero-based.
			BufferedImage bi= renderer.renderImageWithDPI(page, resolution, ImageType.RGB);
			images.put(page, bi);
			return bi;
		}
	}
}
