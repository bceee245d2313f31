/*
 * Serves signing devices and signers through the SignatureServiceProvider interface, backed by a
 * native library reached through the LibraryBridge singleton. The constructor runs a one-time
 * setup that the static initialized flag guards: manifest version logging, logging configuration,
 * loading and initializing the native library, then reading optional license and certificate
 * resources. The native library must be initialized before any device call, because
 * getSigningDevices asks the bridge for the current device names. Those names are mirrored in a
 * static cache of SoSigningDevice objects, which lookups and signer creation read.
 */
package com.dallavo.opensignatureapi;

import com.dallavo.opensignatureapi.bridge.LibraryBridge;
import com.dallavo.opensignatureapi.device.SoHeadlessSigningDevice;
import com.dallavo.opensignatureapi.device.SoSigningDevice;
import com.dallavo.opensignatureapi.device.SoVendor;
import com.dallavo.opensignatureapi.helpers.LibraryLoader;
import com.dallavo.opensignatureapi.helpers.OpenSignatureException;
import com.dallavo.opensignatureapi.helpers.SoLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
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
 * On the first initialization of a SoSignatureServiceProvider instance
 * 
 * 1. The MANIFEST files are searched and the vendor id is compared with the
 * package name of the service to find the manifest matching this service
 * 
 * 2. Logging properties are loaded once, from osa_logging.properties in the
 * current directory or from the jar
 * 
 * 3. The native library is loaded with the default library set and
 * initialized, otherwise an OpenSignatureException is thrown
 * 
 * 4. The license is read, if there is a resource named "license"
 * 
 * 5. The certificate is read, if there is a resource named "SOJavaAPI.xml"
 * 
 * @see org.zalmero.sign.SignatureServiceProvider
 * 
 */
public class SoSignatureServiceProvider implements SignatureServiceProvider {

	private final String LIBRARY_SET = "default";
	/**
	 * One shared instance for the reserved headless name, created on first request and never
	 * placed in the device cache.
	 */
	private static SoSigningDevice headlessSigningDevice = null;
	private final Logger logger = SoLogger.getLogger(this.getClass().getName());
	public static final String HEADLESS_DEVICE = "headless_device";
	/**
	 * Set only after the native library initialized. A failed initialization leaves it false, so
	 * the next constructor repeats every step, manifest and logging setup included.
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
	
	/**
	 * Caches all signing devices by name
	 */
	protected static HashMap<String, SoSigningDevice> signingDevices = new HashMap<String, SoSigningDevice>();

	public SoSignatureServiceProvider() throws OpenSignatureException {
		logger.fine("new SoSignatureProvider");
		if (!initialized) {
			InputStream certificate = null;
			InputStream logProperties = null;
			InputStream license = null;
			try {
				boolean foundManifest = false;
				// Every manifest visible to the class loader is checked, and each one whose vendor
				// id equals the package name logs a version line.
				Enumeration<URL> enumeration = getClass().getClassLoader().getResources(MANIFEST);
				while (enumeration.hasMoreElements()) { 
					URL url = enumeration.nextElement();
					Manifest manifest;
					try (InputStream manifestStream = url.openStream()) {
						manifest = new Manifest(manifestStream);
					}
					Attributes attributes = manifest.getMainAttributes();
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
				logger.log(Level.SEVERE,e.getMessage(),e);
			}
			
			// load properties
			try {
				// A working-directory file takes precedence over the classpath copy.
				if (new File(LOGGING_PROPERTIES).exists()) {
					logProperties = new FileInputStream(new File(LOGGING_PROPERTIES));
				}
			} catch (FileNotFoundException e) {
				logger.log(Level.SEVERE,e.getMessage(),e);
			}
			// The classpath resource is tried only when no working-directory file was opened.
			if (logProperties == null && (logProperties = getClass().getClassLoader().getResourceAsStream(LOGGING_PROPERTIES)) == null) {
				logger.info("no logging properties found");
			}
			else {
				// set properties
				try {
					LogManager.getLogManager().readConfiguration(logProperties);
					logger.info("logging properties loaded: " + logProperties);
				} catch (SecurityException e) {
					logger.log(Level.WARNING,"setting log properties failed!",e);
				} catch (IOException e) {
					logger.log(Level.WARNING, "setting log properties failed", e);
				}
			}

			// initialize library
			LibraryLoader.load(LIBRARY_SET);
			// initialize(true) reports failure by returning false, which ends construction with an
			// OpenSignatureException. Failures in the steps above are only logged.
			if (LibraryBridge.instance(null).initialize(true)) {
				// read licence
				logger.info("initialized");
				// The license resource is optional; whatever its outcome, construction goes on.
				if ((license = getClass().getClassLoader().getResourceAsStream(LICENSE)) != null) {
					try {
						// available() returning 0 is taken as an empty resource, so readLicense is
						// not called for it.
						if (license.available() == 0) {
							logger.warning("found a resource named " + LICENSE + " but it seems to be empty");
						}
						else if (LibraryBridge.instance(null).readLicense(license) == false) {
							logger.warning("could not load license!");
						}
						else {
							logger.info("license read");
						}
					} catch (Exception e) {
						// Any exception while checking or reading the license, runtime ones from
						// the bridge included, is logged as a warning and does not stop
						// construction.
						logger.warning("found a resource named " + LICENSE + " but can't read from it: " + e.getMessage());
					}				
				}
				else {
					logger.info("no license to load");
				}

				// A missing or unreadable certificate only logs a warning.
				if ((certificate = getClass().getClassLoader().getResourceAsStream(CERTIFICATE)) != null) {
					if (!LibraryBridge.instance(null).readCert(certificate)) {
						logger.warning("failed to load cert");
					}
					else {
						logger.info("loaded cert");
					}
				}
				else {
					logger.warning("no certificate file found");
				}
				// Reached whether or not the license and certificate loaded; only the initialize
				// result decides.
				initialized = true;
			}
			else {
				throw new OpenSignatureException ("Initialization failed!", null);
			}
		}
	}

	/**
	 * @see org.zalmero.sign.SignatureServiceProvider#createSigner()
	 */
	@Override
	public Signer createSigner() {
		logger.fine("createSigner() called");
		SigningDevice[] devices = getSigningDevices();
		if (devices.length > 0) {
			// devices[0] is the first value in HashMap iteration order, which HashMap does not
			// define, so with several devices the chosen one is not fixed; the result is null when
			// the bridge reports none.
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
		// Syncs the cache with the bridge first, so a device that has gone returns null and one
		// that appeared since the last call is found.
		getSigningDevices();
		return signingDevices.get(name);
	}

	/**
	 * Get all available signing devices
	 * 
	 * @see org.zalmero.sign.SignatureServiceProvider#getSigningDevices()
	 */
	@Override
	public SigningDevice[] getSigningDevices() {
		logger.fine("getSigningDevices called");
		// The bridge's current device names decide the cache contents; the steps below make the
		// cache keys match them exactly.
		ArrayList<String> devices = new ArrayList<String>(Arrays.asList(LibraryBridge.instance(null).getSigningDevices()));
		for (String device : devices) {
			// Names already cached keep their existing SoSigningDevice, so callers get the same
			// object across refreshes.
			if (signingDevices.get(device) == null) {
				logger.fine("adding " + device);
				signingDevices.put(device, new SoSigningDevice(device));
				
			}
		}
		// Stale names are collected first and removed afterwards, because removing from the map
		// while iterating its keySet would throw ConcurrentModificationException. Example: cache
		// {A, B} and bridge names [B, C] add C, then remove A, leaving {B, C}.
		Vector<String> devicesToRemove = new Vector<String>();
		for (String device : signingDevices.keySet()) {
			if (devices.contains(device) == false) {
				devicesToRemove.add(device);
			}
		}
		for (String device : devicesToRemove) {
			signingDevices.remove(device);
			logger.fine("removing " + device);
		}
		// The returned array is a new snapshot; later refreshes change the static map, not this
		// array.
		return signingDevices.values().toArray(new SigningDevice[0]);
	}

	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * Setting false makes the next constructor redo the whole setup, including the native
	 * initialize call.
	 */
	public static void setInitialized(boolean initialized) {
		SoSignatureServiceProvider.initialized = initialized;
	}
}
