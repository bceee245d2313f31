package com.dallavo.opensignatureapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dallavo.opensignatureapi.bridge.LibraryBridge;
import com.dallavo.opensignatureapi.bridge.NativeBridge;
import com.dallavo.opensignatureapi.device.SoDeviceConfiguration;
import com.dallavo.opensignatureapi.device.SoSigningDevice;
import com.dallavo.opensignatureapi.device.messages.ConfigurationMessage;
import com.dallavo.opensignatureapi.device.nat.NativeDevice;
import com.dallavo.opensignatureapi.helpers.Conversion;
import com.dallavo.opensignatureapi.renderer.NativeDocumentRenderer;
import com.dallavo.opensignatureapi.signer.meta.SignatureBackgroundImage;
import com.so.pdfboxext.SoWebSigVerifyManager;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;
import org.zalmero.sign.ApplyDocumentRenderer;
import org.zalmero.sign.DocumentRenderer;
import org.zalmero.sign.DocumentRendererListener;
import org.zalmero.sign.MetaInfoField;
import org.zalmero.sign.Rectangle;
import org.zalmero.sign.SignatureContext;
import org.zalmero.sign.SignatureListener;
import org.zalmero.sign.SignatureResult;
import org.zalmero.sign.Signer;
import org.zalmero.sign.SigningDevice;

/**
 * SimpleSign's sequence (provider, pad on HID interface 0, signer, configuration, document renderer,
 * startSigning, signatureFinished) in its three modes against the pad stand-in, and the rules of
 * SoDefaultSignTask and the document viewer. One pad plays one script, scene after scene, in the
 * order of the tests.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PadSigningTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static final String SCRIPT = String.join("\n",
			// 1: no pen for longer than the timeout (the wait counts from the pad's start), then two strokes,
			// no buttons: signing waits for the pen and ends on the timeout
			"wait 3000", "pen 40 40 500", "pen 200 40 500", "pen 200 40 0", "pen 40 120 500", "pen 200 120 500", "pen 200 120 0",
			// 2: a caller's document browsed to its third page, time to redraw it and apply the next one
			"button next", "button next", "wait 2000",
			// document view: next twice on two pages, prev twice, zoom in, zoom out twice, start, a stroke in the field, ok
			"button next", "button next", "button prev", "button prev", "button zoomin", "button zoomout", "button zoomout",
			"button start", "pen 150 120 500", "pen 330 130 500", "pen 330 130 0", "wait 300", "button ok", "wait 1000",
			// 3: signing in the document: a stroke, repeat, a new stroke, ok
			"pen 100 40 500", "pen 380 40 500", "pen 380 40 0", "button repeat", "wait 1500",
			"pen 150 200 500", "pen 330 200 500", "pen 330 200 0", "wait 300", "button ok", "wait 1000",
			// 4: a stroke, cancel
			"pen 100 40 500", "pen 380 40 500", "pen 380 40 0", "button cancel");

	/** SimpleSign's field: 70 mm x 45 mm at 70 mm / 30 mm, in points. */
	static final Rectangle RECTANGLE = new Rectangle(72.0, Conversion.mmToDots(72.0, 70.0), Conversion.mmToDots(72.0, 30.0),
			Conversion.mmToDots(72.0, 70.0), Conversion.mmToDots(72.0, 45.0));

	static File pdf;
	static SoSigningDevice device;
	static Signer signer;
	static X509Certificate padCertificate;
	static AtomicInteger renderings = new AtomicInteger();

	@BeforeClass
	public static void findPad() throws Exception {
		File script = folder.newFile("pad.script");
		Files.write(script.toPath(), SCRIPT.getBytes("US-ASCII"));
		System.setProperty("pad.script", script.getPath());
		System.setProperty("pad.display", folder.newFile("pad.png").getPath());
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
		// the certificate the pad hands out (copy data id 3)
		padCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(new NativeBridge(device.getIdentifier()) {
			byte[] certificate() throws IOException {
				return copyData(HID_COPYDATA_ID_CERTIFICATE);
			}
		}.certificate()));
	}

	@AfterClass
	public static void closePad() {
		device.close();
	}

	/**
	 * SimpleSign's main in a mode ("", "docsign" or "docview", which shows the given renderer and
	 * signs from the pad's start button); waits for the result.
	 */
	static SignatureResult simpleSign(String mode, DocumentRenderer viewed) throws Exception {
		boolean doc = !mode.isEmpty(), docview = mode.equals("docview");
		BlockingQueue<SignatureResult> results = new ArrayBlockingQueue<SignatureResult>(1);
		SoDeviceConfiguration config = new SoDeviceConfiguration();
		config.setPadmodeAfterSigning(2);
		config.setEmulationMode(false);
		config.setSigningTimeout(500);
		if (docview)
			config.setStartSigningCallback(() -> startSigning(doc, results));
		config.setShowButtonsDuringSignature(doc);
		device.send(new ConfigurationMessage(config));
		if (doc)
			device.send(docview ? new ApplyDocumentRenderer(viewed) : new ApplyDocumentRenderer(new FileInputStream(pdf), false));
		if (!docview)
			startSigning(doc, results);
		SignatureResult result = results.poll(30, TimeUnit.SECONDS);
		assertNotNull("no result", result);
		return result;
	}

	/** SimpleSign's startSigning: the pad's sign image unless a document is shown, the first page. */
	static void startSigning(boolean doc, BlockingQueue<SignatureResult> results) {
		try {
			MetaInfoField[] meta = doc ? new MetaInfoField[0] : new MetaInfoField[] { new SignatureBackgroundImage(LibraryBridge.instance(device).getSignImage()) };
			signer.startSigning(new SignatureContext(new MemoryCacheImageInputStream(new FileInputStream(pdf)), meta, 0, RECTANGLE, true), new SignatureListener() {
				public void updateRendering(BufferedImage image) {
					renderings.incrementAndGet();
				}

				public void signatureFinished(SignatureResult result) {
					results.add(result);
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static boolean inked(BufferedImage image, int x, int y) {
		return (image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF;
	}

	/**
	 * The signed PDF has one signature field, on the first page at SimpleSign's rectangle; its PKCS#7
	 * verifies over the ByteRange bytes with the pad's certificate, and it carries the bio data.
	 */
	static void assertSigned(SignatureResult result) throws Exception {
		File signed = folder.newFile();
		Files.copy(result.getData().getSignedDocumentStream(), signed.toPath(), StandardCopyOption.REPLACE_EXISTING);
		try (PDDocument doc = PDDocument.load(signed)) {
			assertEquals(1, doc.getSignatureDictionaries().size());
			assertEquals(0, doc.getPage(1).getAnnotations().size());
			PDRectangle field = doc.getPage(0).getAnnotations().get(0).getRectangle();
			assertEquals(RECTANGLE.getX(), field.getLowerLeftX(), 1);
			assertEquals(RECTANGLE.getY(), doc.getPage(0).getMediaBox().getHeight() - field.getUpperRightY(), 1);
			assertEquals(RECTANGLE.getWidth(), field.getWidth(), 1);
			assertEquals(RECTANGLE.getHeight(), field.getHeight(), 1);
		}
		SoWebSigVerifyManager verify = new SoWebSigVerifyManager();
		assertTrue(verify.loadPdfFromFile(signed.getPath(), null));
		String name = verify.getSignName(0);
		assertEquals(1, verify.getSignCount());
		// the bio data gives back each value whole, the pressure 500 too
		DataInputStream bio = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(verify.getSoBioData(name))));
		for (int value : device.getBioData().getBioDataArray())
			assertEquals(value, bio.readInt());
		assertEquals(-1, bio.read());
		CMSSignedData pkcs7 = new CMSSignedData(new CMSProcessableByteArray(verify.getAdobePdfContent(name)),
				ContentInfo.getInstance(new ASN1InputStream(verify.getAdobePKCSContainer(name)).readObject()));
		assertTrue(pkcs7.getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(padCertificate)));
		verify.close();
	}

	@Test
	public void test1SimpleSignEndsOnTimeoutWithTheStrokes() throws Exception {
		assertEquals("1.00", device.getInfo(new Locale("de")).getFirmwareVersion().toString());
		SignatureResult result = simpleSign("", null);
		assertEquals(SignatureResult.State.DONE, result.getState());
		BufferedImage image = result.getData().getSignatureImage();
		assertTrue(inked(image, 120, 40) && inked(image, 120, 120) && !inked(image, 120, 80));
		assertTrue(renderings.get() > 0);
		assertEquals(6, device.getBioData().getDataFramesEx().length);
		assertSigned(result);
	}

	@Test
	public void test2DocviewFollowsTheButtonsAndSignsAfterStart() throws Exception {
		// page and zoom (percent of the page width) of each rendering
		List<String> rendered = new CopyOnWriteArrayList<String>();
		DocumentRenderer renderer = new NativeDocumentRenderer(new FileInputStream(pdf)) {
			@Override
			public void render(int page, Rectangle region, Graphics2D target) {
				rendered.add(page + "@" + Math.round(getPageSize(page).getWidth() * 100 / region.getWidth()));
				super.render(page, region, target);
			}
		};
		// a caller's three pages in one colour, on its last page: a new colour reaches the pad, and the
		// next document starts on its first page
		Color[] colour = { Color.RED };
		List<DocumentRendererListener> listeners = new CopyOnWriteArrayList<DocumentRendererListener>();
		List<Integer> pages = new CopyOnWriteArrayList<Integer>();
		device.send(new ApplyDocumentRenderer(new DocumentRenderer() {
			public org.zalmero.sign.Dimension getPageSize(int page) {
				return new org.zalmero.sign.Dimension(72, 612, 792);
			}

			public int getTotalPageCount() {
				return 3;
			}

			public void render(int page, Rectangle region, Graphics2D target) {
				pages.add(page);
				target.setColor(colour[0]);
				target.fillRect(0, 0, 612, 792);
			}

			public void addListener(DocumentRendererListener listener) {
				listeners.add(listener);
			}

			public void removeListener(DocumentRendererListener listener) {
				listeners.remove(listener);
			}
		}));
		for (int wait = 0; wait < 300 && !pages.equals(Arrays.asList(0, 1, 2)); wait++)
			Thread.sleep(100);
		// the third page reaches the pad before its colour changes
		Thread.sleep(500);
		colour[0] = Color.GREEN;
		for (DocumentRendererListener listener : listeners)
			listener.pageContentsChanged(new DocumentRendererListener.PageContentsChangedEvent(2));
		assertEquals(Color.GREEN.getRGB(), ImageIO.read(new File(System.getProperty("pad.display"))).getRGB(240, 136));
		SignatureResult result = simpleSign("docview", renderer);
		assertEquals(SignatureResult.State.DONE, result.getState());
		// next stops at the last page, prev at the first, zoom out at the whole page; then the field's region
		assertEquals(Arrays.asList("0@100", "1@100", "1@100", "0@100", "0@100", "0@150", "0@100", "0@100"), rendered.subList(0, 8));
		assertTrue(rendered.size() == 9 && rendered.get(8).startsWith("0@"));
		assertSigned(result);
	}

	@Test
	public void test3DocsignRepeatKeepsOnlyTheNewStroke() throws Exception {
		SignatureResult result = simpleSign("docsign", null);
		assertEquals(SignatureResult.State.DONE, result.getState());
		BufferedImage image = result.getData().getSignatureImage();
		// the field's ink bitmap starts at its left edge on the pad (x 64)
		assertTrue(!inked(image, 136, 40) && inked(image, 136, 200));
		assertEquals(3, device.getBioData().getDataFramesEx().length);
		assertSigned(result);
	}

	@Test
	public void test4CancelEndsAsCancelWithoutDocument() throws Exception {
		SignatureResult result = simpleSign("docsign", null);
		assertEquals(SignatureResult.State.CANCEL, result.getState());
		assertEquals(null, result.getData().getSignedDocumentStream());
	}

	/** A document that cannot be read (its stream already closed) fails at once: the pad is not asked to sign. */
	@Test
	public void test5UnreadableDocumentFails() throws Exception {
		FileInputStream closed = new FileInputStream(pdf);
		closed.close();
		BlockingQueue<SignatureResult> results = new ArrayBlockingQueue<SignatureResult>(1);
		signer.startSigning(new SignatureContext(new MemoryCacheImageInputStream(closed), new MetaInfoField[0], 0, RECTANGLE, true), new SignatureListener() {
			public void updateRendering(BufferedImage image) {
			}

			public void signatureFinished(SignatureResult result) {
				results.add(result);
			}
		});
		SignatureResult result = results.poll(30, TimeUnit.SECONDS);
		assertNotNull("no result", result);
		assertEquals(SignatureResult.State.FAILED, result.getState());
	}
}
