package com.dallavo.opensignatureapi.signer.meta;

import org.zalmero.sign.MetaInfoField;

/**
 * Base class for signature meta data
 * 
 *
 */
public class BaseMeta implements MetaInfoField {

	/**
	 * get meta data type
	 */
	public String getType() {
		// The type is the simple class name, so two meta classes with the same simple name in
		// different packages report the same type.
		return getClass().getSimpleName();
	}

	/**
	 * get meta data type
	 * @param clazz
	 * @return String
	 */
	public static String getType(Class clazz) {
		return clazz.getSimpleName();
	}

}
