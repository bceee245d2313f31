/*
 * Builds a SoSignatureServiceProvider while a licence file and an encoded certificate sit in the
 * test classes' folder, and captures what the provider logs during construction. One test checks
 * that the log shows the licence refused and the certificate loaded. The other finds the device by
 * its identifier, reads its info, configures it, signs a one-page PDF through a signer from the
 * provider, and checks that the output holds one signature.
 */
package com.dallavo.opensignatureapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dallavo.opensignatureapi.device.SoDeviceConfiguration;
import com.dallavo.opensignatureapi.device.SoSigningDevice;
import com.dallavo.opensignatureapi.device.messages.ConfigurationMessage;
import com.dallavo.opensignatureapi.helpers.SoLogger;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.stream.MemoryCacheImageInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zalmero.sign.MetaInfoField;
import org.zalmero.sign.Rectangle;
import org.zalmero.sign.SignatureContext;
import org.zalmero.sign.SignatureListener;
import org.zalmero.sign.SignatureResult;
import org.zalmero.sign.SigningDevice;
import org.zalmero.sign.SigningDeviceInfo;

/**
 * SoSignatureServiceProvider with the pad stand-in and, on the class path, a licence and a
 * certificate: it refuses the licence, takes the certificate, lists the pad and signs through it.
 */
public class SignatureServiceProviderTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Named after the provider class, so the handler added below receives what the provider logs
	 * under that name.
	 */
	static final Logger logger = SoLogger.getLogger(SoSignatureServiceProvider.class.getName());
	static final List<String> messages = new ArrayList<String>();
	static SoSignatureServiceProvider provider;

	@BeforeClass
	public static void start() throws Exception {
		File script = folder.newFile("pad.script");
		// One stroke of three pen lines, matching the 3 frames that listsThePadAndSignsThroughIt
		// expects.
		Files.write(script.toPath(), "pen 40 40 500\npen 200 40 500\npen 200 40 0".getBytes("US-ASCII"));
		System.setProperty("pad.script", script.getPath());
		// the provider's resources, for its start only, in the test classes' folder
		File classes = new File(SignatureServiceProviderTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File license = new File(classes, "license"), certificate = new File(classes, "SOJavaAPI.xml");
		Files.write(license.toPath(), "a licence".getBytes("US-ASCII"));
		// DER bytes of a fresh self-signed certificate made by CertificateSigningTest's helper;
		// the key pair is not kept.
		Files.write(certificate.toPath(), CertificateSigningTest.certificate(KeyPairGenerator.getInstance("RSA").generateKeyPair()).getEncoded());
		// Records every message logged while the provider is built; the list is static so that a
		// later test can read it.
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		logger.addHandler(handler);
		try {
			provider = new SoSignatureServiceProvider();
		} finally {
			logger.removeHandler(handler);
			license.delete();
			certificate.delete();
		}
	}

	@Test
	public void refusesTheLicenceAndTakesTheCertificate() {
		// The whole list is the failure message, showing what was logged instead.
		assertTrue(messages.toString(), messages.contains("could not load license!") && messages.contains("loaded cert"));
	}

	@Test
	public void listsThePadAndSignsThroughIt() throws Exception {
		SigningDevice pad = null;
		for (SigningDevice device : provider.getSigningDevices())
			if (device.getIdentifier().equals("pad-stand-in"))
				pad = device;
		// findSigningDevice must return the same instance that the listing gave, not a new one.
		assertSame(pad, provider.findSigningDevice("pad-stand-in"));
		SigningDeviceInfo info = pad.getInfo(Locale.GERMANY);
		assertEquals("Colour signature pad (stand-in)", info.getName());
		assertEquals("STANDIN-0001", info.getSerialNumber());
		assertEquals("1.00", info.getFirmwareVersion().toString());
		SoDeviceConfiguration config = new SoDeviceConfiguration();
		config.setSigningTimeout(500);
		config.setShowButtonsDuringSignature(false);
		pad.send(new ConfigurationMessage(config));
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(pdf);
		}
		BlockingQueue<SignatureResult> results = new ArrayBlockingQueue<SignatureResult>(1);
		provider.createSigner(pad).startSigning(new SignatureContext(new MemoryCacheImageInputStream(new ByteArrayInputStream(pdf.toByteArray())),
				new MetaInfoField[0], 0, new Rectangle(72, 72, 72, 144, 72), true), new SignatureListener() {
					public void updateRendering(BufferedImage image) {
					}

					public void signatureFinished(SignatureResult result) {
						results.add(result);
					}
				});
		SignatureResult result = results.poll(30, TimeUnit.SECONDS);
		assertNotNull("no result", result);
		assertEquals(SignatureResult.State.DONE, result.getState());
		// The cast reaches getBioData; the 3 frames match the script's three pen lines.
		assertEquals(3, ((SoSigningDevice) pad).getBioData().getDataFramesEx().length);
		// Reopens the signed output; exactly one signature dictionary is expected.
		try (PDDocument signed = PDDocument.load(result.getData().getSignedDocumentStream())) {
			assertEquals(1, signed.getSignatureDictionaries().size());
		}
	}
}
