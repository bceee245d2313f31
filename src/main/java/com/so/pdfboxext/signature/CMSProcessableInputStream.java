/*
 * Presents an input stream as CMS content of plain data type, so a CMS generator reads the bytes
 * to sign from it.
 */
package com.so.pdfboxext.signature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSTypedData;

/**
 * CMS content of type data read from an input stream.
 */
public class CMSProcessableInputStream implements CMSTypedData {

	private final InputStream in;

	public CMSProcessableInputStream(InputStream is) {
		in = is;
	}

	@Override
	public Object getContent() {
		return in;
	}

	@Override
	public void write(OutputStream out) throws IOException, CMSException {
		// The stream is read to its end and then closed, so the content can be written out only
		// once.
		in.transferTo(out);
		in.close();
	}

	@Override
	public ASN1ObjectIdentifier getContentType() {
		return CMSObjectIdentifiers.data;
	}
}
