/*
 * Stops the device's worker executor. It waits briefly and then forces shutdown. When built with
 * hardReset set, it also resets the device through the LibraryBridge.
 */
package com.dallavo.opensignatureapi.device.messagehandlers;

import com.dallavo.opensignatureapi.bridge.LibraryBridge;
import com.dallavo.opensignatureapi.device.SoSigningDevice;
import com.dallavo.opensignatureapi.device.messages.MessageReceiver;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.zalmero.sign.BaseMessage;

public class ResetMessageHandler extends AbstractMessageHandler {

    /**
     * The no-argument constructor leaves this false, so only the executor is stopped.
     */
    boolean hardReset = false;

    public ResetMessageHandler() {
    }

    public ResetMessageHandler(boolean hardReset) {
        this.hardReset = hardReset;
    }

    @Override
    public void handle(MessageReceiver receiver, BaseMessage message) {
        SoSigningDevice signingDevice = (SoSigningDevice) receiver;

        try {
            // Running tasks get at most 200 ms; shutdownNow then interrupts them, and the device
            // gets a new executor for its next task.
            signingDevice.getThreadExecuter().awaitTermination(200, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // An interruption or other failure while waiting is logged, not rethrown. The finally
            // block still runs shutdownNow.
            Logger.getLogger(getClass().getSimpleName()).log(Level.SEVERE, e.getMessage(), e);
        } finally {
            signingDevice.getThreadExecuter().shutdownNow();
        }

        if (hardReset) {
            // The device reset is requested after shutdownNow has been called on the executor.
            LibraryBridge.instance(signingDevice).resetDevice();
        }
    }
}
