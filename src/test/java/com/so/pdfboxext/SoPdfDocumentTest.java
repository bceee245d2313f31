/*
 * Drives SoPdfDocument over the PDFs that TestFiles builds: loading, page size and rendering, text
 * search with hit coordinates, reading and setting form fields, and saving. Each test loads a
 * fresh document and closes it at the end. The first test reopens its own output twice, to check
 * that a changed value, a lock and a removed appearance survive saving. Field arguments are
 * positions in the form's top-level field list, so the order that TestFiles.form fixes decides
 * which field each index means.
 */
package com.so.pdfboxext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoPdfDocumentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsSearchesFillsAndSavesIncrementally() throws Exception {
		File in = TestFiles.pdf(tmp.getRoot());
		File out = new File(tmp.getRoot(), "out.pdf");

		SoPdfDocument doc = new SoPdfDocument();
		assertTrue(doc.loadPdfFromFile(in.getPath(), ""));
		assertEquals(1, doc.getPageCount());
		assertEquals(612f, doc.getPageWidth(1), 0.01f);
		assertEquals(792f, doc.getPageHeight(1), 0.01f);
		// At 72 dpi one pixel covers one point, so the letter page's 612 by 792 points render as
		// 612 by 792 pixels.
		BufferedImage image = doc.getPageAsImage(0, 72);
		assertEquals(612, image.getWidth());
		assertEquals(792, image.getHeight());

		assertTrue(doc.searchTextDocPos("Lorem", "", 1, 1, 0, 0));
		assertEquals(1, doc.foundTextDocPosCount());
		assertEquals(1, doc.foundTextPageByID(0));
		// top-left origin: x from 100 plus the Helvetica width of "Hello ", y = 792 - 700
		assertEquals(130.672f, doc.foundTextPosByID(0, 0), 0.01f);
		assertEquals(92f, doc.foundTextPosByID(0, 1), 0.01f);
		// 164.68 is 130.672 plus the Helvetica width of "Lorem", 2834 / 1000 × 12 = 34.008, so
		// index 2 is the hit's right edge.
		assertEquals(164.68f, doc.foundTextPosByID(0, 2), 0.01f);
		assertTrue(doc.foundTextPosByID(0, 5) > 92f);

		assertEquals(1, doc.getFormFieldCount());
		assertEquals("name", doc.getFormFieldTitle(0));
		assertEquals("old", doc.getFormFieldValue(0));
		assertTrue(doc.setFormFieldValue(0, "new"));
		assertTrue(doc.savePdfChanged(out.getPath()));
		doc.close();

		// The output has to be larger than the input, as it is when the original bytes are kept
		// and the change is appended after them.
		assertTrue(out.length() > in.length());
		SoPdfDocument again = new SoPdfDocument();
		assertTrue(again.loadPdfFromFile(out.getPath(), ""));
		assertEquals("new", again.getFormFieldValue(0));
		// a field flagged as changed under an unchanged AcroForm reaches the update
		File locked = new File(tmp.getRoot(), "locked.pdf");
		again.setLockAllFields(true);
		// The field and its only widget share one dictionary, so removing the widget's appearance
		// is what leaves /AP missing from the field's dictionary after reopening.
		again.removeAppearanceStream(0, 0);
		assertTrue(again.savePdfAsFile(locked.getPath()));
		again.close();
		SoPdfDocument reopened = new SoPdfDocument();
		assertTrue(reopened.loadPdfFromFile(locked.getPath(), ""));
		assertTrue(reopened.getFormFieldReadOnly(0));
		assertNull(reopened.getPDDocument().getDocumentCatalog().getAcroForm().getFields().get(0).getCOSObject()
				.getItem(COSName.AP));
		reopened.close();
	}

	@Test
	public void readsAndChangesFormFields() throws Exception {
		SoPdfDocument doc = new SoPdfDocument();
		assertTrue(doc.loadPdfFromFile(TestFiles.form(tmp.getRoot()).getPath(), ""));
		// txt's widget names page 3 only through /P, under the second intermediate /Pages node, so
		// the page number has to come from /P through the nested tree.
		assertEquals(3, doc.getFormFieldPage(0));
		// sigNoP, which has no /P, carries 0 where sig, placed on page 4, carries 4.
		assertEquals("5;sigNoP;0;null;6;sig;4;null;", doc.getSigFieldSort());
		assertEquals(3, doc.getFormFieldChoiceSubNameCount(1));
		assertEquals("dflt", doc.getFormFieldDefaultValue(0));
		assertEquals("adflt", doc.getFormFieldChildDefaultValue(2, 0));
		assertTrue(doc.getFormFieldMultiLine(0));
		// Kid a is printed and read-only, while kid b is hidden and has no flags, so the six
		// results split into three true and three false.
		assertArrayEquals(new boolean[] { true, true, true, false, false, false },
				new boolean[] { doc.getFormFieldChildVisible(2, 0), doc.getFormFieldChildPrintable(2, 0),
						doc.getFormFieldChildReadOnly(2, 0), doc.getFormFieldChildVisible(2, 1),
						doc.getFormFieldChildPrintable(2, 1), doc.getFormFieldChildReadOnly(2, 1) });

		PDAcroForm form = doc.getPDDocument().getDocumentCatalog().getAcroForm();
		doc.setUpdateAppearanceStream(3, 0);
		// Updating field 3 rewrites the stream under the /N "On" entry that the fixture built by
		// hand.
		assertTrue(new String(form.getField("radio").getWidgets().get(0).getAppearance().getNormalAppearance()
				.getSubDictionary().get(COSName.getPDFName("On")).getContentStream().toByteArray()).contains("(l) Tj"));
		PDAnnotationWidget txt = form.getField("txt").getWidgets().get(0);
		doc.setUpdateAppearanceStream(0, 0);
		// Each operator ends with a carriage return; the font, size and gray level come from the
		// form's default appearance "/Helv 10 Tf 0 g".
		assertEquals("0 g\rBT \r1.0 1.0 TD \r/Helv 10.0 Tf\r(val) Tj\rET",
				new String(txt.getNormalAppearanceStream().getContentStream().toByteArray()));
		doc.removeAppearanceStream(0, 0);
		assertNull(txt.getAppearance());
		doc.setLockAllFields(true);
		assertTrue(doc.getFormFieldReadOnly(0));
		doc.setLockAllFields(false);
		assertFalse(doc.getFormFieldReadOnly(0));
		doc.close();
	}

	@Test
	public void kidWithoutFlagsTakesItsFieldsReadOnly() throws Exception {
		SoPdfDocument doc = new SoPdfDocument();
		assertTrue(doc.loadPdfFromFile(TestFiles.form(tmp.getRoot()).getPath(), ""));
		// Only the parent gets the read-only flag; kid b sets no flags of its own, so its result
		// has to come from the inherited field flags.
		doc.getPDDocument().getDocumentCatalog().getAcroForm().getField("grp").setReadOnly(true);
		assertTrue(doc.getFormFieldChildReadOnly(2, 1));
		doc.close();
	}

	@Test
	public void firstKidAppearanceIsUpdatedAndRemoved() throws Exception {
		SoPdfDocument doc = new SoPdfDocument();
		assertTrue(doc.loadPdfFromFile(TestFiles.form(tmp.getRoot()).getPath(), ""));
		// grp's kids have no /T, so PDFBox loads grp as a text field whose widgets are those kids,
		// and get(0) is kid a.
		PDAnnotationWidget a = ((PDTextField) doc.getPDDocument().getDocumentCatalog().getAcroForm().getField("grp"))
				.getWidgets().get(0);
		PDAppearanceStream n = new PDAppearanceStream(doc.getPDDocument());
		n.setBBox(new PDRectangle(0, 0, 100, 20));
		a.setAppearance(new PDAppearanceDictionary());
		a.getAppearance().setNormalAppearance(n);
		assertTrue(doc.setFormFieldchildValue(2, 0, "kid"));
		// Child argument 1 reaches the first widget here, whose stream n the assertion then reads.
		doc.setUpdateAppearanceStream(2, 1);
		assertTrue(new String(n.getContentStream().toByteArray()).contains("(kid) Tj"));
		doc.removeAppearanceStream(2, 1);
		assertNull(a.getAppearance());
		doc.close();
	}

	/**
	 * The timeout turns a search that never returns into a failure instead of a hung build.
	 */
	@Test(timeout = 30000)
	public void searchesSpacedAndEmptyText() throws Exception {
		SoPdfDocument doc = new SoPdfDocument();
		assertTrue(doc.loadPdfFromFile(TestFiles.splitLine(tmp.getRoot()).getPath(), ""));
		// "Lorem" ends one run and "ipsum" starts the next: found in the joined line, from x 50 plus the
		// Helvetica width of "Hello " over the width of "Loremipsum"
		assertTrue(doc.searchTextDocPos("Lorem ipsum", "", 1, 1, 0, 0));
		assertEquals(1, doc.foundTextDocPosCount());
		assertEquals(80.672f, doc.foundTextPosByID(0, 0), 0.01f);
		assertEquals(146.684f, doc.foundTextPosByID(0, 2), 0.01f);
		// an empty text, as PdfsigtestoneOld.search2 searches, finds nothing and ends
		assertFalse(doc.searchTextDocPos("", "", 1, 1, 0, 0));
		doc.close();
	}
}
