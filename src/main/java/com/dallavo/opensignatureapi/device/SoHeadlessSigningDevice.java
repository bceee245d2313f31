/*
 * Provides a signing device with no hardware behind it. It reports a fixed "headless" identifier
 * and fixed info, and answers only configuration and finalize messages. The superclass constructor
 * calls the overridden registerHandlers, so only this smaller handler set is registered. An
 * instance therefore never gains the renderer, certificate, reset, image or bio data handlers the
 * base device registers.
 */
package com.dallavo.opensignatureapi.device;

import com.dallavo.opensignatureapi.device.messagehandlers.AbstractMessageHandler;
import com.dallavo.opensignatureapi.device.messagehandlers.FinalizeMessageHandler;
import com.dallavo.opensignatureapi.device.messagehandlers.MessageHandlerRegistry;
import com.dallavo.opensignatureapi.device.messages.ConfigurationMessage;
import com.dallavo.opensignatureapi.device.messages.FinalizeMessage;
import com.dallavo.opensignatureapi.device.messages.MessageReceiver;

import java.util.Locale;

import org.zalmero.sign.BaseMessage;
import org.zalmero.sign.SigningDeviceInfo;

/**
 * SigningDevice for headless signing.
 */
@Deprecated
public class SoHeadlessSigningDevice extends SoSigningDevice {

	/**
	 * Field initializers run after the superclass constructor, so this field is still null while
	 * that constructor runs. registerHandlers never reads it, so this causes no problem.
	 */
	protected SigningDeviceInfo deviceInfo = new SoHeadlessSigningDeviceInfo();

	/**
	 * @param identifier
	 */
	public SoHeadlessSigningDevice(String identifier) {
		super(identifier);
		log.fine("new headless signing device");
	}

	@Override
	public SigningDeviceInfo getInfo(Locale locale) {
		return deviceInfo;
	}

	@Override
	public String getIdentifier() {
		// Ignores the identifier passed to the constructor, which the superclass still stores in
		// its field.
		return "headless";
	}
	
	@Override
	protected void registerHandlers() {
		log.fine("registering handlers");
		// Replaces the whole configuration object with the one in the message rather than copying
		// values into the current one.
		MessageHandlerRegistry.registerHandler(this, ConfigurationMessage.class,
				new AbstractMessageHandler() {
					@Override
					public void handle(MessageReceiver receiver, BaseMessage message) {
						SoHeadlessSigningDevice.this.configuration = ((ConfigurationMessage) message).getConfiguration();
					}
				});
		
		MessageHandlerRegistry.registerHandler(this, FinalizeMessage.class,
				new FinalizeMessageHandler());
	}

}
