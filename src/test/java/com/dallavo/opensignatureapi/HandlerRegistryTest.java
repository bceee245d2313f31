/*
 * Checks two lookups on a headless device. Sending a message it has no handler for throws
 * UnsupportedMessageException. MetaHandlerRegistry.handleMeta dispatches a meta object by its
 * class, returns it and applies it to the device, while a class without a handler raises
 * OpenSignatureException.
 */
package com.dallavo.opensignatureapi;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dallavo.opensignatureapi.device.SoDeviceConfiguration;
import com.dallavo.opensignatureapi.device.SoHeadlessSigningDevice;
import com.dallavo.opensignatureapi.device.messages.ResetMessage;
import com.dallavo.opensignatureapi.helpers.OpenSignatureException;
import com.dallavo.opensignatureapi.signer.meta.MetaHandlerRegistry;
import com.dallavo.opensignatureapi.signer.meta.SignatureBackgroundImage;

import org.junit.Test;
import org.zalmero.sign.SigningDevice;

/**
 * A message without a handler on the headless device, and its signer's meta handlers, looked up
 * by the meta's class.
 */
public class HandlerRegistryTest {

	/**
	 * A fresh device for each test method, since JUnit creates a new test instance for each one.
	 */
	private final SoHeadlessSigningDevice device = new SoHeadlessSigningDevice("test");

	@Test
	public void messageWithoutHandlerIsUnsupported() {
		try {
			device.send(new ResetMessage());
			fail("no handler for ResetMessage on the headless device");
		} catch (SigningDevice.UnsupportedMessageException expected) {
		}
	}

	@Test
	public void metaIsLookedUpByItsClass() throws OpenSignatureException {
		SoDeviceConfiguration configuration = new SoDeviceConfiguration();
		assertSame(configuration, MetaHandlerRegistry.handleMeta(device.getSigner(), configuration));
		assertSame(configuration, device.getConfiguration());
		// The signer reports SoDeviceConfiguration as supported, matching the handler that just
		// ran.
		assertTrue(device.getSigner().isMetaInfoFieldSupported(SoDeviceConfiguration.class));
		try {
			MetaHandlerRegistry.handleMeta(device.getSigner(), new SignatureBackgroundImage(null));
			fail("no handler for SignatureBackgroundImage");
		} catch (OpenSignatureException expected) {
		}
	}
}
