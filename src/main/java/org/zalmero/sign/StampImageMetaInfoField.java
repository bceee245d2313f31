package org.zalmero.sign;

import java.awt.image.BufferedImage;

/**
 * An image stamped onto the document, in the signature field.
 */
public class StampImageMetaInfoField implements MetaInfoField {

    private final BufferedImage image;

    /**
     * @param rectangle place of the image in the field; not used by the signers of this API.
     * @param description text of the stamp; not used by the signers of this API.
     */
    public StampImageMetaInfoField(BufferedImage image, Rectangle rectangle, String description) {
        this.image = image;
    }

    public BufferedImage getImage() {
        return image;
    }

    @Override
    public String getType() {
        return this.getClass().getName();
    }
}
