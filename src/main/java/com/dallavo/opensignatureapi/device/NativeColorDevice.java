/*
 * Drives a color signature pad over HID. An image is encoded by Soi, split into 59-byte chunks
 * that are written in parallel over every HID interface of the same pad, and then committed with
 * one reload command. In DocView mode a pooled task polls the pad status for a button press. The
 * nativeBase field sends every command, and the listeners and stop flag come from NativeDevice.
 */
package com.dallavo.opensignatureapi.device;

import com.dallavo.opensignatureapi.bridge.NativeBase;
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

/**
 * Derived from SoHidDevice to implement device specific functions 
 */
public class NativeColorDevice extends NativeDevice {

	/**
	 * Color from the last non-null rectangle given to setSignatureRectangle; null until then.
	 */
	protected SignatureColor signatureColor;
	
	public NativeColorDevice(HidDevice hidDevice) {
		super(hidDevice);
	}

	/**
	 * No mode configuration is sent for this device type.
	 */
	@Override
	public void configureMode(Mode mode) throws IOException {
	}

	@Override
	public void uploadImage(ImageType imageType, BufferedImage image, int soiMode, int bpp, Integer transparentColor) throws IOException {
		// The image is fully encoded before any command goes out, so an exception from Soi leaves
		// the pad untouched.
		byte[] soi = new Soi(soiMode, image.getWidth(), image.getHeight(), bpp, transparentColor, image).getBytes();
		nativeBase.sendFeature(new byte[] { NativeBase.HID_CMD_COPY_RAM_TO_BUFFER, 0x00, 0x00 }, hidDevice);
		// Image size as a little-endian 32-bit int, e.g. 130 bytes gives 0x82,0,0,0; the same
		// buffer is reused as the size field of the reload command.
		ByteBuffer soiSize = ByteBuffer.allocate(4);
		soiSize.order(ByteOrder.LITTLE_ENDIAN);
		soiSize.putInt(soi.length);
		nativeBase.sendFeature(new byte[] { NativeBase.HID_CMD_COPY_RAM_TO_BUFFER, 0x00, soiSize.get(0), soiSize.get(1), soiSize.get(2), soiSize.get(3) }, hidDevice);
		ArrayList<Future<Boolean>> futures = new ArrayList<>();
        long start = System.currentTimeMillis();
        // Shared cursor: getAndAdd hands each 59-byte chunk to exactly one worker, however many
        // interfaces run.
        AtomicInteger dataPointer = new AtomicInteger(0);
        // One worker per interface of this pad, so the transfer uses all of them at once.
        NativeDevice[] devices = NativeDeviceHolder.getAllInterfaces(this);
        AtomicInteger bytesSent = new AtomicInteger();
        for (int loop = 0; loop < devices.length; loop++) {
            HidDevice device = devices[loop].getHidDevice();
            Callable<Boolean> callable = ()->{
                int pointer;
                // A claim past the end stops the worker; for 130 bytes the claims are 0, 59 and
                // 118, and the next claim, 177, ends the loop.
                while ((pointer = dataPointer.getAndAdd(59)) < soi.length) {
                    try {
                        ByteArrayOutputStream packetStream = new ByteArrayOutputStream();
                        // Packet: command byte, the offset's low three bytes little-endian, a
                        // length byte, then up to 59 data bytes, 64 in all; each packet carries
                        // its own offset, so chunks need not go out in order.
                        packetStream.write(NativeBase.HID_CMD_DIRECT_WRITE_TO_BUF);
                        ByteBuffer offset = ByteBuffer.allocate(4);
                        offset.order(ByteOrder.LITTLE_ENDIAN);
                        offset.putInt(pointer);
                        packetStream.write(offset.get(0));
                        packetStream.write(offset.get(1));
                        packetStream.write(offset.get(2));
                        // The last chunk is short: at offset 118 of 130 bytes it is 12; 59 fits in
                        // a signed byte.
                        byte length = (byte)Math.min(59, soi.length - pointer);
                        packetStream.write(length);
                        packetStream.write(Arrays.copyOfRange(soi, pointer, pointer + length));
                        if (nativeBase.sendOutput(packetStream.toByteArray(), device) == -1)
                            throw new IOException("send output failed");
                        bytesSent.addAndGet(packetStream.size());
                    }
                    catch (Exception e) {
                        // A failed chunk stops only this worker; the others keep claiming chunks,
                        // and the false result fails the upload below.
                        logger.log(Level.SEVERE, "upload image failed: " + e.getMessage(), e);
                        return false;
                    }
                }
                return true;
            };
            futures.add(getThreadExecuter().submit(callable));
        }
        boolean uploaded = true;
        // Waits for every worker even after one fails, so none is still writing when the method
        // returns or throws.
        for (Future<Boolean> future : futures) {
			try {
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
        // Whole seconds, so an upload under one second logs nothing and the division below never
        // divides by zero.
        long seconds = (System.currentTimeMillis() - start) / (1000);
        if (seconds > 0) {
            // Integer kbit/s, header bytes included: 64000 bytes in 2 s gives 64000*8/1000 = 512,
            // then 256.
            logger.info("time: " + seconds + "s k/bits per second: " + ((bytesSent.get() * 8 / 1000) / seconds));
        }
        // Reload command: command byte, four zero bytes, the little-endian size, the image type
        // name padded with zeros to 20 bytes, then 0x01; a name of 20 or more characters gets no
        // padding.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(NativeBase.HID_CMD_RELOAD_BITMAP_FROM_BUFFER);
        baos.write((byte) 0);
        baos.write((byte) 0);
        baos.write((byte) 0);
        baos.write(0);
        baos.write(soiSize.array());
        String fileName = imageType.name();
        baos.write(fileName.getBytes());
        for (int loop = 0; loop < (20 - fileName.length()); loop++) {
        	baos.write(0);
        }
        baos.write((byte) 0x01);
        nativeBase.sendFeature(baos.toByteArray(), hidDevice);
	}

	@Override
	public void startButtonEventThread() throws IOException {
		stopButtonEventThread = false;
		// Only DocView gets a poller here.
		switch (mode) {
		case DocView: {
			// start pad
			byte signPadComponent = nativeBase.getComponent(NativeBase.SIGN_PAD_COMPONENT);
			nativeBase.getMode(signPadComponent, NativeBase.MT_DOC_VIEW);
			// Polls every 100 ms until a press, the stop flag or an interrupt; byte 14 of the
			// status report holds the button code.
			Runnable runnable = ()->{
				int buttonCode = 0;
				log.fine("run button thread ...");
				do {
					try {
						byte[] result = nativeBase.sendFeature(new byte[] { NativeBase.HID_CMD_GET_STATUS, 0 }, hidDevice);
						buttonCode = result[14];
						if (buttonCode != 0) {
							// Each listener runs on its own pooled task, so a slow listener does
							// not hold up the others or this poller.
							for (ButtonEventListener buttonEventListener : buttonEventListeners) {
								final int finalButtonCode = buttonCode;
								getThreadExecuter().submit(()->{
									buttonEventListener.keyPressed(finalButtonCode);
								});
							}
							// The poller ends after the first press; a later press needs
							// startButtonEventThread again.
							break;
						} else {
							// polling delay if no button was pressed
							Thread.sleep(100);
						}
					} catch (InterruptedException e) {
						logger.log(Level.FINE, e.getMessage(), e);
						break;
					} catch (Exception e) {
						logger.log(Level.SEVERE, e.getMessage(), e);
					}

				} while (buttonCode == 0 && stopButtonEventThread == false && Thread.interrupted() == false);
				log.fine("run stop button thread...");
			};
			getThreadExecuter().submit(runnable);
		}
			break;
		default:
			// nothing todo
			break;
		}
	}

	@Override
	public void setButtonState(Button button, ButtonState buttonState){
		try {
			// Sends the button code's low byte and 1 for Active; Disabled and Hidden both send 0.
			// IOException is logged, not thrown.
			nativeBase.sendFeature(new byte[] {
					NativeBase.HID_CMD_SET_BUTTON_ENABLED_STATE,
					(byte)(button.buttonCode & 0xff),
					(byte)(buttonState.equals(ButtonState.Active) ? 0x01 : 0x00)
			}, hidDevice);
		} catch (IOException e) {
			log.severe(e.getMessage());
		} 
	}
	
	@Override
	public void setSignatureRectangle(
			SignatureRectangle signatureRectangle, boolean signInDoc) throws IOException {
		// x, y, width and height each go out low byte first, e.g. x = 300 (0x012C) as 0x2C, 0x01.
		if (signInDoc) {
			Rectangle rect = signatureRectangle.getSignatureRectangleDisplayPixel();
			ByteBuffer x = ByteBuffer.allocate(2); x.putShort((short)rect.x);
			ByteBuffer y = ByteBuffer.allocate(2); y.putShort((short)rect.y);
			ByteBuffer width = ByteBuffer.allocate(2); width.putShort((short)rect.getWidth());
			ByteBuffer height = ByteBuffer.allocate(2); height.putShort((short)rect.getHeight());
			// draw rectangle
			ByteBuffer offsetx = ByteBuffer.allocate(2); offsetx.putShort((short)rect.x);
			// The second point is the bottom-left corner: y 100 with height 80 gives 180.
			ByteBuffer offsety = ByteBuffer.allocate(2); offsety.putShort((short)(rect.getHeight() + rect.y));
			nativeBase.sendFeature(new byte[] {
					NativeBase.HID_CMD_CREATE_SIGNATURE_RECTANGLE,
					x.array()[1],x.array()[0],
					y.array()[1],y.array()[0],
					width.array()[1],width.array()[0],
					height.array()[1],height.array()[0],
					(byte)0x00,(byte)0x00,
					(byte)0xff,(byte)0x00,
					(byte)0x01,
					offsetx.array()[1],offsetx.array()[0],
					offsety.array()[1],offsety.array()[0]
			}, hidDevice);
		}
		// The color is taken whenever a rectangle is given, also when signInDoc is false.
		if (signatureRectangle != null) {
			this.signatureColor = signatureRectangle.getSignatureColor();
		}
	}

}
