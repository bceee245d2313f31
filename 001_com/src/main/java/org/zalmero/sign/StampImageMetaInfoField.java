package org.zalmero.sign;

import java.awt.image.BufferedImage;

/**
 * An image stamped onto the document, at the given rectangle of the signature field.
 */
public class StampImageMetaInfoField implements MetaInfoField {

    private final BufferedImage image;
    private final Rectangle rectangle;

    /**
     * @param description text of the stamp; not used by the signers of this API.
     */
    public StampImageMetaInfoField(BufferedImage image, Rectangle rectangle, String description) {
        this.image = image;
        this.rectangle = rectangle;
    }

    public BufferedImage getImage() {
        return image;
    }

    public Rectangle getRectangle() {
        return rectangle;
    }

    @Override
    public String getType() {
        return this.getClass().getName();
    }
}
