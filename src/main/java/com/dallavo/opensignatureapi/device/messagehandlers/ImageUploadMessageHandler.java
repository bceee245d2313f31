package com.dallavo.opensignatureapi.device.messagehandlers;

import com.dallavo.opensignatureapi.bridge.LibraryBridge;
import com.dallavo.opensignatureapi.device.SoSigningDevice;
import com.dallavo.opensignatureapi.device.messages.ImageUploadMessage;
import com.dallavo.opensignatureapi.device.messages.MessageReceiver;

import org.zalmero.sign.BaseMessage;

public class ImageUploadMessageHandler extends AbstractMessageHandler {

    /**
     * Registered for color devices only, so the image goes up as a color image.
     */
    @Override
    public void handle(MessageReceiver receiver, BaseMessage message) {
        LibraryBridge.instance((SoSigningDevice) receiver).setSignImage(((ImageUploadMessage) message).getImage(), true);
    }
}
