/*
 * Runs the signing passes on SoWebSignatureManager one after another. Each pass opens the previous
 * pass's file, does one step and saves to the next file: a new signature field with bio data and a
 * bitmap, then the getValueForSOSign exchange, then setTimeStampDll, then a detached CMS signature
 * over the bytes from getValueForAdbSig. The status read with getDocStatus after a pass is handed
 * to the next pass through open, so the passes must run in this order. SoWebSigVerifyManager then
 * reads the stored values back from the last file, and the CMS signature is verified. The other
 * tests check that the verifier answers with false, zero or null for a PDF without a form and for
 * an unsigned field.
 */
package com.so.pdfboxext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Hex;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.util.DateConverter;
import org.apache.pdfbox.util.Matrix;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The passes of pdfsigtestone.unterbrechung_01, each on a new manager, then SoWebSigVerifyManager;
 * then normaldurchlauf's fill of an existing field.
 */
public class SoWebSignatureManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String FIELD = "eSigGesundheitVP11";

	/**
	 * Every pass after the first reopens a saved file on a new manager, names the field it works
	 * on and restores the status the previous pass ended with.
	 */
	private SoWebSignatureManager open(File file, int status) throws Exception {
		SoWebSignatureManager pm = new SoWebSignatureManager();
		assertTrue(pm.openPdfFromFile(file.getPath(), ""));
		pm.setCurrentFieldName(FIELD);
		pm.setDocStatus(status);
		return pm;
	}

	@Test
	public void signsInPassesAndVerifies() throws Exception {
		File[] f = new File[5];
		f[0] = TestFiles.pdf(tmp.getRoot());
		for (int i = 1; i < 5; i++) {
			f[i] = new File(tmp.getRoot(), "50_0" + i + ".pdf");
		}
		byte[] bio = new byte[300];
		for (int i = 0; i < bio.length; i++) {
			// A non-constant byte pattern, so the round trip through getSoBioData would show
			// shifted or truncated data.
			bio[i] = (byte) (i * 7);
		}
		ByteArrayOutputStream bmp = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(60, 20, BufferedImage.TYPE_3BYTE_BGR), "bmp", bmp);
		// the 40-byte header widened to a 124-byte V5 header, pixels at 138, as ImageMagick writes it
		byte[] v5 = new byte[bmp.size() + 84];
		// The first 54 bytes are the 14-byte file header and the 40-byte info header; the pixel
		// rows move to 14 + 124 = 138, and the 84 added header bytes stay zero.
		System.arraycopy(bmp.toByteArray(), 0, v5, 0, 54);
		System.arraycopy(bmp.toByteArray(), 54, v5, 138, bmp.size() - 54);
		// Only the low bytes need changing: the old values 54 and 40 fit in one byte, so the
		// higher bytes of the pixel offset and of the header size are already zero.
		v5[10] = (byte) 138;
		v5[14] = 124;
		byte[] soKey = new byte[512];
		Arrays.fill(soKey, (byte) 'A');

		// new field with image and bio data
		SoWebSignatureManager pm = new SoWebSignatureManager();
		assertTrue(pm.openPdfFromFile(f[0].getPath(), ""));
		pm.setSigFieldReason("My reason");
		pm.setSigFieldLocation("My location");
		pm.setSigFieldContactInfo("My contact information");
		pm.setShowSigSubText(true);
		pm.setSigMisc("Sample Vendor");
		pm.setAdobeContentSize(12000);
		pm.setAlterFieldName("Alternate");
		assertTrue(pm.websignerNewSignatureField(FIELD, 1, 10, 10, 150, 50, new ByteArrayInputStream(bio),
				new ByteArrayInputStream(v5)));
		pm.savePdfasFile(f[1].getPath());
		int status = pm.getDocStatus();
		pm.close();
		try (PDDocument doc = PDDocument.load(f[1])) {
			// The page keeps the "name" widget from TestFiles.pdf and gains the new signature
			// widget.
			assertEquals(2, doc.getPage(0).getAnnotations().size());
			// SigFlags 3 sets the PDF flags SignaturesExist and AppendOnly on the AcroForm, while
			// the field itself carries none.
			assertEquals(3, doc.getDocumentCatalog().getAcroForm().getCOSObject().getInt(COSName.SIG_FLAGS));
			assertNull(doc.getDocumentCatalog().getAcroForm().getField(FIELD).getCOSObject().getItem(COSName.SIG_FLAGS));
		}
		// The raw file is searched as Latin-1 text for the image's color-key mask, whose six 255s
		// make pure white transparent in all three channels.
		assertTrue(new String(Files.readAllBytes(f[1].toPath()), "ISO-8859-1").contains("/Mask [255 255 255 255 255 255]"));

		// SO value
		pm = open(f[1], status);
		byte[] soValue = pm.getValueForSOSign();
		assertNotNull(soValue);
		assertTrue(pm.setValueForSOSign(soKey));
		pm.savePdfasFile(f[2].getPath());
		status = pm.getDocStatus();
		pm.close();

		// timestamp
		pm = open(f[2], status);
		assertTrue(pm.setTimeStampDll());
		pm.savePdfasFile(f[3].getPath());
		status = pm.getDocStatus();
		pm.close();

		// PKCS#7 over the Adobe byte range
		KeyPair keys = TestFiles.keys();
		X509Certificate cert = TestFiles.certificate(keys);
		pm = open(f[3], status);
		byte[] ad = pm.getValueForAdbSig();
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()), cert));
		gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		// With encapsulate false the CMS structure is detached: it holds the signature but not ad,
		// which the verifier has to supply again.
		byte[] pkcs7 = gen.generate(new CMSProcessableByteArray(ad), false).getEncoded();
		// The container is handed over as the ASCII bytes of its hex encoding.
		assertTrue(pm.setValueForAdbSig(Hex.encodeHexString(pkcs7).getBytes()));
		pm.savePdfasFile(f[4].getPath());
		pm.close();

		SoWebSigVerifyManager v = new SoWebSigVerifyManager();
		assertTrue(v.loadPdfFromFile(f[4].getPath(), null));
		assertEquals(1, v.getSignCount());
		assertEquals("Alternate", v.getSignFieldAlternateName(FIELD));
		assertEquals("My reason", v.getSigReason(FIELD));
		assertEquals("My location", v.getSigLocation(FIELD));
		assertEquals("My contact information", v.getSigContactInfo(FIELD));
		assertEquals("Sample Vendor", v.getBiproSigMisc(FIELD));
		assertTrue(v.getBiproShowSigSubText(FIELD));
		assertArrayEquals(bio, v.getSoBioData(FIELD));
		assertArrayEquals(soKey, v.getSoBioKey(FIELD));
		assertNotNull(DateConverter.toCalendar(v.getSignDate(FIELD)));
		assertArrayEquals(soValue, v.getSoPdfContent(FIELD));
		byte[] content = v.getAdobePdfContent(FIELD);
		// The verifier must extract exactly the bytes the manager gave out for signing, or the
		// detached signature would not verify.
		assertArrayEquals(ad, content);
		int[] range = v.getByteRange(FIELD);
		assertEquals(f[4].length(), range[2] + range[3]);
		// The gap between the two ranges is the /Contents string reserved by
		// setAdobeContentSize(12000): its 12000 characters plus the opening and closing
		// delimiters.
		assertEquals(12002, range[2] - range[1]);

		CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(content),
				ContentInfo.getInstance(new ASN1InputStream(v.getAdobePKCSContainer(FIELD)).readObject()));
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
		v.close();

		// an existing field with the integer /Rect [100 100 250 150] on a page rotated by 90
		pm = new SoWebSignatureManager();
		// This part uses the form fixture instead of the pass files; its sig field is 150 by 50 on
		// a page turned by 90 degrees.
		assertTrue(pm.openPdfFromFile(TestFiles.form(tmp.getRoot()).getPath(), ""));
		assertTrue(pm.websignerFillSignatureField("sig", new ByteArrayInputStream(bio), new ByteArrayInputStream(v5)));
		pm.savePdfasFile(f[1].getPath());
		pm.close();
		try (PDDocument doc = PDDocument.load(f[1])) {
			PDAppearanceStream ap = doc.getDocumentCatalog().getAcroForm().getField("sig").getWidgets().get(0)
					.getNormalAppearanceStream();
			assertEquals(new PDRectangle(0, 0, 150, 50).toString(), ap.getBBox().toString());
			PDFormXObject n0 = (PDFormXObject) ((PDFormXObject) ap.getResources().getXObject(COSName.FRM)).getResources()
					.getXObject(COSName.getPDFName("n0"));
			// The matrix (0, 1, -1, 0, 150, 0) maps (x, y) to (150 - y, x): a quarter turn
			// followed by a shift of 150, the box's width.
			assertEquals(new Matrix(0, 1, -1, 0, 150, 0), n0.getMatrix());
		}
	}

	@Test
	public void verifyReadsAPdfWithoutForm() throws Exception {
		File plain = new File(tmp.getRoot(), "plain.pdf");
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(plain);
		}
		SoWebSigVerifyManager v = new SoWebSigVerifyManager();
		assertTrue(v.loadPdfFromFile(plain.getPath(), null));
		// A PDF without an AcroForm has to load and answer with zero, false and null rather than
		// throw.
		assertEquals(0, v.getSignCount());
		assertFalse(v.isFullSign(FIELD));
		assertNull(v.getSigReason(FIELD));
		v.close();
	}

	@Test
	public void verifyReadsAnUnsignedField() throws Exception {
		SoWebSigVerifyManager v = new SoWebSigVerifyManager();
		assertTrue(v.loadPdfFromFile(TestFiles.form(tmp.getRoot()).getPath(), null));
		assertFalse(v.isFullSign("sig"));
		assertNull(v.getSoBioData("sig"));
		assertNull(v.getSigReason("sig"));
		assertNull(v.getByteRange("sig"));
		assertNull(v.getAdobePdfContent("sig"));
		v.close();
	}
}
