package com.dallavo.opensignatureapi.device.messages;

import org.zalmero.sign.BaseMessage;

/**
 * Stops the tasks running on the device and restores its display.
 */
public class SoftResetMessage extends BaseMessage {
}
