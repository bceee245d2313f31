package org.zalmero.sign;

import java.io.IOException;
import java.io.InputStream;

import javax.imageio.stream.ImageInputStream;

/**
 * What to sign: the document, the meta info fields, the page and the signature rectangle. The
 * boolean of the constructors is not used by the signers of this API.
 */
public class SignatureContext {
    private final InputStream document;
    private final MetaInfoField[] metaInfoFields;
    private final int pageNumber;
    private final Rectangle signatureRectangle;

    public SignatureContext(ImageInputStream document, MetaInfoField[] metaInfoFields, int pageNumber,
            Rectangle signatureRectangle, boolean visible) {
        this(document == null ? null : new InputStream() {
            @Override
            public int read() throws IOException {
                return document.read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return document.read(b, off, len);
            }

            @Override
            public void close() throws IOException {
                document.close();
            }
        }, metaInfoFields, pageNumber, signatureRectangle, visible);
    }

    public SignatureContext(InputStream document, MetaInfoField[] metaInfoFields, int pageNumber,
            Rectangle signatureRectangle, boolean visible) {
        this.document = document;
        this.metaInfoFields = metaInfoFields;
        this.pageNumber = pageNumber;
        this.signatureRectangle = signatureRectangle;
    }

    /**
     * @return the document to sign, as a stream.
     */
    public InputStream getDocument() {
        return document;
    }

    public MetaInfoField[] getMetaInfoFields() {
        return metaInfoFields;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public Rectangle getSignatureRectangle() {
        return signatureRectangle;
    }
}
