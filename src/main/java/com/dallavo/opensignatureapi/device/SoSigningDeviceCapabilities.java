/*
 * Answers capability queries for one SoSigningDevice. Display dimensions are fetched from the
 * LibraryBridge for that device on the first request and then cached in fields. Colour support is
 * decided by substrings of the device identifier. Message support is looked up in
 * MessageHandlerRegistry using the same device.
 */
package com.dallavo.opensignatureapi.device;

import com.dallavo.opensignatureapi.bridge.LibraryBridge;
import com.dallavo.opensignatureapi.device.messagehandlers.MessageHandlerRegistry;
import com.dallavo.opensignatureapi.helpers.SoLogger;
import com.dallavo.opensignatureapi.jna.sopad.SOPAD_TSensorSize;

import java.awt.Dimension;
import java.util.logging.Logger;

import org.zalmero.sign.BaseMessage;
import org.zalmero.sign.SigningDeviceCapabilities;

/**
 *
 * Specifies the characteristics of the pad itself. It answers common question
 * like: What is the pixel size of the display? Does it support color? Hence,
 * the signing pad API can adapts the available resources according to the
 * capabilities, e.g. generate a large signature image or smooth the borders of
 * the signature.
 *
 * @see SigningDeviceCapabilities
 *
 *
 */
public class SoSigningDeviceCapabilities extends SigningDeviceCapabilities {

    protected Logger log = SoLogger.getLogger(this.getClass().getName());
    protected SoSigningDevice signingDevice;
    protected Dimension displayPixelSize;
    protected Dimension signatureImageSize;
    protected org.zalmero.sign.Dimension displaySize;
    protected SOPAD_TSensorSize sensorSize;
    public final static int RECTANGLE_RESOLUTION = 7200;

    /**
     * Only stores the device. Nothing is queried from the bridge until a size getter is first
     * called.
     */
    public SoSigningDeviceCapabilities(SoSigningDevice signingDevice) {
        log.fine("new SigningDeviceCapabilities");
        this.signingDevice = signingDevice;
    }

    @Override
    public java.awt.Dimension getDisplayPixelSize() {
        log.fine("getDisplayPixelSize called");
        // A null field means the sizes have not been fetched yet. init fills both display fields
        // in one pass, so whichever getter runs first also loads the other.
        if (displayPixelSize == null) {
            init();
        }
        return displayPixelSize;
    }

    @Override
    public org.zalmero.sign.Dimension getDisplaySize() {
        log.fine("getDisplaySize called");
        if (displaySize == null) {
            init();
        }
        return displaySize;
    }

    @Override
    public boolean isColorSupported() {
        log.fine("isColorSupported called");
        // Lower-casing makes the match case-insensitive, so an identifier containing "POS" matches
        // "pos". Because this is a substring test, any longer word that contains a listed term
        // also counts. A null identifier throws NullPointerException here.
        String signingDeviceIdentifier = signingDevice.getIdentifier().toLowerCase();
        return (signingDeviceIdentifier.contains("colour")
                || signingDeviceIdentifier.contains("flawless")
                || signingDeviceIdentifier.contains("comfort")
                || signingDeviceIdentifier.contains("business")
                || signingDeviceIdentifier.contains("executive")
                || signingDeviceIdentifier.contains("pos")
                || signingDeviceIdentifier.contains("durasign")) ? true : false;
    }

    public Dimension getSignatureImageSize() {
        if (signatureImageSize == null) {
            init();
        }
        return signatureImageSize;
    }

    @Override
    public boolean isMessageSupported(Class<? extends BaseMessage> message) {
        log.fine("isMessageSupported called: " + message.getName());
        // The registry is given this device as well as the message class, so the answer is per
        // device.
        return MessageHandlerRegistry.isMessageRegistered(signingDevice, message);
    }

    /**
     * Each call resolves the bridge for this device. There is no locking, so concurrent first
     * calls can each run init.
     */
    private void init() {
        displayPixelSize = LibraryBridge.instance(signingDevice).getDisplayPixelSize();
        displaySize = LibraryBridge.instance(signingDevice).getDisplaySize();
    }

}
