package com.dallavo.opensignatureapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dallavo.opensignatureapi.device.SoDeviceConfiguration;
import com.dallavo.opensignatureapi.device.SoHeadlessSigningDevice;
import com.dallavo.opensignatureapi.device.messagehandlers.AbstractMessageHandler;
import com.dallavo.opensignatureapi.device.messagehandlers.MessageHandlerRegistry;
import com.dallavo.opensignatureapi.device.messages.ConfigurationMessage;
import com.dallavo.opensignatureapi.device.messages.MessageReceiver;
import com.dallavo.opensignatureapi.device.messages.ResetMessage;
import com.dallavo.opensignatureapi.helpers.OpenSignatureException;
import com.dallavo.opensignatureapi.signer.meta.MetaHandlerRegistry;
import com.dallavo.opensignatureapi.signer.meta.SignatureBackgroundImage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.zalmero.sign.BaseMessage;
import org.zalmero.sign.SigningDevice;

/**
 * The per-device message handler registry and the per-signer meta handler registry, as a
 * device and its signer set them up.
 */
public class HandlerRegistryTest {

	private final SoHeadlessSigningDevice device = new SoHeadlessSigningDevice("test");

	@Test
	public void registeredMessageReachesItsHandler() {
		SoDeviceConfiguration configuration = new SoDeviceConfiguration();
		device.send(new ConfigurationMessage(configuration));
		assertSame(configuration, device.getConfiguration());
	}

	@Test
	public void messageWithoutHandlerIsUnsupported() {
		try {
			MessageHandlerRegistry.handleMessage(device, new ResetMessage());
			fail("no handler for ResetMessage on the headless device");
		} catch (SigningDevice.UnsupportedMessageException expected) {
		}
		try {
			device.send(new ResetMessage());
			fail("no handler for ResetMessage on the headless device");
		} catch (SigningDevice.UnsupportedMessageException expected) {
		}
	}

	@Test
	public void handlersArePerDeviceAndExactClassAndTheLastOneCounts() {
		List<String> handled = new ArrayList<String>();
		for (String name : new String[] { "first", "second" })
			MessageHandlerRegistry.registerHandler(device, ResetMessage.class, new AbstractMessageHandler() {
				public void handle(MessageReceiver receiver, BaseMessage message) {
					handled.add(name);
				}
			});
		device.send(new ResetMessage());
		assertEquals("[second]", handled.toString());
		assertFalse(new SoHeadlessSigningDevice("other").getCapabilities().isMessageSupported(ResetMessage.class));
		assertFalse(device.getCapabilities().isMessageSupported(new ResetMessage() {
		}.getClass()));
	}

	@Test
	public void metaIsLookedUpByItsClass() throws OpenSignatureException {
		SoDeviceConfiguration configuration = new SoDeviceConfiguration();
		assertSame(configuration, MetaHandlerRegistry.handleMeta(device.getSigner(), configuration));
		assertSame(configuration, device.getConfiguration());
		assertTrue(device.getSigner().isMetaInfoFieldSupported(SoDeviceConfiguration.class));
		try {
			MetaHandlerRegistry.handleMeta(device.getSigner(), new SignatureBackgroundImage(null));
			fail("no handler for SignatureBackgroundImage");
		} catch (OpenSignatureException expected) {
		}
	}
}
