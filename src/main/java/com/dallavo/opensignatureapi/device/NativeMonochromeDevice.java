/*
 * Serves a monochrome pad that has no mode, button or signature-area handling, so those overrides
 * do nothing. uploadImage clears the pad's transfer RAM, switches the pad into bitmap preparation
 * mode, then packs the image into column bytes. It streams them in 57-byte chunks, each wrapped
 * with its frame-buffer offset by buildFrameBufferMessage. Full chunks go out as feature reports
 * and the last partial chunk as an output report.
 */
package com.dallavo.opensignatureapi.device;

import com.dallavo.opensignatureapi.bridge.NativeBase;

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

	@Override
	public void configureMode(NativeDevice.Mode mode) throws IOException {
		switch (mode) {
		case Signing:
		case DocView:
		case DocSign:
		case Uninitialized:
			break;
		}
	}

	@Override
	public void setButtonState(NativeDevice.Button button,
			NativeDevice.ButtonState buttonState) {
	}

	@Override
	public void startButtonEventThread() throws IOException {
	}

	@Override
	public void setSignatureRectangle(SignatureRectangle signatureRectangle,
			boolean signInDoc) throws IOException {
	}

	@Override
	public void uploadImage(SoHidDevice.ImageType imageType,
			BufferedImage image, int soiMode, int bpp, Integer transparentColor)
			throws IOException {
		// The clear and the mode switch come first, so the pad is ready to take frame-buffer
		// writes.
		nativeBase.sendFeature(new byte[] { NativeBase.HID_CMD_CLEAR_TRANSFER_RAM }, hidDevice);
		nativeBase.setPadMode(NativeBase.PAD_MODE_SIGNATURE_BMP_PREPARE, null);

		Raster raster = image.getData();

		ByteArrayOutputStream baosData = new ByteArrayOutputStream();
		int offset = 0;

		// each byte holds a column of 8 vertically stacked pixels
		for (int y = 0; y < image.getHeight(); y += 8) {
			for (int x = 0; x < image.getWidth(); x++) {
				byte lineSegment = 0;
				int[] pixel;
				for (int loop = 0; loop < 8
						&& y + loop < image.getHeight(); loop++) {
					pixel = raster.getPixel(x,
							Math.min(image.getHeight() - 1, y + loop), (int[]) null);
					// Bit "loop" is set when the pixel's first sample is not 1, so value-1 pixels
					// stay clear; samples 1,0,1,1,1,1,1,1 down a column give 0x02. Rows below the
					// image bottom leave their bits zero.
					lineSegment |= (pixel[0] == 1 ? 0 : 1) << loop;
				}
				baosData.write(lineSegment);
				if (baosData.size() == 57) {
					byte[] data = baosData.toByteArray();
					// All-empty chunks are not sent, but the offset still advances, so later
					// chunks land at the right frame-buffer position.
					if (!nativeBase.isAllEmpty(data)) {
						byte[] message = buildFrameBufferMessage(offset, data);
						nativeBase.sendFeature(message, hidDevice);
					}
					baosData = new ByteArrayOutputStream();
					offset += 57;
				}
			}
		}
		byte[] data = baosData.toByteArray();
		if (!nativeBase.isAllEmpty(data)) {
			byte[] message = buildFrameBufferMessage(offset, data);
			// The final chunk goes out as an output report, and a -1 result throws; the full
			// chunks sent as features are not checked.
			if (nativeBase.sendOutput(message, hidDevice) == -1)
				throw new RuntimeException("send output failed");
		}
	}

	private byte[] buildFrameBufferMessage(int offset, byte[] data) throws IOException {
		ByteArrayOutputStream baosMessage = new ByteArrayOutputStream();
		// write feature identifier
		baosMessage.write(NativeBase.HID_CMD_WRITE_FRAMEBUF_DATA);
		// write offset
		ByteBuffer offsetBuffer = ByteBuffer.allocate(Integer.SIZE
				/ Byte.SIZE);
		// The offset is written little-endian, so 114 becomes 72 00 00 00; a full message is
		// 1+4+1+1+57 = 64 bytes.
		offsetBuffer.order(ByteOrder.LITTLE_ENDIAN);
		offsetBuffer.putInt(offset);
		baosMessage.write(offsetBuffer.array());
		// write length
		baosMessage.write(57);
		// write reply flag
		baosMessage.write((byte) 0x01);
		// write data
		baosMessage.write(data);
		// concatenate all to message
		return baosMessage.toByteArray();
	}

}
