package com.dallavo.opensignatureapi.device.messages;

import org.zalmero.sign.BaseMessage;

/**
 * Stops the tasks running on the device.
 */
public class ResetMessage extends BaseMessage {
}
