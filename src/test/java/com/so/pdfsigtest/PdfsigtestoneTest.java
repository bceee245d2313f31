/*
 * Builds a throwaway fixture for pdfsigtestone in its hard-coded folder: an RSA key with a one-day
 * self-signed certificate saved as PEM files, a blank BMP, a three-byte biodata file and a blank
 * two-page 50.pdf. It then runs the program with stdout captured. Afterwards it reopens the PDF
 * with SoWebSigVerifyManager and checks each field's CMS signature against that certificate, and
 * the finally block removes the folder tree it created.
 */
package com.so.pdfsigtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Assume;
import org.junit.Test;

import com.so.pdfboxext.SoWebSigVerifyManager;

/**
 * pdfsigtestone on the files it reads from its fixed folder (made here, removed afterwards):
 * unterbrechung_01(3) refuses page 3 of the two-page 50.pdf; main signs page 1, then adds page 2's
 * field to the file it signed, each signature made by javaPKCS7.
 */
public class PdfsigtestoneTest {

	private static final File HOME = new File("/home/user/IdeaProjects1/SoPdfBoxExtLib");

	@Test
	public void refusesPageThreeThenSignsPageOneAndPageTwo() throws Exception {
		// a user's own files for pdfsigtestone stay untouched
		Assume.assumeFalse(HOME.exists());
		// Walks up to the highest missing ancestor of HOME, so deleting it later removes exactly
		// what mkdirs creates; e.g. if only /home/user exists, top becomes
		// /home/user/IdeaProjects1.
		File top = HOME;
		while (!top.getParentFile().exists()) {
			top = top.getParentFile();
		}
		File dir = new File(HOME, "testpdf");
		File pdf = new File(dir, "50.pdf");
		PrintStream stdout = System.out;
		try {
			// Must return true, because HOME was just found absent and so every folder down to
			// testpdf is new.
			assertTrue(dir.mkdirs());
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);
			KeyPair keys = kpg.generateKeyPair();
			X500Name name = new X500Name("CN=Vendor Test");
			// Self-signed (issuer equals subject), serial 1, valid from now for 86,400,000 ms,
			// which is one day.
			X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
					BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
			try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(new File(HOME, "private1_vendor_test.txt")))) {
				w.writeObject(keys.getPrivate());
			}
			try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(new File(HOME, "public1_vendor_test.pem")))) {
				w.writeObject(cert);
			}
			ImageIO.write(new BufferedImage(150, 50, BufferedImage.TYPE_3BYTE_BGR), "bmp", new File(dir, "signature.bmp"));
			Files.write(new File(dir, "testbiodate2.dat").toPath(), new byte[] { 1, 2, 3 });
			try (PDDocument doc = new PDDocument()) {
				doc.addPage(new PDPage());
				doc.addPage(new PDPage());
				doc.save(pdf);
			}

			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			// Autoflush puts every println in the buffer before it is read; stdout is restored
			// right after main so assertion failures print normally.
			System.setOut(new PrintStream(printed, true));
			pdfsigtestone.unterbrechung_01(3);
			pdfsigtestone.main(new String[0]);
			System.setOut(stdout);
			assertTrue(printed.toString().contains("Error Signaturefeld anlegen Page out of range"));

			try (PDDocument doc = PDDocument.load(pdf)) {
				// getPage is zero-based, so this is the second page; its first annotation must be
				// the field added to the already signed file.
				assertEquals("eSigGesundheitVP12", doc.getPage(1).getAnnotations().get(0).getCOSObject().getString(COSName.T));
			}
			SoWebSigVerifyManager v = new SoWebSigVerifyManager();
			assertTrue(v.loadPdfFromFile(pdf.getPath(), null));
			assertEquals(2, v.getSignCount());
			for (int page = 1; page <= 2; page++) {
				String field = "eSigGesundheitVP1" + page;
				// The signed byte ranges are given as detached content, so verify succeeds only if
				// the container's digest and RSA signature match those bytes and the key generated
				// above.
				CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(v.getAdobePdfContent(field)),
						v.getAdobePKCSContainer(field));
				assertTrue(signed.getSignerInfos().getSigners().iterator().next()
						.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
			}
			v.close();
		} finally {
			// Restored again here in case unterbrechung_01 or main throws before the restore
			// above.
			System.setOut(stdout);
			FileUtils.deleteDirectory(top);
			// pdfsigtestone writes these two into the current folder
			new File("java_value.txt").delete();
			new File("pkcs7_test_java.cer").delete();
		}
	}
}
