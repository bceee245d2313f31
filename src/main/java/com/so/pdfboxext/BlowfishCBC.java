/*
 * Encrypts byte ranges with Blowfish in CBC mode, using a key slice and a 64-bit initialisation
 * vector fixed at construction.
 */
package com.so.pdfboxext;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.Pack;

/**
 * Blowfish in CBC mode. Whole 8-byte blocks are encrypted; a shorter tail is copied as it is.
 */
public class BlowfishCBC {

	private final BlockCipher cipher = CBCBlockCipher.newInstance(new BlowfishEngine());

	private final CipherParameters params;

	public BlowfishCBC(byte[] key, int ofs, int len, long iv) {
		// The long becomes the 8-byte big-endian block that CBC uses as its IV.
		params = new ParametersWithIV(new KeyParameter(key, ofs, len), Pack.longToBigEndian(iv));
	}

	public void encrypt(byte[] in, int inPos, byte[] out, int outPos, int len) {
		// Re-initialising on every call restarts the chain from the IV, so calls are independent.
		// For example, len 20 encrypts bytes 0 to 15 as two blocks and leaves 4 bytes over.
		cipher.init(true, params);
		int blockSize = cipher.getBlockSize();
		int done = 0;
		for (; done + blockSize <= len; done += blockSize) {
			cipher.processBlock(in, inPos + done, out, outPos + done);
		}
		System.arraycopy(in, inPos + done, out, outPos + done, len - done);
	}
}
