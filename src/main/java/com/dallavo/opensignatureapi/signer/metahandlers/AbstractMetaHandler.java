package com.dallavo.opensignatureapi.signer.metahandlers;

import com.dallavo.opensignatureapi.helpers.OpenSignatureException;

import org.zalmero.sign.MetaInfoField;
import org.zalmero.sign.Signer;

/**
 * Meta handler base class: handles one kind of meta data for the signer it is registered for
 * and returns the field to keep in its place.
 *
 *
 */
public abstract class AbstractMetaHandler {

	public abstract MetaInfoField handle(Signer signer, MetaInfoField meta) throws OpenSignatureException;

}
