/*
 * Drives a one-bit display pad with no configurable buttons or signature rectangle: those methods
 * do nothing, so image upload is the only work done here. uploadImage clears the pad's transfer
 * RAM, switches it to bitmap-prepare mode, packs the image into bytes of eight vertical pixels and
 * streams them in 57-byte chunks. buildFrameBufferMessage wraps each chunk with its byte offset.
 */
package com.dallavo.opensignatureapi.device.nat;

import com.dallavo.opensignatureapi.bridge.NativeBase;
import com.dallavo.opensignatureapi.device.util.SignatureRectangle;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import dallevo.HidDevice;

public class NativeMonochromeDevice extends NativeDevice {

    public NativeMonochromeDevice(HidDevice hidDevice) {
        super(hidDevice);
    }

    public void configureMode(Mode mode) throws IOException {
    }

    /**
     * Full chunks go out as feature reports and the last partial chunk as an output report; a
     * chunk that isAllEmpty reports empty is skipped, but its offset is still counted, so later
     * chunks land at their correct position.
     */
    public void uploadImage(ImageType imageType, BufferedImage image, int soiMode, int bpp, Integer transparentColor) throws IOException {
        byte[] message;
        nativeBase.sendFeature(new byte[]{NativeBase.HID_CMD_CLEAR_TRANSFER_RAM}, hidDevice);
        nativeBase.setPadMode(NativeBase.PAD_MODE_SIGNATURE_BMP_PREPARE, null);
        Raster raster = image.getData();

        // Data bytes per message; 0x39, the length byte written in buildFrameBufferMessage, is the
        // same count, 57.
        final int maxlen = 57;

        int offset = 0;
        ByteArrayOutputStream baosData = new ByteArrayOutputStream();
        // Rows are taken in bands of 8: for a 20-pixel-high image y takes 0, 8 and 16, and the
        // last band reads only rows 16 to 19, leaving bits 4 to 7 zero.
        for (int y = 0; y < image.getHeight(); y += 8) {
            // Each column of a band gives one byte, so one band of a 100-pixel-wide image yields
            // 100 bytes.
            for (int x = 0; x < image.getWidth(); x++) {
                byte lineSegment = 0;
                // For loop to read the bits
                for (int loop = 0; loop < 8 && y + loop < image.getHeight(); loop++) {
                    // Reading Pixels
                    int[] pixel = raster.getPixel(x, Math.min(image.getHeight() - 1, y + loop), (int[]) null);
                    // Bit number loop is set for a pixel whose first sample is not 1 and stays
                    // clear for 1; if only row y+2 differs from 1, the byte is 0x04.
                    lineSegment = (byte) (lineSegment | (pixel[0] == 1 ? 0x00 : (1 << loop)));
                }
                baosData.write(lineSegment);
                // Bytes come out band by band and column by column, and offset counts bytes in
                // that order.
                if (baosData.size() == maxlen) {
                    byte[] data = baosData.toByteArray();
                    if (!nativeBase.isAllEmpty(data)) {
                        message = buildFrameBufferMessage(offset, data);
                        nativeBase.sendFeature(message, hidDevice);
                    }
                    // A new stream starts the next chunk; offset advances whether or not the chunk
                    // was sent.
                    baosData = new ByteArrayOutputStream();
                    offset += maxlen;
                }
            }
        }
        // The remainder holds fewer than 57 bytes; a -1 from sendOutput aborts with a
        // RuntimeException, while the results of the feature sends above are not checked.
        byte[] data = baosData.toByteArray();
        if (!nativeBase.isAllEmpty(data)) {
            message = buildFrameBufferMessage(offset, data);
            if (nativeBase.sendOutput(message, hidDevice) == -1)
                throw new RuntimeException("send output failed");
        }

    }

    public void setButtonState(Button button, ButtonState buttonState) {
    }

    public void setSignatureRectangle(SignatureRectangle signatureRectangle, boolean signInDoc) throws IOException {
    }

    public void startButtonEventThread() throws IOException {
    }

    /**
     * The offset is written little-endian in bytes 1 to 4, so offset 114 becomes 72 00 00 00, and
     * a 7-byte header precedes the data.
     */
    private byte[] buildFrameBufferMessage(int offset, byte[] data) throws IOException {
        ByteArrayOutputStream baosMessage = new ByteArrayOutputStream();
        baosMessage.write(NativeBase.HID_CMD_WRITE_FRAMEBUF_DATA);// 0
        ByteBuffer bbuffer = ByteBuffer.allocate(4);
        bbuffer.order(ByteOrder.LITTLE_ENDIAN);
        bbuffer.putInt(offset);
        baosMessage.write(bbuffer.array());//1,2,3,4
        baosMessage.write(0x39);//length//5
        baosMessage.write(0x1);//6
        baosMessage.write(data);                                               //7
        return baosMessage.toByteArray();
    }
}
