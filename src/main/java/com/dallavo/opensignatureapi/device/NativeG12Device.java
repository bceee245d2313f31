/*
 * Drives the on-screen buttons of a colour pad that supports signing inside a document.
 * configureMode shows or hides buttons for the requested mode, and startButtonEventThread polls
 * the pad for presses while a document is viewed. Each button change goes through
 * nativeBase.setButtonConfiguration, whose status 0x01 counts as success; any other status is only
 * logged, so setup never throws for a rejected button. The polling task runs on the shared
 * executor and hands each nonzero button code to every registered listener. It ends after the
 * first press or once stopButtonEventThread is set.
 */
package com.dallavo.opensignatureapi.device;

import com.dallavo.opensignatureapi.bridge.NativeBase;

import java.awt.Color;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import dallevo.HidDevice;

public class NativeG12Device extends NativeColorDevice {
	public NativeG12Device(HidDevice hidDevice) {
		super(hidDevice);
	}

	@Override
	public void setButtonState(NativeDevice.Button button,
			NativeDevice.ButtonState buttonState) {
		// The status byte is not checked here, unlike in configureMode.
		nativeBase.setButtonConfiguration(button, buttonState);
	}

	@Override
	public void configureMode(NativeDevice.Mode mode) throws IOException {
		byte ret;
		switch (mode) {
		case DocView:
			// The start-signing button is shown only when a callback is configured to handle it.
			if (configuration.getStartSigningCallback() == null) {
				ret = nativeBase.setButtonConfiguration(
						NativeDevice.Button.StartSigning,
						NativeDevice.ButtonState.Hidden);
				if (ret != 0x01)
					log.severe("couldn't set start signing button configuration");
			} else {
				ret = nativeBase.setButtonConfiguration(
						NativeDevice.Button.StartSigning,
						NativeDevice.ButtonState.Active);
				if (ret != 0x01)
					log.severe("couldn't set start signing button configuration");
			}
			break;
		case DocSign:
			// The in-document accept, repeat and cancel buttons follow the
			// show-buttons-during-signature setting.
			if (!getConfiguration().isShowButtonsDuringSignature()) {
				ret = nativeBase.setButtonConfiguration(
						NativeDevice.Button.AcceptSignatureInDoc,
						NativeDevice.ButtonState.Hidden);
				if (ret != 0x01)
					log.severe("couldn't set ok button configuration");

				ret = nativeBase.setButtonConfiguration(
						NativeDevice.Button.RepeatSignatureInDoc,
						NativeDevice.ButtonState.Hidden);
				if (ret != 0x01)
					log.severe("couldn't set repeat button configuration");

				ret = nativeBase.setButtonConfiguration(
						NativeDevice.Button.CancelSignatureInDoc,
						NativeDevice.ButtonState.Hidden);
				if (ret != 0x01)
					log.severe("couldn't set cancel button configuration");
			} else {
				ret = nativeBase.setButtonConfiguration(
						NativeDevice.Button.AcceptSignatureInDoc,
						NativeDevice.ButtonState.Active);
				if (ret != 0x01)
					log.severe("couldn't set ok button configuration");

				ret = nativeBase.setButtonConfiguration(
						NativeDevice.Button.RepeatSignatureInDoc,
						NativeDevice.ButtonState.Active);
				if (ret != 0x01)
					log.severe("couldn't set repeat button configuration");

				ret = nativeBase.setButtonConfiguration(
						NativeDevice.Button.CancelSignatureInDoc,
						NativeDevice.ButtonState.Active);
				if (ret != 0x01)
					log.severe("couldn't set cancel button configuration");
			}
			// Skipped when no colour was chosen; otherwise the RGB components are sent as a
			// PadColor string under a configuration key.
			if (signatureColor != null) {
				Color color = signatureColor.getColor();
				nativeBase.setConfiguration("so.pad.mode.6.signature.color",
						new NativeDevice.PadColor(color.getRed(), color
								.getGreen(), color.getBlue()).toString());
			}
			// falls through: the signing buttons are activated as well
		case Signing:
			// Reached for Signing and, through the fall-through, for DocSign, so in-document
			// signing ends with the plain accept, repeat and cancel buttons active as well.
			ret = nativeBase.setButtonConfiguration(
					NativeDevice.Button.AcceptSignature,
					NativeDevice.ButtonState.Active);
			if (ret != 0x01)
				log.severe("couldn't set ok button configuration");

			ret = nativeBase.setButtonConfiguration(
					NativeDevice.Button.RepeatSignature,
					NativeDevice.ButtonState.Active);
			if (ret != 0x01)
				log.severe("couldn't set repeat button configuration");

			ret = nativeBase.setButtonConfiguration(
					NativeDevice.Button.CancelSignature,
					NativeDevice.ButtonState.Active);
			if (ret != 0x01)
				log.severe("couldn't set cancel button configuration");
			break;
		case Uninitialized:
			break;
		}
	}

	@Override
	public void startButtonEventThread() throws IOException {
		// Reset first so that a stop requested for an earlier task does not end the new one at
		// once.
		stopButtonEventThread = false;
		final byte signPadComponent;
		final Integer docViewMode;

		// Switches on the current mode field, not a parameter; only DocView starts a polling task.
		switch (mode) {
		case Signing:
			break;
		case DocView:
			// The component and its doc-view mode number are looked up once, before the task
			// starts, and every poll reuses them.
			signPadComponent = nativeBase
					.getComponent(NativeBase.SIGN_PAD_COMPONENT);
			// mode 5: document viewing mode
			docViewMode = nativeBase.getMode(signPadComponent, NativeBase.MT_DOC_VIEW);
			final Callable<Boolean> buttonCallable = new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					int buttonCode = 0;
					log.fine("run button thread ...");
					do {
						try {
							byte[] buttoncodeReply = nativeBase.sspSend(
									signPadComponent,
									new byte[] { NativeBase.SSP_CMD_MODE_SEND,
											docViewMode.byteValue(),
											NativeBase.SSP_BUTTON_LAST_EVENT_GET_DOC_VIEW });
							if (buttoncodeReply != null) {
								nativeBase.printBits(buttoncodeReply);
								// Reply bytes 4 to 7 hold the button code low byte first;
								// reversing them into a big-endian buffer gives the int, so 02 00
								// 00 00 becomes 2.
								ByteBuffer bb = ByteBuffer
										.wrap(new byte[] {
												buttoncodeReply[7],
												buttoncodeReply[6],
												buttoncodeReply[5],
												buttoncodeReply[4] });
								buttonCode = bb.getInt();
								logger.fine("button code: " + buttonCode);
								// Zero means no button has been pressed yet.
								if (buttonCode != 0) {
									for (final SoHidDevice.ButtonEventListener buttonEventListener : buttonEventListeners) {
										// The copy is effectively final for the lambda; each
										// listener runs on the executor, so a slow listener does
										// not hold up polling.
										final int finalButtonCode = buttonCode;
										getThreadExecuter().submit(
												() -> buttonEventListener
														.keyPressed(finalButtonCode));
									}
									// Leaves the loop after the first press, so the task must be
									// started again to catch the next one.
									break;
								}
								// Waits 100 ms between empty polls; a null reply skips the wait
								// and polls again straight away.
								SoSigningDevice.sleep(100L);
							}
						} catch (Exception e) {
							// Any failure ends polling, and the future then yields false.
							logger.log(Level.SEVERE, e.getMessage(), e);
							return false;
						}
					} while (buttonCode == 0 && !stopButtonEventThread);

					log.fine("run stop button thread...");
					return true;
				}
			};
			// The future is kept with the other button futures so its outcome can be read later.
			buttonEventFutures.add(getThreadExecuter().submit(buttonCallable));
			break;
		case Uninitialized:
			break;
		}
	}
}
