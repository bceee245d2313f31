package com.dallavo.opensignatureapi.signer.metahandlers;

import com.dallavo.opensignatureapi.helpers.SoLogger;

import java.util.logging.Logger;

import org.zalmero.sign.MetaInfoField;
import org.zalmero.sign.Signer;

/**
 * Signature decorator meta handler: the decorator stays in the meta data for the sign task.
 * 
 *
 */
public class SoSignatureDecoratorHandler extends AbstractMetaHandler {

	Logger log = SoLogger.getLogger(this.getClass().getName());
	@Override
	public MetaInfoField handle(Signer signer, MetaInfoField meta) {
		log.fine("SoSignatureDecoratorHandler handle");
		return meta;
	}
	
}
