package com.so.pdfsigtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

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

import com.so.pdfboxext.SoPdfDocument;

/** BlsTestApp's search: SoPdfDocument.searchTextDocPos over a page range with before/after counts. */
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

	/** "page:x1-x2" of every hit, x rounded. */
	private static String hits(SoPdfDocument doc, String word, int before, int after) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (doc.searchTextDocPos(word, "", 1, 6, before, after)) {
			for (int i = 0; i < doc.foundTextDocPosCount(); i++) {
				sb.append(doc.foundTextPageByID(i)).append(':').append(Math.round(doc.foundTextPosByID(i, 0)))
						.append('-').append(Math.round(doc.foundTextPosByID(i, 2))).append(' ');
			}
		}
		return sb.toString().trim();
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

		SoPdfDocument doc = new SoPdfDocument();
		assertTrue(doc.loadPdfFromFile(file.getPath(), ""));
		// "Mustermann" is 66.68 wide in Helvetica 12; "Max " is 26.00
		assertEquals("1:250-317 2:50-117 3:116-183 4:50-117 5:76-143 6:250-317", hits(doc, "Mustermann", 0, 0));
		assertEquals("3:90-183 5:50-143", hits(doc, "Max Mustermann", 0, 0));
		// more than Before characters precede the hit on its line ("Vertrag" 7, "Herr" "Dr." 7 together) and
		// more than After follow it ("ab" 2, "Berlin" 6, also after the joined row "Muster" | "mann")
		assertEquals("1:250-317 6:250-317", hits(doc, "Mustermann", 5, 0));
		assertEquals("", hits(doc, "Mustermann", 7, 0));
		assertEquals("2:50-117 4:50-117", hits(doc, "Mustermann", 0, 3));
		assertEquals("1:250-317", hits(doc, "Mustermann", 3, 1));
		assertEquals("", hits(doc, "Mustermann", 3, 3));
		doc.close();
	}
}
