/*
 * Builds the PDFs and the key material the tests share, each file written under a fixed name into
 * the directory it is given and then returned. The one-page letter is saved once and then
 * rewritten as an incremental update whose only purpose is to make the page's /Annots an indirect
 * object. The form file sets up its page tree by hand and gives each field a detail that a
 * particular assertion depends on. Both PDFs draw field values through one AcroForm setup whose
 * /Helv font and default appearance show up in the generated appearance streams. The RSA pair and
 * its one-day self-signed certificate serve the CMS and seal tests.
 */
package com.so.pdfboxext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Input for the tests: a one-page letter PDF, a four-page form PDF and an RSA key with a
 * self-signed certificate.
 */
final class TestFiles {

	/**
	 * "Hello Lorem world" in Helvetica 12 at (100, 700) and a text field "name" holding "old"; the
	 * page's /Annots is an indirect object (written by an incremental update).
	 */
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
			PDAcroForm form = acroForm(doc);
			// A new PDTextField's single widget is the field dictionary itself, so the rectangle
			// and page set here belong to the field.
			PDTextField field = new PDTextField(form);
			field.setPartialName("name");
			PDAnnotationWidget widget = field.getWidgets().get(0);
			widget.setRectangle(new PDRectangle(100, 600, 200, 20));
			widget.setPage(page);
			page.getAnnotations().add(widget);
			form.getFields().add(field);
			// The value is set last, after the form has its /Helv resource, which the default
			// appearance names and the generated appearance needs.
			field.setValue("old");
			doc.save(file);
		}
		// The bytes are read before the FileOutputStream opens, because opening it truncates the
		// same file; resources open in order, so the load finishes first.
		try (PDDocument doc = PDDocument.load(Files.readAllBytes(file.toPath())); OutputStream out = new FileOutputStream(file)) {
			COSDictionary page = doc.getPage(0).getCOSObject();
			// Wrapping the array in a COSObject makes /Annots an indirect reference when it is
			// written.
			page.setItem(COSName.ANNOTS, new COSObject(page.getItem(COSName.ANNOTS)));
			// These three flags make saveIncremental write the page, the page tree root and the
			// catalog into the appended update.
			page.setNeedToBeUpdated(true);
			doc.getPages().getCOSObject().setNeedToBeUpdated(true);
			doc.getDocumentCatalog().getCOSObject().setNeedToBeUpdated(true);
			doc.saveIncremental(out);
		}
		return file;
	}

	/**
	 * Four pages in the tree /Pages -> [A(p1, p2), B(p3, p4)], page 4 rotated by 90; fields: 0 "txt"
	 * multiline on page 3 (/V "val", /DV "dflt", a direct /AP), 1 "combo" with /Opt [Red Green Blue],
	 * 2 "grp" with the kid fields "a" (printed, read-only, /DV "adflt") and "b" (hidden), 3 "radio"
	 * with an /N "On" appearance, 4 "sigNoP" without /P, 5 "sig" on page 4 with /Rect [100 100 250 150].
	 */
	static File form(File dir) throws IOException {
		File file = new File(dir, "form.pdf");
		try (PDDocument doc = new PDDocument()) {
			COSArray nodes = new COSArray();
			PDPage[] p = new PDPage[4];
			// Two intermediate /Pages nodes take two pages each: n = 0 gets pages 0 and 1, n = 1
			// gets pages 2 and 3, and every page points back to its node through /Parent.
			for (int n = 0; n < 2; n++) {
				COSDictionary node = new COSDictionary();
				COSArray kids = new COSArray();
				for (int i = 2 * n; i < 2 * n + 2; i++) {
					p[i] = new PDPage(PDRectangle.LETTER);
					p[i].getCOSObject().setItem(COSName.PARENT, node);
					kids.add(p[i]);
				}
				node.setItem(COSName.TYPE, COSName.PAGES);
				node.setItem(COSName.KIDS, kids);
				node.setInt(COSName.COUNT, 2);
				node.setItem(COSName.PARENT, doc.getPages());
				nodes.add(node);
			}
			// The root's /Kids and /Count are set directly, so /Count 4 has to equal the two
			// nodes' counts of 2 added together.
			doc.getPages().getCOSObject().setItem(COSName.KIDS, nodes);
			doc.getPages().getCOSObject().setInt(COSName.COUNT, 4);
			p[3].setRotation(90);
			PDAcroForm form = acroForm(doc);
			PDTextField txt = new PDTextField(form);
			txt.setPartialName("txt");
			txt.setMultiline(true);
			txt.getWidgets().get(0).setRectangle(new PDRectangle(100, 600, 200, 20));
			// The widget names page 3 only through /P and is not added to that page's /Annots.
			txt.getWidgets().get(0).setPage(p[2]);
			txt.setValue("val");
			txt.setDefaultValue("dflt");
			// The generated appearance dictionary is marked direct so that it is written inline in
			// the widget, not as a separate object.
			txt.getWidgets().get(0).getAppearance().getCOSObject().setDirect(true);
			PDComboBox combo = new PDComboBox(form);
			combo.setPartialName("combo");
			combo.setOptions(Arrays.asList("Red", "Green", "Blue"));
			PDNonTerminalField grp = new PDNonTerminalField(form);
			grp.setPartialName("grp");
			// /FT Tx on the parent is the field type its kids inherit; the kids get no partial
			// names.
			grp.getCOSObject().setItem(COSName.FT, COSName.TX);
			PDTextField a = new PDTextField(form);
			// Kid a gets the read-only field flag and a printed widget, kid b only a hidden
			// widget; a's /DV is set on its dictionary directly.
			a.setReadOnly(true);
			a.getWidgets().get(0).setPrinted(true);
			a.getCOSObject().setString(COSName.DV, "adflt");
			PDTextField b = new PDTextField(form);
			b.getWidgets().get(0).setHidden(true);
			grp.setChildren(Arrays.asList(a, b));
			PDRadioButton radio = new PDRadioButton(form);
			radio.setPartialName("radio");
			COSDictionary on = new COSDictionary();
			on.setItem("On", new PDAppearanceStream(doc));
			COSDictionary ap = new COSDictionary();
			ap.setDirect(true);
			ap.setItem(COSName.N, on);
			radio.getCOSObject().setItem(COSName.AP, ap);
			PDSignatureField sigNoP = new PDSignatureField(form);
			sigNoP.setPartialName("sigNoP");
			PDSignatureField sig = new PDSignatureField(form);
			sig.setPartialName("sig");
			// The rectangle is built from COSInteger values, so code reading it has to accept
			// integers and not only reals.
			COSArray rect = new COSArray();
			for (int v : new int[] { 100, 100, 250, 150 }) {
				rect.add(COSInteger.get(v));
			}
			sig.getCOSObject().setItem(COSName.RECT, rect);
			sig.getWidgets().get(0).setPage(p[3]);
			p[3].getAnnotations().add(sig.getWidgets().get(0));
			// Only top-level fields go into the list, in the order that gives indices 0 to 5; a
			// and b are reached through grp.
			form.getFields().addAll(Arrays.asList(txt, combo, grp, radio, sigNoP, sig));
			doc.save(file);
		}
		return file;
	}

	/** An AcroForm with Helvetica as /Helv, the default appearance's font. */
	private static PDAcroForm acroForm(PDDocument doc) {
		PDAcroForm form = new PDAcroForm(doc);
		doc.getDocumentCatalog().setAcroForm(form);
		PDResources dr = new PDResources();
		dr.put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
		form.setDefaultResources(dr);
		form.setDefaultAppearance("/Helv 10 Tf 0 g");
		return form;
	}

	static KeyPair keys() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		return gen.generateKeyPair();
	}

	static X509Certificate certificate(KeyPair keys) throws Exception {
		X500Name name = new X500Name("CN=Test Signer");
		Date now = new Date();
		// Self-signed: subject and issuer are the same name and the certificate is signed with its
		// own key, with serial 1 and validity from now for 86400000 ms, one day.
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now,
				new Date(now.getTime() + 86400000L), name, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
	}

	/** One line in Helvetica 12 at y 700 made of two text runs: "Hello Lorem" at x 50, "ipsum dolor" at x 200. */
	static File splitLine(File dir) throws IOException {
		File file = new File(dir, "split.pdf");
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(PDRectangle.LETTER);
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				// Each run is its own text object at y 700; "Hello Lorem" ends at 50 + 64.68 =
				// 114.68, which leaves a gap before x 200 that text extraction has to bridge.
				for (Object[] run : new Object[][] { { 50f, "Hello Lorem" }, { 200f, "ipsum dolor" } }) {
					cs.beginText();
					cs.setFont(PDType1Font.HELVETICA, 12);
					cs.newLineAtOffset((Float) run[0], 700);
					cs.showText((String) run[1]);
					cs.endText();
				}
			}
			doc.save(file);
		}
		return file;
	}
}
