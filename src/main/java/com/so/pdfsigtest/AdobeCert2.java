/*
 * Binds a native stdcall library through JNA; INSTANCE loads "AdobeCert2" when the interface is
 * initialised, throwing UnsatisfiedLinkError if it cannot load.
 */
package com.so.pdfsigtest;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

public interface AdobeCert2 extends StdCallLibrary {
	AdobeCert2 INSTANCE = (AdobeCert2) Native.loadLibrary("AdobeCert2", AdobeCert2.class);

	public Pointer GeneratePkcs7FromFileCert(String cred_id, byte[] pByteData, int dwDataSize, IntByReference pdwSigSize, byte[] n1,
			int n2);

	public void FreeBuffer(Pointer buffer);
}
