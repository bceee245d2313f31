package com.dallavo.opensignatureapi.signer.meta;

import com.dallavo.opensignatureapi.helpers.OpenSignatureException;
import com.dallavo.opensignatureapi.helpers.SoLogger;
import com.dallavo.opensignatureapi.signer.metahandlers.AbstractMetaHandler;

import java.util.Hashtable;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import org.zalmero.sign.MetaInfoField;
import org.zalmero.sign.Signer;

/**
 * Meta handler registry class
 * 
 *
 */
public class MetaHandlerRegistry {

	/**
	 * Handlers are kept per signer. Keys are weak, so a signer's entry disappears once nothing
	 * else refers to that signer.
	 */
	private static WeakHashMap<Signer, Hashtable<Class, AbstractMetaHandler>> registry = new WeakHashMap<Signer, Hashtable<Class, AbstractMetaHandler>>();
	private final static Logger log = SoLogger.getLogger(MetaHandlerRegistry.class.getName());
	/**
	 * register new handler
	 * @param signer
	 * @param meta
	 * @param metaHandler
	 */
	public static void registerHandler(Signer signer, Class meta, AbstractMetaHandler metaHandler){
		// A later registration for the same meta class replaces the earlier handler for that
		// signer.
		log.fine("registerHandler called: " + meta.getName() + ", " + metaHandler.getClass().getName());
	    Hashtable<Class, AbstractMetaHandler> signerHandlers;    
		// The first registration for a signer creates its table.
		if((signerHandlers = registry.get(signer)) == null){
			Hashtable<Class, AbstractMetaHandler> hashtable = new Hashtable<Class, AbstractMetaHandler>();
			hashtable.put(meta, metaHandler);
			registry.put(signer, hashtable);   
		}
		else {
			signerHandlers.put(meta, metaHandler);
		}
	}
	/**
	 * unregister handler
	 * @param signer Signer 
	 */
	public static void unregisterHandler(Signer signer) {
		log.fine("unregisterHandler called");
		// Drops every handler of this signer at once. Unknown signers are ignored.
		registry.remove(signer);
	}

	/**
	 * handle meta data
	 * @param signer Signer 
	 * @param meta MetaInfoField
	 * @throws OpenSignatureException
	 */
	public static MetaInfoField handleMeta(Signer signer, MetaInfoField meta) throws OpenSignatureException {
		log.fine("handling meta: " + meta.getType());
		// The lookup below runs only after this check, so it cannot hit a missing signer entry.
		if(isMetaRegistered(signer, meta)){
				return registry.get(signer).get(meta.getClass()).handle(signer, meta);
		}
		else{
			throw new OpenSignatureException("meta not registered!", null);
		}
	}

	/**
	 * get handler
	 * @param signer Signer
	 * @param meta MetaInfoField
	 * @return AbstractMetaHandler
	 */
	public static AbstractMetaHandler getHandler(Signer signer, MetaInfoField meta) {
		log.fine("getHandler: " + meta.getType());
		if(isMetaRegistered(signer, meta)){
				return registry.get(signer).get(meta.getClass());
		}
		else{
			return null;
		}
	}

	/**
	 * is meta registered?
	 * @param signer Signer
	 * @param meta MetaInfoField
	 * @return boolean
	 */
	public static boolean isMetaRegistered(Signer signer, MetaInfoField meta) {
		log.fine("isMetaRegistered: " + meta.getType());
		Hashtable<Class, AbstractMetaHandler> metaList = null;
		if((metaList = registry.get(signer))!= null){
			if(metaList.get(meta.getClass()) != null){
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * is meta registered?
	 * @param signer Signer
	 * @param meta MetaInfoField
	 * @return boolean
	 */
	public static boolean isMetaRegistered(Signer signer, Class<? extends MetaInfoField> meta){
		Hashtable<Class, AbstractMetaHandler> metaList = registry.get(signer);
		return metaList != null && metaList.get(meta) != null;
	}
}
