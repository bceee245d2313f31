package org.zalmero.sign;

/**
 * This class specifies the data that the driver expect in order to customize
 * the signature presented to the user.
 */
@Deprecated
public class SignatureStyleMetaInfoField implements MetaInfoField {

    private final Color signatureColor;

    public SignatureStyleMetaInfoField(Color signatureColor) {
        this.signatureColor = signatureColor;
    }

    public Color getSignatureColor() {
        return signatureColor;
    }

    @Override
    public String getType() {
        // Fully qualified class name, so a subclass reports its own type.
        return this.getClass().getName();
    }
}
