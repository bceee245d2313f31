package com.dallavo.opensignatureapi.device.messages;

import com.dallavo.opensignatureapi.device.SoDeviceConfiguration;

import org.zalmero.sign.BaseMessage;

/**
 * Replaces the configuration of the device it is sent to.
 */
public class ConfigurationMessage extends BaseMessage {
	private final SoDeviceConfiguration configuration;

	public ConfigurationMessage(SoDeviceConfiguration configuration) {
		this.configuration = configuration;
	}

	public SoDeviceConfiguration getConfiguration() {
		return configuration;
	}
}
