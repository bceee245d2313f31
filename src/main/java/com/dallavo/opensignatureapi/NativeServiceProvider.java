/*
 * Serves signing devices and signers through the SignatureServiceProvider interface, and hands
 * device discovery and lookup to NativeDeviceHolder. The constructor runs a one-time setup that
 * the static initialized flag guards. It logs version details from each classpath manifest whose
 * vendor id equals this class's package name, then applies a logging configuration taken from the
 * working directory or the classpath. Lookup methods run a device search before they answer. The
 * headless device name is served by one shared instance created on first request, not by a search.
 */
package com.dallavo.opensignatureapi;

import com.dallavo.opensignatureapi.device.SoHeadlessSigningDevice;
import com.dallavo.opensignatureapi.device.SoSigningDevice;
import com.dallavo.opensignatureapi.device.SoVendor;
import com.dallavo.opensignatureapi.device.nat.NativeDevice;
import com.dallavo.opensignatureapi.device.nat.NativeDeviceHolder;
import com.dallavo.opensignatureapi.helpers.OpenSignatureException;
import com.dallavo.opensignatureapi.helpers.SoLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.zalmero.sign.SignatureServiceProvider;
import org.zalmero.sign.Signer;
import org.zalmero.sign.SigningDevice;

/**
 * Java wrapper for the Open Signature Api offering Java classes and methods to
 * sign digests.
 * 
 * On the first initialization of a NativeServiceProvider instance
 * 
 * 1. The MANIFEST files are searched and the vendor id is compared with the
 * package name of the service to find the manifest matching this service
 * 
 * 2. Logging properties are loaded once, from osa_logging.properties in the
 * current directory or from the jar
 * 
 * @see org.zalmero.sign.SignatureServiceProvider
 * 
 */
public class NativeServiceProvider implements SignatureServiceProvider {

	private final String LIBRARY_SET = "default";
	/**
	 * Shared across all instances and created lazily by findSigningDevice; no device search is run
	 * for it.
	 */
	private static SoSigningDevice headlessSigningDevice = null;
	private final Logger logger = SoLogger.getLogger(this.getClass().getName());
	public static final String HEADLESS_DEVICE = "headless_device";
	/**
	 * Static, so the setup runs once per loaded class; it becomes true only when the constructor
	 * reaches its end.
	 */
	private static boolean initialized = false;

	/**
	 * Name of the logging properties file.
	 */
	private static final String LOGGING_PROPERTIES = "osa_logging.properties";

	/**
	 * Name of the license file
	 */
	private static final String LICENSE = "license";

	private static final String CERTIFICATE = "SOJavaAPI.xml";

	private static final String MANIFEST = "META-INF/MANIFEST.MF";
	private static final String MANIFEST_TITLE = "Implementation-Title";
	private static final String MANIFEST_VERSION = "Implementation-Version";
	private static final String MANIFEST_BUILD = "Implementation-Build";
	private static final String MANIFEST_TIME = "Implementation-Time";
	private static final String MANIFEST_VENDER_ID = "Implementation-Vendor-Id";
	
	protected static HashMap<String, SoSigningDevice> signingDevices = new HashMap<String, SoSigningDevice>();

	public NativeServiceProvider() throws OpenSignatureException {
		logger.fine("new NativeSignatureProvider");
		if (!initialized) {
			InputStream logProperties = null;
			try {
				boolean foundManifest = false;
				// getResources returns every manifest visible to the class loader, so several may
				// match, and each match logs its own line.
				Enumeration<URL> enumeration = getClass().getClassLoader().getResources(MANIFEST);
				while (enumeration.hasMoreElements()) { 
					URL url = enumeration.nextElement();
					Manifest manifest;
					try (InputStream manifestStream = url.openStream()) {
						manifest = new Manifest(manifestStream);
					}
					Attributes attributes = manifest.getMainAttributes();
					// A manifest without the vendor id attribute is skipped here instead of
					// failing on equals.
					if (attributes != null && ( attributes.getValue(MANIFEST_VENDER_ID) != null ) && 
							attributes.getValue(MANIFEST_VENDER_ID).equals(getClass().getPackage().getName())) { 
						foundManifest = true;
						SoVendor vendor = new SoVendor();
						logger.info(vendor.getName() + " " + 
								attributes.getValue(MANIFEST_TITLE) + 
								", version: " + attributes.getValue(MANIFEST_VERSION) + 
								", build: " + attributes.getValue(MANIFEST_BUILD) + " " + 
								attributes.getValue(MANIFEST_TIME));
					}
				}
				if (!foundManifest)
					logger.info("no manifest file found");
			} catch (IOException e) {
				// A read failure ends the manifest scan but not construction; the logging setup
				// below still runs.
				logger.log(Level.SEVERE,e.getMessage(),e);
			}
			
			// load properties
			try {
				// A file in the current working directory takes precedence over the copy on the
				// classpath.
				if (new File(LOGGING_PROPERTIES).exists()) {
					logProperties = new FileInputStream(new File(LOGGING_PROPERTIES));
				}
			} catch (FileNotFoundException e) {
				logger.log(Level.SEVERE,e.getMessage(),e);
			}
			// The assignment inside the condition tries the classpath resource only when no
			// working-directory file was opened; the message is logged only when both are missing.
			if (logProperties == null && (logProperties = getClass().getClassLoader().getResourceAsStream(LOGGING_PROPERTIES)) == null) {
				logger.info("no logging properties found");
			}
			else {
				// set properties
				try {
					// Replaces the global logging configuration of the LogManager with the
					// properties read from the stream.
					LogManager.getLogManager().readConfiguration(logProperties);
					logger.info("logging properties loaded: " + logProperties);
				} catch (SecurityException e) {
					logger.log(Level.WARNING,"setting log properties failed!",e);
				} catch (IOException e) {
					logger.log(Level.WARNING, "setting log properties failed", e);
				}
			}

			// Set even when no manifest or logging file was found, since both steps are optional.
			initialized = true;
		}
	}

	/**
	 * @see org.zalmero.sign.SignatureServiceProvider#createSigner()
	 */
	@Override
	public Signer createSigner() {
		logger.fine("createSigner() called");
		// Uses the first device the search returned, and yields null when the search found nothing
		// or failed.
		SigningDevice[] devices = getSigningDevices();
		if (devices.length > 0) {
			return ((SoSigningDevice) devices[0]).getSigner();
		} else {
			return null;
		}
	}

	/**
	 * Factory method for Signer objects
	 * 
	 * @see org.zalmero.sign.SignatureServiceProvider#createSigner(org.zalmero.sign.SigningDevice)
	 */
	@Override
	public Signer createSigner(SigningDevice signingDevice) {
		logger.fine("createSigner with signingDevice called");
		// The cast requires an SoSigningDevice; any other SigningDevice implementation throws
		// ClassCastException.
		return (((SoSigningDevice) signingDevice).getSigner());
	}

	/**
	 * Find a signing device by name
	 * 
	 * @see org.zalmero.sign.SignatureServiceProvider#findSigningDevice(java.lang.String)
	 */
	@Override
	public SigningDevice findSigningDevice(String name) {
		logger.fine("findSigningDevice called");
		// name must not be null, since equals is called on it.
		if (name.equals(HEADLESS_DEVICE)) {
			if (headlessSigningDevice == null) {
				headlessSigningDevice = new SoHeadlessSigningDevice(HEADLESS_DEVICE);
			}
			return headlessSigningDevice;
		}
		// The returned array is unused; only the search that this call runs matters here.
		getSigningDevices();
		return NativeDeviceHolder.getDevice(name);
	}

	/**
	 * Get all available signing devices
	 * 
	 * @see org.zalmero.sign.SignatureServiceProvider#getSigningDevices()
	 */
	@Override
	public SigningDevice[] getSigningDevices() {
		logger.fine("getSigningDevices called");
		final ArrayList<SigningDevice> deviceList = new ArrayList<SigningDevice>();
		
		try {
			// If the search throws IOException, the error is logged and an empty array is returned
			// instead of an exception.
			for(NativeDevice device : NativeDeviceHolder.deviceSearch()) {
				deviceList.add(device);
			}
		} catch (IOException exception) {
			logger.log(Level.SEVERE,exception.getMessage(),exception);
		}
		return deviceList.toArray(new SigningDevice[0]);
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static void setInitialized(boolean initialized) {
		NativeServiceProvider.initialized = initialized;
	}
}
