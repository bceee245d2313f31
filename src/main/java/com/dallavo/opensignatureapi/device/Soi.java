/*
 * Builds an image byte stream for the pad. The constructor writes a header of 2-byte little-endian
 * fields (type, width and height, bit depth, plus a transparent colour for type 2). It then
 * converts the image to 16-bit pixels and appends their run-length encoding. getBytes returns the
 * finished stream.
 */
package com.dallavo.opensignatureapi.device;

import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Logger;

public class Soi {

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    Logger logger = Logger.getLogger(getClass().getSimpleName());

    /**
     * The header width and height come from the parameters, while the pixel data always uses the
     * image's own size. The caller must keep the two consistent.
     */
    public Soi(int soiType, int width, int height, int screenBitDepth, Integer transparentColor, BufferedImage image) {
        byte[] tmp;
        // SOI type
        tmp = intToBytes(soiType);
        // Only the two low bytes of each value are written. For example, a width of 300 (0x012C)
        // becomes 0x2C then 0x01, and anything above 65535 loses its upper bits.
        baos.write(tmp[0]);
        baos.write(tmp[1]);
        // SOI width
        tmp = intToBytes(width);
        baos.write(tmp[0]);
        baos.write(tmp[1]);
        // SOI height
        tmp = intToBytes(height);
        baos.write(tmp[0]);
        baos.write(tmp[1]);
        // SOI screenBitDepth (bpp)
        tmp = intToBytes(screenBitDepth);
        baos.write(tmp[0]);
        baos.write(tmp[1]);

        // SOI_TYPE_TRANSPARENT soi
        if (soiType == 0x02) {
            if (transparentColor == null) {
                // Only type 2 needs the transparent colour. For every other type the argument is
                // ignored and may be null.
                throw new RuntimeException("transparent color has to be set for type 2 soi!");
            }
            tmp = intToBytes(transparentColor);
            baos.write(tmp[0]);
            baos.write(tmp[1]);
        }

        // The masks place red in the low 5 bits, green in the middle 6 and blue in the high 5 bits
        // of each 16-bit pixel.
        DirectColorModel dcm = new DirectColorModel(16, 0x001F, 0x07E0, 0xF800);
        WritableRaster writableRaster = dcm.createCompatibleWritableRaster(image.getWidth(), image.getHeight());
        BufferedImage image16bpp = new BufferedImage(dcm, writableRaster, false, null);

        ColorConvertOp cco = new ColorConvertOp(image.getColorModel().getColorSpace(), image16bpp.getColorModel().getColorSpace(), null);
        cco.filter(image, image16bpp);

        // A raster built for a 16-bit DirectColorModel is backed by one unsigned short per pixel,
        // stored row by row, so pixel (x, y) sits at index y * width + x.
        short[] imageData = ((DataBufferUShort) writableRaster.getDataBuffer()).getData();
        ByteArrayOutputStream baosData = new ByteArrayOutputStream();
        for (int y = 0; y < image16bpp.getHeight(); y++) {
            for (int x = 0; x < image16bpp.getWidth(); x++) {
                int i = y * image16bpp.getWidth() + x;
                int myPixel = imageData[i];
                // Pixels are written high byte first, unlike the little-endian header. For
                // example, 0xF800 arrives as short -2048; -2048 >> 8 is -8, which gives byte 0xF8,
                // followed by 0x00.
                byte firstByte = (byte) (myPixel >> 8);
                byte secondByte = (byte) myPixel;
                baosData.write(firstByte);
                baosData.write(secondByte);
            }
        }

        try {
            baos.write(RunLengthEncoding.encode(baosData.toByteArray()));
        } catch (IOException e) {
            logger.severe(e.getMessage());
            // An encoding failure is logged and rethrown unchecked, so the constructor fails
            // instead of leaving a header with no data.
            throw new RuntimeException("rle encoding failed: " + e.getMessage());
        }

    }

    public byte[] getBytes() {
        // ByteArrayOutputStream.toByteArray returns a new copy on every call.
        return baos.toByteArray();
    }

    private byte[] intToBytes(Integer value) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(value);
        return b.array();
    }
}
