package com.dallavo.opensignatureapi.signer.metahandlers;

import com.dallavo.opensignatureapi.helpers.SoLogger;

import java.util.logging.Logger;

import org.zalmero.sign.MetaInfoField;
import org.zalmero.sign.Signer;

/**
 * Stamp image meta handler: the stamp stays in the meta data, from where the sign task puts it
 * into the document.
 * 
 *
 */
public class StampImageMetaHandler extends AbstractMetaHandler {

	Logger log = SoLogger.getLogger(this.getClass().getName());
	@Override
	public MetaInfoField handle(Signer signer, MetaInfoField meta) {
		log.fine("StampImageMetaHandler handle");
		return meta;
	}
	
}
