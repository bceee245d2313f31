/*
 * Serializes an image into one byte block: a header of mode, width, height and bits per pixel,
 * plus a transparent color when mode is 2, followed by the image's pixels converted to 16-bit
 * color and run-length encoded. All the work happens in the constructor, and getBytes returns the
 * result.
 */
package com.dallavo.opensignatureapi.device.util;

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

  public Soi(int mode, int width, int height, int bpp, Integer transparent, BufferedImage image) {
    // Each header value is written as the two low bytes of its little-endian form, so values above
    // 65535 lose their upper bits; width 320 (0x0140) becomes 0x40, 0x01.
    byte b[] = intToBytes(mode);
    baos.write(b[0]);
    baos.write(b[1]);

    b = intToBytes(width);
    baos.write(b[0]);
    baos.write(b[1]);

    b = intToBytes(height);
    baos.write(b[0]);
    baos.write(b[1]);

    b = intToBytes(bpp);
    baos.write(b[0]);
    baos.write(b[1]);

    // Mode 2 adds a fifth header field, and the null check stops intToBytes from failing on
    // unboxing.
    if (mode == 2) {
      if (transparent == null) {
        throw new RuntimeException("transparent color has to be set for type 2 soi!");
      }
      b = intToBytes(transparent);
      baos.write(b[0]);
      baos.write(b[1]);
    }

    // 16 bit color model with 5 bit red, 6 bit green and 5 bit blue masks
    DirectColorModel colorModel = new DirectColorModel(16, 0x001f, 0x07e0, 0xf800);
    // The raster takes the image's own size, not the width and height written to the header.
    WritableRaster raster = colorModel.createCompatibleWritableRaster(image.getWidth(), image.getHeight());
    BufferedImage dest = new BufferedImage(colorModel, raster, false, null);
    ColorConvertOp cco = new ColorConvertOp(image.getColorModel().getColorSpace(),
        dest.getColorModel().getColorSpace(), null);
    cco.filter(image, dest);
    // A 16-bit packed color model stores one unsigned short per pixel, so the cast holds and the
    // array is read row by row.
    DataBufferUShort b16 = (DataBufferUShort) raster.getDataBuffer();
    short[] d16 = b16.getData();

    ByteArrayOutputStream pixelData = new ByteArrayOutputStream();
    for (int y = 0; y < dest.getHeight(); y++) {
      for (int x = 0; x < dest.getWidth(); x++) {
        short px = d16[y * dest.getWidth() + x];
        // Pixels are written high byte first, unlike the little-endian header.
        byte b1 = (byte) (px >> 8);
        byte b2 = (byte) px;

        pixelData.write(b1);
        pixelData.write(b2);
      }
    }

    try {
      // Only the pixel bytes are run-length encoded, and the header is kept as written.
      baos.write(RunLengthEncoding.encode(pixelData.toByteArray()));
    } catch (IOException e) {
      logger.severe(e.getMessage());
      throw new RuntimeException("rle encoding failed: " + e.getMessage());
    }
  }

  public byte[] getBytes() {
    return baos.toByteArray();
  }

  private byte[] intToBytes(Integer in) {
    ByteBuffer b = ByteBuffer.allocate(4);
    b.order(ByteOrder.LITTLE_ENDIAN);
    b.putInt(in.intValue());

    return b.array();
  }
}
