package com.so.pdfsigtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Hex;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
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

import com.so.pdfboxext.SoWebSigVerifyManager;
import com.so.pdfboxext.SoWebSignatureManager;
import com.so.pdfboxext.signature.CMSProcessableInputStream;

/**
 * pdfsigtestone.main: unterbrechung_01(1) and (2), four passes each on a new manager, the second
 * call adding page 2's field to the file the first call signed.
 */
public class PdfsigtestoneTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private KeyPair keys;
	private X509Certificate cert;
	private byte[] bmp;

	private SoWebSignatureManager open(File file, String field, int status) throws Exception {
		SoWebSignatureManager pm = new SoWebSignatureManager();
		assertTrue(pm.openPdfFromFile(file.getPath(), ""));
		pm.setCurrentFieldName(field);
		pm.setDocStatus(status);
		return pm;
	}

	/** One unterbrechung_01(page) on pdf; returns the SO value of pass 2. */
	private byte[] unterbrechung(File pdf, int page) throws Exception {
		String field = "eSigGesundheitVP1" + page;
		File out = tmp.newFile();
		SoWebSignatureManager pm = new SoWebSignatureManager();
		assertTrue(pm.openPdfFromFile(pdf.getPath(), ""));
		pm.setSigFieldReason("My reason");
		pm.setAdobeContentSize(12000);
		assertTrue(pm.websignerNewSignatureField(field, page, 10, 10, 150, 50,
				new ByteArrayInputStream(new byte[] { 1, 2, 3 }), new ByteArrayInputStream(bmp)));
		pm.savePdfasFile(out.getPath());
		int status = pm.getDocStatus();
		pm.close();

		pm = open(out, field, status);
		byte[] so = pm.getValueForSOSign();
		assertTrue(pm.setValueForSOSign("123456789ABCDEF0".getBytes()));
		pm.savePdfasFile(out.getPath());
		status = pm.getDocStatus();
		pm.close();

		pm = open(out, field, status);
		assertTrue(pm.setTimeStampDll());
		pm.savePdfasFile(out.getPath());
		status = pm.getDocStatus();
		pm.close();

		// PKCS#7 as javaPKCS7 builds it: SHA256withRSA straight over the bytes, no signed attributes
		pm = open(out, field, status);
		byte[] ad = pm.getValueForAdbSig();
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setDirectSignature(true).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()), cert));
		byte[] pkcs7 = gen.generate(new CMSProcessableInputStream(new ByteArrayInputStream(ad)), false).getEncoded();
		assertTrue(pm.setValueForAdbSig(Hex.encodeHexString(pkcs7).getBytes()));
		pm.savePdfasFile(pdf.getPath());
		pm.close();
		return so;
	}

	@Test
	public void signsPageOneThenPageTwo() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		keys = kpg.generateKeyPair();
		X500Name name = new X500Name("CN=Vendor Test");
		cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(150, 50, BufferedImage.TYPE_3BYTE_BGR), "bmp", image);
		bmp = image.toByteArray();
		File pdf = tmp.newFile("50.pdf");
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.addPage(new PDPage());
			doc.save(pdf);
		}

		SoWebSignatureManager pm = new SoWebSignatureManager();
		assertTrue(pm.openPdfFromFile(pdf.getPath(), ""));
		try {
			pm.websignerNewSignatureField("page3", 3, 10, 10, 150, 50, new ByteArrayInputStream(new byte[1]),
					new ByteArrayInputStream(bmp));
			fail();
		} catch (IllegalStateException e) {
			assertEquals("Page out of range", e.getMessage());
		}
		pm.close();

		byte[][] so = { unterbrechung(pdf, 1), unterbrechung(pdf, 2) };

		try (PDDocument doc = PDDocument.load(pdf)) {
			assertEquals(2, doc.getSignatureDictionaries().size());
		}
		SoWebSigVerifyManager v = new SoWebSigVerifyManager();
		assertTrue(v.loadPdfFromFile(pdf.getPath(), null));
		for (int page = 1; page <= 2; page++) {
			String field = "eSigGesundheitVP1" + page;
			assertEquals("My reason", v.getSigReason(field));
			assertArrayEquals("123456789ABCDEF0".getBytes(), java.util.Arrays.copyOf(v.getSoBioKey(field), 16));
			assertArrayEquals(so[page - 1], v.getSoPdfContent(field));
			CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(v.getAdobePdfContent(field)),
					v.getAdobePKCSContainer(field));
			SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
			assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
		}
		v.close();
	}
}
