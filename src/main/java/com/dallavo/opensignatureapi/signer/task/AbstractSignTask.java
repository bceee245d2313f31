/*
 * Drives one signing session on a device as a Runnable whose run is left to subclasses, sending
 * all device work through LibraryBridge.instance for the signer's device. The setters supply the
 * signer, context, configuration, listener and meta fields; most methods read signer, and several
 * also read context or configuration, so those must be set first. loadDoc copies the document to a
 * temp file and hands it to the device, startCapture and stopCapture bracket capture, and
 * isSigningFinished is polled to decide when capture ends. signDoc adds the signature and returns
 * the saved document as an in-memory stream, and cleanup deletes the loaded temp file. Volatile
 * flags set by device callbacks or by other threads feed the polling.
 */
package com.dallavo.opensignatureapi.signer.task;

import com.dallavo.opensignatureapi.bridge.LibraryBridge;
import com.dallavo.opensignatureapi.device.SoDeviceConfiguration;
import com.dallavo.opensignatureapi.device.SoSigningDevice;
import com.dallavo.opensignatureapi.device.util.SignatureRectangle;
import com.dallavo.opensignatureapi.helpers.OpenSignatureException;
import com.dallavo.opensignatureapi.helpers.SoLogger;
import com.dallavo.opensignatureapi.signer.metahandlers.SoSignatureDecoratorHandler;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.zalmero.sign.DocumentRenderer;
import org.zalmero.sign.MetaInfoField;
import org.zalmero.sign.Rectangle;
import org.zalmero.sign.SignatureContext;
import org.zalmero.sign.SignatureListener;
import org.zalmero.sign.SignatureResult;
import org.zalmero.sign.Signer;

/**
 * Abstract signature task class
 * 
 *
 */
public abstract class AbstractSignTask implements Runnable {

	/**
	 * signature interrupt exception class
	 * 
	 *
	 */
	public class SignatureInterruptException extends Exception {

		SignatureResult.State state;
		private static final long serialVersionUID = 1L;

		/**
		 * Because this is a non-static inner class, it can only be created with an enclosing
		 * AbstractSignTask instance.
		 */
		public SignatureInterruptException(String message, SignatureResult.State state) {
			super(message);
			this.state = state;
		}

		public SignatureResult.State getState() {
			return state;
		}

	}

	/**
	 * A single static logger is shared by every task instance and subclass.
	 */
	protected static final Logger log = SoLogger
			.getLogger(AbstractSignTask.class.getName());

	protected SignatureContext context;
	protected SignatureListener listener;
	protected SoDeviceConfiguration configuration;
	protected Signer signer;
	/**
	 * Progress state for isSigningFinished: the last frame number the device reported, the time in
	 * milliseconds when it last changed (0 means no change seen), and whether any change has
	 * arrived.
	 */
	int currentFrame = 0;
	long lastUpdate = 0;
	boolean signingStarted = false;
	MetaInfoField[] metaInfoFields;
	protected File loadDocTempFile;
	/**
	 * These flags are written by stopSigning and by the repeat and cancel callbacks installed in
	 * setSignatureCallbacks, which may run on other threads; volatile makes each write visible to
	 * the polling thread.
	 */
	protected volatile boolean stopSigning = false;
	protected volatile boolean cancelSigning = false;
	protected volatile boolean repeatSigning = false;
	protected volatile boolean acceptSignature = false;
	/**
	 * Returned by getState; it stays DONE unless a subclass assigns another value.
	 */
	protected SignatureResult.State state = SignatureResult.State.DONE;
	protected boolean signInDocMode = false;
	protected boolean signingButtonsVisible = false;

	private Rectangle signatureRectangle;

	public AbstractSignTask() {
		signInDocMode = false;
		try {
			if (signer != null)
				LibraryBridge.instance(signer.getSigningDevice())
						.setCallbacks();
		} catch (Exception e) {
			log.log(Level.WARNING, "couldn't set callbacks, probably signapi not loaded: " + e.getMessage());
		}
		// catch for the UnsatisfiedLinkError, which occurs in case the
		// signapi dll is not loaded.
		catch (Throwable t) {
			log.log(Level.WARNING, "couldn't set callbacks, probably signapi not loaded: " + t.getMessage());
		}
	}

	/**
	 * get meta data
	 * @param type String
	 * @return MetaInfoField
	 */
	public MetaInfoField getMeta(String type) {
		// Linear scan that returns the first field whose getType equals type; for BaseMeta
		// subclasses that is the simple class name, such as "SignatureBackgroundColor". It returns
		// null when no fields were set or none match.
		if (metaInfoFields != null) {
			int count = metaInfoFields.length;
			for (int loop = 0; loop < count; loop++) {
				MetaInfoField field = metaInfoFields[loop];
				if (field.getType().equals(type))
					return field;
			}
		}
		return null;
	}

	/**
	 * load document
	 * @param document
	 * @throws OpenSignatureException
	 */
	public void loadDoc(InputStream document) throws OpenSignatureException {
		log.fine("loadDoc called");

		try {
			// create temp file and save document
			loadDocTempFile = File.createTempFile("so_", ".pdf");
			// The file is removed at JVM exit if cleanup has not already deleted it.
			loadDocTempFile.deleteOnExit();
			// Listing the existing document variable as a resource closes the caller's stream as
			// well as the file stream, even if the copy fails.
			try (document; BufferedOutputStream tempFileStream = new BufferedOutputStream(
					new FileOutputStream(loadDocTempFile))) {

				byte[] buffer = new byte[32 * 1024];
				int bytesRead = 0;
				// The copy runs in 32 KiB chunks until read returns -1 at end of stream.
				while ((bytesRead = document.read(buffer)) > 0) {
					tempFileStream.write(buffer, 0, bytesRead);
				}
			}

			// load document in signature device
			if (!LibraryBridge.instance(signer.getSigningDevice()).loadDoc(
					loadDocTempFile))
				throw new OpenSignatureException("could not load document: "
						+ loadDocTempFile.getAbsolutePath(), null);

		} catch (IOException e) {
			// Failures while creating or writing the temp file are logged and rethrown, wrapped as
			// OpenSignatureException.
			log.log(Level.WARNING, "could not load file!", e);
			throw new OpenSignatureException("could not load file!", e);
		}

	}

	/**
	 * sign document
	 * @param context
	 * @param image BufferedImage
	 * @param isCertificate boolean
	 * @return InputStream
	 * @throws OpenSignatureException
	 */
	public InputStream signDoc(SignatureContext context, BufferedImage image, boolean isCertificate)
			throws OpenSignatureException {
		log.fine("signDoc called");

		// add signature certificate to the doc
		int result = -1;
		// The configuration comes from the signer's device here, not from the field set by
		// setConfiguration, and the two may be different objects.
		SoDeviceConfiguration config = ((SoSigningDevice) signer.getSigningDevice()).getConfiguration();
		
		// The preliminary hash, when present, is handed to the AES key callback before the
		// signature is added, so the device step below can use it.
		if (config.getPreliminaryDocHash() != null)
			LibraryBridge.instance(signer.getSigningDevice())
					.getAesKeyCallback()
					.setPrelimaryDocHash(config.getPreliminaryDocHash());

		// The certificate path passes the image, the location and the whole configuration to the
		// bridge in one call; the plain path first sets the signature image on the device and then
		// adds the signature without a location.
		if (isCertificate) {
			
			result = LibraryBridge
					.instance(signer.getSigningDevice())
					.addCertificateSignature(
							context.getSignatureRectangle(),
							config.getSignatureName(),
							config.getSignatureReason(),
							config.getSignatureLocation(),
							context.getPageNumber(),
							config.isShowNameAndDate(),
							image,
							config);

		} else{
			
			LibraryBridge.instance(signer.getSigningDevice()).setSignatureImage(
					image);

			result = LibraryBridge
					.instance(signer.getSigningDevice())
					.addSignature(
							context.getSignatureRectangle(),
							config.getSignatureName(),
							config.getSignatureReason(),
							context.getPageNumber(),
							config.isShowNameAndDate());
			
		}

		// -1 is both the initial value and the bridge's failure code, 0 means cancel, and any
		// other value, including other negative numbers, counts as success. Callers must handle
		// the null that a cancel returns.
		if (result == -1) {
			throw new OpenSignatureException("signature not added!", null);
		} else if (result == 0) { // cancel pressed: don't save document
			return null;
		} else {
			// save document and return result
			try {

				// save to temp file
				File tempDoc = File.createTempFile("so_", ".pdf");
				// The temp file is removed at exit as a fallback; the finally block below deletes
				// it straight after reading.
				tempDoc.deleteOnExit();
				log.fine("save doc: " + tempDoc.getAbsolutePath());
				if (!LibraryBridge.instance(signer.getSigningDevice()).saveDoc(
						tempDoc)) {
					throw new OpenSignatureException(
							"could not save document!", null);
				}

				// load stream
				byte buffer[] = new byte[(int) tempDoc.length()];
				// The buffer is sized from the file length cast to int, and the file is deleted in
				// finally even if the read throws.
				try (FileInputStream inputStream = new FileInputStream(tempDoc)) {
					inputStream.read(buffer);
				} finally {
					tempDoc.delete();
				}

				// Returning an in-memory stream lets the temp file be deleted before the caller
				// reads the result.
				return new ByteArrayInputStream(buffer);

			} catch (IOException e) {
				log.log(Level.WARNING, "couldn't create signature file", e);
				throw new OpenSignatureException("couldn't create signature file", e);
			}
		}
	}

	/**
	 * set document view signature image
	 * @throws OpenSignatureException
	 */
	public void setDocViewSignatureImage() throws OpenSignatureException {
		// The mode flag is set before the renderer check, so it stays true even when the
		// missing-renderer exception is thrown. It later affects setButtonsDuringSignatureVisible.
		signInDocMode = true;
		log.fine("setDovViewSignatureImage called");
		SoSignatureDecoratorHandler decoratorHandler = null;
		
		DocumentRenderer renderer = ((SoSigningDevice) signer
				.getSigningDevice()).getRenderer();
		
		if (renderer == null) {
			throw new OpenSignatureException("document renderer missing", null);
		}
		Rectangle rectangle = context.getSignatureRectangle();

		// The rectangle helper combines the device, the context rectangle, the renderer, the
		// context and the configuration field. Its device image, the page number and the
		// renderer's total page count then go to the device together.
		SignatureRectangle signRectangle = new SignatureRectangle(signer.getSigningDevice(), rectangle, renderer, context, configuration);

		LibraryBridge.instance(signer.getSigningDevice())
				.setDocViewSignatureImage(signRectangle.getDeviceImage(),
						context.getPageNumber(),
						renderer.getTotalPageCount(),
						signRectangle);

	}

	public void setConfiguration(SoDeviceConfiguration configuration) {
		log.fine("setConfiguration called");
		this.configuration = configuration;
	}

	public void setContext(SignatureContext context) {
		log.fine("setContext called");
		this.context = context;
	}

	public void setListener(SignatureListener listener) {
		log.fine("setListener called");
		this.listener = listener;
	}

	public void setSigner(Signer signer) {
		log.fine("setSigner");
		this.signer = signer;
	}

	public void setMetaInfoFields(MetaInfoField[] metaInfoFields) {
		log.fine("setMetaInfoFields called");
		this.metaInfoFields = metaInfoFields;
	}

	public void startCapture() throws OpenSignatureException {
		log.fine("start capture");
		// Throws when the bridge reports that capture could not start.
		if (!LibraryBridge.instance(signer.getSigningDevice()).startCapture(
				false, false, false, false, signer.getSigningDevice()))
			throw new OpenSignatureException("start capture failed!", null);
	}

	public void stopCapture() {
		// This reads configuration, so setConfiguration must have been called first.
		log.fine("stop capture: " + configuration.getPadmodeAfterSigning());

		// After a repeat request the bridge always gets false; otherwise it gets true only when
		// the pad mode after signing is PADMODE_MANUFACTURER_LOGO.
		if (repeatSigning) {
			LibraryBridge.instance(signer.getSigningDevice()).stopCapture(false);
		} else {
			LibraryBridge.instance(signer.getSigningDevice()).stopCapture(
					configuration.getPadmodeAfterSigning() == SoDeviceConfiguration.PADMODE_MANUFACTURER_LOGO);
		}
	}

	public void activateEmulationMode() {
		log.fine("deactivateHashDialog called");
		LibraryBridge.instance(signer.getSigningDevice())
				.activateEmulationMode();
	}

	public void closeDoc() {
		log.fine("closeDoc called");
		LibraryBridge.instance(signer.getSigningDevice()).closeDoc();
	}

	public void cleanup() {
		log.fine("cleanup called");
		// Only the loadDoc temp file is handled here; signDoc deletes its own temp file after
		// reading it.
		if (loadDocTempFile != null && loadDocTempFile.exists()) {
			loadDocTempFile.delete();
		}
	}

	public abstract void run();

	public boolean setSignDocMode() {
		log.fine("setSignDocMode");
		// Like setDocViewSignatureImage, this sets the mode flag before the device call, so the
		// flag is true even if the bridge returns false.
		signInDocMode = true;
		Rectangle rectangle = context.getSignatureRectangle();
		return LibraryBridge.instance(signer.getSigningDevice())
				.setSignDocMode(rectangle, context.getPageNumber());
	}

	protected BufferedImage createAlpha(BufferedImage src, int setAlpha) {
		log.finest("cerateAlpha called");
        // The non-short-circuit | still evaluates every operand, but none of them dereferences
        // src, so a null src safely returns null. setAlpha must be in 0..255; for example, 0 makes
        // pure white pixels fully transparent, while a pixel of (254,255,255) keeps its alpha.
        if (src == null | setAlpha < 0 | setAlpha > 255) {
            return null;
        }
 
        // create a transparency filled image
        BufferedImage res = new BufferedImage(src.getWidth(), src.getHeight(),
            BufferedImage.TYPE_4BYTE_ABGR);
 
        // Drawing into a TYPE_4BYTE_ABGR image converts any source image type, so the band layout
        // read below is the same whatever src was.
        Graphics2D g2d = res.createGraphics();
        g2d.drawImage(src, 0, 0, res.getWidth(), res.getHeight(), 0, 0, src.getWidth(),
            src.getHeight(), null);
        // The alpha raster is a one-band view of the alpha channel, which is why setPixel below
        // takes a one-element array.
        WritableRaster alphaRaster = res.getAlphaRaster();
        WritableRaster resRaster = res.getRaster();

        if (alphaRaster == null || resRaster == null) {
            return res;
        }
 
        for (int yLoop = 0; yLoop < res.getHeight(); yLoop++) {
            for (int xLoop = 0; xLoop < res.getWidth(); xLoop++) {
                int[] pixel = new int[4];
                pixel = resRaster.getPixel(xLoop, yLoop, pixel);
                // Only white pixels (red, green and blue, bands 0 to 2, all 255) get setAlpha. All
                // other pixels keep the alpha from the copy.
                if (pixel[0] == 255 && pixel[1] == 255
                    && pixel[2] == 255) {
                    // set transparency
                    alphaRaster.setPixel(xLoop, yLoop, new int[] { setAlpha });
                }
            }
        }
        return res;
	}

	public boolean isSigningFinished() {
		log.finest("isSigningFinished called");
		// The device is queried on every call, even when one of the flags ends the wait. There are
		// three outcomes: the buttons are visible and accept, repeat or cancel is set (reset the
		// state, return true); the frame number changed (record the time, return false); or no new
		// frame has arrived for longer than the signing timeout while the buttons are hidden
		// (reset the state, return true). For example, with a 3000 ms timeout and the last frame
		// at 10000, a poll at 13001 returns true and one at 12999 returns false. The accept,
		// repeat and cancel flags themselves are never cleared here.
		int nextFrameNumber = LibraryBridge.instance(signer.getSigningDevice())
				.getNextSignatureFrame();
		if (signingButtonsVisible
				&& (acceptSignature || repeatSigning || cancelSigning)) {
			lastUpdate = 0;
			currentFrame = 0;
			signingStarted = false;
			return true;
		} else if (currentFrame != nextFrameNumber) {
			currentFrame = nextFrameNumber;
			lastUpdate = System.currentTimeMillis();
			signingStarted = true;
		} else if (signingStarted && lastUpdate > 0 && !signingButtonsVisible) {
			// check if timeout has been reached if user has started signing
			if (lastUpdate + configuration.getSigningTimeout() < System
					.currentTimeMillis()) {
				lastUpdate = 0;
				currentFrame = 0;
				signingStarted = false;
				return true;
			}
		}
		return false;
	}

	public void resetSigningFinished() {
		// Clears the same progress state as the true paths of isSigningFinished and leaves the
		// volatile flags as they are.
		lastUpdate = 0;
		currentFrame = 0;
		signingStarted = false;
	}

	public BufferedImage getSignatureBitmap() {
		return LibraryBridge.instance(signer.getSigningDevice())
				.getSignatureBitmap();
	}

	public void stopSigning() {
		// This only sets the flag; whether signing actually stops depends on a subclass's run
		// checking it.
		stopSigning = true;
	}

	public SignatureResult.State getState() {
		return state;
	}

	public int setSignImage(BufferedImage bimg, boolean saveInDevice) {
		// Colour devices return the bridge's result. Other devices get the black-and-white call,
		// saveInDevice is ignored and 0 is always returned.
		if (signer.getSigningDevice().getCapabilities().isColorSupported())
			return LibraryBridge.instance(signer.getSigningDevice())
					.setSignImage(bimg, saveInDevice);
		else {
			LibraryBridge.instance(signer.getSigningDevice())
					.setSignImageBW(bimg);
			return 0;
		}
	}

	public BufferedImage getSignImage() throws OpenSignatureException {

		return LibraryBridge.instance(signer.getSigningDevice())
				.getSignImage();
	}

	public void setSignatureRectangle(int x1, int y1, int x2, int y2, int color) {
		LibraryBridge.instance(signer.getSigningDevice())
				.setSignatureRectangle(x1, y1, x2, y2, color);
	}

	public void setSignatureCallbacks(SoDeviceConfiguration configuration) {
		// In emulation mode no callbacks are registered at all.
		if (!configuration.isEmulationMode()) {
			// If the configuration has no repeat or cancel callback, one that sets the matching
			// volatile flag is stored into the configuration passed in and then registered; an
			// existing callback is registered as it is.
			if (configuration.getSignatureRepeatCallback() == null) {
				configuration
						.setSignatureRepeatCallback(new SoDeviceConfiguration.SignatureRepeatCallback() {
							public void onRepeat() {
								repeatSigning = true;
							}
						});
				LibraryBridge
						.instance(signer.getSigningDevice())
						.setSignatureRepeatCallback(
								configuration.getSignatureRepeatCallback());
			} else {
				LibraryBridge
						.instance(signer.getSigningDevice())
						.setSignatureRepeatCallback(
								configuration.getSignatureRepeatCallback());
			}

			if (configuration.getSignatureCancelCallback() == null) {
				configuration
						.setSignatureCancelCallback(new SoDeviceConfiguration.SignatureCancelCallback() {
							public void onCancel() {
								cancelSigning = true;
							}
						});
				LibraryBridge
						.instance(signer.getSigningDevice())
						.setSignatureCancelCallback(
								configuration.getSignatureCancelCallback());
			} else {
				LibraryBridge
						.instance(signer.getSigningDevice())
						.setSignatureCancelCallback(
								configuration.getSignatureCancelCallback());
			}

			// The hash callback has no default and is registered only when the configuration
			// supplies one.
			if (configuration.getSignatureHashCallback() != null)
				LibraryBridge
						.instance(signer.getSigningDevice())
						.setSignatureHashCallback(
								configuration.getSignatureHashCallback());
		}
	}

	public void setPreliminaryDocHash(byte[] preliminaryHash) {
		LibraryBridge.instance(signer.getSigningDevice())
				.setPreliminaryDocHash(preliminaryHash);
	}

	protected void setButtonsDuringSignatureVisible(boolean visible) {
		// The local flag controls which isSigningFinished branches can fire, and the bridge
		// receives the current signInDocMode. Any sign-in-document mode must therefore be set
		// before this call to reach the device.
		signingButtonsVisible = visible;
		LibraryBridge.instance(signer.getSigningDevice())
				.setButtonsDuringSignatureVisible(visible, signInDocMode);
	}

	public boolean isSignInDocMode() {
		return signInDocMode;
	}

	public void setSignInDocMode(boolean signInDocMode) {
		this.signInDocMode = signInDocMode;
	}

	public boolean isSigningStarted() {
		return signingStarted;
	}

}
