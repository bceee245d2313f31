/*
 * Picks the decoder for a numeric type code and builds it from the raw bytes.
 */
package com.so.pdfboxext.biodata;

public class SoBioDataFactory {
	public static final int BIO_DATA_NATURA_SIGN_PAD = 0;
	public static final int BIO_DATA_NATURA_SIGN_PAD_EXTENDED = 1;
	public static final int BIO_DATA_NATURA_SIGN_PAD_RAW = 2;
	public static final int BIO_DATA_IPAD = 3;

	public static SoBioData getInstance(int biodataType, byte[] biodata){ 
		switch (biodataType) {
		case BIO_DATA_NATURA_SIGN_PAD:
			return new NaturaSignPad(biodata);
			
		case BIO_DATA_NATURA_SIGN_PAD_EXTENDED:
			return new NaturaSignPadExtended(biodata);
			
		case BIO_DATA_NATURA_SIGN_PAD_RAW:
			return new NaturaSignPadRaw(biodata);
			
		case BIO_DATA_IPAD:
			return new IPad(biodata);
			
		// An unknown code yields null, and decoders log rather than throw, so callers must check
		// both the result and its fields.
		default:
			return null;
		}
		
	}

}
