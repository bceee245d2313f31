/*
 * Tests certificate signing without a pad. makeInput builds a key pair, a self-signed certificate,
 * a PKCS#12 store, a one-page PDF and a red PNG once. Each test then calls sign() with a password
 * and a stamp, and inspects the SignatureResult its listener received. A good run must place the
 * field and the stamp correctly and carry a CMS signature that verifies with the generated
 * certificate. A wrong password or an undecodable stamp must end as FAILED.
 */
package com.dallavo.opensignatureapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dallavo.opensignatureapi.helpers.SimpleCertificateSigner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zalmero.sign.SignatureListener;
import org.zalmero.sign.SignatureResult;

/**
 * SimpleCertificateSigner, the library call: a PDF signed on the headless device with a PKCS#12 key
 * and a PNG stamp, then close().
 */
public class CertificateSigningTest {

	static X509Certificate certificate;
	static byte[] pdf, stamp, pkcs12;

	/** A self-signed certificate of the keys. */
	static X509Certificate certificate(KeyPair keys) throws Exception {
		// Subject and issuer are one name, so the certificate is self-signed: serial 1, valid for
		// 86400000 ms (one day) from now. SignatureServiceProviderTest reuses this helper.
		X500Name name = new X500Name("CN=Signer");
		Date now = new Date();
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now,
				new Date(now.getTime() + 86400000L), name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
	}

	@BeforeClass
	public static void makeInput() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		certificate = certificate(keys);
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading with nulls creates an empty store; setKeyEntry on an unloaded store throws
		// KeyStoreException.
		store.load(null, null);
		// sign() passes this alias, and wrongPasswordFails works by passing a password other than
		// the one set here.
		store.setKeyEntry("signer", keys.getPrivate(), "secret".toCharArray(), new Certificate[] { certificate });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.store(out, "secret".toCharArray());
		pkcs12 = out.toByteArray();
		// One buffer serves all three outputs; toByteArray returns a copy, so resetting the buffer
		// leaves pkcs12 intact.
		out.reset();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage(PDRectangle.LETTER));
			doc.save(out);
		}
		pdf = out.toByteArray();
		BufferedImage image = new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.RED);
		graphics.fillRect(0, 0, 300, 100);
		out.reset();
		ImageIO.write(image, "png", out);
		stamp = out.toByteArray();
	}

	/** Signs at 20 mm, 20 mm and closes the signer (a FinalizeMessage to the headless device). */
	static SignatureResult sign(String password, byte[] stamp) throws Exception {
		SimpleCertificateSigner signer = new SimpleCertificateSigner();
		signer.setCertificatePassword(password);
		signer.setCertificateAlias("signer");
		BlockingQueue<SignatureResult> results = new ArrayBlockingQueue<SignatureResult>(1);
		signer.signDocument(20, 20, new ByteArrayInputStream(pdf), new ByteArrayInputStream(stamp), new ByteArrayInputStream(pkcs12),
				new SignatureListener() {
					public void updateRendering(BufferedImage image) {
					}

					public void signatureFinished(SignatureResult result) {
						results.add(result);
					}
				});
		// Waits at most 30 seconds for the listener, which may run on another thread; null means
		// no result arrived.
		SignatureResult result = results.poll(30, TimeUnit.SECONDS);
		signer.close();
		return result;
	}

	@Test
	public void signsWithTheCertificateAndShowsTheStamp() throws Exception {
		SignatureResult result = sign("secret", stamp);
		assertEquals(SignatureResult.State.DONE, result.getState());
		byte[] signed = IOUtils.toByteArray(result.getData().getSignedDocumentStream());
		try (PDDocument doc = PDDocument.load(signed)) {
			PDSignatureField field = (PDSignatureField) doc.getDocumentCatalog().getAcroForm().getFields().get(0);
			// the field is 20 mm (56.7 pt) from the left and the top of the page, the red stamp inside
			PDRectangle area = field.getWidgets().get(0).getRectangle();
			// 20 mm is 20 / 25.4 x 72 = 56.69 points. PDF y grows upward on the 792-point LETTER
			// page, so 20 mm from the top is an upper-right y near 735.3. The tolerance is one
			// point.
			assertEquals(56.7, area.getLowerLeftX(), 1);
			assertEquals(792 - 56.7, area.getUpperRightY(), 1);
			BufferedImage page = new PDFRenderer(doc).renderImage(0);
			// renderImage at its default scale gives one pixel per point, and image rows run
			// downward. So 792 - upper-right y + half the height is the field's centre row. Alpha
			// is masked off before the comparison with red.
			assertEquals(0xFF0000, page.getRGB((int) (area.getLowerLeftX() + area.getWidth() / 2), (int) (792 - area.getUpperRightY() + area.getHeight() / 2)) & 0xFFFFFF);
			PDSignature signature = field.getSignature();
			// getSignedContent returns the bytes the ByteRange covers and getContents returns the
			// CMS blob. The first signer verifying against the generated certificate proves that
			// the PKCS#12 key made the signature.
			SignerInformation signer = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(signed)), signature.getContents(signed))
					.getSignerInfos().getSigners().iterator().next();
			assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
		}
	}

	@Test
	public void wrongPasswordFails() throws Exception {
		SignatureResult result = sign("wrong", stamp);
		assertEquals(SignatureResult.State.FAILED, result.getState());
		// The result's data exists even on failure; only its document stream is null.
		assertNull(result.getData().getSignedDocumentStream());
	}

	/** A stamp in a format that no image reader knows. */
	@Test
	public void unreadableStampFails() throws Exception {
		// The only input that differs from the passing test is the stamp.
		assertEquals(SignatureResult.State.FAILED, sign("secret", "no image".getBytes("US-ASCII")).getState());
	}
}
