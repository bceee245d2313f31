/*
 * Brings a device back to an idle state without a device reset. It stops the worker executor in
 * the same way as ResetMessageHandler. It then restores a configured display rotation and, when
 * the device is in document viewing mode and the last sign task failed, leaves doc view mode. The
 * executor is always shut down before these library calls.
 */
package com.dallavo.opensignatureapi.device.messagehandlers;

import com.dallavo.opensignatureapi.bridge.LibraryBridge;
import com.dallavo.opensignatureapi.device.SoSigningDevice;
import com.dallavo.opensignatureapi.device.messages.MessageReceiver;
import com.dallavo.opensignatureapi.helpers.SoLogger;
import com.dallavo.opensignatureapi.signer.SoDefaultSigner;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.zalmero.sign.BaseMessage;
import org.zalmero.sign.SignatureResult;

public class SoftResetMessageHandler extends AbstractMessageHandler {

    private Logger log = SoLogger.getLogger(this.getClass().getName());

    @Override
    public void handle(MessageReceiver receiver, BaseMessage message) {
        SoSigningDevice signingDevice = (SoSigningDevice) receiver;

        log.fine("soft reset message handler called");
        try {
            signingDevice.getThreadExecuter().awaitTermination(200, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Logger.getLogger(getClass().getSimpleName()).log(Level.SEVERE, e.getMessage(), e);
        } finally {
            signingDevice.getThreadExecuter().shutdownNow();
        }
        // A reset rotation of -1 skips the call. Any other value, for example 2, is passed
        // unchanged to setDisplayRotation.
        if (signingDevice.getConfiguration() != null && signingDevice.getConfiguration().getResetDisplayRotation() != -1) {
            LibraryBridge.instance(signingDevice).setDisplayRotation(signingDevice.getConfiguration().getResetDisplayRotation());
        }
        // Evaluation short-circuits, so the signer is cast only when a configuration exists and
        // document viewing mode is on. A signer that is not a SoDefaultSigner then throws
        // ClassCastException.
        if (signingDevice.getConfiguration() != null && signingDevice.getConfiguration().isUseDocumentViewingMode()
                && ((SoDefaultSigner) signingDevice.getSigner()).getSignTaskState() == SignatureResult.State.FAILED) {
            LibraryBridge.instance(signingDevice).stopDocViewMode(signingDevice);
        }
    }
}
