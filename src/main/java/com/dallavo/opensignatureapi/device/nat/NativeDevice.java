/*
 * Base class for the HID signature pads. A static table keyed by "vendor/product" hex maps each
 * supported pad to a type, a display size and layout values, and getDeviceInfo and getDeviceType
 * look entries up there. The constructor wires the signer, the configuration, the NativeBase
 * bridge and the capabilities to one HidDevice, and it routes device removal to disconnect.
 * setMode switches the pad mode and starts or stops the button poller that subclasses run through
 * startButtonEventThread. disconnect and close tear down every interface that NativeDeviceHolder
 * returns for this device, not just this one.
 */
package com.dallavo.opensignatureapi.device.nat;

import com.dallavo.opensignatureapi.bridge.LibraryBridge;
import com.dallavo.opensignatureapi.bridge.NativeBase;
import com.dallavo.opensignatureapi.device.SoDeviceConfiguration;
import com.dallavo.opensignatureapi.device.SoSigningDevice;
import com.dallavo.opensignatureapi.device.SoSigningDeviceCapabilities;
import com.dallavo.opensignatureapi.device.messages.MessageReceiver;
import com.dallavo.opensignatureapi.signer.SoDefaultSigner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Hex;
import org.zalmero.sign.Color;
import org.zalmero.sign.SigningDevice;
import org.zalmero.sign.SigningDeviceInfo;

import dallevo.HidDevice;

public abstract class NativeDevice extends SoSigningDevice implements SigningDevice, MessageReceiver, SoHidDevice {
	public enum DeviceType {
		/**
		 * colorSupported is read by NativeDeviceCapabilities.isColorSupported, and
		 * NativeDeviceFactory picks the subclass from the type.
		 */
		Color(true), BW(false), G12(true), G13(true);

		boolean colorSupported = false;

		DeviceType(boolean colorSupported) {
			this.colorSupported = colorSupported;
		}
	}

	/**
	 * Each value is indexed by the constants below: type, width, height, vertical gutter,
	 * horizontal gutter and sign-info height, all in pixels except the type.
	 */
	static HashMap<String, Object[]> deviceInfo = new HashMap<>();
	public static final int DEVICE_TYPE = 0;
	public static final int LCD_WIDTH_PIXEL = 1;
	public static final int LCD_HEIGHT_PIXEL = 2;
	public static final int GUTTER_VERT_SIZE_PIXEL = 3;
	public static final int GUTTER_HORI_SIZE_PIXEL = 4;
	public static final int SIGN_INFO_HEIGHT = 5;

	static {
		deviceInfo.put("1690/2000", new Object[]{DeviceType.BW, 240, 64, 0, 0, 0});
		deviceInfo.put("1690/2001", new Object[]{DeviceType.BW, 240, 64, 0, 0, 0});
		deviceInfo.put("22c9/0601", new Object[]{DeviceType.Color, 640, 480, 0, 45, 170});
		deviceInfo.put("22c9/06e1", new Object[]{DeviceType.Color, 640, 480, 0, 45, 170});
		deviceInfo.put("22c9/0701", new Object[]{DeviceType.BW, 320, 160, 0, 0, 0});
		deviceInfo.put("22c9/07e1", new Object[]{DeviceType.BW, 320, 160, 0, 0, 0});
		deviceInfo.put("22c9/0801", new Object[]{DeviceType.Color, 480, 272, 0, 45, 50});
		deviceInfo.put("22c9/0881", new Object[]{DeviceType.Color, 480, 272, 0, 45, 50});
		deviceInfo.put("22c9/0901", new Object[]{DeviceType.BW, 240, 64, 0, 0, 0});
		deviceInfo.put("22c9/09e1", new Object[]{DeviceType.BW, 320, 85, 0, 0, 0});
		deviceInfo.put("22c9/0c01", new Object[]{DeviceType.G12, 800, 480, 71, 0, 0});
		deviceInfo.put("22c9/0ce1", new Object[]{DeviceType.G12, 800, 480, 71, 0, 0});
		deviceInfo.put("22c9/0d01", new Object[]{DeviceType.G13, 1024, 600, 71, 80, 0});
		deviceInfo.put("22c9/0df1", new Object[]{DeviceType.G13, 1024, 600, 71, 80, 0});

		// These puts reuse keys from above, and the later value replaces the earlier one. As a
		// result, 22c9/0901 ends up as BW 320x85 rather than 240x64.
		deviceInfo.put("22c9/0601", new Object[]{DeviceType.Color, 640, 480, 0, 45, 170});
		deviceInfo.put("22c9/06e1", new Object[]{DeviceType.Color, 640, 480, 0, 45, 170});
		deviceInfo.put("22c9/0701", new Object[]{DeviceType.BW, 320, 160, 0, 0, 0});
		deviceInfo.put("22c9/07e1", new Object[]{DeviceType.BW, 320, 160, 0, 0, 0});
		deviceInfo.put("22c9/0801", new Object[]{DeviceType.Color, 480, 272, 0, 45, 50});
		deviceInfo.put("22c9/0881", new Object[]{DeviceType.Color, 480, 272, 0, 45, 50});
		deviceInfo.put("22c9/0901", new Object[]{DeviceType.BW, 320, 85, 0, 0, 0});
		deviceInfo.put("22c9/09e1", new Object[]{DeviceType.BW, 320, 85, 0, 0, 0});
		deviceInfo.put("22c9/0c01", new Object[]{DeviceType.G12, 800, 480, 71, 0, 0});
		deviceInfo.put("22c9/0ce1", new Object[]{DeviceType.G12, 800, 480, 71, 0, 0});
		deviceInfo.put("22c9/0d01", new Object[]{DeviceType.G13, 1024, 600, 71, 80, 0});
		deviceInfo.put("22c9/0df1", new Object[]{DeviceType.G13, 1024, 600, 71, 80, 0});
	}


	/**
	 * setMode sends the ordinal as the pad mode byte, so reordering the constants changes what the
	 * pad receives. The flag marks the modes (Signing, DocView, DocSign, Dialog) that run a button
	 * poller.
	 */
	public enum Mode {
		Signing(true),
		CustomerLogo(false),
		Calibration(false),
		SignatureBmpPrepare(false),
		SignatureBmpRun(false),
		DocView(true),
		DocSign(true),
		Config(false),
		PadOpenSign(false),
		PadOpenDirect(false),
		Dialog(true),
		EasyDialog(false),
		ContinuousScrolling(false),
		Idle(false);

		private boolean buttonEvent = false;

		Mode(boolean buttonEvent) {
			this.buttonEvent = buttonEvent;
		}

		public boolean hasKeyEvent() {
			return buttonEvent;
		}
	}

	public enum DocViewButton {
		NextPage(202), PreviousPage(203), ZoomIn(200), ZoomOut(201), Rotate(205);
		public int buttonCode;

		DocViewButton(int buttonCode) {
			this.buttonCode = buttonCode;
		}
	}

	public enum ButtonState {
		Active("03000000"), Disabled("01000000"), Hidden("02000000");
		public String stringValue;

		ButtonState(String stringValue) {
			this.stringValue = stringValue;
		}
	}

	public enum Button {
		ZoomIn("so.pad.mode.5.button.zoom.in.config", new PadColor(0, 0, 255), 200),
		ZoomOut("so.pad.mode.5.button.zoom.out.config", new PadColor(0, 0, 255), 201),
		NextPage("so.pad.mode.5.button.next.config", new PadColor(0, 0, 255), 202),
		PreviousPage("so.pad.mode.5.button.prev.config", new PadColor(0, 0, 255), 203),
		StartSigning("so.pad.mode.5.button.ssig.config", new PadColor(54, 144, 0), 0),
		NextSignature("so.pad.mode.0.button.next.config", new PadColor(0, 0, 255), 0),
		PreviousSignature("so.pad.mode.0.button.prev.config", new PadColor(0, 0, 255), 0),
		RotateSignature("so.pad.mode.0.button.rotate.90.config", new PadColor(0, 0, 255), 0),
		AcceptSignature("so.pad.mode.0.button.ok.config", new PadColor(0, 144, 54), 0),
		RepeatSignature("so.pad.mode.0.button.repeat.config", new PadColor(240, 204, 59), 0),
		CancelSignature("so.pad.mode.0.button.cancel.config", new PadColor(226, 0, 26), 0),
		AcceptSignatureInDoc("so.pad.mode.6.button.ok.config", new PadColor(0, 144, 54), 0),
		RepeatSignatureInDoc("so.pad.mode.6.button.repeat.config", new PadColor(240, 204, 59), 0),
		CancelSignatureInDoc("so.pad.mode.6.button.cancel.config", new PadColor(226, 0, 26), 0),
		NextSignatureInDoc("so.pad.mode.6.button.next.config", new PadColor(0, 0, 255), 0),
		PreviousSignatureInDoc("so.pad.mode.6.button.prev.config", new PadColor(0, 0, 255), 0),
		RotateSignatureInDoc("so.pad.mode.6.button.rotate.90.config", new PadColor(0, 0, 255), 0);

		public String configName;
		public PadColor defaultColor;
		public int buttonCode;

		Button(String configName, PadColor defaultColor, int buttonCode) {
			this.configName = configName;
			this.defaultColor = defaultColor;
			this.buttonCode = buttonCode;
		}
	}

	public static class PadColor extends Color {
		public PadColor(int red, int green, int blue) {
			super(red, green, blue);
		}

		@Override
		public String toString() {
			// The colour is rendered as "ff" followed by blue, green and red as two lowercase hex
			// digits each. For example, PadColor(54, 144, 0) gives "ff009036".
			String colorStr;
			colorStr = Hex.encodeHexString(new byte[]{(byte) this.getBlue()});
			colorStr += Hex.encodeHexString(new byte[]{(byte) this.getGreen()});
			colorStr += Hex.encodeHexString(new byte[]{(byte) this.getRed()});
			colorStr = "ff" + colorStr;
			return colorStr;
		}
	}

	Logger logger = Logger.getLogger(this.getClass().getSimpleName());
	protected HidDevice hidDevice;
	protected NativeBase nativeBase;
	protected Mode mode;

	/**
	 * This field is volatile because pollers on the executor read it while setMode and close set
	 * it from another thread.
	 */
	volatile boolean stopButtonEventThread;
	ArrayList<ButtonEventListener> buttonEventListeners = new ArrayList<ButtonEventListener>();
	ArrayList<Future<Boolean>> buttonEventFutures = new ArrayList<Future<Boolean>>();

	public NativeDevice(HidDevice hidDevice) {
		// The fields are assigned before NativeDeviceCapabilities is built because that
		// constructor reads getHidDevice. It also throws RuntimeException for an id missing from
		// the table.
		this.hidDevice = hidDevice;
		this.signer = new SoDefaultSigner(this);
		this.configuration = new SoDeviceConfiguration();
		this.nativeBase = new NativeBase(hidDevice);
		this.capabilities = new NativeDeviceCapabilities(this);
		hidDevice.setDeviceRemovalListener(device -> disconnect(device));
		registerHandlers();
	}

	public NativeDevice() {
	}

	public HidDevice getHidDevice() {
		return hidDevice;
	}

	public NativeBase getNativeBase() {
		return nativeBase;
	}

	@Override
	public SoSigningDeviceCapabilities getCapabilities() {
		return new NativeDeviceCapabilities(this);
	}

	@Override
	public String getIdentifier() {
		return hidDevice.getHidDeviceInfo().getPath();
	}

	@Override
	public SigningDeviceInfo getInfo(Locale locale) {
		return new NativeSigningDeviceInfo(locale, hidDevice);
	}

	@Override
	public void setMode(Mode mode) throws IOException {
		// This delegates with a null parameter.
		setMode(mode, null);
	}

	@Override
	public void setMode(Mode mode, Byte parameter) throws IOException {
		// Idle only records the mode and stops polling; no mode report is sent to the pad.
		if (mode == Mode.Idle) {
			this.mode = mode;
			stopAndRemoveButtonEventThread();
			return;
		}
		// Polling for the old mode is stopped before the switch, so no status poll overlaps the
		// mode change.
		if (this.mode != null && this.mode.hasKeyEvent()) {
			stopAndRemoveButtonEventThread();
		}
		if (parameter != null)
			nativeBase.setPadMode((byte) mode.ordinal(), parameter);
		else
			nativeBase.setPadMode((byte) mode.ordinal(), parameter);
		// The mode is stored before the poller starts because startButtonEventThread chooses its
		// behaviour from this field.
		this.mode = mode;
		if (mode.hasKeyEvent())
			startButtonEventThread();
	}

	@Override
	public void addButtonEventListener(ButtonEventListener buttonEventListener) {
		buttonEventListeners.add(buttonEventListener);
	}

	/**
	 * Setting the flag first lets each poller leave its loop, and each recorded future is then
	 * awaited. An interrupted wait is only logged, and the loop moves on to the next future.
	 */
	private void stopAndRemoveButtonEventThread() {
		stopButtonEventThread = true;
		for (Future<Boolean> future : buttonEventFutures) {
			try {
				future.get();
			} catch (InterruptedException e) {
				logger.log(Level.FINE, e.getMessage(), e);
			} catch (ExecutionException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		buttonEventFutures.clear();
	}

	@Override
	public void disconnect(HidDevice hidDevice) {
		for (NativeDevice device : NativeDeviceHolder.getAllInterfaces(this)) {
			try {
				// The poller is stopped, and the executor gets up to 200 ms to finish tasks before
				// the HID handle is closed.
				device.stopAndRemoveButtonEventThread();
				device.getThreadExecuter().awaitTermination(200, TimeUnit.MILLISECONDS);

				device.getHidDevice().close();
				if (device.getConfiguration().getDeviceDisconnectCallback() != null)
					new Thread(() -> device.getConfiguration().getDeviceDisconnectCallback().onDisconnect()).start();
			} catch (Exception e) {
				logger.fine(e.getMessage());
			} finally {
				// shutdownNow runs even when a step above throws, so each interface's executor is
				// ended.
				device.getThreadExecuter().shutdownNow();
			}
		}
	}

	@Override
	public void close() {
		for (NativeDevice device : NativeDeviceHolder.getAllInterfaces(this)) {
			try {
				device.stopAndRemoveButtonEventThread();
				device.getThreadExecuter().awaitTermination(200, TimeUnit.MILLISECONDS);
				// A reset rotation of -1 means no reset, so the rotation is restored only when a
				// value is configured.
				if (device.getConfiguration() != null)
					if (device.getConfiguration().getResetDisplayRotation() != -1)
						LibraryBridge.instance(device).setDisplayRotation(device.getConfiguration().getResetDisplayRotation());

			} catch (Exception e) {
				logger.fine(e.getMessage());
			} finally {
				device.getThreadExecuter().shutdownNow();
				// The HID handle is closed in finally, after the executor is shut down, so it
				// closes even if the rotation reset fails.
				device.getHidDevice().close();
			}
		}
	}

	public static DeviceType getDeviceType(HidDevice hidDevice) {
		return (DeviceType) getDeviceInfo(hidDevice)[DEVICE_TYPE];
	}

	public static Object[] getDeviceInfo(HidDevice hidDevice) {
		// Masking with 0xFFFF treats the ids as unsigned 16-bit values. toHexString gives
		// lowercase digits with no padding, and the vendor id is left unpadded.
		String vid = Integer.toHexString(hidDevice.getHidDeviceInfo().getVendorId() & 0xFFFF);
		String pid = Integer.toHexString(hidDevice.getHidDeviceInfo().getProductId() & 0xFFFF);
		// zero-pad the product id to four hex digits
		for (int loop = pid.length(); loop < 4; loop++) {
			pid = "0" + pid;
		}
		// For vendor 0x22C9 and product 0x601 the key becomes "22c9/0601".
		String key = vid + "/" + pid;
		Object[] info = deviceInfo.get(key);
		if (info == null)
			throw new RuntimeException("device not found: " + key);
		return info;
	}

}
