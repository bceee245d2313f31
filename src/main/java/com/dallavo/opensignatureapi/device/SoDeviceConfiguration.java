/*
 * Holds the settings and callbacks that steer one signing session, as a mutable bean that a device
 * reads while it signs. A default instance starts in emulation mode with document viewing on, a
 * 1500 signing timeout, the default sign task and a display rotation that follows the pad mode.
 * The five-argument constructor sets only those five core values and leaves every other field at
 * its declared initializer. Setters for the modes, the signer details and the certificate log at
 * fine level before storing, while the rest store without logging. No setter checks or copies its
 * argument, so callers own any range or null rules.
 */
package com.dallavo.opensignatureapi.device;

import com.dallavo.opensignatureapi.helpers.SoLogger;
import com.dallavo.opensignatureapi.signer.task.AbstractSignTask;
import com.dallavo.opensignatureapi.signer.task.SoDefaultSignTask;

import java.io.DataInputStream;
import java.util.logging.Logger;

import org.zalmero.sign.MetaInfoField;

public class SoDeviceConfiguration implements MetaInfoField {

	/**
	 * The logger is named after the runtime class, so when a subclass calls an inherited setter,
	 * its log lines appear under the subclass name.
	 */
	protected Logger log = SoLogger.getLogger(getClass().getName());

	/**
	 * The pad mode codes start at 1, but padmodeAfterSigning is a plain int and nothing here
	 * limits it to these three values.
	 */
	public static final int PADMODE_NONE = 1;
	public static final int PADMODE_MANUFACTURER_LOGO = 2;
	public static final int PADMODE_DOCUMENT_VIEWING = 3;
	/**
	 * normal rotation 0 degrees.
	 */
	public static final int DISPLAY_ROTATION_0_DEGREES = 0;
	/**
	 * normal rotation 180 degrees.
	 */
	public static final int DISPLAY_ROTATION_180_DEGREES = 180;
	/**
	 * reset rotation according to the pad mode.
	 */
	public static final int DISPLAY_ROTATION_PAD_MODE = -1;

	/** What to do after signing?. */
	protected int padmodeAfterSigning;

	/** time the signature button gets displayed before timing out. */
	protected int signingTimeout;

	/** use a real device or an emulator. */
	protected boolean emulationMode;

	/** tell the driver to use the document viewing mode. */
	protected boolean useDocumentViewingMode;

	/**
	 * parameter to tell the driver SignTask to use.
	 */
	protected AbstractSignTask signTask;

	/** signature name. */
	public String signatureName = "";

	/** signature reason. */
	public String signatureReason = "";

	/** signature location. */
	private String signatureLocation = "";

	/** show the signature name and date. */
	private boolean showNameAndDate = false;

	/**
	 * The stream is kept exactly as passed: this class never reads, rewinds or closes it, so its
	 * position and lifetime stay with the code that uses it.
	 */
	private DataInputStream certificatePkcs12;

	private String certificatePassword;

	private String certificateAlias;

	/**
	 * Set at its declaration, so it is true under both constructors until setDeriveCertificate
	 * changes it.
	 */
	private boolean deriveCertificate = true;

	/**
	 * This initializer applies under both constructors, so the rotation follows the pad mode
	 * unless a caller sets 0 or 180.
	 */
	private int resetDisplayRotation = DISPLAY_ROTATION_PAD_MODE;

	/**
	 * This field, the four callback fields below and the buttons listener start as null, and
	 * nothing here supplies a default handler, so each getter returns null until its setter has
	 * been called.
	 */
	private SignatureHashCallback signatureHashCallback;

	private SignatureCancelCallback signatureCancelCallback;

	private SignatureRepeatCallback signatureRepeatCallback;

	private StartSigningCallback startSigningCallback;

	private DeviceDisconnectCallback deviceDisconnectCallback;

	/**
	 * The setter stores the caller's array itself and the getter returns that same array, so later
	 * changes to it by either side show through.
	 */
	private byte[] preliminaryDocHash;

	/**
	 * Boxed so that null, meaning no zoom was chosen, stays distinct from a zoom of 0.
	 */
	private Integer docViewInitialZoom;

	private boolean showButtonsDuringSignature = true;

	private SignatureButtonsListener signatureButtonsListener;

	/**
	 * Null means no size was chosen; a boxed Integer keeps that apart from 0.
	 */
	private Integer signatureFieldSizeInPercent = null;

	/**
	 * Each default instance builds its own SoDefaultSignTask, so two configurations created this
	 * way never share a sign task.
	 */
	public SoDeviceConfiguration() {
		padmodeAfterSigning = PADMODE_DOCUMENT_VIEWING;
		signingTimeout = 1500;
		useDocumentViewingMode = true;
		emulationMode = true;
		signTask = new SoDefaultSignTask();
	}
	
	/**
	 * Only these five values are set, and signTask is stored even when null. The strings stay
	 * empty, deriveCertificate and showButtonsDuringSignature stay true, and the rotation follows
	 * the pad mode.
	 */
	public SoDeviceConfiguration(int padmodeAfterSigning, int signingTimeout,
			boolean useDocumentViewingMode, boolean emulationMode,
			AbstractSignTask signTask) {
		this.padmodeAfterSigning = padmodeAfterSigning;
		this.signingTimeout = signingTimeout;
		this.useDocumentViewingMode = useDocumentViewingMode;
		this.emulationMode = emulationMode;
		this.signTask = signTask;
	}

	/**
	 * @return pad mode after signing
	 */
	public int getPadmodeAfterSigning() {
		return padmodeAfterSigning;
	}

	/**
	 * Any int is stored, including values outside the three PADMODE_ constants.
	 */
	public void setPadmodeAfterSigning(int padmodeAfterSigning) {
		log.fine("setPadmodeAfterSigning called: " + padmodeAfterSigning);
		this.padmodeAfterSigning = padmodeAfterSigning;
	}

	/**
	 * Get the signature button timeout.
	 * @return the signing timeout
	 */
	public int getSigningTimeout() {
		return signingTimeout;
	}

	/**
	 * No range check: zero or negative values are stored as given.
	 */
	public void setSigningTimeout(int signingTimeout) {
		log.fine("setSIgningTimeout called: " + signingTimeout);
		this.signingTimeout = signingTimeout;
	}

	public boolean isEmulationMode() {
		return emulationMode;
	}

	public void setEmulationMode(boolean emulationMode) {
		this.emulationMode = emulationMode;
	}

	public SignatureHashCallback getSignatureHashCallback() {
		return signatureHashCallback;
	}

	public void setSignatureHashCallback(
			SignatureHashCallback signatureHashCallback) {
		this.signatureHashCallback = signatureHashCallback;
	}

	public SignatureCancelCallback getSignatureCancelCallback() {
		return signatureCancelCallback;
	}

	public void setSignatureCancelCallback(
			SignatureCancelCallback signatureCancelCallback) {
		this.signatureCancelCallback = signatureCancelCallback;
	}

	public SignatureRepeatCallback getSignatureRepeatCallback() {
		return signatureRepeatCallback;
	}

	public void setSignatureRepeatCallback(
			SignatureRepeatCallback signatureRepeatCallback) {
		this.signatureRepeatCallback = signatureRepeatCallback;
	}

	public boolean isUseDocumentViewingMode() {
		return useDocumentViewingMode;
	}

	/**
	 * Use the document viewing mode.
	 *
	 * @param useDocumentViewingMode use document viewing mode?
	 */
	public void setUseDocumentViewingMode(boolean useDocumentViewingMode) {
		log.fine("setUseDocumentViewingMode called: "
				+ useDocumentViewingMode);
		this.useDocumentViewingMode = useDocumentViewingMode;
	}

	public AbstractSignTask getSignTask() {
		return signTask;
	}

	/**
	 * A null task is accepted and stored, replacing the one set by the constructor.
	 */
	public void setSignTask(AbstractSignTask signTask) {
		log.fine("setSignTask called: " + signTask);
		this.signTask = signTask;
	}

	public String getSignatureName() {
		return signatureName;
	}

	/**
	 * Set the name of the person who signed. 
	 *
	 * @param signatureName
	 */
	public void setSignatureName(String signatureName) {
		// The signatureName field is public, so code that writes it directly skips this log line.
		log.fine("setSignatureName called: " + signatureName);
		this.signatureName = signatureName;
	}

	public String getSignatureReason() {
		return signatureReason;
	}

	/**
	 * signatureReason is also public, so direct writes to it skip this log line as well.
	 */
	public void setSignatureReason(String signatureReason) {
		log.fine("setSignatureReason called: " + signatureReason);
		this.signatureReason = signatureReason;
	}

	public String getSignatureLocation() {
		return signatureLocation;
	}

	/**
	 * set the signature location.
	 *
	 * @param signatureLocation
	 */
	public void setSignatureLocation(String signatureLocation) {
		log.fine("setSignatureLocation called: " + signatureLocation);
		this.signatureLocation = signatureLocation;
	}

	public boolean isShowNameAndDate() {
		return showNameAndDate;
	}

	/**
	 * show the {@link #setSignatureName(String)} and date with the signature.
	 * @param showNameAndDate
	 */
	public void setShowNameAndDate(boolean showNameAndDate) {
		log.fine("setShowNameAndDate called: " + showNameAndDate);
		this.showNameAndDate = showNameAndDate;
	}

	public void setCertificatePkcs12(DataInputStream certificatePkcs12) {
		// This logs the stream object's toString, not its contents.
		log.fine("setCertificatePkcs12 called: " + certificatePkcs12);
		this.certificatePkcs12 = certificatePkcs12;
	}

	public DataInputStream getCertificatePkcs12() {
		return certificatePkcs12;
	}

	public void setCertificatePassword(String certificatePassword) {
		log.fine("setCertificatePassword called."); // not printing password
		this.certificatePassword = certificatePassword;
	}

	public String getCertificatePassword() {
		return certificatePassword;
	}

	public void setCertificateAlias(String certificateAlias) {
		log.fine("setCertificateAlias called: " + certificateAlias);
		this.certificateAlias = certificateAlias;
	}

	public String getCertificateAlias() {
		return certificateAlias;
	}

	/**
	 * derive a new certificate.
	 */
	public boolean isDeriveCertificate() {
		return deriveCertificate;
	}

	/**
	 * derive a new certificate.
	 * @param deriveCertificate
	 */
	public void setDeriveCertificate(boolean deriveCertificate) {
		this.deriveCertificate = deriveCertificate;
	}

	@Override
	public String getType() {
		// Returns the runtime class name, so an instance of a subclass reports the subclass's
		// fully qualified name rather than this class's name.
		return getClass().getName();
	}

	/**
	 * rotate the display
	 * @param resetDisplayRotation {@link #DISPLAY_ROTATION_180_DEGREES}, {@link #DISPLAY_ROTATION_0_DEGREES} or {@link #DISPLAY_ROTATION_PAD_MODE}
	 */
	public void setResetDisplayRotation(int resetDisplayRotation) {
		// Values other than 0, 180 and -1 are stored as given; nothing here rejects them.
		this.resetDisplayRotation = resetDisplayRotation;
	}

	/**
	 * get current rotation type
	 */
	public int getResetDisplayRotation() {
		return resetDisplayRotation;
	}

	public byte[] getPreliminaryDocHash() {
		return preliminaryDocHash;
	}

	public void setPreliminaryDocHash(byte[] preliminaryDocHash) {
		this.preliminaryDocHash = preliminaryDocHash;
	}

	public StartSigningCallback getStartSigningCallback() {
		return startSigningCallback;
	}

	public void setStartSigningCallback(StartSigningCallback startSigningCallback) {
		this.startSigningCallback = startSigningCallback;
	}

	public Integer getDocViewInitialZoom() {
		return docViewInitialZoom;
	}

	public void setDocViewInitialZoom(Integer docViewInitialZoom) {
		this.docViewInitialZoom = docViewInitialZoom;
	}

	public boolean isShowButtonsDuringSignature() {
		return showButtonsDuringSignature;
	}

	public void setShowButtonsDuringSignature(boolean showButtonsDuringSignature) {
		this.showButtonsDuringSignature = showButtonsDuringSignature;
	}

	public SignatureButtonsListener getSignatureButtonsListener() {
		return signatureButtonsListener;
	}

	public void setSignatureButtonsListener(SignatureButtonsListener signatureButtonsListener) {
		this.signatureButtonsListener = signatureButtonsListener;
	}

	public Integer getSignatureFieldSizeInPercent() {
		return signatureFieldSizeInPercent;
	}

	public void setSignatureFieldSizeInPercent(Integer signatureFieldSizeInPercent) {
		this.signatureFieldSizeInPercent = signatureFieldSizeInPercent;
	}

	public DeviceDisconnectCallback getDeviceDisconnectCallback() {
		return deviceDisconnectCallback;
	}

	public void setDeviceDisconnectCallback(DeviceDisconnectCallback deviceDisconnectCallback) {
		this.deviceDisconnectCallback = deviceDisconnectCallback;
	}

	/**
	 * Interface class for allowing hash callback.
	 *
	 */
	public interface SignatureHashCallback {
		/**
		 * The hash arrives as a String, in whatever form the code that invokes the callback
		 * chooses.
		 */
		void onHash(String hash);
	}

	/**
	 * Interface class for allowing signature canceling callback.
	 *
	 */
	public interface SignatureCancelCallback {
		void onCancel();
	}

	/**
	 * Interface class for allowing signature repeat callback.
	 *
	 */
	public interface SignatureRepeatCallback {
		void onRepeat();
	}

	public interface StartSigningCallback {
		void onStartSigning();
	}

	/**
	 * Groups accept, cancel and repeat into one listener. It is stored apart from the separate
	 * cancel and repeat callbacks, and this class does not link the two.
	 */
	public interface SignatureButtonsListener {
		void onAccept();
		void onCancel();
		void onRepeat();
	}

	public interface DeviceDisconnectCallback {
		void onDisconnect();
	}

}
