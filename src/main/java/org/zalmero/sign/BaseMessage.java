package org.zalmero.sign;

/**
 * Base class of every message sent to a signing device.
 */
public class BaseMessage {
}
