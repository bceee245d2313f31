/*
 * Base for HID signature pads. A static table keyed by "vid/pid" gives each model its type,
 * display size and layout values, and the constructor wires one HidDevice to a NativeBase command
 * helper, a signer, a configuration and capabilities. setMode sends the pad mode and stops or
 * starts the button poller that a subclass supplies, sharing the volatile stop flag and listener
 * list with it. disconnect and close go over every interface that NativeDeviceHolder groups with
 * this one, stopping pollers, shutting down executors and closing each HID handle. The nested
 * enums carry the mode numbers, button codes, configuration keys and default colors sent to the
 * pad.
 */
package com.dallavo.opensignatureapi.device;

import com.dallavo.opensignatureapi.bridge.LibraryBridge;
import com.dallavo.opensignatureapi.bridge.NativeBase;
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

/**
 * Derived from SoHidDevice to implement device specific functions 
 */
public abstract class NativeDevice extends SoSigningDevice implements SigningDevice, MessageReceiver, SoHidDevice {

	/**
	 * Model family; colorSupported is what NativeDeviceCapabilities reports as color support.
	 */
	public static enum DeviceType {
		Color(true),
		BW(false),
		G12(true),
		G13(true);
		
		boolean colorSupported = false;

		private DeviceType(boolean colorSupported) {
			this.colorSupported = colorSupported;
		}

	}

	protected HidDevice hidDevice;

	protected Base nativeBase;

	/**
	 * Named after the concrete subclass, so each device type logs under its own name.
	 */
	Logger logger = Logger.getLogger(this.getClass().getSimpleName());
	
	protected Mode mode;
	
	/**
	 * Volatile so a poller on an executor thread sees a stop request set from another thread.
	 */
	volatile boolean stopButtonEventThread;
	
	ArrayList<ButtonEventListener> buttonEventListeners = new ArrayList<>();
	
	/**
	 * Futures that stopAndRemoveButtonEventThread waits for and then clears.
	 */
	ArrayList<Future<Boolean>> buttonEventFutures = new ArrayList<>();
	
	/**
	 * Shared by all instances; each row is read through the index constants below, e.g.
	 * deviceInfo.get("22c9/0801")[LCD_WIDTH_PIXEL] is 480.
	 */
	static HashMap<String, Object[]> deviceInfo = new HashMap<String, Object[]>();

	// keys for array values in map deviceInfo;
	public static final int DEVICE_TYPE = 0;
	public static final int LCD_WIDTH_PIXEL = 1;
	public static final int LCD_HEIGHT_PIXEL = 2;
	public static final int GUTTER_VERT_SIZE_PIXEL = 3;
	public static final int GUTTER_HORI_SIZE_PIXEL = 4;
	public static final int SIGN_INFO_HEIGHT = 5;

	static {
		// Keys are the vendor id in hex, a slash and the product id as four hex digits, matching
		// the key built in getDeviceInfo.
		deviceInfo.put("1690/2000", new Object[] {DeviceType.BW, 240, 64,	0,0, 0});
		deviceInfo.put("1690/2001", new Object[] {DeviceType.BW, 240, 64,	0,0, 0});
		deviceInfo.put("22c9/0601", new Object[] {DeviceType.Color, 640, 480,	0,45, 170});
		deviceInfo.put("22c9/06e1", new Object[] {DeviceType.Color, 640, 480,	0,45, 170});
		deviceInfo.put("22c9/0701", new Object[] {DeviceType.BW, 320, 160,	0,0, 0});
		deviceInfo.put("22c9/07e1", new Object[] {DeviceType.BW, 320, 160,	0,0, 0});
		deviceInfo.put("22c9/0801", new Object[] {DeviceType.Color, 480, 272,	0,45, 50});
		deviceInfo.put("22c9/0881", new Object[] {DeviceType.Color, 480, 272,	0,45, 50});
		deviceInfo.put("22c9/0901", new Object[] {DeviceType.BW, 240, 64,	0,0, 0});
		deviceInfo.put("22c9/09e1", new Object[] {DeviceType.BW, 320, 85,	0,0, 0});
		deviceInfo.put("22c9/0c01", new Object[] {DeviceType.G12, 800, 480,	71,0, 0});
		deviceInfo.put("22c9/0ce1", new Object[] {DeviceType.G12, 800, 480,	71,0, 0});
		deviceInfo.put("22c9/0d01", new Object[] {DeviceType.G13, 1024, 600,71,80, 0});
		deviceInfo.put("22c9/0df1", new Object[] {DeviceType.G13, 1024, 600,71,80, 0});
		
		// put replaces the value of an existing key, so these later rows are the ones kept; for
		// "22c9/0901" that is 320 by 85 rather than 240 by 64.
		deviceInfo.put("22c9/0601", new Object[] {DeviceType.Color, 640, 480,	0,45, 170});
		deviceInfo.put("22c9/06e1", new Object[] {DeviceType.Color, 640, 480,	0,45, 170});
		deviceInfo.put("22c9/0701", new Object[] {DeviceType.BW, 320, 160,	0,0, 0});
		deviceInfo.put("22c9/07e1", new Object[] {DeviceType.BW, 320, 160,	0,0, 0});
		deviceInfo.put("22c9/0801", new Object[] {DeviceType.Color, 480, 272,	0,45, 50});
		deviceInfo.put("22c9/0881", new Object[] {DeviceType.Color, 480, 272,	0,45, 50});
		deviceInfo.put("22c9/0901", new Object[] {DeviceType.BW, 320, 85,	0,0, 0});
		deviceInfo.put("22c9/09e1", new Object[] {DeviceType.BW, 320, 85,	0,0, 0});
		deviceInfo.put("22c9/0c01", new Object[] {DeviceType.G12, 800, 480,	71,0, 0});
		deviceInfo.put("22c9/0ce1", new Object[] {DeviceType.G12, 800, 480,	71,0, 0});
		deviceInfo.put("22c9/0d01", new Object[] {DeviceType.G13, 1024, 600,71,80, 0});
		deviceInfo.put("22c9/0df1", new Object[] {DeviceType.G13, 1024, 600,71,80, 0});
	}
	
	public static class PadColor extends Color {
		/**
		 * Create a PadColor with given red, green, and blue values
		 *
		 * @param red   the red component value; 0 is interpreted as minimum and 255 as maximum
		 * @param green the green component value; 0 is interpreted as minimum and 255 as maximum
		 * @param blue  the blue component value; 0 is interpreted as minimum and 255 as maximum
		 */
		public PadColor(int red, int green, int blue) {
			super(red, green, blue);
		}

		@Override
		public String toString() {
			// Each channel becomes two lowercase hex digits in blue, green, red order after "ff",
			// e.g. PadColor(54,144,0) gives "ff009036".
			String colorStr = Hex.encodeHexString(new byte[] {(byte) this.getBlue()});
			colorStr = colorStr + Hex.encodeHexString(new byte[] {(byte) this.getGreen()});
			colorStr = colorStr + Hex.encodeHexString(new byte[] {(byte) this.getRed()});
			return "ff" + colorStr;
		}
	}
	
	/**
	 * setMode sends the ordinal as the pad mode number, so the constants must keep their order;
	 * the flag marks modes that get a button poller.
	 */
	public static enum Mode {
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
		Idle(false),
		Uninitialized(false);
		
		private boolean buttonEvent = false;
		
		private Mode(boolean buttonEvent) {
			this.buttonEvent = buttonEvent;
		}
		
		public boolean hasKeyEvent() {
			return buttonEvent;
		}
	}
	
	/**
	 * Codes equal those of the matching Button constants, e.g. ZoomIn 0xc8 is 200.
	 */
	public static enum DocViewButton {
		NextPage(0xca),
		PreviousPage(0xcb),
		ZoomIn(0xc8),
		ZoomOut(0xc9),
		Rotate(0xcd);
		
		public int buttonCode;
		private DocViewButton(int buttonCode) {
			this.buttonCode = buttonCode;
		}
	}
	
	public static enum ButtonState {
		/**
		 * Placed before the button color by Base.setButtonConfiguration, e.g. Active with blue
		 * gives "03000000ffff0000".
		 */
		Active("03000000"),
		Disabled("01000000"),
		Hidden("02000000");
		
		public String stringValue;
		private ButtonState(String stringValue) {
			this.stringValue = stringValue;
		}
	}
	
	/**
	 * Each constant pairs a configuration key, a default color and the code that setButtonState
	 * sends; a code of 0 sends 0 as the button byte.
	 */
	public static enum Button {
		ZoomIn("so.pad.mode.5.button.zoom.in.config", new PadColor(0,0,255), 200), // blue
		ZoomOut("so.pad.mode.5.button.zoom.out.config", new PadColor(0,0,255), 201), // blue
		NextPage("so.pad.mode.5.button.next.config", new PadColor(0,0,255), 202), // blue
		PreviousPage("so.pad.mode.5.button.prev.config", new PadColor(0,0,255), 203), // blue
		StartSigning("so.pad.mode.5.button.ssig.config", new PadColor(54,144,0), 0), // green 
		
		NextSignature("so.pad.mode.0.button.next.config", new PadColor(0,0,255), 0), // blue
		PreviousSignature("so.pad.mode.0.button.prev.config", new PadColor(0,0,255), 0), // blue
		RotateSignature("so.pad.mode.0.button.rotate.90.config", new PadColor(0,0,255), 0), // blue
		AcceptSignature("so.pad.mode.0.button.ok.config", new PadColor(0,144,54), 0), // green 
		RepeatSignature("so.pad.mode.0.button.repeat.config", new PadColor(240,204,59), 0), // yellow
		CancelSignature("so.pad.mode.0.button.cancel.config", new PadColor(226,0,26), 0), // red
		
		AcceptSignatureInDoc("so.pad.mode.6.button.ok.config", new PadColor(0,144,54), 0), 
		RepeatSignatureInDoc("so.pad.mode.6.button.repeat.config", new PadColor(240,204,59), 0), 
		CancelSignatureInDoc("so.pad.mode.6.button.cancel.config", new PadColor(226,0,26), 0), 
		NextSignatureInDoc("so.pad.mode.6.button.next.config", new PadColor(0,0,255), 0), 
		PreviousSignatureInDoc("so.pad.mode.6.button.prev.config", new PadColor(0,0,255), 0),
		RotateSignatureInDoc("so.pad.mode.6.button.rotate.90.config", new PadColor(0,0,255), 0) // blue
			;
		
		public String configName;
		public PadColor defaultColor;
		public int buttonCode;
		private Button(String configName, PadColor defaultColor, int buttonCode) {
			this.configName = configName;
			this.defaultColor = defaultColor;
			this.buttonCode = buttonCode;
		}
	}
	
	/**
	 * NativeBase that also takes this class's Button and ButtonState.
	 */
	protected static class Base extends NativeBase {
		public Base(HidDevice hidDevice) {
			super(hidDevice);
		}

		public byte setButtonConfiguration(Button button, ButtonState buttonState) {
			// The value is the state string followed by the color string, eight plus eight hex
			// digits.
			return setConfiguration(button.configName, buttonState.stringValue + button.defaultColor);
		}
	}

	/**
	 * Building NativeDeviceCapabilities looks the pad up in deviceInfo, so an unknown vid/pid
	 * makes this constructor throw RuntimeException.
	 */
	public NativeDevice(HidDevice hidDevice) {
		this.hidDevice = hidDevice;
		this.signer = new SoDefaultSigner(this);
		this.configuration = new SoDeviceConfiguration();
		nativeBase = new Base(hidDevice);
		this.capabilities = new NativeDeviceCapabilities(this);
		// A removal reported by the HID layer runs disconnect for every interface of this pad.
		hidDevice.setDeviceRemovalListener(device->disconnect(device));
		registerHandlers();
	}
	
	/**
	 * Sets no fields; hidDevice, nativeBase and mode stay null.
	 */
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
		// Builds a new capabilities object on each call, repeating the table lookup.
		return new NativeDeviceCapabilities(this);
	}

	@Override
	public String getIdentifier() {
		// The HID path is the identifier, so each interface of one pad has its own.
		return hidDevice.getHidDeviceInfo().getPath();
	}
	
	@Override
	public SigningDeviceInfo getInfo(Locale locale) {
		return new NativeSigningDeviceInfo(locale, hidDevice);
	}

	@Override
	public void setMode(Mode mode) throws IOException {
		setMode(mode, null);
	}
	
	@Override
	public void setMode(Mode mode, Byte parameter) throws IOException {
		// Idle only records the mode and stops the poller; no mode command goes to the pad.
		if (mode == Mode.Idle) {
			this.mode = mode;
			stopAndRemoveButtonEventThread();
			return;
		}
		// A running poller is stopped before the new mode is sent.
		if (this.mode != null && this.mode.hasKeyEvent()) {
			stopAndRemoveButtonEventThread();
		}
		if (parameter != null) {
			nativeBase.setPadMode((byte)mode.ordinal(), parameter);
		} else {
			nativeBase.setPadMode((byte)mode.ordinal(), parameter);
		}
		// Recorded before the poller starts because startButtonEventThread switches on this.mode.
		this.mode = mode;
		if (mode.hasKeyEvent()) {
			startButtonEventThread();
		}
	}
	
	@Override
	public void addButtonEventListener(ButtonEventListener buttonEventListener) {
		this.buttonEventListeners.add(buttonEventListener);
	}
	
	private void stopAndRemoveButtonEventThread() {
		// Set before waiting so pollers leave their loops; each stored task is waited for in turn,
		// and an interrupt is only logged.
		stopButtonEventThread = true;
		for (Future future : buttonEventFutures) {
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
		// Runs for every interface of the pad, not just the removed one; a failure on one is
		// logged and the loop goes on.
		for (NativeDevice device : NativeDeviceHolder.getAllInterfaces(this)) {
			try {
				device.stopAndRemoveButtonEventThread();
				// Waits up to 200 ms for submitted tasks; shutdownNow in finally then interrupts
				// whatever is left.
				device.getThreadExecuter().awaitTermination(200, TimeUnit.MILLISECONDS);
				device.getHidDevice().close();
				if (device.getConfiguration().getDeviceDisconnectCallback() != null) {
					// The callback runs on a new thread so it cannot hold up this loop or the
					// removal event.
					new Thread(()->{
						device.getConfiguration().getDeviceDisconnectCallback().onDisconnect();	
					}).start();
				}
			} catch (Exception e) {
				logger.fine(e.getMessage());
			} finally {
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
				// A reset rotation of -1 means none is set; otherwise the rotation is restored
				// before the handle closes.
				if (device.getConfiguration() != null && device.getConfiguration().getResetDisplayRotation() != -1) {
					LibraryBridge.instance(device).setDisplayRotation(device.getConfiguration().getResetDisplayRotation());
				}
			} catch (Exception e) {
				logger.fine(e.getMessage());
			} finally {
				device.getThreadExecuter().shutdownNow();
				// Closing in finally closes the handle even when stopping or the rotation reset
				// throws.
				device.getHidDevice().close();
			}
		}
	}

	public static DeviceType getDeviceType(HidDevice hidDevice) {
		// Throws RuntimeException for an unlisted pad, via getDeviceInfo.
		return (DeviceType)getDeviceInfo(hidDevice)[DEVICE_TYPE];
	}

	public static Object[] getDeviceInfo(HidDevice hidDevice) {
		// The & 0xffff keeps only the low 16 bits, so a negative id still gives at most four hex
		// digits; the vendor id is not zero padded.
		String vid = Integer.toHexString(hidDevice.getHidDeviceInfo().getVendorId() & 0xffff);
		String pid = Integer.toHexString(hidDevice.getHidDeviceInfo().getProductId() & 0xffff);
		// pad product id to 4 hex digits
		int padding = 4 - pid.length();
		for (int loop = 0; loop < padding; loop++) {
			pid = "0" + pid;
		}
		String key = vid + "/" + pid;
		Object[] info = deviceInfo.get(key);
		// No fallback row: an unlisted pad fails with the key in the message.
		if (info == null) {
			throw new RuntimeException("device not found: " + key);
		}
		return info;
	}
}
