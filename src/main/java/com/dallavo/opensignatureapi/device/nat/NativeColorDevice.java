/*
 * Drives colour pads over HID feature and output reports. uploadImage encodes an image with Soi,
 * announces its size, and then streams it in parallel over every interface that NativeDeviceHolder
 * reports for this device. After that it asks the pad to reload the bitmap under the image type's
 * name. startButtonEventThread polls the status report in DocView mode and hands each pressed
 * button code to the listeners on the shared executor. setSignatureRectangle sends the in-document
 * signing area and records the signature colour that the signing flow uses later.
 */
package com.dallavo.opensignatureapi.device.nat;

import com.dallavo.opensignatureapi.bridge.NativeBase;
import com.dallavo.opensignatureapi.device.SoSigningDevice;
import com.dallavo.opensignatureapi.device.util.SignatureRectangle;
import com.dallavo.opensignatureapi.device.util.Soi;
import com.dallavo.opensignatureapi.signer.meta.SignatureColor;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import dallevo.HidDevice;

public class NativeColorDevice extends NativeDevice {
	protected SignatureColor signatureColor;

	public NativeColorDevice(HidDevice hidDevice) {
		super(hidDevice);
	}

	@Override
	public void configureMode(Mode mode) throws IOException {
	}

	@Override
	public void uploadImage(ImageType imageType, BufferedImage image, int soiMode, int bpp, Integer transparentColor) throws IOException {
		// The encoded image bytes are shared read-only by all sender tasks below, and only its
		// length goes into the size reports.
		byte[] soi = new Soi(soiMode, image.getWidth(), image.getHeight(), bpp, transparentColor, image).getBytes();

		nativeBase.sendFeature(new byte[]{NativeBase.HID_CMD_COPY_RAM_TO_BUFFER, 0, 0}, hidDevice);
		ByteBuffer soiSize = ByteBuffer.allocate(4);
		soiSize.order(ByteOrder.LITTLE_ENDIAN);
		soiSize.putInt(soi.length);
		// putInt wrote the length in little-endian order, so get(0) is the low byte. For example,
		// a length of 300 is sent as 0x2C, 0x01, 0, 0.
		nativeBase.sendFeature(new byte[]{NativeBase.HID_CMD_COPY_RAM_TO_BUFFER, 0x00, soiSize.get(0), soiSize.get(1), soiSize.get(2), soiSize.get(3)}, hidDevice);
		ArrayList<Future<Boolean>> futures = new ArrayList<Future<Boolean>>();
		long start = System.currentTimeMillis();
		final AtomicInteger dataPointer = new AtomicInteger(0);
		int loop;
		NativeDevice[] devices = NativeDeviceHolder.getAllInterfaces(this);
		final AtomicInteger bytesSent = new AtomicInteger();
		// every interface of the device sends 59 byte chunks of the image in parallel
		for (loop = 0; loop < devices.length; loop++) {
			final HidDevice device = devices[loop].getHidDevice();
			Callable<Boolean> callable = () -> {
				int pointer;
				// getAndAdd on the shared pointer hands each task a distinct 59-byte offset, so no
				// chunk is sent twice. For a 130-byte image the claimed offsets are 0, 59 and 118,
				// and the next claim (177) ends the loop.
				while ((pointer = dataPointer.getAndAdd(59)) < soi.length) {
					try {
						ByteArrayOutputStream chunk = new ByteArrayOutputStream();
						chunk.write(NativeBase.HID_CMD_DIRECT_WRITE_TO_BUF);
						ByteBuffer offset = ByteBuffer.allocate(4);
						offset.order(ByteOrder.LITTLE_ENDIAN);
						offset.putInt(pointer);
						// Only the low three bytes of the little-endian offset go into the chunk
						// header, which is one command byte, three offset bytes and one length
						// byte.
						chunk.write(offset.get(0));
						chunk.write(offset.get(1));
						chunk.write(offset.get(2));
						// The last chunk is shorter. For the 130-byte example it gets min(59, 130
						// - 118) = 12 bytes.
						byte length = (byte) Math.min(59, soi.length - pointer);
						chunk.write(length);
						chunk.write(Arrays.copyOfRange(soi, pointer, pointer + length));
						if (nativeBase.sendOutput(chunk.toByteArray(), device) == -1)
							throw new IOException("send output failed");
						// The byte count includes the five header bytes, so the logged rate
						// measures traffic on the wire rather than image payload.
						bytesSent.addAndGet(chunk.size());
					} catch (Exception e) {
						logger.log(Level.SEVERE, "upload image failed: " + e.getMessage(), e);
						return false;
					}
				}
				return true;
			};
			futures.add(getThreadExecuter().submit(callable));
		}
		boolean uploaded = true;
		for (Future<Boolean> future : futures) {
			try {
				// Every future is awaited even after a failure, so no sender is still running when
				// the method throws.
				uploaded &= future.get();
			} catch (InterruptedException e) {
				logger.log(Level.FINE, e.getMessage(), e);
				Thread.currentThread().interrupt();
				uploaded = false;
			} catch (ExecutionException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
				uploaded = false;
			}
		}
		// A lost chunk or an interrupted wait gets no closing report.
		if (!uploaded)
			throw new IOException("upload image failed");
		long seconds = (System.currentTimeMillis() - start) / 1000;
		// The rate is logged only when at least one whole second has passed, which avoids dividing
		// by zero. For example, 64000 bytes in 2 s logs 64000*8/1000/2 = 256.
		if( seconds > 0 )
			logger.info("time: " + seconds + "s k/bits per second: " + (bytesSent.get() * 8 / 1000 / seconds));

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(NativeBase.HID_CMD_RELOAD_BITMAP_FROM_BUFFER);
		baos.write(0);
		baos.write(0);
		baos.write(0);
		baos.write(0);
		// soiSize still holds the little-endian length, so the reload report repeats the size that
		// was announced before the upload.
		baos.write(soiSize.array());
		String fileName = imageType.name();
		// The enum name is zero-padded up to 20 bytes. A name of 20 or more characters gets no
		// padding and is sent whole.
		baos.write(fileName.getBytes());
		for (loop = 0; loop < 20 - fileName.length(); loop++) {
			baos.write(0);
		}
		baos.write(1);
		nativeBase.sendFeature(baos.toByteArray(), hidDevice);
	}

	@Override
	public void startButtonEventThread() throws IOException {
		// The flag is cleared before the poller starts; otherwise a stop request left over from an
		// earlier mode would end the new loop at once.
		stopButtonEventThread = false;
		byte signPadComponent = 0;
		// Only DocView starts a poller, and every other mode just clears the flag. The switch
		// reads the mode field, so setMode must store the mode before calling this method.
		switch (mode) {
			case DocView:
				signPadComponent = nativeBase.getComponent(NativeBase.SIGN_PAD_COMPONENT);
				nativeBase.getMode(signPadComponent, Mode.DocView.ordinal());
				Runnable runnable = () -> {
					int buttonCode = 0;
					SoSigningDevice.log.fine("run button thread ...");
					do {
						try {
							byte[] result = nativeBase.sendFeature(new byte[]{NativeBase.HID_CMD_GET_STATUS, 0x0}, hidDevice);
							// Byte 14 of the status report is read as an unsigned button code,
							// where 0 means no press.
							buttonCode = result[14] & 0xff;
							if (buttonCode != 0) {
								for (ButtonEventListener buttonEventListener : buttonEventListeners) {
									final int finalButtonCode = buttonCode;
									getThreadExecuter().submit(() -> {
										buttonEventListener.keyPressed(finalButtonCode);
									});
								}
								// The loop ends after the first press, so each poller reports at
								// most one button to its listeners.
								break;
							}
							Thread.sleep(100);
						} catch (InterruptedException e) {
							logger.log(Level.FINE, e.getMessage(), e);
							break;
						} catch (Exception e) {
							// Other failures are logged and polling continues with the next loop
							// check, without the 100 ms sleep.
							logger.log(Level.SEVERE, e.getMessage(), e);
						}
					} while (buttonCode == 0 && !stopButtonEventThread && !Thread.interrupted());
					SoSigningDevice.log.fine("run stop button thread...");
				};
				getThreadExecuter().submit(runnable);
				break;
		}
	}

	@Override
	public void setButtonState(Button button, ButtonState buttonState) {
		try {
			// Only the low byte of the button code is sent. Active maps to 1, while both Disabled
			// and Hidden map to 0.
			nativeBase.sendFeature(new byte[]{NativeBase.HID_CMD_SET_BUTTON_ENABLED_STATE, (byte) (button.buttonCode & 0xff), (byte) (buttonState.equals(ButtonState.Active) ? 0x01 : 0x00)}, hidDevice);
		} catch (IOException e) {
			SoSigningDevice.log.severe(e.getMessage());
		}
	}

	@Override
	public void setSignatureRectangle(SignatureRectangle signatureRectangle, boolean signInDoc) throws IOException {
		if (signInDoc) {
			Rectangle rect = signatureRectangle.getSignatureRectangleDisplayPixel();
			ByteBuffer x, y, width, height, offsetx, offsety;

			// ByteBuffer defaults to big-endian, so array()[1] is the low byte and every value
			// below is sent low byte first.
			x = ByteBuffer.allocate(2);
			x.putShort((short) rect.x);
			y = ByteBuffer.allocate(2);
			y.putShort((short) rect.y);
			width = ByteBuffer.allocate(2);
			width.putShort((short) rect.getWidth());
			height = ByteBuffer.allocate(2);
			height.putShort((short) rect.getHeight());
			offsetx = ByteBuffer.allocate(2);
			offsetx.putShort((short) rect.x);
			offsety = ByteBuffer.allocate(2);
			// The second y value is the bottom edge. For a rectangle at y=100 with height 80, this
			// is 180, sent as 0xB4, 0x00.
			offsety.putShort((short) (rect.getHeight() + rect.y));
			nativeBase.sendFeature(new byte[]{NativeBase.HID_CMD_CREATE_SIGNATURE_RECTANGLE, x.array()[1], x.array()[0], y.array()[1], y.array()[0], width.array()[1], width.array()[0], height.array()[1], height.array()[0], 0x0, 0x0, (byte) 0xFF, 0x0, 0x1, offsetx.array()[1], offsetx.array()[0], offsety.array()[1], offsety.array()[0]}, hidDevice);
		}
		// The colour is stored whenever a rectangle is given, even when signInDoc is false and
		// nothing is sent to the pad.
		if (signatureRectangle != null)
			signatureColor = signatureRectangle.getSignatureColor();
	}

}
