package com.dallavo.opensignatureapi.jna.signapi;

import com.sun.jna.Library;

/**
 * Binding of the sign API library.
 */
public interface SignapiLibrary extends Library {

	/**
	 * Callback asked for the AES key that encrypts the biosignature; it is bound to the
	 * document by the preliminary document hash.
	 */
	interface TSignApi4Dll_OnGetAesKey {
		void setPrelimaryDocHash(byte[] prelimaryDocHash);
	}
}
