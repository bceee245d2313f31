package com.so.pdfboxext;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Input for the tests: a one-page letter PDF and an RSA key with a self-signed certificate. */
final class TestFiles {

	/** "Hello Lorem world" in Helvetica 12 at (100, 700) and a text field "name" holding "old". */
	static File pdf(File dir) throws IOException {
		File file = new File(dir, "in.pdf");
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(PDRectangle.LETTER);
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.beginText();
				cs.setFont(PDType1Font.HELVETICA, 12);
				cs.newLineAtOffset(100, 700);
				cs.showText("Hello Lorem world");
				cs.endText();
			}
			PDAcroForm form = new PDAcroForm(doc);
			doc.getDocumentCatalog().setAcroForm(form);
			PDResources dr = new PDResources();
			dr.put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
			form.setDefaultResources(dr);
			form.setDefaultAppearance("/Helv 10 Tf 0 g");
			PDTextField field = new PDTextField(form);
			field.setPartialName("name");
			PDAnnotationWidget widget = field.getWidgets().get(0);
			widget.setRectangle(new PDRectangle(100, 600, 200, 20));
			widget.setPage(page);
			page.getAnnotations().add(widget);
			form.getFields().add(field);
			field.setValue("old");
			doc.save(file);
		}
		return file;
	}

	static KeyPair keys() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		return gen.generateKeyPair();
	}

	static X509Certificate certificate(KeyPair keys) throws Exception {
		X500Name name = new X500Name("CN=Test Signer");
		Date now = new Date();
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now,
				new Date(now.getTime() + 86400000L), name, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
	}
}
