/*
 * Sends each device message type to one device through SigningDevice.send and checks its visible
 * effect. These are the display file after an image upload, the sample count of signings after
 * reset and soft reset, the replies handed to callbacks, and the provider's initialized flag after
 * finalize. Each signing takes the next scripted stroke, so the tests run in name order and build
 * on one another. The last two tests check that an interrupted native upload throws IOException
 * and that four product ids in an identifier count as generation 13.
 */
package com.dallavo.opensignatureapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dallavo.opensignatureapi.device.SoDeviceConfiguration;
import com.dallavo.opensignatureapi.device.SoSigningDevice;
import com.dallavo.opensignatureapi.device.messages.CertificateMessage;
import com.dallavo.opensignatureapi.device.messages.ConfigurationMessage;
import com.dallavo.opensignatureapi.device.messages.FinalizeMessage;
import com.dallavo.opensignatureapi.device.messages.GetBioDataMessage;
import com.dallavo.opensignatureapi.device.messages.GetBioDataMessageReply;
import com.dallavo.opensignatureapi.device.messages.GetSignatureImageBgMessage;
import com.dallavo.opensignatureapi.device.messages.GetSignatureImageBgMessageReply;
import com.dallavo.opensignatureapi.device.messages.ImageUploadMessage;
import com.dallavo.opensignatureapi.device.messages.ResetMessage;
import com.dallavo.opensignatureapi.device.messages.SoftResetMessage;
import com.dallavo.opensignatureapi.device.nat.NativeDevice;
import com.dallavo.opensignatureapi.device.nat.SoHidDevice;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;
import org.zalmero.sign.BaseMessage;
import org.zalmero.sign.MetaInfoField;
import org.zalmero.sign.Rectangle;
import org.zalmero.sign.SignatureContext;
import org.zalmero.sign.SignatureListener;
import org.zalmero.sign.SignatureResult;
import org.zalmero.sign.SigningDevice;

/**
 * The device messages sent to the pad stand-in through SigningDevice.send, each reaching its handler,
 * between signings: one stroke a signing, in the order of the tests. Then an image upload cut short,
 * and generation 13 told by the product id in a device's identifier.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceMessagesTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The tests count each pen line as one sample. The first stroke's three lines give 3, the
	 * second's four lines give 4 after the reset, and the third's two lines give 2 after the soft
	 * reset.
	 */
	static final String SCRIPT = String.join("\n", "pen 40 40 500", "pen 200 40 500", "pen 200 40 0", "wait 1500",
			"pen 40 80 500", "pen 120 80 500", "pen 200 80 500", "pen 200 80 0", "wait 1500",
			"pen 40 120 500", "pen 200 120 0");

	static File display;
	static SoSigningDevice pad;

	@BeforeClass
	public static void findPad() throws Exception {
		File script = folder.newFile("pad.script");
		Files.write(script.toPath(), SCRIPT.getBytes("US-ASCII"));
		System.setProperty("pad.script", script.getPath());
		// Kept so that test1 can read back what the image upload wrote.
		display = new File(folder.getRoot(), "pad.png");
		System.setProperty("pad.display", display.getPath());
		// Every listed device is cast, and the last one is kept as the pad for all tests.
		for (SigningDevice device : new NativeServiceProvider().getSigningDevices())
			pad = (SoSigningDevice) device;
		SoDeviceConfiguration config = new SoDeviceConfiguration();
		config.setSigningTimeout(500);
		config.setShowButtonsDuringSignature(false);
		pad.send(new ConfigurationMessage(config));
		// The device keeps the very object it was sent, not a copy.
		assertSame(config, pad.getConfiguration());
	}

	@AfterClass
	public static void closePad() {
		pad.close();
	}

	/** Signs without a document; returns the number of pen samples. */
	static int sign() throws Exception {
		BlockingQueue<SignatureResult> results = new ArrayBlockingQueue<SignatureResult>(1);
		// The null is cast to pick SignatureContext's InputStream constructor; this signing has no
		// document and no meta fields.
		pad.getSigner().startSigning(new SignatureContext((InputStream) null, new MetaInfoField[0], 0, new Rectangle(72, 0, 0, 72, 72), true),
				new SignatureListener() {
					public void updateRendering(BufferedImage image) {
					}

					public void signatureFinished(SignatureResult result) {
						results.add(result);
					}
				});
		SignatureResult result = results.poll(30, TimeUnit.SECONDS);
		assertNotNull("no result", result);
		assertEquals(SignatureResult.State.DONE, result.getState());
		// Read after the result arrives, so the count covers the stroke just signed. The expected
		// 3, 4 and 2 show that earlier strokes are not kept.
		return pad.getBioData().getDataFramesEx().length;
	}

	@Test
	public void test1UploadSignAndReplies() throws Exception {
		BufferedImage image = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.RED);
		graphics.fillRect(0, 0, 100, 50);
		pad.send(new ImageUploadMessage(image));
		// Read straight after send, so the upload must be on the display file by then; (10, 10)
		// lies inside the red area.
		assertEquals(0xFF0000, ImageIO.read(display).getRGB(10, 10) & 0xFFFFFF);
		assertEquals(3, sign());
		List<BaseMessage> replies = new ArrayList<BaseMessage>();
		// The replies are indexed 0 and 1 right after, so both callbacks must run before send
		// returns, and in send order.
		pad.send(new GetBioDataMessage((message, reply) -> replies.add(reply)));
		pad.send(new GetSignatureImageBgMessage((message, reply) -> replies.add(reply)));
		assertSame(pad.getBioData(), ((GetBioDataMessageReply) replies.get(0)).getBioData());
		BufferedImage background = ((GetSignatureImageBgMessageReply) replies.get(1)).getBackgroundImage();
		assertEquals(480, background.getWidth());
		assertEquals(272, background.getHeight());
	}

	@Test
	public void test2SignsAgainAfterResetAndSoftReset() throws Exception {
		pad.send(new ResetMessage());
		assertEquals(4, sign());
		pad.send(new SoftResetMessage());
		assertEquals(2, sign());
	}

	@Test
	public void test3CertificateAndFinalize() {
		// the library bridge reads the certificate; a stream without one is taken all the same
		pad.send(new CertificateMessage(new ByteArrayInputStream("no certificate".getBytes())));
		// finalizing the libraries leaves the provider to be initialized anew
		SoSignatureServiceProvider.setInitialized(true);
		pad.send(new FinalizeMessage());
		assertFalse(SoSignatureServiceProvider.isInitialized());
	}

	@Test
	public void test4UploadCutShortIsNotTakenAsDone() throws Exception {
		BufferedImage image = new BufferedImage(480, 272, BufferedImage.TYPE_INT_RGB);
		// A fixed seed makes the noisy image the same on each run.
		Random noise = new Random(4);
		for (int x = 0; x < 480; x++)
			for (int y = 0; y < 272; y++)
				image.setRGB(x, y, noise.nextInt());
		// the uploading thread is interrupted while it waits for the chunks
		Thread uploader = Thread.currentThread();
		AtomicBoolean uploading = new AtomicBoolean(true);
		// Spins until the test thread is WAITING, which the test takes as the upload waiting for
		// its chunks, then interrupts it. The flag ends the spin without an interrupt if the
		// upload returns first.
		Thread interrupter = new Thread(() -> {
			while (uploading.get() && uploader.getState() != Thread.State.WAITING)
				Thread.onSpinWait();
			if (uploading.get())
				uploader.interrupt();
		});
		interrupter.start();
		try {
			((NativeDevice) pad).uploadImage(SoHidDevice.ImageType.Bmp_PdfPage, image, 1, 16, null);
			fail("an upload cut short ends without an error");
		} catch (IOException expected) {
		} finally {
			uploading.set(false);
			// Clears any interrupt left on the test thread. Otherwise join could throw
			// InterruptedException, and later tests would start interrupted.
			Thread.interrupted();
			interrupter.join();
		}
	}

	@Test
	public void test5Generation13FromTheProductIdInTheIdentifier() {
		// Only the product id varies; each of the four must report generation 13.
		for (String productId : new String[] { "0d01", "0de1", "0df1", "0d02" })
			assertTrue(productId, new SoSigningDevice("hid/22c9/" + productId + "/0").isGeneration(SoSigningDevice.GEN13));
	}
}
