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
        // finalized yet. A device without a soft reset handler (the headless one) only ends its
        // worker threads once their tasks are done.
        if (signingDevice.getCapabilities().isMessageSupported(SoftResetMessage.class))
            signingDevice.send(new SoftResetMessage());
        else
            signingDevice.getThreadExecuter().shutdown();

        if (((FinalizeMessage) message).getFinalizeDlls()) {
            // Once the libraries are finalized, clearing the initialized flag on the provider
            // marks it as no longer initialized.
            LibraryBridge.instance(null).finalizeLibraries();
            SoSignatureServiceProvider.setInitialized(false);
        }
    }

}
