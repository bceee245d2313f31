package com.dallavo.opensignatureapi.device.messagehandlers;

import com.dallavo.opensignatureapi.SoSignatureServiceProvider;
import com.dallavo.opensignatureapi.bridge.LibraryBridge;
import com.dallavo.opensignatureapi.device.SoSigningDevice;
import com.dallavo.opensignatureapi.device.messages.FinalizeMessage;
import com.dallavo.opensignatureapi.device.messages.MessageReceiver;
import com.dallavo.opensignatureapi.device.messages.SoftResetMessage;
import com.dallavo.opensignatureapi.helpers.SoLogger;

import java.util.logging.Logger;

import org.zalmero.sign.BaseMessage;

public class FinalizeMessageHandler extends AbstractMessageHandler {

    private Logger log = SoLogger.getLogger(this.getClass().getName());

    @Override
    public void handle(MessageReceiver receiver, BaseMessage message) {
        SoSigningDevice signingDevice = (SoSigningDevice) receiver;

        log.fine("finalize message handler called");
        // The soft reset runs first because it still calls into the libraries, which must not be
        // finalized yet.
        signingDevice.send(new SoftResetMessage());

        if (((FinalizeMessage) message).getFinalizeDlls()) {
            // Once the libraries are finalized, clearing the initialized flag on the provider
            // marks it as no longer initialized.
            LibraryBridge.instance(null).finalizeLibraries();
            SoSignatureServiceProvider.setInitialized(false);
        }
    }

}
