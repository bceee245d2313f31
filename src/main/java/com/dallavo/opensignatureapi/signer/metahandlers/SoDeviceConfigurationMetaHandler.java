package com.dallavo.opensignatureapi.signer.metahandlers;

import com.dallavo.opensignatureapi.device.SoDeviceConfiguration;
import com.dallavo.opensignatureapi.device.messages.ConfigurationMessage;
import com.dallavo.opensignatureapi.helpers.SoLogger;

import java.util.logging.Logger;

import org.zalmero.sign.MetaInfoField;
import org.zalmero.sign.Signer;

/**
 * Device configuration meta handler
 * 
 *
 */
public class SoDeviceConfigurationMetaHandler extends AbstractMetaHandler {

	Logger log = SoLogger.getLogger(this.getClass().getName());
	@Override
	public MetaInfoField handle(Signer signer, MetaInfoField meta) {
		log.fine("SoDeviceConfigurationMetaHandler handle");
		// The configuration replaces the device's, so the signing uses its sign task too.
		signer.getSigningDevice().send(new ConfigurationMessage((SoDeviceConfiguration) meta));
		return meta;
	}
	
}
