package com.so.pdfsigtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import javax.swing.JTextField;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * BlsTestApp's search as its "Start Suche" runs it over the loaded PDF's pages, with before/after counts. The
 * window's fields are made without the window, which needs a display.
 */
public class BlsTestAppSearchTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void text(PDPageContentStream cs, PDFont font, float x, String s) throws Exception {
		cs.beginText();
		cs.setFont(font, 12);
		cs.newLineAtOffset(x, 700);
		cs.showText(s);
		cs.endText();
	}

	/** "page:x1-x2" of every hit box BlsTestApp keeps. */
	private static String hits(String word, int before, int after) {
		BlsTestApp.sucheein.setText(word);
		BlsTestApp.beforefield.setText(String.valueOf(before));
		BlsTestApp.afterfield.setText(String.valueOf(after));
		BlsTestApp.search.actionPerformed(null);
		StringBuilder sb = new StringBuilder();
		for (SearchRectangle rc : BlsTestApp.SeaRes) {
			sb.append(rc.page).append(':').append(rc.rec.x).append('-').append(rc.rec.x + rc.rec.width).append(' ');
		}
		return sb.toString().trim();
	}

	/** X1/Y1/W/H/Page as the result fields show them. */
	private static String fields() {
		return String.join("/", BlsTestApp.sranzx1.getText(), BlsTestApp.sranzy1.getText(), BlsTestApp.sranzx2.getText(),
				BlsTestApp.sranzy2.getText(), BlsTestApp.sranzpage.getText()).replace(" ", "");
	}

	@Test
	public void findsWordWithBeforeAndAfter() throws Exception {
		// one line per page: 1 "Vertrag" | "Mustermann" | "ab", 2 "Mustermann" | "Berlin",
		// 3 bold "Name:" then "Max Mustermann", 4 "Muster" | "mann" | "Berlin" (found only by joining the row),
		// 5 "Max" "Mustermann" one word space apart in a font whose /BaseFont is a string, 6 "Herr" | "Dr." | "Mustermann"
		String[][] pages = { { "50", "Vertrag", "250", "Mustermann", "400", "ab" }, { "50", "Mustermann", "300", "Berlin" },
				{ "50", "Name:", "90", "Max Mustermann" }, { "50", "Muster", "150", "mann", "300", "Berlin" },
				{ "50", "Max", "76.67", "Mustermann" }, { "50", "Herr", "150", "Dr.", "250", "Mustermann" } };
		COSDictionary named = new COSDictionary();
		named.setItem(COSName.SUBTYPE, COSName.TYPE1);
		named.setItem(COSName.BASE_FONT, new COSString("Helvetica"));
		PDFont stringNamed = new PDType1Font(named);
		File file = tmp.newFile("search.pdf");
		try (PDDocument pdf = new PDDocument()) {
			for (int p = 0; p < pages.length; p++) {
				PDPage page = new PDPage(PDRectangle.A4);
				pdf.addPage(page);
				PDFont font = p == 4 ? stringNamed : PDType1Font.HELVETICA;
				try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
					for (int i = 0; i < pages[p].length; i += 2) {
						text(cs, p == 2 && i == 0 ? PDType1Font.HELVETICA_BOLD : font, Float.parseFloat(pages[p][i]), pages[p][i + 1]);
					}
				}
			}
			pdf.save(file);
		}

		for (Field f : BlsTestApp.class.getDeclaredFields()) {
			if (f.getType() == JTextField.class) {
				f.set(null, new JTextField());
			}
		}
		BlsTestApp.ipanel = new ImagePanel();
		// File open: pages 1 to 6 to search
		assertTrue(BlsTestApp.loadPDFfromFile(file.getPath()));
		// "Mustermann" is 66.68 wide in Helvetica 12; "Max " is 26.00
		assertEquals("1:250-316 2:50-116 3:116-182 4:50-116 5:76-142 6:250-316", hits("Mustermann", 0, 0));
		assertEquals("3:90-182 5:50-142", hits("Max Mustermann", 0, 0));
		// more than Before characters precede the hit on its line ("Vertrag" 7, "Herr" "Dr." 7 together) and
		// more than After follow it ("ab" 2, "Berlin" 6, also after the joined row "Muster" | "mann")
		assertEquals("1:250-316 6:250-316", hits("Mustermann", 5, 0));
		assertEquals("", hits("Mustermann", 7, 0));
		assertEquals("2:50-116 4:50-116", hits("Mustermann", 0, 3));
		assertEquals("1:250-316", hits("Mustermann", 3, 1));
		// the first hit in the result fields; a search without hits and opening a PDF clear them and the boxes
		assertEquals("250/141/66/7/1", fields());
		assertEquals("", hits("Mustermann", 3, 3));
		assertEquals("0.0/0.0/0.0/0.0/0", fields());
		hits("Mustermann", 0, 0);
		assertEquals(1, BlsTestApp.ipanel.getRecSize());
		assertTrue(BlsTestApp.loadPDFfromFile(file.getPath()));
		assertEquals("0.0/0.0/0.0/0.0/0", fields());
		assertTrue(BlsTestApp.SeaRes.isEmpty() && BlsTestApp.ipanel.getRecSize() == 0);
		BlsTestApp.doc.close();
	}
}
