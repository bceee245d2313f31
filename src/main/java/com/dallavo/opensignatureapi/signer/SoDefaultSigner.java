/*
 * Runs one signing session on a signing device. startSigning appends default meta fields to the
 * context's fields and passes each field through the handlers registered for this signer. It
 * resolves a device configuration and gives the context, fields, listener, configuration and this
 * signer to the device's sign task. It then softly stops any document viewer and submits the task
 * to the device's executor. addSignature collects signatures that getSignatures later returns.
 * close may resubmit the viewer when the configuration asks for document viewing after signing.
 */
package com.dallavo.opensignatureapi.signer;

import com.dallavo.opensignatureapi.device.SoDeviceConfiguration;
import com.dallavo.opensignatureapi.device.SoSigningDevice;
import com.dallavo.opensignatureapi.helpers.OpenSignatureException;
import com.dallavo.opensignatureapi.helpers.SoLogger;
import com.dallavo.opensignatureapi.signer.meta.MetaHandlerRegistry;
import com.dallavo.opensignatureapi.signer.meta.SignatureColor;
import com.dallavo.opensignatureapi.signer.meta.SoSignatureDecoratorMeta;
import com.dallavo.opensignatureapi.signer.metahandlers.SignatureColorMetaHandler;
import com.dallavo.opensignatureapi.signer.metahandlers.SignatureStyleMetaHandler;
import com.dallavo.opensignatureapi.signer.metahandlers.SoDeviceConfigurationMetaHandler;
import com.dallavo.opensignatureapi.signer.metahandlers.SoSignatureDecoratorHandler;
import com.dallavo.opensignatureapi.signer.metahandlers.StampImageMetaHandler;
import com.dallavo.opensignatureapi.signer.task.AbstractSignTask;
import com.dallavo.opensignatureapi.viewer.AbstractDocumentViewer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.stream.ImageInputStream;

import org.zalmero.sign.Color;
import org.zalmero.sign.MetaInfoField;
import org.zalmero.sign.Signature;
import org.zalmero.sign.SignatureContext;
import org.zalmero.sign.SignatureListener;
import org.zalmero.sign.SignatureResult;
import org.zalmero.sign.SignatureStyleMetaInfoField;
import org.zalmero.sign.Signer;
import org.zalmero.sign.SigningDevice;
import org.zalmero.sign.StampImageMetaInfoField;

/**
 * <p>
 * Default {@link Signer} for a {@link SoSigningDevice}.
 * </p>
 * <p>
 * Use {@link SoDefaultSigner#registerMetaHandlers()} to register
 * meta handlers to process {@link MetaInfoField}s of the
 * {@link SignatureContext}.
 * </p>
 * <p>
 * Use {@link SoDefaultSigner#addDefaultMeta(MetaInfoField[])} and
 * {@link SoDefaultSigner#defaultMeta} to ensure that {@code defaultMeta} is included
 * in any {@link SignatureContext} passed to the signer.
 * </p>
 */
public class SoDefaultSigner implements Signer {
	protected SoSigningDevice signingDevice;
	protected Color signatureColor;
	protected Logger log = SoLogger.getLogger(SoDefaultSigner.class.getName());
	protected SignatureContext context;
	protected SignatureListener listener;
	/**
	 * Fallback fields merged by addDefaultMeta. Empty by default, so nothing is added unless a
	 * subclass or caller fills it.
	 */
	protected MetaInfoField[] defaultMeta = new MetaInfoField[0];
	protected AbstractSignTask signTask;
	/**
	 * Accumulates through addSignature and is not cleared here, so it keeps signatures from
	 * earlier sessions.
	 */
	protected ArrayList<Signature> signatureList;
	protected SoDeviceConfiguration configuration;
	protected Thread thread;

	public SoDefaultSigner(SoSigningDevice signingDevice) {
		super();
		log.fine("new signer");
		this.signingDevice = signingDevice;
		signatureList = new ArrayList<Signature>();
		// Handlers are registered per signer instance before any startSigning call can look them
		// up.
		registerMetaHandlers();
	}

	/**
	 * Before startSigning there is no configuration, and no viewer is restarted.
	 */
	@Override
	public void close() {
		log.fine("close called");
		AbstractDocumentViewer dv = ((SoSigningDevice) getSigningDevice())
				.getDocumentViewer();
		// pad mode 3: resume document viewing after signing
		if (configuration != null && configuration.getPadmodeAfterSigning() == SoDeviceConfiguration.PADMODE_DOCUMENT_VIEWING
				&& dv != null && !Thread.interrupted()) {
			log.fine("restarting viewer thread");
			((SoSigningDevice) getSigningDevice()).getThreadExecuter()
					.submit(dv);
		}

	}

	@Override
	public Signature[] getSignatures(ImageInputStream documentStream) {
		log.fine("getSignatures called");
		// Returns a new array copy of the collected list; documentStream is not used.
		return signatureList.toArray(new Signature[0]);
	}

	@Override
	public SigningDevice getSigningDevice() {
		log.fine("getSigningDevice called");
		return this.signingDevice;
	}

	@Override
	public void startSigning(SignatureContext context, SignatureListener listener) {
		log.fine("startSigning called");
		this.context = context;
		this.listener = listener;

		MetaInfoField[] meta = context.getMetaInfoFields();

		// Appends any default field whose type is missing, so the context's own fields take
		// precedence.
		meta = addDefaultMeta(meta);

		if (meta != null && meta.length > 0) {
			for (int loop = 0, count = meta.length; loop < count; ++loop) {
				try {
					// Each field is replaced by whatever its handler returns. When a handler
					// throws, the original field stays in place, the message is logged at info
					// level, and the loop moves on to the next field.
					meta[loop] = MetaHandlerRegistry.handleMeta(this, meta[loop]);
				} catch (OpenSignatureException e) {
					log.info(e.getMessage());
				}
			}
		}
		// The sign task comes from the device's configuration, while the configuration passed to
		// the task is resolved separately below.
		signTask = ((SoSigningDevice) getSigningDevice()).getConfiguration()
				.getSignTask();
		signTask.setContext(context);
		signTask.setMetaInfoFields(meta);

		// The configuration is resolved in this order: an SoDeviceConfiguration field in the
		// processed meta (looked up by class name), then the device's configuration, then a fresh
		// default instance.
		configuration = (SoDeviceConfiguration) signTask
				.getMeta(SoDeviceConfiguration.class.getName());
		if (configuration == null) {
			configuration = (((SoSigningDevice) getSigningDevice())
					.getConfiguration());
			if (configuration == null)
				configuration = new SoDeviceConfiguration();
		}

		signTask.setListener(listener);
		signTask.setConfiguration(configuration);
		signTask.setSigner(this);

		AbstractDocumentViewer dv = ((SoSigningDevice) getSigningDevice())
				.getDocumentViewer();
		// The viewer is stopped before the task is submitted. close resubmits it when the pad mode
		// calls for document viewing.
		if (dv != null)
			dv.stopViewingSoftly();

		log.fine("start sign task");
		((SoSigningDevice) getSigningDevice()).getThreadExecuter()
				.submit(signTask);

	}

	@Override
	public boolean isMetaInfoFieldSupported(
			Class<? extends MetaInfoField> fieldType) {
		log.fine("isMetaFieldSupported called");
		// True only if a handler is registered for this signer and field type.
		return MetaHandlerRegistry.isMetaRegistered(this, fieldType);
	}

	@Override
	public boolean isSigningSupportedFor(ImageInputStream documentStream) {
		log.fine("isSigningSupportedFor called");
		// Accepts any stream without inspecting it.
		return true;
	}

	/**
	 * Runs from the constructor, so an overriding subclass method executes before the subclass's
	 * own field initializers.
	 */
	protected void registerMetaHandlers() {
		log.fine("register handlers");
		MetaHandlerRegistry.registerHandler(this,
				SignatureStyleMetaInfoField.class,
				new SignatureStyleMetaHandler());
		MetaHandlerRegistry.registerHandler(this,
				SoDeviceConfiguration.class,
				new SoDeviceConfigurationMetaHandler());

		// register decorator handlers
		MetaHandlerRegistry.registerHandler(this, StampImageMetaInfoField.class,
				new StampImageMetaHandler());
		MetaHandlerRegistry.registerHandler(this,
				SoSignatureDecoratorMeta.class,
				new SoSignatureDecoratorHandler());

		// register handler for signature color
		MetaHandlerRegistry.registerHandler(this, SignatureColor.class,
				new SignatureColorMetaHandler());

	}

	/**
	 * Types are matched with getType().equals. For example, meta [A1] with defaults [A2, B1]
	 * yields [A1, B1]. A null meta yields just the defaults, and a second default of an already
	 * present type is skipped. The input array is not modified; a new array is returned.
	 */
	protected MetaInfoField[] addDefaultMeta(MetaInfoField[] meta) {
		log.fine("addDefaultMeta");
		List<MetaInfoField> list = null;

		if (meta != null) {
			list = new ArrayList<>(Arrays.asList(meta));
		} else {
			list = new ArrayList<MetaInfoField>();
		}

		for (int loop = 0; loop < defaultMeta.length; ++loop) {
			boolean found = false;

			Iterator<MetaInfoField> iterator = list.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().getType().equals(defaultMeta[loop].getType())) {
					found = true;
					break;
				}
			}

			if (!found) {
				log.fine("added " + defaultMeta[loop].getType());
				list.add(defaultMeta[loop]);
			}
		}

		return list.toArray(new MetaInfoField[list.size()]);
	}

	public void addSignature(Signature sig) {
		signatureList.add(sig);
	}

	public void stopSigning() {
		// Does nothing if startSigning has not yet created a task.
		if (signTask != null)
			signTask.stopSigning();
	}

	public SignatureResult.State getSignTaskState() {
		// null means no session has been started.
		if (this.signTask != null)
			return this.signTask.getState();
		else
			return null;
	}

	public Thread getThread() {
		return this.thread;
	}

}
