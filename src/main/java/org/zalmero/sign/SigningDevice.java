package org.zalmero.sign;

import java.util.Locale;

/**
 * A signing device (signature pad).
 */
public interface SigningDevice {

    /**
     * Thrown when the device has no handler for a message.
     */
    class UnsupportedMessageException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public UnsupportedMessageException(BaseMessage message) {
            super("unsupported message: " + message.getClass().getName());
        }
    }

    String getIdentifier();

    SigningDeviceInfo getInfo(Locale locale);

    void send(BaseMessage message) throws UnsupportedMessageException;

    void close();

    SigningDeviceCapabilities getCapabilities();
}
