package com.dallavo.opensignatureapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dallavo.opensignatureapi.bridge.LibraryBridge;
import com.dallavo.opensignatureapi.device.SoDeviceConfiguration;
import com.dallavo.opensignatureapi.device.SoSigningDevice;
import com.dallavo.opensignatureapi.device.messages.ConfigurationMessage;
import com.dallavo.opensignatureapi.device.nat.NativeDevice;
import com.dallavo.opensignatureapi.helpers.Conversion;
import com.dallavo.opensignatureapi.signer.meta.SignatureBackgroundImage;
import com.dallavo.opensignatureapi.viewer.SoDefaultDocumentViewer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.stream.MemoryCacheImageInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;
import org.zalmero.sign.ApplyDocumentRenderer;
import org.zalmero.sign.MetaInfoField;
import org.zalmero.sign.Rectangle;
import org.zalmero.sign.SignatureContext;
import org.zalmero.sign.SignatureListener;
import org.zalmero.sign.SignatureResult;
import org.zalmero.sign.Signer;
import org.zalmero.sign.SigningDevice;

/**
 * SimpleSign's sequence (provider, pad on HID interface 0, signer, configuration, startSigning,
 * signatureFinished) against the pad stand-in, and the rules of SoDefaultSignTask and the
 * document viewer. One pad plays one script, scene after scene, in the order of the tests.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PadSigningTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static final String SCRIPT = String.join("\n",
			// 1: two strokes, no buttons: signing ends on the timeout
			"pen 40 40 500", "pen 200 40 500", "pen 200 40 0", "pen 40 120 500", "pen 200 120 500", "pen 200 120 0", "wait 2500",
			// 2: a stroke, repeat, a new stroke, ok
			"pen 40 200 500", "pen 200 200 500", "pen 200 200 0", "button repeat", "wait 1500",
			"pen 300 200 500", "pen 440 200 500", "pen 440 200 0", "wait 300", "button ok",
			// 3: a stroke, cancel
			"pen 40 40 500", "pen 200 40 500", "pen 200 40 0", "button cancel",
			// 4: document view: next twice on two pages, zoom in, start signing
			"button next", "button next", "button zoomin", "button start");

	static File pdf;
	static SoSigningDevice device;
	static Signer signer;

	@BeforeClass
	public static void findPad() throws Exception {
		File script = folder.newFile("pad.script");
		Files.write(script.toPath(), SCRIPT.getBytes("US-ASCII"));
		System.setProperty("pad.script", script.getPath());
		pdf = folder.newFile("test.pdf");
		try (PDDocument doc = new PDDocument()) {
			for (int page = 1; page <= 2; page++) {
				PDPage pdPage = new PDPage();
				doc.addPage(pdPage);
				try (PDPageContentStream text = new PDPageContentStream(doc, pdPage)) {
					text.beginText();
					text.setFont(PDType1Font.HELVETICA, 24);
					text.newLineAtOffset(72, 700);
					text.showText("Page " + page);
					text.endText();
				}
			}
			doc.save(pdf);
		}
		NativeServiceProvider provider = new NativeServiceProvider();
		for (SigningDevice found : provider.getSigningDevices())
			if (((NativeDevice) found).getHidDevice().getHidDeviceInfo().getInterfaceNumber() == 0)
				device = (SoSigningDevice) found;
		signer = provider.createSigner(device);
	}

	@AfterClass
	public static void closePad() {
		device.close();
	}

	/** Starts signing as SimpleSign does and waits for the result. */
	static SignatureResult sign(boolean buttons, AtomicInteger renderings) throws Exception {
		SoDeviceConfiguration config = new SoDeviceConfiguration();
		config.setPadmodeAfterSigning(2);
		config.setEmulationMode(false);
		config.setSigningTimeout(500);
		config.setShowButtonsDuringSignature(buttons);
		device.send(new ConfigurationMessage(config));
		BufferedImage signImage = LibraryBridge.instance(device).getSignImage();
		Rectangle rectangle = new Rectangle(72.0, Conversion.mmToDots(72.0, 70.0), Conversion.mmToDots(72.0, 30.0),
				Conversion.mmToDots(72.0, 70.0), Conversion.mmToDots(72.0, 45.0));
		SignatureContext context = new SignatureContext(new MemoryCacheImageInputStream(new FileInputStream(pdf)),
				new MetaInfoField[] { new SignatureBackgroundImage(signImage) }, 1, rectangle, true);
		BlockingQueue<SignatureResult> results = new ArrayBlockingQueue<SignatureResult>(1);
		signer.startSigning(context, new SignatureListener() {
			public void updateRendering(BufferedImage image) {
				renderings.incrementAndGet();
			}

			public void signatureFinished(SignatureResult result) {
				results.add(result);
			}
		});
		SignatureResult result = results.poll(30, TimeUnit.SECONDS);
		assertNotNull("no result", result);
		return result;
	}

	static boolean inked(BufferedImage image, int x, int y) {
		return (image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF;
	}

	@Test
	public void test1SimpleSignEndsOnTimeoutWithTheStrokes() throws Exception {
		AtomicInteger renderings = new AtomicInteger();
		SignatureResult result = sign(false, renderings);
		assertEquals(SignatureResult.State.DONE, result.getState());
		BufferedImage image = result.getData().getSignatureImage();
		assertTrue(inked(image, 120, 40) && inked(image, 120, 120) && !inked(image, 120, 80));
		assertTrue(renderings.get() > 0);
		assertEquals(6, device.getBioData().getDataFramesEx().length);
		try (PDDocument signed = PDDocument.load(result.getData().getSignedDocumentStream())) {
			assertEquals(1, signed.getSignatureDictionaries().size());
		}
	}

	@Test
	public void test2RepeatKeepsOnlyTheNewStroke() throws Exception {
		SignatureResult result = sign(true, new AtomicInteger());
		assertEquals(SignatureResult.State.DONE, result.getState());
		BufferedImage image = result.getData().getSignatureImage();
		assertTrue(!inked(image, 120, 200) && inked(image, 370, 200));
	}

	@Test
	public void test3CancelEndsAsCancelWithoutDocument() throws Exception {
		SignatureResult result = sign(true, new AtomicInteger());
		assertEquals(SignatureResult.State.CANCEL, result.getState());
		assertEquals(null, result.getData().getSignedDocumentStream());
	}

	@Test
	public void test4ViewerPagesOnAndStartsSigning() throws Exception {
		BlockingQueue<Integer> pages = new ArrayBlockingQueue<Integer>(1);
		SoDeviceConfiguration config = new SoDeviceConfiguration();
		config.setStartSigningCallback(() -> pages.add(((SoDefaultDocumentViewer) device.getDocumentViewer()).getCurrentPage()));
		device.send(new ConfigurationMessage(config));
		device.send(new ApplyDocumentRenderer(new FileInputStream(pdf), true));
		// next stops at the last page
		assertEquals(Integer.valueOf(1), pages.poll(30, TimeUnit.SECONDS));
	}
}
