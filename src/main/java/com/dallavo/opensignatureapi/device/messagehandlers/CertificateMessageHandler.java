/*
 * Passes the certificate stream of a CertificateMessage to the shared library bridge, obtained
 * with a null device, for reading. The receiver is not used.
 */
package com.dallavo.opensignatureapi.device.messagehandlers;

import com.dallavo.opensignatureapi.bridge.LibraryBridge;
import com.dallavo.opensignatureapi.device.messages.CertificateMessage;
import com.dallavo.opensignatureapi.device.messages.MessageReceiver;
import com.dallavo.opensignatureapi.helpers.SoLogger;

import java.util.logging.Logger;

import org.zalmero.sign.BaseMessage;

public class CertificateMessageHandler extends AbstractMessageHandler {

    private Logger log = SoLogger.getLogger(this.getClass().getName());

    @Override
    public void handle(MessageReceiver receiver, BaseMessage message) {
        log.fine("handle called");
        // Any other message type makes this cast throw ClassCastException.
        CertificateMessage certificateMessage = (CertificateMessage) message;
        LibraryBridge.instance(null).readCert(certificateMessage.getInputStream());
    }
}
