package com.dallavo.opensignatureapi.device;

import com.dallavo.opensignatureapi.SoSignerFactory;
import com.dallavo.opensignatureapi.bridge.LibraryBridge;
import com.dallavo.opensignatureapi.device.messagehandlers.AbstractMessageHandler;
import com.dallavo.opensignatureapi.device.messagehandlers.ApplyDocumentRendererMessageHandler;
import com.dallavo.opensignatureapi.device.messagehandlers.CertificateMessageHandler;
import com.dallavo.opensignatureapi.device.messagehandlers.FinalizeMessageHandler;
import com.dallavo.opensignatureapi.device.messagehandlers.GetBioDataMessageHandler;
import com.dallavo.opensignatureapi.device.messagehandlers.GetSignatureImageBgMessageHandler;
import com.dallavo.opensignatureapi.device.messagehandlers.ImageUploadMessageHandler;
import com.dallavo.opensignatureapi.device.messagehandlers.MessageHandlerRegistry;
import com.dallavo.opensignatureapi.device.messagehandlers.ResetMessageHandler;
import com.dallavo.opensignatureapi.device.messagehandlers.SoftResetMessageHandler;
import com.dallavo.opensignatureapi.device.messages.CertificateMessage;
import com.dallavo.opensignatureapi.device.messages.ConfigurationMessage;
import com.dallavo.opensignatureapi.device.messages.FinalizeMessage;
import com.dallavo.opensignatureapi.device.messages.GetBioDataMessage;
import com.dallavo.opensignatureapi.device.messages.GetSignatureImageBgMessage;
import com.dallavo.opensignatureapi.device.messages.ImageUploadMessage;
import com.dallavo.opensignatureapi.device.messages.MessageReceiver;
import com.dallavo.opensignatureapi.device.messages.ResetMessage;
import com.dallavo.opensignatureapi.device.messages.SoftResetMessage;
import com.dallavo.opensignatureapi.helpers.OpenSignatureException;
import com.dallavo.opensignatureapi.helpers.SoLogger;
import com.dallavo.opensignatureapi.jna.sopad.BioData;
import com.dallavo.opensignatureapi.viewer.AbstractDocumentViewer;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Hex;
import org.zalmero.sign.ApplyDocumentRenderer;
import org.zalmero.sign.BaseMessage;
import org.zalmero.sign.DocumentRenderer;
import org.zalmero.sign.Signer;
import org.zalmero.sign.SigningDevice;
import org.zalmero.sign.SigningDeviceInfo;

/**
 * Routes each incoming message to the handler registered for this device in
 * MessageHandlerRegistry. Messages the capabilities reject are refused with
 * UnsupportedMessageException.
 */
public class SoSigningDevice implements SigningDevice, MessageReceiver {

	/** identifier of this device. */
	protected String identifier;

	/** capabilities of the device. */
	protected SoSigningDeviceCapabilities capabilities;

	/** configuration of the device. */
	protected SoDeviceConfiguration configuration;

	/** reference to the signer which talks to lib-bridge. */
	protected Signer signer;

	/** temporary store the current document renderer. */
	protected DocumentRenderer documentRenderer;
	/**
	 * Class logger.
	 */
	protected static Logger log = SoLogger.getLogger(SoSigningDevice.class.getName());
	
	protected AbstractDocumentViewer documentViewer;

	protected BioData bioData;

	/**
	 * Static, so the list is shared by all devices. Vector synchronizes each single call, not
	 * sequences of calls.
	 */
	public static Vector<Thread> threads = new Vector<Thread>();

	protected SoSigningDeviceInfo signingDeviceInfo;
	
	/**
	 * generation 12 devices
	 */
	public static final int GEN12 = 12;
	/**
	 * generation 13 devices
	 */
	public static final int GEN13 = 13;
	/**
	 * One cached pool per device instance. It is also created by the no-argument constructor.
	 */
	ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Constructor of SoSigningDevice.
	 *
	 * @param identifier the identifier of the device
	 */
	public SoSigningDevice(String identifier) {
		// Order matters: registerHandlers calls getCapabilities().isColorSupported(), so
		// capabilities must be set first. In subclasses, an override of registerHandlers runs
		// before that subclass's own field initializers.
		log.fine("new signing device");
		this.identifier = identifier;
		capabilities = new SoSigningDeviceCapabilities(this);
		configuration = new SoDeviceConfiguration();
		signer = SoSignerFactory.getSigner(this);
		registerHandlers();
	}

	/**
	 * Leaves capabilities, configuration and signer null and registers no handlers. send would
	 * throw NullPointerException until they are set.
	 */
	public SoSigningDevice() {}

	/**
	 * Returns capabilities of this device.
	 *
	 * @return SigningDeviceCapabilities
	 */
	@Override
	public SoSigningDeviceCapabilities getCapabilities() {
		log.fine("getCapabilities called");
		return capabilities;
	}

	/**
	 * set the identifier of this device.
	 *
	 * @param identifier id for this device
	 */
	public void setIdentifier(String identifier) {
		log.fine("setIdentifier called");
		this.identifier = identifier;
	}

	/**
	 * Returns id for this device.
	 *
	 * @return String id
	 */
	@Override
	public String getIdentifier() {
		log.fine("getIdentifier called");
		return identifier;
	}

	/**
	 * Returns infos about the signing device.
	 *
	 * @param locale locale of the info
	 * @return SigningDeviceInfo info
	 */
	@Override
	public SigningDeviceInfo getInfo(Locale locale) {
		log.fine("getInfo called");
		// Built on the first call with that call's locale. Later locales are ignored.
		if(signingDeviceInfo == null)
			signingDeviceInfo = new SoSigningDeviceInfo(locale, this);
		return signingDeviceInfo;
	}
	
	/**
	 * Sends a message to the signing device.
	 *
	 * @param message message to send
	 * @throws SigningDevice.UnsupportedMessageException if the message is not supported 
	 */
	@Override
	public void send(BaseMessage message) throws SigningDevice.UnsupportedMessageException {
		log.fine("received message: " + message.getClass().getName());
		// Support is checked for the exact runtime class of the message.
		if (capabilities.isMessageSupported(message.getClass()))
			MessageHandlerRegistry.handleMessage(this, message);
		else
			throw new UnsupportedMessageException(message);
	}
	
	/**
	 * Finalizes the native libraries and lets the device's worker threads end.
	 */
	@Override
	public void close() {
		LibraryBridge.instance(this)
				.finalizeLibraries();
		executor.shutdown();
	}

	/**
	 * register message handlers.
	 */
	protected void registerHandlers() {
		log.fine("registering handlers");
		MessageHandlerRegistry.registerHandler(this, ConfigurationMessage.class,
				new AbstractMessageHandler() {
					@Override
					public void handle(MessageReceiver receiver, BaseMessage message)
					{
						// Replaces the whole configuration object with no merging, so earlier
						// settings are dropped.
						SoSigningDevice.this.configuration = ((ConfigurationMessage) message).getConfiguration();
					}
				});
		
		MessageHandlerRegistry.registerHandler(this, ApplyDocumentRenderer.class,
				new ApplyDocumentRendererMessageHandler());

		MessageHandlerRegistry.registerHandler(this, CertificateMessage.class,
				new CertificateMessageHandler());

		MessageHandlerRegistry.registerHandler(this, FinalizeMessage.class,
				new FinalizeMessageHandler());

		MessageHandlerRegistry.registerHandler(this, ResetMessage.class,
				new ResetMessageHandler());

		MessageHandlerRegistry.registerHandler(this, SoftResetMessage.class,
				new SoftResetMessageHandler());

		MessageHandlerRegistry.registerHandler(this, GetBioDataMessage.class,
				new GetBioDataMessageHandler());

		MessageHandlerRegistry.registerHandler(
				this, GetSignatureImageBgMessage.class,
				new GetSignatureImageBgMessageHandler());

		// Image upload is registered only for color-capable devices.
		if (getCapabilities().isColorSupported()) {
			MessageHandlerRegistry.registerHandler(this, ImageUploadMessage.class,
					new ImageUploadMessageHandler());
		}
	}

	/** get loaded signer instance. */
	public Signer getSigner() {
		log.fine("getSigner called");
		return signer;
	}

	/** get device configuration. */
	public SoDeviceConfiguration getConfiguration() {
		log.fine("getConfiguration called");
		return configuration;
	}

	/** get current document renderer. */
	public DocumentRenderer getRenderer() {
		log.fine("getRenderer called");
		return documentRenderer;
	}

	/** set currently used DocumentRenderer. */
	public void setRenderer(DocumentRenderer documentRenderer) {
		log.fine("setRenderer called");
		this.documentRenderer = documentRenderer;
	}

	/**
	 * Store the document viewer in the device.
	 *
	 * @param viewer document viewer instance.
	 */
	public void setDocumentViewer(AbstractDocumentViewer viewer) {
		log.fine("setDocumentViewer called");
		this.documentViewer = viewer;
	}

	public AbstractDocumentViewer getDocumentViewer() {
		log.fine("getDocumentViewer called");
		return documentViewer;
	}

	public BioData getBioData() {
		return bioData;
	}

	public void setBioData(BioData bioData) {
		this.bioData = bioData;
	}

	/**
	 * Static synchronized, so concurrent callers run one after another across all devices. A
	 * second thread waits for the first sleep to finish.
	 */
	public static synchronized void sleep(long millis) {
		log.fine("sleeping for " + millis + "ms");
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			log.warning("couldn't finish sleeping: " + e.getMessage());
			// Restores the interrupt flag so callers can still see it, then returns early.
			Thread.currentThread().interrupt();
			return;
		}
		log.fine("slept well, woke up");
	}

	/**
	 * check the device generation by its product id.
	 */
	public boolean isGeneration(int generation) {

		String identifier;
		// Native devices are matched by their USB product id, all others by their identifier
		// string.
		if (this instanceof com.dallavo.opensignatureapi.device.nat.NativeDevice) {
			short productId = ((com.dallavo.opensignatureapi.device.nat.NativeDevice) this).getHidDevice()
					.getHidDeviceInfo().getProductId();
			// take care of byte order :)
			ByteBuffer bb = ByteBuffer.allocate(2);
			// ByteBuffer is big-endian by default, so the high byte comes first. For example,
			// 0x0C01 becomes "/0c01/"; Hex gives lowercase.
			bb.putShort(productId);
			identifier = "/" + Hex.encodeHexString(new byte[]{bb.get(0), bb.get(1)}) + "/";
		}
		else {
			// Lowercased to match the lowercase hex patterns below.
			identifier = getIdentifier().toLowerCase();
		}
		// Only GEN12 and GEN13 are known. Any other generation returns false.
		switch(generation) {
			case GEN12:
				return identifier.contains("/0ce1/") || identifier.contains("/0c01/") ||
						identifier.contains("/0cf1/") || identifier.contains("/0c02/");
			case GEN13:
				return identifier.contains("/0d01/") || identifier.contains("/0df1/") ||
						identifier.contains("/0de1/") || identifier.contains("/0d02/");
		}
		return false;
	}

	/**
	 * get most recent signatureImage.
	 *
	 * @return the sign image or null on error
	 */
	public BufferedImage getSignImage() {
		try {
			// On OpenSignatureException the error is logged and null is returned. Other exceptions
			// propagate.
			return LibraryBridge.instance(this).getSignImage();
		} catch (OpenSignatureException e) {
			log.log(Level.SEVERE, e.getMessage(), e);
		}
		return null;
	}

	public ExecutorService getThreadExecuter() {
		// a reset shuts the pool down; the device gets a new one for its next task
		if (executor.isShutdown())
			executor = Executors.newCachedThreadPool();
		return executor;
	}

}
