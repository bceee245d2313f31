package com.dallavo.opensignatureapi.device.util;

import com.dallavo.opensignatureapi.device.nat.NativeDevice;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class that handles decompressing signature data to estimate a (hopefully
 * lifelike) original. The class has two parts: one for decompressing and
 * handling compressed signature data and one for drawing (smoothing and spline
 * interpolation). The drawing runs in its own thread to constantly smooth/draw
 * the signature curves real time.
 */
public class SignatureDecompressor {

	/**
	 * Information structure for a point on the signature surface. Stores the
	 * saved (interpolated) location, and the estimated location. Also stores
	 * references to neighbours (those points to which this point is connected).
	 */
	class SmoothData {
		// real coords
		double xi, yi;
		// estimated coords
		double xr, yr;
		// neighbour references
		ArrayList<SmoothData> neighbors;

		/**
		 * xi and yi stay on the grid cell that was set. Only xr and yr move during smoothing, and
		 * never more than moveLimit from xi and yi.
		 */
		public SmoothData() {
			neighbors = new ArrayList<SmoothData>();
		}
	}

	/*
	 * Parameters for tweaking the appearance of the curve.
	 */
	double pointsOwnWeight = 0.2, mirroredWeight = 0.5, moveLimit = 1.5;

	// Bmp width and height in pixels
	private int width, height, byteIndex;

	// Arrays for storing drawing algorithm data (not yet in use)
	private int pixels[][];
	private Logger logger;

	// Datastructure for storing points
	ArrayList<SmoothData> pointInfoList, updateList;

	// GraphicsObject for drawing anti aliased pixels
	Graphics2D graphics2D;
	BufferedImage bufferedImage;
	// Boolean for enabling/disabling the drawing loop in a device
	volatile boolean drawSignature = true;
	// A SignaturePalette object, which is used to generate the colour pallette
	SignaturePalette signaturePalette;
	// The farthest away the drawn pixel can be in order to recieve some
	// colourisation.
	int globalHighResBMPPenWidth = 2;
	double xScale, yScale;
	// The colour to draw the signature with
	Color signatureColor = new Color(0, 0, 255);
	// boolean for knowing if an object needs a refresh of its drawn signature
	// (to eleminate double draws)
	public Boolean refresh = false;

	/**
	 * Constructor on a width (in pixels) and height (in pixels).
	 * 
	 * @param width
	 * @param height
	 * @param oddWidthFix rounds an odd width up to the next even number
	 */
	public SignatureDecompressor(int width, int height, boolean oddWidthFix, BufferedImage bufferedImage, Color signatureColor, final NativeDevice nativeDevice) {
		logger = Logger.getLogger(getClass().getSimpleName());
		this.bufferedImage = bufferedImage;
		if (oddWidthFix == true) {
			// Example: width 201 becomes 202, and an even width is unchanged.
			this.width = (int) (Math.ceil(width / 2.0) * 2.0);

		} else {
			this.width = width;
		}
		logger.info("supplied width:" + width + ",set width:" + this.width);
		this.height = height;
		logger.info("set height:" + this.height);
		this.pixels = new int[this.width][this.height];

		pointInfoList = new ArrayList<SmoothData>();
		// The list is filled with nulls because ArrayList.set only replaces existing slots. On an
		// empty list every updatePointInfo would fail.
		for (int loop = 0; loop < this.width * height; loop++) {
			pointInfoList.add(null);
		}
		updateList = new ArrayList<SmoothData>();

		this.xScale = (double) bufferedImage.getWidth() / (double) width;
		this.yScale = (double) bufferedImage.getHeight() / (double) height;

		this.graphics2D = bufferedImage.createGraphics();
		{
			graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			graphics2D.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			graphics2D.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		}
		graphics2D.setColor(signatureColor);

		// Generate the palette
		signaturePalette = new SignaturePalette(signatureColor);

		// Run the draw smooth curves method as a thread, so the system does not
		// rely on the refresh engine of a GUI when drawing the smooth curves
		Runnable runnable = () -> {
			// Each pass smooths 20 times and redraws, then waits 100 ms. The loop ends after
			// stopDrawing or when the thread is interrupted.
			while (drawSignature && !Thread.interrupted()) {
				drawSmooth(20);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					logger.log(Level.INFO, e.getMessage(), e);
					break; // Break out of loop
				}
			}
		};
		nativeDevice.getThreadExecuter().submit(runnable);
	}

	/**
	 * Mainly to allow stopping of object methods when done with them
	 */
	public void stopDrawing() {
		// The drawing loop checks this only between passes, so a pass already running still
		// finishes.
		drawSignature = false;
	}

	/**
	 * Method that takes a byte (proper bitstring) and writes the corresponding
	 * image values to the bmp array.
	 * 
	 * Also updats the pointInfoList array for storing the pen location of the
	 * signature (as needed by the drawSmooth method).
	 * 
	 * @param value
	 *            | current value to transform to BMP and save to BMP array
	 * @param bufferedImage
	 *            | The optional bufferedImage object to draw smoothed data
	 *            onto.
	 * @return true if a new point has been added
	 */
	public boolean writeByteBmp(int value, BufferedImage bufferedImage) {
		boolean result = false;

		// Each byte is a vertical strip of eight pixels, and the bytes fill a band of eight rows
		// column by column. Example: width 320 and byteIndex 645 give x 5 and rows 16 to 23.
		int x = this.byteIndex % this.width;
		int ys = this.byteIndex / this.width * 8;
		int y;

		for (int i = 0; i <= 7; i++) {
			y = ys + i;
			// Bit 0 is the top pixel of the strip. A clear bit never removes a point set earlier.
			if ((value & (1 << i)) != 0) {
				if (updatePointInfo(x, y) == true)
					result = true;
			}
		}
		this.byteIndex++;

		return result;
	}

	/**
	 * Method that notifies the system that a new point exists on the canvas.
	 * Stores the point and queues it for drawing.
	 * 
	 * @param x
	 * @param y
	 * @return true if the point was new
	 */
	private boolean updatePointInfo(int x, int y) {
		// Set point on the array containing all points structs of the
		// signature points
		SmoothData pInfo;
		try {

			pInfo = getPointAt(x, y);

			if (pInfo == null) {
				pInfo = new SmoothData();
				pInfo.xi = x;
				pInfo.xr = x;
				pInfo.yi = y;
				pInfo.yr = y;
				// This uses the same linear index as getPointAt. An index past the end of the list
				// throws here, and the point is dropped.
				pointInfoList.set(x + (y * this.width), pInfo);
				// The drawing thread drains updateList, so every access holds its lock.
				synchronized (updateList) {
					updateList.add(pInfo);
				}
				
			} else {
				return false;
			}
		} catch (IndexOutOfBoundsException e) {
			logger.fine("coordinates out of bounds: x=" + x + " y=" + y);
			return false;
		}
		// Returns true only the first time a pixel is set; any repeat returns false.
		return true;

	}

	/**
	 * Method that will handle the incomming data. Handles the RLE
	 * compression.
	 * 
	 * @param data
	 * @param addr
	 *            byte index to start writing at
	 * @param len
	 * @param bufferedImage
	 * @return true if a new point has been added
	 */
	public boolean parseDataRLE(byte[] data, int addr, int len, BufferedImage bufferedImage) {
		boolean result = false;
		// addr is an absolute byte index, and byteIndex is reset on every call rather than
		// continued.
		this.byteIndex = addr;

		for (int i = 0; i < len; i++) {
			int val = data[i] & 0xFF;
			// A zero byte is an escape: the next byte (0 to 255) counts empty bytes, which only
			// advance byteIndex. Example: 00 05 skips five strips. A zero as the last byte of data
			// throws ArrayIndexOutOfBoundsException.
			if (val == 0) {
				int length = data[i + 1] & 0xFF;
				for (int c = 1; c <= length; c++) {
					this.writeByteBmp(0, bufferedImage);
				}
				// Balance the rle push (written length)
				i++;
			} else {
				if (this.writeByteBmp(val, bufferedImage) == true)
					result = true;
			}
		}
		return result;
	}

	/**
	 * Method that is to be ran as a thread in order to automatically redraw the
	 * curves of the points in the pointInfoList.
	 * 
	 * @param smoothIterations
	 */
	public void drawSmooth(int smoothIterations) {
		ArrayList<SmoothData> copy;
		synchronized (updateList) {
			// Only this batch of new points is taken. Points added while drawing wait for the next
			// pass.
			copy = (ArrayList<SmoothData>) updateList.clone();
			updateList.clear();
		}
		// Go through each point and see which neighbours (if any) are existing
		{
			for (SmoothData point : copy) {
				int x = (int) Math.round(point.xi);
				int y = (int) Math.round(point.yi);
				// The search is clamped to the grid so x never reaches width. Otherwise it would
				// wrap into the next row of the linear index.
				for (int xf = Math.max(0, x - 1); xf <= Math.min(x + 1, this.width - 1); xf++) {
					for (int yf = Math.max(0, y - 1); yf <= Math.min(y + 1, this.height - 1); yf++) {
						SmoothData smoothData = getPointAt(xf, yf);
						if (smoothData != null && (x != xf || y != yf)) {
							// Links are added in both directions. The same pair is met again from
							// the other point, so addToSet keeps each link only once.
							addToSet(point, smoothData);
							addToSet(smoothData, point);
						}
					}
				}
			}

			// Run smoothing for the given number of iterations
			for (int i = 0; i < smoothIterations; i++) {
				// Each construction is one full smoothing pass over every stored point, not only
				// the new ones.
				new SmoothPointInfo();
			}

			// Draw new postions of pixels
			double realRadius = this.globalHighResBMPPenWidth * Math.max(this.xScale, this.yScale);
			// Only the new points are painted. Points drawn earlier keep their pixels even though
			// smoothing has moved them.
			for (SmoothData point : copy) {
				this.drawSmoothPixel(point.xr, point.yr, this.xScale, this.yScale, realRadius);
			}
			// Signal that a refresh has been done
			synchronized (this) {
				this.refresh = true;
			}
		}
	}

	/*--------------------------------------------------------- */
	/*----------Seperate methods used in operation------------- */
	/*--------------------------------------------------------- */

	/**
	 * Method to check if the drawing has been updated since last check.
	 * 
	 * If a refresh has been signaled the method returns true and resets the
	 * refresh boolean object ready for another refresh request. If no
	 * refresh has been signaled, the method returns false.
	 * 
	 * @return True if refresh has been signaled
	 */
	public boolean hasRefreshed() {
		// The flag is read and cleared in one step, so each refresh is reported once.
		synchronized (this) {
			if (this.refresh == true) {
				this.refresh = false;
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Support method to get pointInfo at a specific location. Includes
	 * IndexOutOfBounds support and Indexing algorithm location
	 * 
	 * @param x
	 * @param y
	 * @return the point at x and y, or null
	 */
	private SmoothData getPointAt(int x, int y) {

		// x must stay within 0 to width - 1, because the index is linear and x = width lands on
		// (0, y + 1). A negative or too large index gives null.
		int idx = x + (y * width);
		try {
			return this.pointInfoList.get(idx);

		} catch (IndexOutOfBoundsException e) {
			logger.log(Level.FINE, "point out of range: x:" + x + ", y:" + y);
			return null;
		}
	}

	/**
	 * Support method to get pointInfo at a specific location.
	 * 
	 * @param index
	 * @return the point at the index
	 */
	private SmoothData getPointAtIndex(int index) {
		return this.pointInfoList.get(index);
	}

	/**
	 * Add a point to the neighbour list of another Point, reduntant if point is
	 * already in list, hence not duplicates
	 * 
	 * @param addTo
	 * @param addWhat
	 */
	private void addToSet(SmoothData addTo, SmoothData addWhat) {
		// The lookup is linear, but a point has at most eight neighbours.
		if (addTo.neighbors.contains(addWhat) == false) {
			addTo.neighbors.add(addWhat);
		}
	}

	/**
	 * Method for drawing a smoothed pixel, only used by the drawSmooth
	 * method to finnish the refresh of a signature.
	 * 
	 * @param xSmooth
	 * @param ySmooth
	 * @param xScale
	 *            how much of the image is taken from the sensordata in x
	 *            direction
	 * @param yScale
	 *            how much of the image is taken from the sensordata in y
	 *            direction
	 * @param realRadius
	 *            the maximum distance from the center to draw (in pixels)
	 */
	private void drawSmoothPixel(double xSmooth, double ySmooth, double xScale, double yScale, double realRadius) {
		double scaleSquared = xScale * yScale;
		// Grid coordinates times the scale give the centre in image pixels.
		int xSmoothScale = (int) (xSmooth * xScale);
		int ySmoothScale = (int) (ySmooth * yScale);
		double realRadiusSquared = realRadius * realRadius;

		for (double sx = Math.floor(xSmoothScale - realRadius); sx <= Math.ceil(xSmoothScale + realRadius); sx++) {
			// Pixels outside the image are skipped, and so are column 0 and row 0.
			if (sx <= 0 || sx >= this.bufferedImage.getWidth())
				continue;
			double xSquared = Math.pow(xSmooth - (sx / xScale), 2.0);

			for (double sy = Math.floor(ySmoothScale - realRadius); sy <= Math.ceil(ySmoothScale + realRadius); sy++) {
				if (sy <= 0 || sy >= this.bufferedImage.getHeight())
					continue;
				double ySquared = Math.pow(ySmooth - (sy / yScale), 2.0);

				Color oldColor = new Color(this.bufferedImage.getRGB((int) sx, (int) sy));
				if (oldColor != null) {
					// The squared grid distance times xScale * yScale gives a squared distance in
					// image pixels.
					double distSquared = (xSquared + ySquared) * scaleSquared;
					if (distSquared <= realRadiusSquared) {
						// Distance maps to 0 within xScale of the centre and to 1 at realRadius,
						// then is squared. Example: with both scales 2 and realRadius 4, distance
						// 3 gives 0.5, then 0.25, which is palette index 256.
						double dist = (Math.sqrt(distSquared) - xScale) / (realRadius - xScale);
						if (dist < 0) {
							dist = 0;
						}
						dist = dist * dist;
						// TODO: see that this does not go above 1023
						Color newColor = this.signaturePalette.get((int) Math.round(dist * 1024));
						// if it is to be written over, note that we prioritise
						// drawing, over
						// luminocity ratios, we finally want it to draw!
						if (SignaturePalette.luminance(newColor) < SignaturePalette.luminance(oldColor) || oldColor.equals(Color.BLACK)) {

							// A pixel is replaced only when the new colour is darker, or when the
							// pixel is pure black, which no colour could otherwise beat.
							this.bufferedImage.setRGB((int) sx, (int) sy, newColor.getRGB());

						}
					}

				}
			}
		}
	}

	/**
	 * Class doing the actual smoothing
	 */
	class SmoothPointInfo {
		// the new prefered location
		double smX, smY;
		// the sum of the applied weights
		double denominator;
		SmoothData behindNeighbour;

		/**
		 * One pass runs in list order and writes xr and yr in place, so later points already see
		 * their neighbours' new positions. The new position is a weighted mean: the point itself
		 * counts 0.2, each neighbour 1 and each mirrored point 0.5.
		 */
		public SmoothPointInfo() {
			for (SmoothData point : pointInfoList) {
				if (point == null) {
					continue;
				}

				boolean doSplineInterpolation = isOnAline(point);

				// reset smoothed location to do own point, and set denominator
				// to
				// own importance
				smX = point.xr * pointsOwnWeight;
				smY = point.yr * pointsOwnWeight;
				denominator = pointsOwnWeight;

				// if there are neighbours, do a spline interpolation
				if (point.neighbors.size() > 1) {
					// if there are none on a aline, just iterate
					// if there are two on same aline, iterate and do do spline
					// extrapolation
					for (SmoothData neighbour : point.neighbors) {
						// When the point and this neighbour both lie on a line, the neighbour's
						// other neighbour is reflected through the neighbour. This extends the
						// line past it.
						if (doSplineInterpolation && isOnAline(neighbour)) {
							this.behindNeighbour = getOtherPoint(neighbour, point);
							if (this.behindNeighbour != null) {
								smX += mirror(behindNeighbour.xr, neighbour.xr) * mirroredWeight;
								smY += mirror(behindNeighbour.yr, neighbour.yr) * mirroredWeight;
								denominator += mirroredWeight;
							}
						}
						smX += neighbour.xr;
						smY += neighbour.yr;
						denominator++;
					}
				}

				smX = smX / denominator;
				smY = smY / denominator;

				// The clamp keeps a point within moveLimit of its grid cell.
				smX = limit(point.xi, smX);
				smY = limit(point.yi, smY);

				// set locations
				point.xr = smX;
				point.yr = smY;
			}
		}

		private double limit(double i, double r) {
			// Example: i 10 and r 12 give 11.5 with moveLimit 1.5.
			if (r < i - moveLimit) {
				return i - moveLimit;

			} else if (r > i + moveLimit) {
				return i + moveLimit;
			} else {
				return r;
			}
		}

		/**
		 * One and only one inline possibility == Can do spline
		 * 
		 * @param point
		 * @return true if the point has exactly two neighbours
		 */
		private boolean isOnAline(SmoothData point) {
			// Exactly two neighbours means a line can run through the point.
			return point.neighbors.size() == 2;
		}

		private SmoothData getOtherPoint(SmoothData point, SmoothData notThisOne) {
			for (SmoothData neighbour : point.neighbors) {
				// SmoothData does not override equals, so this compares identity.
				if (neighbour.equals(notThisOne) == false) {
					return neighbour;
				}
			}
			return null;
		}

		/**
		 * Calculate the value of r mirrored at the position at
		 * 
		 * @param r
		 * @param at
		 * @return the mirrored value
		 */
		private double mirror(double r, double at) {
			// Example: mirror(1, 3) gives 5.
			return at + (at - r);
		}
	}
}
