/*
 * Reports display size in pixels and as a resolution-based dimension, color support, and which
 * message classes are handled.
 */
package org.zalmero.sign;

/**
 * What a signing device can do.
 */
public abstract class SigningDeviceCapabilities {
    public abstract java.awt.Dimension getDisplayPixelSize();

    public abstract Dimension getDisplaySize();

    public abstract boolean isColorSupported();

    public abstract boolean isMessageSupported(Class<? extends BaseMessage> message);
}
