/*
 * Drives a color pad model whose on-screen buttons are shown or hidden per mode through
 * nativeBase.setButtonConfiguration, and which reports presses in document-view mode by polling.
 * configureMode sets buttons for the mode passed in, but startButtonEventThread reads the
 * inherited mode field, so that field must hold the mode before polling starts. The poll runs as a
 * Callable on the shared executor and ends after the first non-zero button code, on a failure, or
 * when stopButtonEventThread is set. Each code goes to every registered ButtonEventListener as a
 * separate executor task.
 */
package com.dallavo.opensignatureapi.device.nat;

import com.dallavo.opensignatureapi.bridge.NativeBase;
import com.dallavo.opensignatureapi.device.SoSigningDevice;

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

    /**
     * Forwards to nativeBase; the status byte it returns is discarded here, unlike in
     * configureMode.
     */
    public void setButtonState(Button button, ButtonState buttonState) {
        nativeBase.setButtonConfiguration(button, buttonState);
    }

    /**
     * Each setButtonConfiguration call is expected to return 1; any other value is only logged, so
     * configuration carries on and no exception reports the failure.
     */
    public void configureMode(Mode mode) throws IOException {
        switch (mode) {
            // Start signing is shown only when a start-signing callback is configured and is
            // hidden otherwise.
            case DocView: {
                if (configuration.getStartSigningCallback() != null) {
                    byte ret = nativeBase.setButtonConfiguration(Button.StartSigning, ButtonState.Active);
                    if (ret != 1) {
                        SoSigningDevice.log.severe("couldn't set start signing button configuration");
                    }
                } else {
                    byte ret = nativeBase.setButtonConfiguration(Button.StartSigning, ButtonState.Hidden);
                    if (ret != 1) {
                        SoSigningDevice.log.severe("couldn't set start signing button configuration");
                    }
                }

                break;
            }
            // Sets the in-document accept, repeat and cancel buttons all active or all hidden per
            // isShowButtonsDuringSignature, sends the signature color if one is set, then falls
            // through into Signing, which also activates the three standalone buttons.
            case DocSign: {
                byte ret;
                if (getConfiguration().isShowButtonsDuringSignature()) {
                    ret = nativeBase.setButtonConfiguration(Button.AcceptSignatureInDoc, ButtonState.Active);
                    if (ret != 1) {
                        SoSigningDevice.log.severe("couldn't set ok button configuration");
                    }

                    ret = nativeBase.setButtonConfiguration(Button.RepeatSignatureInDoc, ButtonState.Active);
                    if (ret != 1) {
                        SoSigningDevice.log.severe("couldn't set repeat button configuration");
                    }

                    ret = nativeBase.setButtonConfiguration(Button.CancelSignatureInDoc, ButtonState.Active);
                    if (ret != 1) {
                        SoSigningDevice.log.severe("couldn't set cancel button configuration");
                    }
                } else {

                    ret = nativeBase.setButtonConfiguration(Button.AcceptSignatureInDoc, ButtonState.Hidden);
                    if (ret != 1) {
                        SoSigningDevice.log.severe("couldn't set ok button configuration");
                    }

                    ret = nativeBase.setButtonConfiguration(Button.RepeatSignatureInDoc, ButtonState.Hidden);
                    if (ret != 1) {
                        SoSigningDevice.log.severe("couldn't set repeat button configuration");
                    }

                    ret = nativeBase.setButtonConfiguration(Button.CancelSignatureInDoc, ButtonState.Hidden);
                    if (ret != 1) {
                        SoSigningDevice.log.severe("couldn't set cancel button configuration");
                    }
                }
                if (signatureColor != null) {
                    Color color = signatureColor.getColor();
                    // Sent as the PadColor string built from the red, green and blue components
                    // under the mode-6 signature color key; when signatureColor is null no color
                    // setting is sent.
                    nativeBase.setConfiguration("so.pad.mode.6.signature.color", new NativeDevice.PadColor(color.getRed(), color.getGreen(), color.getBlue()).toString());
                }
                // ************** NO BREAK HERE
            }
            // Reached directly for Signing and by fall-through from DocSign; in both cases the
            // standalone accept, repeat and cancel buttons end up active.
            case Signing: {
                byte ret = nativeBase.setButtonConfiguration(Button.AcceptSignature, ButtonState.Active);
                if (ret != 1) {
                    SoSigningDevice.log.severe("couldn't set ok button configuration");
                }

                ret = nativeBase.setButtonConfiguration(Button.RepeatSignature, ButtonState.Active);
                if (ret != 1) {
                    SoSigningDevice.log.severe("couldn't set repeat button configuration");
                }

                ret = nativeBase.setButtonConfiguration(Button.CancelSignature, ButtonState.Active);
                if (ret != 1) {
                    SoSigningDevice.log.severe("couldn't set cancel button configuration");
                }

                break;
            }
            // Other modes change no buttons.
            default:
                break;
        }
    }

    public void startButtonEventThread() throws IOException {

        // Reset first so that a stop requested for an earlier poll does not end the new one at
        // once.
        stopButtonEventThread = false;


        // Only DocView starts a poll; in any other stored mode the method returns without
        // submitting a task.
        switch (mode) {
            case DocView: {
                // Component and mode IDs are looked up once, before the task is submitted, and are
                // captured by the lambda.
                final byte signPadComponent = nativeBase.getComponent(NativeBase.SIGN_PAD_COMPONENT);
                final Integer docViewMode = nativeBase.getMode(signPadComponent, NativeBase.MT_DOC_VIEW);

                Callable<Boolean> callable = () -> {
                    SoSigningDevice.log.fine("run button thread ...");
                    int buttonCode = 0;
                    do {
                        try {
                            // Each round asks the pad for its last document-view button event.
                            byte[] buttoncodeReply = nativeBase.sspSend(signPadComponent, new byte[]{NativeBase.SSP_CMD_MODE_SEND, docViewMode.byteValue(), NativeBase.SSP_BUTTON_LAST_EVENT_GET_DOC_VIEW});

                            if (buttoncodeReply != null) {

                                // Check which button was pressed and notify the listeners
                                nativeBase.printBits(buttoncodeReply);
                                // Bytes 4 to 7 of the reply are reversed before the big-endian
                                // read, so they decode as a little-endian int: bytes 4 to 7 of 03
                                // 00 00 00 give button code 3.
                                byte[] intBytes = new byte[]{buttoncodeReply[7], buttoncodeReply[6], buttoncodeReply[5], buttoncodeReply[4]};
                                ByteBuffer bb = ByteBuffer.wrap(intBytes);

                                buttonCode = bb.getInt();
                                logger.fine("button code: " + buttonCode);
                                // A non-zero code is dispatched to each listener as its own task,
                                // so a slow listener does not hold up the poll; the loop condition
                                // then ends polling after this one event, and a further event
                                // needs another startButtonEventThread call. A zero code pauses
                                // via SoSigningDevice.sleep(100) before the next round.
                                if (buttonCode != 0)
                                    for (ButtonEventListener buttonEventListener : buttonEventListeners) {
                                        // Copied into an effectively final local because
                                        // buttonCode is reassigned and cannot be captured by the
                                        // lambda.
                                        int finalButtonCode = buttonCode;
                                        getThreadExecuter().submit(() -> buttonEventListener.keyPressed(finalButtonCode));
                                    }
                                else
                                    SoSigningDevice.sleep(100);
                            }
                        } catch (Exception e) {
                            // Any exception ends the poll, and the task's result becomes false
                            // instead of true.
                            logger.log(Level.SEVERE, e.getMessage(), e);
                            return false;
                        }
                    } while (buttonCode == 0 && !stopButtonEventThread);
                    SoSigningDevice.log.fine("run stop button thread...");
                    return true;
                };

                // The future goes into buttonEventFutures; its result is true after a normal end
                // and false after a failure.
                buttonEventFutures.add(getThreadExecuter().submit(callable));
                break;
            }
            default:
                break;
        }
    }


}
