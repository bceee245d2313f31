/*
 * Runs one signing on the pad: run resets the per-run state, wires the button listener, applies
 * the background image and document, and starts capture. It then polls every POLL_INTERVAL ms,
 * restarting capture on a repeat and pushing a bitmap when the frame changes. Afterwards it stops
 * capture, signs the document if one was loaded and the state is still DONE, reports the result,
 * cleans up and closes the signer. The loop only reads stopSigning and never sets it, so it ends
 * only when something outside this method does.
 */
package com.dallavo.opensignatureapi.signer.task;

import com.dallavo.opensignatureapi.bridge.LibraryBridge;
import com.dallavo.opensignatureapi.device.SoDeviceConfiguration;
import com.dallavo.opensignatureapi.device.SoSigningDevice;
import com.dallavo.opensignatureapi.helpers.OpenSignatureException;
import com.dallavo.opensignatureapi.signer.SoSignatureData;
import com.dallavo.opensignatureapi.signer.meta.BaseMeta;
import com.dallavo.opensignatureapi.signer.meta.SignatureBackgroundImage;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.logging.Level;

import org.zalmero.sign.SignatureResult;

/**
 * Default signature task: captures a signature on the pad, in the document when the device has a
 * renderer, and signs the document of the context with it.
 */
public class SoDefaultSignTask extends AbstractSignTask {

	/** pause between two polls of the pad in ms. */
	static final int POLL_INTERVAL = 50;

	@Override
	public void run() {
		log.fine("run called");
		SoSigningDevice device = (SoSigningDevice) signer.getSigningDevice();
		// the task of a configuration is used for every signing
		stopSigning = cancelSigning = repeatSigning = acceptSignature = false;
		// DONE is the default outcome; only a cancel after the loop or an exception changes it,
		// and signDoc runs only while it stays DONE.
		state = SignatureResult.State.DONE;
		signInDocMode = false;
		// signDoc after the loop runs only when this is non-null, so a value left from an earlier
		// run would sign again.
		loadDocTempFile = null;
		resetSigningFinished();
		// Both stay null if an exception comes early, and the result is then reported with nulls.
		BufferedImage image = null;
		InputStream signedDocument = null;
		try {
			setSignatureCallbacks(configuration);
			final SoDeviceConfiguration.SignatureButtonsListener buttonsListener = configuration.getSignatureButtonsListener();
			// The wrapper sets acceptSignature before forwarding each event to the configured
			// listener, which may be null; cancel and repeat are only forwarded.
			LibraryBridge.instance(device).setSignatureButtonsListener(new SoDeviceConfiguration.SignatureButtonsListener() {
				public void onAccept() {
					acceptSignature = true;
					if (buttonsListener != null)
						buttonsListener.onAccept();
				}

				public void onCancel() {
					if (buttonsListener != null)
						buttonsListener.onCancel();
				}

				public void onRepeat() {
					if (buttonsListener != null)
						buttonsListener.onRepeat();
				}
			});
			SignatureBackgroundImage background = (SignatureBackgroundImage) getMeta(BaseMeta.getType(SignatureBackgroundImage.class));
			if (background != null)
				setSignImage(background.getBackgroundImage(), false);
			if (context.getDocument() != null)
				loadDoc(context.getDocument());
			// Document viewing needs both a renderer on the device and the configuration flag.
			if (device.getRenderer() != null && configuration.isUseDocumentViewingMode()) {
				setDocViewSignatureImage();
				setSignDocMode();
			}
			setButtonsDuringSignatureVisible(configuration.isShowButtonsDuringSignature());
			capture();
			int renderedFrame = 0;
			// Ends on stopSigning, or once signing is finished with no repeat pending. A repeat
			// restarts capture and resets renderedFrame so the new ink is pushed.
			while (!stopSigning) {
				if (isSigningFinished()) {
					if (!repeatSigning)
						break;
					// repeat: drop the ink and capture again
					stopCapture();
					repeatSigning = false;
					capture();
					renderedFrame = 0;
				} else if (currentFrame != renderedFrame) {
					// The listener gets a bitmap only when currentFrame has changed since the last
					// push, not on every poll.
					renderedFrame = currentFrame;
					listener.updateRendering(getSignatureBitmap());
				}
				Thread.sleep(POLL_INTERVAL);
			}
			if (cancelSigning)
				state = SignatureResult.State.CANCEL;
			// Capture is stopped after a cancel too, before the bitmap and bio data are read.
			stopCapture();
			image = getSignatureBitmap();
			device.setBioData(LibraryBridge.instance(device).getBioData());
			if (state == SignatureResult.State.DONE && loadDocTempFile != null)
				signedDocument = signDoc(context, image, false);
		} catch (Exception e) {
			log.log(Level.SEVERE, "signing failed", e);
			// Any exception, including an interrupt during the sleep, ends in FAILED; the result
			// is still reported with whatever was obtained.
			state = SignatureResult.State.FAILED;
		}
		// The report, cleanup and close follow the try block, so they run after success, cancel
		// and failure alike.
		listener.signatureFinished(new SignatureResult(state, new SoSignatureData(image, null, signedDocument, device.getBioData())));
		cleanup();
		signer.close();
	}

	/** Starts capturing; without buttons the signing timeout counts from the first pen sample. */
	private void capture() throws OpenSignatureException {
		startCapture();
	}
}
