/*
 * Wraps one PDFBox document that is parsed from a temp copy of the input, and offers page
 * geometry, rendering, printing, text search and AcroForm field access by position. Loading writes
 * the input bytes to a temp file, so the save methods can first copy those bytes unchanged and
 * then hand the document to AppendWriter with their length. The form methods fill the cached field
 * list lazily through analyseFormFields, which also sets the shared root and acroForm references
 * that the change marking and /DA fallbacks rely on. Child methods address entries of a field's
 * /Kids array. Search hits are kept between calls and read back by their position.
 */
package com.so.pdfboxext;

import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.print.PrintService;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.printing.PDFPageable;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the parsed document and its temp copy, so callers should close it to release both.
 */
public class SoPdfDocument implements Closeable {

	/** Logger instance */
	Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());

	/**
	 * Null until a load reaches PDDocument.load; most page methods check it, but the print and
	 * form-writing paths assume a loaded document.
	 */
	private PDDocument PDFDoc;
	/**
	 * Holds the bytes exactly as loaded; both save paths read its length and contents as the base
	 * that the appended data follows, and close() deletes it.
	 */
	private File tempdoc;
	/**
	 * Set only by analyseFormFields and getAcroFormDictionary, so pdfchange, the page lookup and
	 * the appearance builders need one of those to have run first; getFormField triggers it on
	 * first use.
	 */
	private PDDocumentCatalog root;
	/**
	 * Set together with root; the text size getters fall back to its /DA when a field has none.
	 */
	private PDAcroForm acroForm;
	/**
	 * Null means not yet analysed; every field index used by the public methods is a position in
	 * this list.
	 */
	private List<PDField> acroFormFields;
	/**
	 * Stays 0 when the document has no form.
	 */
	private int fieldsCount;
	/**
	 * On load it records what available() reported; each save overwrites it with the temp file's
	 * length before passing it to AppendWriter.
	 */
	private int pdfLength;
	/**
	 * Path of the temp copy, set on each successful copy.
	 */
	private String pdffilename;

	/**
	 * Hits of the latest searchTextDocPos call, addressed by position in the foundText methods.
	 */
	private ArrayList<TextSearchElement> SearchElements = null;

	/**
	 * One search hit: the page number the search engine reports and the coordinate array it
	 * returns for that hit.
	 */
	private static final class TextSearchElement {
		int Page;
		/**
		 * The default eight-element array is replaced by the engine's array for every stored hit.
		 */
		float coor[] = new float[8];
	}

	/**
	 * Leaves the instance unloaded; only the hit list is created, so the foundText methods work
	 * before any search.
	 */
	public SoPdfDocument() {
		PDFDoc = null;
		root = null;
		acroForm = null;
		acroFormFields = null;
		fieldsCount = 0;
		SearchElements = new ArrayList<>();
	}

	@Override
	public void close() throws IOException {
		if (PDFDoc != null) {
			PDFDoc.close();
		}
		if (tempdoc != null) {
			if (tempdoc.exists()) {
				FileUtils.forceDelete(tempdoc);
			}
		}
	}

	/**
	 * With true, flags the catalog and its AcroForm dictionary as changed so they go into the
	 * appended update; root must be set and must have an AcroForm.
	 */
	private void pdfchange(boolean change) throws IOException {
		if (change) {
			root.getCOSObject().setNeedToBeUpdated(true);
			root.getAcroForm().getCOSObject().setNeedToBeUpdated(true);
		}
	}

	/**
	 * Builds a short name part from the epoch seconds followed by a random value 0 to 255, hashed
	 * with MD5. For example, a seconds value of 100 and a random 7 give the plain text "1007"
	 * before hashing. If MD5 is unavailable the result is null.
	 */
	private String getHash() {
		StringBuilder sb = new StringBuilder();
		String hashtext = null;
		int i = (int) (new Date().getTime() / 1000);
		sb.append(i);
		i = new Random().nextInt(256);
		sb.append(i);
		String plaintext = sb.toString();
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.reset();
			m.update(plaintext.getBytes());
			byte[] digest = m.digest();
			BigInteger bigInt = new BigInteger(1, digest);
			// Base 32 uses digits 0-9 and a-v; the 128-bit digest needs at most 26 digits, and
			// leading zeros are dropped, so the length can vary.
			hashtext = bigInt.toString(32);
		} catch (Exception e) {
			// do nothing
		}

		return hashtext;
	}

	/**
	 * Any failure, including a missing file, gives false; on success the work is done by
	 * loadPdfFromStream.
	 */
	public boolean loadPdfFromFile(String filename, String password) {

		try {
			File f = new File(filename);
			FileInputStream fin = new FileInputStream(f);
			return loadPdfFromStream(fin, password);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The stream is copied to the temp file before parsing, so the untouched original bytes are
	 * available for later appended saves. Returns false for encrypted documents or any exception,
	 * with the message logged.
	 */
	public boolean loadPdfFromStream(InputStream instream, String password) {
		try {
			pdfLength = instream.available();

			// The prefix plus the hash goes into the default temp directory with a .pdf suffix.
			tempdoc = File.createTempFile("blspdftemp" + getHash(), ".pdf");
			FileUtils.copyInputStreamToFile(instream, tempdoc);
			pdffilename = tempdoc.getPath();

			new PDDocument();
			PDFDoc = PDDocument.load(tempdoc);
			// An encrypted document is rejected only after it has been loaded, so PDFDoc and
			// tempdoc stay set and close() still releases them.
			if (PDFDoc.isEncrypted()) {
				logger.info(" Dokument ist verschlüsselt ");
				return false;
			}
			logger.info(" stream open status 1 Pages : " + PDFDoc.getNumberOfPages() + "  " + pdfLength);
			return true;
		} catch (Exception e) {
			logger.info(e.getMessage());
			return false;
		}
	}

	/**
	 * pagenumber is the zero-based PDFBox index here, unlike the one-based page getters below.
	 * Returns null with nothing loaded. At 72 dpi one pixel covers one PDF unit; a 595-unit-wide
	 * page at 144 dpi renders 1190 pixels wide.
	 */
	public BufferedImage getPageAsImage(int pagenumber, int dpi) throws IOException {

		BufferedImage result = null;
		ImageType imageType = ImageType.RGB;

		if (PDFDoc != null) {
			PDFRenderer renderer = new PDFRenderer(PDFDoc);
			if (renderer != null)
				result = renderer.renderImageWithDPI(pagenumber, dpi, imageType);
		}

		return result;
	}

	/**
	 * Returns 0 when no document is loaded.
	 */
	public int getPageCount() {
		int result = 0;

		if (PDFDoc != null)
			result = PDFDoc.getNumberOfPages();

		return result;
	}

	/**
	 * Same path as savePdfChanged: original bytes, then the appended update.
	 */
	public boolean savePdfAsFile(String filename) throws IOException {
		return pdfAppendtoFile(filename);
	}

	/**
	 * The returned ByteArrayOutputStream holds the original bytes followed by the appended update.
	 */
	public OutputStream savePdfAsStream() throws IOException {
		return pdfAppendtoStream();
	}

	/**
	 * The copy must come before write(), so that AppendWriter's output follows the original bytes
	 * whose length it is given.
	 */
	private OutputStream pdfAppendtoStream() throws IOException {
		OutputStream result = new ByteArrayOutputStream();
		// The int cast holds the length only for copies below 2 GiB.
		pdfLength = (int) tempdoc.length();
		FileUtils.copyFile(tempdoc, result);
		AppendWriter writer = new AppendWriter(result, pdfLength);
		writer.write(PDFDoc);
		writer.close();
		return result;
	}

	/**
	 * Returns the live document, not a copy, so closing it affects this wrapper too.
	 */
	public PDDocument getPDDocument() {
		return PDFDoc;
	}

	/**
	 * Returns true only when the copy and the appended write both finish; exceptions in between
	 * are logged, not rethrown, but closing the writer in finally can still throw IOException.
	 */
	private boolean pdfAppendtoFile(String filename) throws IOException {

		boolean ret = false;
		AppendWriter writer = null;
		try {

			pdfLength = (int) tempdoc.length();
			File outputdocument = new File(filename);
			FileOutputStream outputstream = new FileOutputStream(outputdocument);
			FileUtils.copyFile(tempdoc, outputstream);

			writer = new AppendWriter(outputstream, pdfLength);
			writer.write(PDFDoc);
			// Only opens and closes the finished file in read-write mode; nothing is written here.
			new RandomAccessFile(outputdocument.getAbsolutePath(), "rw").close();
			ret = true;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (writer != null)
				writer.close();
		}

		return ret;
	}

	/**
	 * Marks the catalog and AcroForm as changed itself, then returns a buffer with the original
	 * bytes plus the appended update. Any exception is logged and the buffer is returned as far as
	 * it got.
	 */
	private OutputStream pdfAppendtoStream(String filename) throws IOException {

		OutputStream output = new ByteArrayOutputStream();

		AppendWriter writer = null;
		try {
			// Same marking as pdfchange(true); this needs root set and a form present.
			root.getCOSObject().setNeedToBeUpdated(true);
			root.getAcroForm().getCOSObject().setNeedToBeUpdated(true);

			pdfLength = (int) tempdoc.length();
			File outputdocument = new File(filename);
			FileOutputStream outputstream = new FileOutputStream(outputdocument);
			FileUtils.copyFile(tempdoc, output);

			writer = new AppendWriter(output, pdfLength);
			writer.write(PDFDoc);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (writer != null)
				writer.close();
		}

		return output;
	}

	/**
	 * Same path as savePdfAsFile.
	 */
	public boolean savePdfChanged(String filename) throws IOException {
		return savePdfAsFile(filename);
	}

	/**
	 * pagenumber is one-based; 0 is returned when nothing is loaded or the number is outside 1 to
	 * the page count. A crop box [0 0 595 842] gives 595.
	 */
	public float getPageWidth(int pagenumber) {
		float result = 0;

		if (PDFDoc != null) {
			if ((pagenumber > 0) && (pagenumber <= PDFDoc.getNumberOfPages())) {
				// Converts to PDFBox's zero-based page index.
				pagenumber--;
				PDPage page = PDFDoc.getPage(pagenumber);
				if (page != null) {
					PDRectangle rec = page.getCropBox();
					if (rec != null) {
						result = rec.getWidth();
					} else {
						rec = page.getMediaBox();
						if (rec != null)
							result = rec.getWidth();
					}
				}
			}
		}

		return result;
	}

	/**
	 * Same range rules as getPageWidth; a crop box [0 0 595 842] gives 842.
	 */
	public float getPageHeight(int pagenumber) {

		float result = 0;

		if (PDFDoc != null) {
			if ((pagenumber > 0) && (pagenumber <= PDFDoc.getNumberOfPages())) {
				pagenumber--;
				PDPage page = PDFDoc.getPage(pagenumber);
				if (page != null) {
					PDRectangle rec = page.getCropBox();
					if (rec != null) {
						result = rec.getHeight();
					} else {
						rec = page.getMediaBox();
						if (rec != null)
							result = rec.getHeight();
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns the page's /Rotate value in degrees, or 0 outside the one-based page range or with
	 * nothing loaded.
	 */
	public int getPageRotation(int pagenumber) {

		int result = 0;

		if (PDFDoc != null) {
			if ((pagenumber > 0) && (pagenumber <= PDFDoc.getNumberOfPages())) {
				pagenumber--;
				PDPage page = PDFDoc.getPage(pagenumber);
				if (page != null) {
					result = page.getRotation();
				}
			}
		}

		return result;
	}

	/**
	 * A non-empty printer name selects the first print service with that name, compared
	 * case-insensitively, and prints without a dialog; an unknown or empty name only shows a
	 * warning dialog. With a null name, silentprint sends the job to the default service,
	 * otherwise the print dialog decides whether to print.
	 */
	public void printPdf(String printername, String jobname, boolean silentprint) throws IOException, PrinterException {

		boolean printerFound = false;
		PrinterJob printJob;
		// On macOS this property runs the application as a UI element without a Dock icon; it is
		// set before the job is created.
		System.setProperty("apple.awt.UIElement", "true");
		printJob = PrinterJob.getPrinterJob();
		printJob.setJobName(jobname);
		if (printername != null) {
			if (!printername.isEmpty()) {
				PrintService[] printService = PrinterJob.lookupPrintServices();
				// The !printerFound test ends the loop at the first match.
				for (int i = 0; (!printerFound) && (i < printService.length); i++) {
					if (printService[i].getName().equalsIgnoreCase(printername)) {
						printJob.setPrintService(printService[i]);
						printerFound = true;
					}
				}
				if (!printerFound)
					JOptionPane.showMessageDialog(null, "Printer '" + printername + "' not found ", "Printdialog",
							JOptionPane.WARNING_MESSAGE);
				else {
					printJob.setPageable(new PDFPageable(PDFDoc));
					printJob.print();
				}
			} else {
				JOptionPane.showMessageDialog(null, "Printer Name ?", "Printdialog", JOptionPane.WARNING_MESSAGE);
			}
		} else {
			if (silentprint) {
				printJob.setPageable(new PDFPageable(PDFDoc));
				printJob.print();
			} else {
				printJob.setPageable(new PDFPageable(PDFDoc));
				if (printJob.printDialog())
					printJob.print();
			}
		}

	}

	/**
	 * Prints the whole document on the default service with an empty job name and no dialog; a
	 * document must be loaded.
	 */
	public void printPdfExt() throws PrinterException {

		PrinterJob printJob;
		System.setProperty("apple.awt.UIElement", "true");
		printJob = PrinterJob.getPrinterJob();
		printJob.setJobName("");
		printJob.setPageable(new PDFPageable(PDFDoc));
		printJob.print();

	}

	// ///////////////////////////////////////////////////////////////////////////
	// search text
	// ///////////////////////////////////////////////////////////////////////////

	private void cleanSearchElements() {
		SearchElements.clear();
	}

	/**
	 * Clears earlier hits first, so a search that fails leaves the list empty. Returns true when
	 * the engine's search process succeeds, even with zero hits, and then copies each result's
	 * coordinates and page. endProcess is called only on that path.
	 */
	public boolean searchTextDocPos(String searchtext, String fontname, int frompage, int topage, int Before,
			int After) throws IOException {
		Boolean result = false;
		TextSearchElement se = null;
		cleanSearchElements();

		// The font name and the Before and After counts are handed to the engine unchanged.
		PDFTextSearchEngine sengine = new PDFTextSearchEngine(searchtext, fontname, Before, After);

		if (sengine.startSearchProcess(frompage, topage, PDFDoc)) {
			int resultCount = sengine.getResultCount();
			for (int x = 0; x < resultCount; x++) {

				se = new TextSearchElement();
				se.coor = sengine.getCoordinateFromResultElemsts(x);
				se.Page = sengine.getPageFromResultElements(x);
				SearchElements.add(se);
			}
			sengine.endProcess();
			result = true;
		}
		return result;
	}

	public int foundTextDocPosCount() {
		return SearchElements.size();
	}

	/**
	 * Returns -1 for an ID at or past the hit count; a negative ID makes ArrayList.get throw
	 * IndexOutOfBoundsException.
	 */
	public int foundTextPageByID(int ID) {

		if (SearchElements.size() > ID) {
			return SearchElements.get(ID).Page;
		} else {
			return -1;
		}
	}

	/**
	 * Pos indexes the coordinate array the engine returned for that hit; -1 is returned for an ID
	 * past the hit count.
	 */
	public float foundTextPosByID(int ID, int Pos) {
		float result = -1;
		if (SearchElements.size() > ID) {
			result = SearchElements.get(ID).coor[Pos];
		}

		return result;
	}

	///////////////////////////////////////////////////////////////////
	// Form Data methode
	///////////////////////////////////////////////////////////////////

	private COSDictionary getAcroFormDictionary() {

		// Refreshes root and acroForm as a side effect; returns null when no document or no form
		// exists.
		COSDictionary result = null;
		if (PDFDoc != null) {
			root = PDFDoc.getDocumentCatalog();
			if (root != null) {
				acroForm = root.getAcroForm();
				if (acroForm != null) {
					result = acroForm.getCOSObject();
				}
			}
		}

		return result;
	}

	/**
	 * Analyses the form on first use; returns null for any index outside the list, including the
	 * -1 that findFormFieldIndexByName gives for an unknown name.
	 */
	private PDField getFormField(int index) throws IOException {
		PDField result = null;

		if (acroFormFields == null) {
			analyseFormFields();
		}
		if (acroFormFields != null) {
			if ((index > -1) && (index < acroFormFields.size())) {
				result = acroFormFields.get(index);
			}
		}
		return result;
	}

	private COSDictionary getFormFieldDictionary(int index) throws IOException {
		COSDictionary result = null;

		PDField field = getFormField(index);
		if (field != null) {
			result = field.getCOSObject();
		}

		return result;
	}

	/**
	 * subindex is the zero-based position in the field's /Kids. Indirect references are resolved
	 * at each step; no /Kids or a non-dictionary entry gives null.
	 */
	private COSDictionary getFormFieldChildDict(int index, int subindex) throws IOException {
		COSDictionary result = null;
		COSBase base = null;
		PDField master;
		master = getFormField(index);
		if (master != null) {
			// getItem may return an indirect reference, which the next check unwraps.
			base = master.getCOSObject().getItem(COSName.KIDS);
			if (base instanceof COSObject)
				base = ((COSObject) base).getObject();
			if (base instanceof COSArray)
				base = ((COSArray) base).get(subindex);
			if (base instanceof COSObject)
				base = ((COSObject) base).getObject();
			if (base instanceof COSDictionary) {
				result = (COSDictionary) base;
			}
		}

		return result;
	}

	/**
	 * Returns the field's /MK appearance characteristics dictionary, or null.
	 */
	private COSDictionary getMKDictionary(int index) throws IOException {
		COSDictionary result = null;

		COSDictionary dict = getFormFieldDictionary(index);

		if (dict != null) {
			COSBase base = dict.getDictionaryObject(COSName.MK);
			if (base instanceof COSDictionary) {
				result = (COSDictionary) base;
			}
		}

		return result;
	}

	/**
	 * key is a PDF name without the slash, for example "CA" for the caption.
	 */
	private COSBase getMKKeyObject(int index, String key) throws IOException {
		COSBase base = null;
		COSDictionary mk = getMKDictionary(index);
		if (mk != null) {
			base = mk.getDictionaryObject(COSName.getPDFName(key));
		}

		return base;
	}

	/**
	 * Same as getMKDictionary, for a /Kids entry at a zero-based subindex.
	 */
	private COSDictionary getChildMKDictionary(int index, int subindex) throws IOException {
		COSDictionary result = null;

		COSDictionary dict = getFormFieldChildDict(index, subindex);

		if (dict != null) {
			COSBase base = dict.getDictionaryObject(COSName.MK);
			if (base instanceof COSDictionary) {
				result = (COSDictionary) base;
			}
		}

		return result;
	}

	/**
	 * Same as getMKKeyObject, on a kid's /MK.
	 */
	private COSBase getChildMKKeyObject(int index, int subindex, String key) throws IOException {
		COSBase base = null;
		COSDictionary mk = getChildMKDictionary(index, subindex);
		if (mk != null) {
			base = mk.getDictionaryObject(COSName.getPDFName(key));
		}

		return base;
	}

	/**
	 * Walks one /Kids array of the page tree, counting /Page nodes; a /Pages node adds its /Count
	 * after its kids are walked. A match compares object numbers only, not generation numbers.
	 */
	private int checkPages(COSObject ref, COSArray kids, int pagecount) {
		// Holds the one-based page number of the match, or 0 when this subtree has none. Example:
		// kids [Page A, Pages B with /Count 2 and kids C and D, Page E], looking for E. A gives 1,
		// the walk into B counts C as 2 and D as 3 and returns 0, then pagecount jumps from 1 to 3
		// and E gives 4, so the result is 4. Looking for D, the walk into B returns 3.
		int result = 0;

		COSBase base = null;
		COSObject myref = null;
		COSDictionary dict = null;
		String typeName = "";
		if (kids != null) {
			for (int i = 0; i < kids.size(); i++) {
				base = kids.get(i);

				if (base instanceof COSObject) {
					myref = (COSObject) base;
					base = ((COSObject) base).getObject();
				}

				if (base instanceof COSDictionary) {
					dict = (COSDictionary) base;
					base = dict.getDictionaryObject(COSName.TYPE);
					if (base instanceof COSName)
						typeName = ((COSName) base).getName();

					if (typeName.contains("Pages")) {
						base = dict.getDictionaryObject(COSName.COUNT);
						if (base instanceof COSObject)
							base = ((COSObject) base).getCOSObject();
						// A /Pages node with a missing or non-positive /Count is skipped, and its
						// kids are not walked.
						if ((base instanceof COSInteger) && (((COSInteger) base).intValue() > 0)) {
							int count = ((COSInteger) base).intValue();
							base = dict.getDictionaryObject(COSName.KIDS);
							if (base instanceof COSObject)
								base = ((COSObject) base).getCOSObject();
							if (base instanceof COSArray) {
								// The recursion starts from the count before this node, and the
								// node's /Count is added afterwards, so later siblings continue
								// after the subtree.
								result = Math.max(result, checkPages(ref, (COSArray) base, pagecount));
							}
							pagecount += count;
						}
					}

					if (typeName.equals("Page")) {
						pagecount++;
						if (myref.getObjectNumber() == ref.getObjectNumber()) {
							result = pagecount;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the one-based page number of the page that Ref points to. root must already be set,
	 * and it is set again from the document before the walk starts. A page that is not found, or a
	 * result above the root /Count, gives 1.
	 */
	private int GetPageNumberFromIndRef(COSObject Ref) {

		int result = 0;
		int gesamt = 0;
		int pagecount = 0;

		if ((Ref != null) && (root != null)) {
			root = PDFDoc.getDocumentCatalog();
			COSDictionary pagesDict = root.getPages().getCOSObject();

			COSBase base = pagesDict.getDictionaryObject(COSName.COUNT);
			if (base instanceof COSObject) {
				base = ((COSObject) base).getCOSObject();
			}
			if (base instanceof COSInteger) {
				gesamt = ((COSInteger) base).intValue();
			}

			base = pagesDict.getDictionaryObject(COSName.KIDS);
			if (base instanceof COSObject)
				base = ((COSObject) base).getCOSObject();
			if (base instanceof COSArray) {
				result = checkPages(Ref, (COSArray) base, pagecount);
			}
		}

		// The non-short-circuit | evaluates both sides, which has no effect here because neither
		// side has side effects.
		if ((result > gesamt) | (result == 0)) {
			result = 1;
		}
		return result;
	}

	/**
	 * bit is one-based, as in PDF flag tables: bit 1 is mask 1 and bit 13 is mask 0x1000. Clearing
	 * subtracts the mask only when it is set, so flags 0x1003 with bit 2 cleared become 0x1001.
	 */
	private int setFieldFlag(int flags, int bit, boolean set) {

		int mask = 1 << (bit - 1);
		if (set) {

			flags = flags | mask;
		} else {
			if ((flags & mask) == mask) {
				flags = flags - mask;
			}
		}

		return flags;
	}

	///////////////////////////////////////////////////////////////////
	// public Property Form Data methode
	///////////////////////////////////////////////////////////////////

	public int analyseFormFields() {

		if (PDFDoc != null) {
			root = PDFDoc.getDocumentCatalog();
			if (root != null) {
				acroForm = root.getAcroForm();
				if (acroForm != null) {
					acroFormFields = acroForm.getFields();
					if (acroFormFields != null) {
						fieldsCount = acroFormFields.size();
					}
				}
			}
		}
		return fieldsCount;
	}

	/**
	 * While the list is still null, as with a document without a form, every call analyses again.
	 */
	public int getFormFieldCount() {
		if (acroFormFields == null) {
			analyseFormFields();
		}
		return fieldsCount;
	}

	/**
	 * Codes: 1 text, 2 push button, 3 check box, 4 radio button, 5 choice, 6 signature, 0
	 * otherwise. The field must exist, because there is no null check here. Example: Btn with
	 * flags 0x8000 gives 4; with flags 0 and no /Kids it gives 3; with flags 0 and a /Kids entry
	 * it gives 4.
	 */
	public int getFormFieldTyp(int index) throws IOException {

		int ftype = 0;
		PDField field = getFormField(index);

		int flag = field.getFieldFlags();
		String fieldType = field.getFieldType();
		if (fieldType.equals("Tx")) {
			ftype = 1;
		}

		if (fieldType.equals("Btn")) {
			ftype = 0;
			// 0x10000 is field flag bit 17, Pushbutton; 0x8000 is bit 16, Radio.
			if ((flag & 0x00010000) == 0x00010000) {
				ftype = 2; // push Button
			}
			if (((flag & 0x00010000) == 0) && ((flag & 0x00008000) == 0)) {
				ftype = 3; // check box
			}
			if (((flag & 0x00010000) == 0) && ((flag & 0x00008000) == 0x00008000)) {
				ftype = 4; // Radio Button
			}
			// A check box whose dictionary has /Kids is reported as a radio button group.
			if (ftype == 3) {
				COSBase base = field.getCOSObject().getDictionaryObject(COSName.KIDS);
				if (base != null)
					ftype = 4;
			}
		}
		if (fieldType.equals("Ch")) {
			ftype = 5; // Choice
		}
		if (fieldType.equals("Sig")) {
			ftype = 6; // Signatur
		}
		return ftype;
	}

	/**
	 * getItem keeps /P as an indirect reference; a missing or direct /P gives 0, otherwise a
	 * one-based page number with the fallback of 1.
	 */
	public int getFormFieldPage(int index) throws IOException {
		int Result = 0;
		COSBase base;

		PDField field = getFormField(index);
		if (field != null) {
			COSDictionary dict = field.getCOSObject();
			base = dict.getItem(COSName.P);
			if (base instanceof COSObject)
				Result = GetPageNumberFromIndRef((COSObject) base);
		}
		return Result;
	}

	/**
	 * Returns /Rect as [llx, lly, urx, ury]; the result is all zeros when the field's own
	 * dictionary has no /Rect, and any non-numeric entry stays 0.
	 */
	public float[] getFormFieldBound(int index) throws IOException {
		float[] result = new float[4];
		COSBase b = null;

		PDField field = getFormField(index);
		if (field != null) {
			COSBase base = field.getCOSObject().getDictionaryObject(COSName.RECT);
			if (base instanceof COSArray) {
				COSArray a = (COSArray) base;
				for (int x = 0; x < 4; x++) {
					b = a.get(x);
					if (b instanceof COSFloat) {
						result[x] = ((COSFloat) b).floatValue();
					} else if (b instanceof COSInteger) {
						result[x] = ((COSInteger) b).intValue();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Example: /Rect [100 700 300 720] gives 300 - 100 = 200.
	 */
	public float getFormFieldWidth(int index) throws IOException {
		float result = 0;
		float[] r = new float[4];

		PDField field = getFormField(index);
		if (field != null) {
			r = getFormFieldBound(index);
			result = r[2] - r[0];
		}
		return result;
	}

	/**
	 * Example: /Rect [100 700 300 720] gives 720 - 700 = 20.
	 */
	public float getFormFieldHeight(int index) throws IOException {
		float result = 0;
		float[] r = new float[4];

		PDField field = getFormField(index);
		if (field != null) {
			r = getFormFieldBound(index);
			result = r[3] - r[1];
		}
		return result;
	}

	/**
	 * Returns the partial name /T, not the fully qualified name.
	 */
	public String getFormFieldTitle(int index) throws IOException {
		String result = null;
		PDField field = getFormField(index);
		if (field != null) {
			result = field.getPartialName();
		}
		return result;
	}

	public String getFormFieldValue(int index) throws IOException {
		String result = null;
		PDField field = getFormField(index);
		if (field != null) {
			result = field.getValueAsString();
		}
		return result;
	}

	public String getFormFieldCaption(int index) throws IOException {
		return getFormFieldTitle(index);
	}

	/**
	 * Returns the /TU alternate description, or null when it is missing or is not a string.
	 */
	public String getFormFieldDescription(int index) throws IOException {
		String result = null;
		COSBase base;

		PDField field = getFormField(index);
		if (field != null) {
			base = field.getCOSObject().getDictionaryObject(COSName.TU);
			if (base instanceof COSObject) {
				base = ((COSObject) base).getObject();
			}
			if (base instanceof COSString) {
				result = ((COSString) base).getString();
			}
		}

		return result;
	}

	/**
	 * Bit 18 (0x20000) is Combo, giving 2, and anything else gives 1. The field type is not
	 * checked, so any existing field without that bit reports 1; a missing field gives -1.
	 */
	public int getFormFieldChoiceType(int index) throws IOException {
		int result = -1;
		PDField field = getFormField(index);
		if (field != null) {
			int flag = field.getFieldFlags();
			if ((flag & 0x00020000) == 0x00020000) {
				result = 2; // Combo-Box
			} else {
				result = 1; // List-Box
			}
		}
		return result;
	}

	public int getFormFieldChoiceSubNameCount(int index) throws IOException {
		return getFormFieldChoiceSubNames(index).size();
	}

	/**
	 * A plain string /Opt entry contributes itself, an array entry its first element. Fields that
	 * are not choice fields give an empty list.
	 */
	private ArrayList<String> getFormFieldChoiceSubNames(int index) throws IOException {
		int i = 0, x = 0, ftype;
		COSBase base = null;
		COSBase exportValue = null;

		ArrayList<String> names = new ArrayList<>();

		PDField field = getFormField(index);
		if (field != null) {
			ftype = getFormFieldTyp(index);
			if (ftype == 5) {
				// Opt
				base = field.getCOSObject().getDictionaryObject(COSName.OPT);
				if (base instanceof COSObject) {
					base = ((COSObject) base).getObject();
				}
				if (base instanceof COSArray) {
					COSArray coa = (COSArray) base;
					for (x = 0; x < coa.size(); x++) {
						base = coa.get(x);
						if (base instanceof COSObject) {
							base = ((COSObject) base).getObject();
						}
						if (base instanceof COSArray) {
							// In a two-element /Opt entry the first element is the export value.
							exportValue = ((COSArray) base).get(0);
							if (exportValue instanceof COSString) {
								names.add(((COSString) exportValue).getASCII());
							}
						} else if (base instanceof COSString) {
							names.add(((COSString) base).getString());
						}
					}
				}
			}
		}
		return names;
	}

	/**
	 * Returns null for a subindex at or past the list size; a negative subindex makes get throw.
	 */
	public String getFormFieldChoiceSubName(int index, int subindex) throws IOException {
		String result = null;

		ArrayList<String> names = getFormFieldChoiceSubNames(index);
		if (names.size() > subindex) {
			result = names.get(subindex);
		}

		return result;
	}

	public int getFormFieldSubNameCount(int index) throws IOException {
		return getFormFieldSubNameList(index).size();
	}

	/**
	 * For check boxes and radio buttons, collects the state names from the field's own /AP /N, /R
	 * and /D dictionaries in that order, keeping the first of any duplicates. For example, /N
	 * {Off, Yes} and /D {Off, Yes} give [Off, Yes]. Choice fields use their /Opt names; other
	 * types give an empty list.
	 */
	private ArrayList<String> getFormFieldSubNameList(int index) throws IOException {
		int ftype, i = 0, x = 0;
		COSBase base = null;
		Object test = null;

		String nam;

		ArrayList<String> names = new ArrayList<>();
		PDField field = getFormField(index);
		if (field != null) {
			ftype = getFormFieldTyp(index);
			if ((ftype == 3) | (ftype == 4)) {
				nam = null;
				base = field.getCOSObject().getDictionaryObject(COSName.AP);
				if (base instanceof COSObject) {
					base = ((COSObject) base).getObject();
				}
				if (base instanceof COSDictionary) {
					COSDictionary dict = (COSDictionary) base;
					base = dict.getDictionaryObject(COSName.N);
					if (base instanceof COSObject) {
						base = ((COSObject) base).getObject();
					}
					if (base instanceof COSDictionary) {
						// Within each dictionary the names come in the dictionary's iteration
						// order.
						for (Map.Entry<COSName, COSBase> e1 : ((COSDictionary) base).entrySet()) {
							nam = e1.getKey().getName();
							if (names.indexOf(nam) < 0) {
								names.add(nam);
							}
						}
					}
					base = dict.getDictionaryObject(COSName.R);
					if (base instanceof COSObject) {
						base = ((COSObject) base).getObject();
					}
					if (base instanceof COSDictionary) {
						for (Map.Entry<COSName, COSBase> e1 : ((COSDictionary) base).entrySet()) {
							nam = e1.getKey().getName();
							if (names.indexOf(nam) < 0) {
								names.add(nam);
							}
						}
					}
					base = dict.getDictionaryObject(COSName.D);
					if (base instanceof COSObject) {
						base = ((COSObject) base).getObject();
					}
					if (base instanceof COSDictionary) {
						for (Map.Entry<COSName, COSBase> e1 : ((COSDictionary) base).entrySet()) {
							nam = e1.getKey().getName();
							if (names.indexOf(nam) < 0) {
								names.add(nam);
							}
						}
					}
				}
			}
			if (ftype == 5) {
				names = getFormFieldChoiceSubNames(index);
			}
		}

		return names;
	}

	public String getFormFieldSubName(int index, int subindex) throws IOException {
		String result = null;

		ArrayList<String> names = getFormFieldSubNameList(index);
		if (names.size() > subindex) {
			result = names.get(subindex);
		}

		return result;
	}

	/**
	 * Returns the size of /Kids after resolving an indirect array, or 0 without kids.
	 */
	public int getFormFieldChildCount(int index) throws IOException {
		int result = 0;

		COSBase base = null;

		PDField field = getFormField(index);
		if (field != null) {
			base = field.getCOSObject().getDictionaryObject(COSName.KIDS);
			if (base instanceof COSObject) {
				base = ((COSObject) base).getObject();
			}
			if (base instanceof COSArray) {
				result = ((COSArray) base).size();
			}
		}
		return result;
	}

	/**
	 * Returns the kid's own /T, or null when the kid carries none.
	 */
	public String getFormFieldChildTitle(int index, int subindex) throws IOException {
		String result = null;
		COSBase base = null;

		COSDictionary field = getFormFieldChildDict(index, subindex);
		if (field != null) {
			base = field.getItem(COSName.T);
			if (base instanceof COSObject) {
				base = ((COSObject) base).getObject();
			}
			if (base instanceof COSString) {
				result = ((COSString) base).getString();
			}
		}

		return result;
	}

	public String getFormFieldChildCaption(int index, int subindex) throws IOException {
		return getFormFieldChildTitle(index, subindex);
	}

	/**
	 * Returns the kid's own /TU, or null.
	 */
	public String getFormFieldChildDescription(int index, int subindex) throws IOException {
		String result = null;
		COSBase base;

		COSDictionary dict = getFormFieldChildDict(index, subindex);
		if (dict != null) {
			base = dict.getDictionaryObject(COSName.TU);
			if (base instanceof COSObject) {
				base = ((COSObject) base).getObject();
			}
			if (base instanceof COSString) {
				result = ((COSString) base).getString();
			}
		}

		return result;
	}

	/**
	 * Reads the field's /DV. A name value is returned without its slash.
	 */
	public String getFormFieldDefaultValue(int index) throws IOException {
		String result = null;
		PDField field = getFormField(index);
		if (field != null) {
			result = field.getCOSObject().getNameAsString(COSName.DV);
		}
		return result;
	}

	/**
	 * Reads /DV. A name value is returned without its slash.
	 */
	public String getFormFieldChildDefaultValue(int index, int subindex) throws IOException {
		String result = null;
		COSDictionary dict = getFormFieldChildDict(index, subindex);
		COSBase base = null;
		if (dict != null) {
			base = dict.getDictionaryObject(COSName.DV);
			if (base instanceof COSObject) {
				base = ((COSObject) base).getObject();
			}
			if (base instanceof COSString) {
				result = ((COSString) base).getString();
			}
			if (base instanceof COSName) {
				result = ((COSName) base).getName();
			}
		}
		return result;
	}

	/**
	 * Returns a string /V as text, a name /V without its slash, and null for any other or missing
	 * value.
	 */
	public String getFormFieldChildValue(int index, int subindex) throws IOException {
		String result = null;

		COSDictionary dict = getFormFieldChildDict(index, subindex);
		COSBase base = null;
		if (dict != null) {
			base = dict.getDictionaryObject(COSName.V);
			if (base instanceof COSObject) {
				base = ((COSObject) base).getObject();
			}
			if (base instanceof COSString) {
				result = ((COSString) base).getString();
			}
			if (base instanceof COSName) {
				result = ((COSName) base).getName();
			}
		}
		return result;
	}

	/**
	 * Same layout and zero defaults as getFormFieldBound, for the kid's /Rect.
	 */
	public float[] getFormFieldChildBound(int index, int subindex) throws IOException {
		float[] result = new float[4];
		COSBase b = null;

		COSDictionary dict = getFormFieldChildDict(index, subindex);
		if (dict != null) {
			COSBase base = dict.getDictionaryObject(COSName.RECT);
			if (base instanceof COSArray) {
				COSArray a = (COSArray) base;
				b = a.get(0);
				if (b instanceof COSFloat) {
					result[0] = ((COSFloat) b).floatValue();
				} else if (b instanceof COSInteger) {
					result[0] = ((COSInteger) b).intValue();
				}
				b = a.get(1);
				if (b instanceof COSFloat) {
					result[1] = ((COSFloat) b).floatValue();
				} else if (b instanceof COSInteger) {
					result[1] = ((COSInteger) b).intValue();
				}
				b = a.get(2);
				if (b instanceof COSFloat) {
					result[2] = ((COSFloat) b).floatValue();
				} else if (b instanceof COSInteger) {
					result[2] = ((COSInteger) b).intValue();
				}
				b = a.get(3);
				if (b instanceof COSFloat) {
					result[3] = ((COSFloat) b).floatValue();
				} else if (b instanceof COSInteger) {
					result[3] = ((COSInteger) b).intValue();
				}
			}
		}
		return result;
	}

	/**
	 * Width is urx - llx of the kid's rectangle, or 0 when it has none.
	 */
	public float getFormFieldChildWidth(int index, int subindex) throws IOException {
		float[] r = getFormFieldChildBound(index, subindex);
		return r[2] - r[0];
	}

	public float getFormFieldChildHeight(int index, int subindex) throws IOException {
		float[] r = getFormFieldChildBound(index, subindex);
		return r[3] - r[1];
	}

	/**
	 * /F annotation flags: 0x2 Hidden, 0x4 Print, 0x20 NoView, masked with 0x26. Visible means
	 * neither Hidden nor NoView is set: /F 4 gives true, while 0x24 and 6 give false.
	 */
	public boolean getFormFieldVisible(int index) throws IOException {
		boolean result = false;
		int flags, i;

		PDField field = getFormField(index);
		if (field != null) {
			flags = getFormFieldFlags(index);
			i = flags & 0x26;
			if (i == 0 | i == 0x4)
				result = true;
		}
		return result;
	}

	/**
	 * Reads the annotation flags /F, not the field flags /Ff; 0 when missing.
	 */
	public int getFormFieldFlags(int index) throws IOException {
		int result = 0;
		COSBase base = null;

		PDField field = getFormField(index);
		if (field != null) {
			COSDictionary dict = field.getCOSObject();
			base = dict.getDictionaryObject(COSName.F);
			if (base instanceof COSObject) {
				base = ((COSObject) base).getObject();
			}
			if (base instanceof COSInteger) {
				result = ((COSInteger) base).intValue();
			}
		}
		return result;
	}

	/**
	 * Same mask test as getFormFieldVisible, applied to the kid's own /F, which counts as 0 when
	 * absent.
	 */
	public boolean getFormFieldChildVisible(int index, int subindex) throws IOException {
		boolean result = false;
		int flags, i;

		COSDictionary dict = getFormFieldChildDict(index, subindex);
		if (dict != null) {
			flags = 0;
			COSBase base = dict.getDictionaryObject(COSName.F);
			if (base instanceof COSInteger) {
				flags = ((COSInteger) base).intValue();
			}
			i = flags & 0x26;
			if (i == 0 | i == 0x4)
				result = true;
		}
		return result;
	}

	/**
	 * Printable means Print is set and Hidden is clear, whatever NoView says: /F 0x24 gives true,
	 * and 6 or 0 give false.
	 */
	public boolean getFormFieldPrintable(int index) throws IOException {
		boolean result = false;
		int flags, i;

		PDField field = getFormField(index);
		if (field != null) {
			flags = getFormFieldFlags(index);
			i = flags & 0x26;
			if ((i == 0x4) | (i == 0x24))
				result = true;
		}
		return result;
	}

	public boolean getFormFieldChildPrintable(int index, int subindex) throws IOException {
		boolean result = false;
		int flags, i;

		COSDictionary dict = getFormFieldChildDict(index, subindex);
		if (dict != null) {
			flags = 0;
			COSBase base = dict.getDictionaryObject(COSName.F);
			if (base instanceof COSInteger) {
				flags = ((COSInteger) base).intValue();
			}
			i = flags & 0x26;
			if ((i == 0x4) | (i == 0x24))
				result = true;
		}
		return result;
	}

	/**
	 * Returns true when the field does not exist.
	 */
	public boolean getFormFieldReadOnly(int index) throws IOException {
		boolean result = true;

		PDField field = getFormField(index);
		if (field != null) {
			result = field.isReadOnly();
		}
		return result;
	}

	/**
	 * Uses the kid's own /Ff, or else the parent's field flags; bit 1 is ReadOnly, so 0x1001 gives
	 * true.
	 */
	public boolean getFormFieldChildReadOnly(int index, int subindex) throws IOException {
		boolean result = false;
		int flags, i;

		COSDictionary dict = getFormFieldChildDict(index, subindex);
		if (dict != null) {
			flags = 0;
			COSBase base = dict.getDictionaryObject(COSName.FF);
			if (base instanceof COSInteger) {
				flags = ((COSInteger) base).intValue();
			} else { // /Ff is inherited from the field
				// The parent exists here, because the kid was found through it.
				flags = getFormField(index).getFieldFlags();
			}
			i = flags & 0x1;
			if (i == 0x1)
				result = true;
		}
		return result;
	}

	/**
	 * Expects /DA to start with the font: "/Helv 12 Tf 0 g" is cut before "Tf" to "/Helv 12", and
	 * the text after its first space gives 12.0. The field's /DA takes precedence over the
	 * AcroForm's. A different operator order, such as "0 g /Helv 12 Tf", makes parseFloat throw
	 * NumberFormatException.
	 */
	public float getFormFieldTextSize(int index) throws IOException {
		float result = 0;
		int pos;
		String s, subs;
		COSBase base = null;

		PDField field = getFormField(index);
		if (field != null) {
			base = field.getCOSObject().getDictionaryObject(COSName.DA);
			if (base == null)
				base = acroForm.getCOSObject().getDictionaryObject(COSName.DA);
			if (base instanceof COSObject)
				base = ((COSObject) base).getObject();
			if (base instanceof COSString) {
				s = ((COSString) base).getString();
				if (s.contains("Tf")) {
					pos = s.indexOf("Tf");
					if (pos > 0) {
						subs = s.substring(0, pos).trim();
						pos = subs.indexOf(" ");
						logger.info(subs + ' ' + pos);
						result = Float.parseFloat(subs.substring(pos, subs.length()).trim());
						logger.info(result + "");
					}
				}
			}
		}
		return result;
	}

	/**
	 * Same parsing and fallback as getFormFieldTextSize, with the kid's /DA taking precedence.
	 */
	public float getFormFieldChildTextSize(int index, int subindex) throws IOException {
		float result = 0;
		int pos;
		String s, subs;
		COSDictionary field;
		COSBase base = null;

		field = getFormFieldChildDict(index, subindex);
		if (field != null) {
			base = field.getDictionaryObject(COSName.DA);
			if (base == null)
				base = acroForm.getCOSObject().getDictionaryObject(COSName.DA);
			if (base instanceof COSObject)
				base = ((COSObject) base).getObject();
			if (base instanceof COSString) {
				s = ((COSString) base).getString();
				if (s.contains("Tf")) {
					pos = s.indexOf("Tf");
					if (pos > 0) {
						subs = s.substring(0, pos).trim();
						pos = subs.indexOf(" ");
						logger.info(subs + ' ' + pos);
						result = Float.parseFloat(subs.substring(pos, subs.length()).trim());
						logger.info(result + "");
					}
				}
			}
		}
		return result;
	}

	/**
	 * Takes the text between the leading slash and the first space: "/Helv 12 Tf 0 g" gives
	 * "Helv". The AcroForm lookup also refreshes root and acroForm.
	 */
	public String getFormFieldFontName(int index) throws IOException {
		String result = null;
		COSBase base;
		PDField field;

		field = getFormField(index);
		if (field != null) {
			base = field.getCOSObject().getDictionaryObject(COSName.DA);
			if (base == null)
				base = getAcroFormDictionary().getDictionaryObject(COSName.DA);
			if (base instanceof COSString) {

				String s = ((COSString) base).getString();
				if (s.contains("Tf")) {
					int pos = s.indexOf(" ");
					result = s.substring(1, pos).trim();
				}
			}
		}
		return result;
	}

	/**
	 * Same as getFormFieldFontName, with the kid's /DA taking precedence over the AcroForm's.
	 */
	public String getFormFieldChildFontName(int index, int subindex) throws IOException {
		String result = null;
		COSBase base;
		COSDictionary dict;

		dict = getFormFieldChildDict(index, subindex);
		if (dict != null) {
			base = dict.getDictionaryObject(COSName.DA);
			if (base == null)
				base = getAcroFormDictionary().getDictionaryObject(COSName.DA);
			if (base instanceof COSString) {
				String s = ((COSString) base).getString();
				if (s.contains("Tf")) {
					int pos = s.indexOf(" ");
					result = s.substring(1, pos).trim();
				}
			}
		}
		return result;
	}

	/**
	 * Returns 0 when /MaxLen is absent; a real value is truncated by intValue.
	 */
	public int getFormFieldMaxLen(int index) throws IOException {
		int result = 0;
		COSBase base;

		PDField field = getFormField(index);
		if (field != null) {
			base = field.getCOSObject().getDictionaryObject(COSName.MAX_LEN);
			if (base instanceof COSObject) {
				base = ((COSObject) base).getObject();
			}
			if (base instanceof COSFloat) {
				result = ((COSFloat) base).intValue();
			} else if (base instanceof COSInteger) {
				result = ((COSInteger) base).intValue();
			}
		}
		return result;
	}

	/**
	 * Field flag bit 13 (0x1000) is Multiline.
	 */
	public boolean getFormFieldMultiLine(int index) throws IOException {
		boolean result = false;
		int flags, i;

		PDField field = getFormField(index);
		if (field != null) {
			flags = field.getFieldFlags();
			i = flags & 0x1000;
			if ((i == 0x1000))
				result = true;
		}
		return result;
	}

	/**
	 * Returns the subindex unchanged.
	 */
	public int getFormFieldChildTabOrder(int index, int subindex) throws IOException {
		return subindex;
	}

	/**
	 * Emits "index;name;page;alternate;" for each signature field, with a one-based index and a /P
	 * page. Example: a second field named Sig1 with /P on page 3 and no /TU gives
	 * "2;Sig1;3;null;", because a missing /TU comes back as null.
	 */
	public String getSigFieldSort() throws IOException {

		int pn = 0;
		COSBase base;

		StringBuilder sb = new StringBuilder();

		if (acroFormFields == null) {
			analyseFormFields();
		}
		if (acroFormFields != null) {
			for (int index = 0; index < acroFormFields.size(); index++) {
				PDField field = getFormField(index);
				COSDictionary dict = field.getCOSObject();

				pn = 0;
				base = dict.getItem(COSName.P);
				if (base instanceof COSObject) {
					pn = GetPageNumberFromIndRef((COSObject) base);
				}
				// The page is computed for every field, but only fields whose type contains "Sig"
				// are written.
				if (field.getFieldType().indexOf("Sig") > -1) { // only Signature
					sb.append((index + 1));
					sb.append(';');
					sb.append(field.getPartialName());
					sb.append(';');
					sb.append(Integer.toString(pn));
					sb.append(';');
					sb.append(field.getAlternateFieldName());
					sb.append(';');
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Exact, case-sensitive match on the partial name of the listed fields; the first match wins
	 * and -1 means none.
	 */
	private int findFormFieldIndexByName(String fieldname) {
		int result = -1;
		if (acroFormFields == null) {
			analyseFormFields();
		}

		if (acroFormFields != null) {
			for (int x = 0; x < acroFormFields.size(); x++) {
				if (acroFormFields.get(x).getPartialName().equals(fieldname)) {
					result = x;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * True only for a signature field whose /V resolves to a value; an unknown name or another
	 * field type gives false.
	 */
	public boolean isSigFieldFilled(String fieldname) throws IOException {

		boolean result = false;

		COSBase base;

		int index = findFormFieldIndexByName(fieldname);
		PDField field = getFormField(index);

		if (field != null) {
			if (field.getFieldType().indexOf("Sig") > -1) { // only Signature
				base = field.getCOSObject().getDictionaryObject(COSName.V);
				if (base instanceof COSObject)
					base = ((COSObject) base).getObject();
				if (base != null)
					result = true;
			}
		}

		return result;
	}

	/**
	 * After setValue, the field, the catalog and AcroForm are flagged as changed as well.
	 */
	public boolean setFormFieldValue(int index, String newValue) throws IOException {

		boolean result = false;

		PDField field = getFormField(index);

		if (field != null) {
			field.setValue(newValue);
			field.getCOSObject().setNeedToBeUpdated(true);
			pdfchange(true);
			result = true;
		}
		return result;
	}

	/**
	 * subindex is zero-based here. Any existing /V, string or name, is replaced by a string, and
	 * the kid, the catalog and the AcroForm are flagged as changed.
	 */
	public boolean setFormFieldchildValue(int index, int subindex, String newValue) throws IOException {

		boolean result = false;

		COSDictionary field = getFormFieldChildDict(index, subindex);
		if (field != null) {
			field.removeItem(COSName.V);
			field.setString(COSName.V, newValue);
			field.setNeedToBeUpdated(true);
			pdfchange(true);
			result = true;
		}

		return result;
	}

	/**
	 * Rebuilds the appearance only when /AP is a direct dictionary, because getItem returns an
	 * indirect /AP as a reference that fails the check. The target is flagged as changed either
	 * way. The field at index must exist.
	 */
	public void setUpdateAppearanceStream(int index, int subindex) throws IOException {

		COSDictionary dict;
		int ft;
		PDField field;
		COSBase base;

		// Subindex 0 means the field itself, and a positive subindex
		// means one of its /Kids, 1 the first kid. The type always comes
		// from the parent field at index.
		if ((index >= 0) & (subindex == 0)) {
			field = getFormField(index);
			dict = field.getCOSObject();
			base = dict.getItem(COSName.AP);
			ft = getFormFieldTyp(index);
			if (base instanceof COSDictionary) {
				setApperanceStream(dict, ft);
			}
			field.getCOSObject().setNeedToBeUpdated(true);
		}

		if ((index >= 0) & (subindex > 0)) {
			dict = getFormFieldChildDict(index, subindex - 1);
			base = dict.getItem(COSName.AP);
			ft = getFormFieldTyp(index);
			if (base instanceof COSDictionary) {
				setApperanceStream(dict, ft);
			}
			dict.setNeedToBeUpdated(true);
		}

	}

	/**
	 * Writes a one-line text appearance into the /AP /N stream. Nothing is written when /N is a
	 * state dictionary rather than a stream. Font, size and colour come from the dictionary's /DA,
	 * or from the AcroForm default.
	 */
	private void createTextFieldApperance(COSDictionary fdict) throws IOException {

		String vvalue = "";
		String davalue = "";
		String fontname = "";
		String colorOperator = "";
		// A carriage return separates the content operators.
		char eol = (char) 0x0D;
		float fontsize = 7;

		COSStream NStream = null;

		String[] colorOperands = new String[4];

		// -----------------------------------
		// read DA String
		// "DA"
		// -----------------------------------
		for (int j = 0; j < 4; j++) {
			colorOperands[j] = "";
		}
		COSBase base = fdict.getDictionaryObject(COSName.V);
		if (base instanceof COSString) {
			vvalue = ((COSString) base).getString();
		}
		base = fdict.getDictionaryObject(COSName.DA);
		if (base instanceof COSString) {
			davalue = ((COSString) base).getString();
			// For "/Helv 12 Tf 0 g" the font becomes "Helv", the rest becomes "12 Tf 0 g", and the
			// size is 12. Cutting at the first space plus 4 skips " Tf " and leaves "0 g".
			fontname = davalue.substring(1, davalue.indexOf(" "));
			davalue = davalue.substring(davalue.indexOf(" ") + 1);
			fontsize = Float.parseFloat(davalue.substring(0, davalue.indexOf(" ")));
			davalue = davalue.substring(davalue.indexOf(" ") + 4);
			int i = 0;
			// Every space-terminated token of the colour part goes into colorOperands, and the last
			// token goes into colorOperator. "0 g" gives colorOperands[0] "0" and colorOperator "g".
			// "0 0 1 rg" gives three operands and colorOperator "rg". colorOperands has room for four
			// operands, as a "k" colour needs.
			while (davalue.indexOf(" ") > 0) {
				colorOperands[i] = davalue.substring(0, davalue.indexOf(" "));
				davalue = davalue.substring(davalue.indexOf(" ") + 1);
				i++;
			}
			colorOperator = davalue.trim();
		} else { // no DA String
			// An empty AcroForm default leaves the font empty and the size at 7.
			davalue = root.getAcroForm().getDefaultAppearance();
			if (!davalue.isEmpty()) {
				fontname = davalue.substring(1, davalue.indexOf(" "));
				davalue = davalue.substring(davalue.indexOf(" ") + 1);
				fontsize = Float.parseFloat(davalue.substring(0, davalue.indexOf(" ")));
				davalue = davalue.substring(davalue.indexOf(" ") + 4);
				int i = 0;
				while (davalue.indexOf(" ") > 0) {
					colorOperands[i] = davalue.substring(0, davalue.indexOf(" "));
					davalue = davalue.substring(davalue.indexOf(" ") + 1);
					i++;
				}
				colorOperator = davalue.trim();
			}
		}

		// -----------------------------------
		// read BBox of the appearance stream
		// -----------------------------------
		float Xbox = 0;
		float Ybox = 0;
		float XXbox = 0f;
		float YYbox = 0f;

		base = fdict.getDictionaryObject(COSName.AP);
		if (base instanceof COSDictionary) {
			COSDictionary apdict = (COSDictionary) base;
			base = apdict.getDictionaryObject(COSName.N);

			// normal appearance stream
			if (base instanceof COSStream) {
				NStream = (COSStream) base;
				base = NStream.getDictionaryObject(COSName.BBOX);
				if (base instanceof COSArray) {
					COSArray bbox = (COSArray) base;
					base = bbox.get(0);
					if (base instanceof COSFloat) {
						Xbox = ((COSFloat) base).floatValue();
					}
					if (base instanceof COSInteger) {
						Xbox = ((COSInteger) base).floatValue();
					}
					base = bbox.get(1);
					if (base instanceof COSFloat) {
						Ybox = ((COSFloat) base).floatValue();
					}
					if (base instanceof COSInteger) {
						Ybox = ((COSInteger) base).floatValue();
					}
					base = bbox.get(2);
					if (base instanceof COSFloat) {
						XXbox = ((COSFloat) base).floatValue();
					}
					if (base instanceof COSInteger) {
						XXbox = ((COSInteger) base).floatValue();
					}
					base = bbox.get(3);
					if (base instanceof COSFloat) {
						YYbox = ((COSFloat) base).floatValue();
					}
					if (base instanceof COSInteger) {
						YYbox = ((COSInteger) base).floatValue();
					}

				} // endif BBOX

				// build Stream
				String fvalue = "";
				for (int j = 0; j < 4; j++) {
					if (colorOperands[j].length() > 0) {
						fvalue = fvalue + colorOperands[j] + " ";
					}
				}
				fvalue = fvalue + colorOperator + eol;
				fvalue = fvalue + "BT " + eol;
				// The text origin sits one unit inside the BBox's lower-left corner: a BBox of [0
				// 0 200 20] gives "1.0 1.0 TD".
				fvalue = fvalue + String.valueOf(Xbox + 1) + " " + String.valueOf(Ybox + 1) + " TD " + eol;
				fvalue = fvalue + "/" + fontname + " " + String.valueOf(fontsize) + " Tf" + eol;
				fvalue = fvalue + "(" + vvalue + ") Tj" + eol + "ET";
				// createOutputStream replaces the stream's existing data with the new content.
				OutputStream siContent = NStream.createOutputStream();
				siContent.write(fvalue.getBytes());
				siContent.close();
				NStream.setNeedToBeUpdated(true);
			}

		} // endif AP

	}

	/**
	 * Fills the /N "On" or "ON" stream. When /D has such a stream, its bytes are copied over.
	 * Otherwise, for check boxes and radio buttons, a glyph is drawn from the /MK caption in the
	 * ZaDb font at the /DA size. Any other type without /D content gets nothing written.
	 */
	private void createBtnFieldApperance(COSDictionary fdict, int type) throws IOException {

		char eol = (char) 0x0D;

		String vvalue = "";
		String davalue = "";
		String fontname = "";
		String colorOperator = "";

		float fontsize = 7;
		COSStream NStream = null;

		COSDictionary MKDict = null;
		boolean hasDownContent = false;

		// -----------------------------------
		// read DA String
		// "DA"
		// -----------------------------------
		String[] colorOperands = new String[4];
		String castr = "";
		for (int j = 0; j < 4; j++) {
			colorOperands[j] = "";
		}
		COSBase base = fdict.getDictionaryObject(COSName.V);
		if (base instanceof COSString) {
			vvalue = ((COSString) base).getString();
		}
		base = fdict.getDictionaryObject(COSName.DA);
		if (base instanceof COSString) {
			davalue = ((COSString) base).getString();
			fontname = davalue.substring(1, davalue.indexOf(" "));
			davalue = davalue.substring(davalue.indexOf(" ") + 1);
			fontsize = Float.parseFloat(davalue.substring(0, davalue.indexOf(" ")));
			davalue = davalue.substring(davalue.indexOf(" ") + 4);
			int i = 0;
			while (davalue.indexOf(" ") > 0) {
				colorOperands[i] = davalue.substring(0, davalue.indexOf(" "));
				davalue = davalue.substring(davalue.indexOf(" ") + 1);
				i++;
			}
			colorOperator = davalue.trim();
		} else { // no DA String
			davalue = root.getAcroForm().getDefaultAppearance();
			if (!davalue.isEmpty()) {
				fontname = davalue.substring(1, davalue.indexOf(" "));
				davalue = davalue.substring(davalue.indexOf(" ") + 1);
				fontsize = Float.parseFloat(davalue.substring(0, davalue.indexOf(" ")));
				davalue = davalue.substring(davalue.indexOf(" ") + 4);
				int i = 0;
				while (davalue.indexOf(" ") > 0) {
					colorOperands[i] = davalue.substring(0, davalue.indexOf(" "));
					davalue = davalue.substring(davalue.indexOf(" ") + 1);
					i++;
				}
				colorOperator = davalue.trim();
			}
		}

		// -----------------------------------
		// get MK caption
		// -----------------------------------
		base = fdict.getDictionaryObject(COSName.MK);
		if (base instanceof COSDictionary) {
			MKDict = (COSDictionary) base;
			base = MKDict.getDictionaryObject(COSName.CA);
			if (base instanceof COSString) {
				castr = ((COSString) base).getString();
			}
		}

		// -----------------------------------
		// read BBox of the appearance stream
		// -----------------------------------
		float Xbox = 0;
		float Ybox = 0;
		float XXbox = 0f;
		float YYbox = 0f;

		base = fdict.getDictionaryObject(COSName.AP);
		if (base instanceof COSDictionary) {
			COSDictionary apdict = (COSDictionary) base;
			base = apdict.getDictionaryObject(COSName.D);
			if (base instanceof COSDictionary) {
				COSDictionary DDict = (COSDictionary) base;
				base = DDict.getDictionaryObject("On");
				// Tries "On" first, then the all-caps spelling.
				if (!(base instanceof COSStream)) {
					base = DDict.getDictionaryObject("ON");
				}
				if (base instanceof COSStream) {
					COSStream DStream = (COSStream) base;
					byte b[] = new byte[DStream.createInputStream().available()];
					InputStream input = DStream.createInputStream();
					byte[] ba = IOUtils.toByteArray(input);
					// The down appearance is read as UTF-8 into davalue, which is reused for that
					// content from here on.
					davalue = new String(ba, "UTF-8");
					hasDownContent = true;
				}
			}

			base = apdict.getDictionaryObject(COSName.N);
			// normal appearance stream, /On state
			if (base instanceof COSDictionary) {
				COSDictionary NDict = (COSDictionary) base;
				base = NDict.getDictionaryObject("On");
				if (!(base instanceof COSStream)) {
					base = NDict.getDictionaryObject("ON");
				}
				if (base instanceof COSStream) {
					NStream = (COSStream) base;
					if (hasDownContent) { // Stream Content from D
						OutputStream siContent = NStream.createOutputStream();
						siContent.write(davalue.getBytes());
						siContent.close();
						NStream.setNeedToBeUpdated(true);
						apdict.setNeedToBeUpdated(true);
					} else { // Stream Content from DA or MK caption
						base = NStream.getDictionaryObject(COSName.BBOX);
						if (base instanceof COSArray) {
							COSArray bbox = (COSArray) base;
							base = bbox.get(0);
							if (base instanceof COSFloat) {
								Xbox = ((COSFloat) base).floatValue();
							}
							if (base instanceof COSInteger) {
								Xbox = ((COSInteger) base).floatValue();
							}
							base = bbox.get(1);
							if (base instanceof COSFloat) {
								Ybox = ((COSFloat) base).floatValue();
							}
							if (base instanceof COSInteger) {
								Ybox = ((COSInteger) base).floatValue();
							}
							base = bbox.get(2);
							if (base instanceof COSFloat) {
								XXbox = ((COSFloat) base).floatValue();
							}
							if (base instanceof COSInteger) {
								XXbox = ((COSInteger) base).floatValue();
							}
							base = bbox.get(3);
							if (base instanceof COSFloat) {
								YYbox = ((COSFloat) base).floatValue();
							}
							if (base instanceof COSInteger) {
								YYbox = ((COSInteger) base).floatValue();
							}
						}
						// Replaces the /DA font name, keeping the /DA size and colour.
						fontname = "ZaDb";
						if (type == 3 | type == 4) {

							String fvalue = "q" + eol;
							if (type == 3) {
								// When /MK has no /CA caption, a checkbox uses "4" and a radio
								// button uses "l".
								if (castr.isEmpty())
									castr = "4";
								// Only check boxes get a clip rectangle from the origin to the
								// BBox's upper-right values: [0 0 12 12] gives "0 0 12.0 12.0 re W
								// h".
								fvalue = fvalue + "0 0 " + String.valueOf(XXbox) + " " + String.valueOf(YYbox) + " re W h "
										+ eol;
							}
							if (type == 4)
								if (castr.isEmpty())
									castr = "l";
							for (int j = 0; j < 4; j++) {
								if (colorOperands[j].length() > 0) {
									fvalue = fvalue + colorOperands[j] + " ";
								}
							}
							fvalue = fvalue + colorOperator + eol;
							fvalue = fvalue + "BT " + eol;
							fvalue = fvalue + String.valueOf(Xbox + 1) + " " + String.valueOf(Ybox + 1) + " TD " + eol;
							fvalue = fvalue + "/" + fontname + " " + String.valueOf(fontsize) + " Tf" + eol;
							fvalue = fvalue + "(" + castr + ") Tj" + eol + "ET" + eol;
							fvalue = fvalue + "Q" + eol;

							OutputStream siContent = NStream.createOutputStream();
							siContent.write(fvalue.getBytes());
							siContent.close();
							NStream.setNeedToBeUpdated(true);
							apdict.setNeedToBeUpdated(true);
						}

					}

				}

			}
		}

	}

	/**
	 * Type 1 goes to the text builder; every other code, including 0, 5 and 6, goes to the button
	 * builder, which only draws for 3 and 4.
	 */
	private void setApperanceStream(COSDictionary fdict, int fieldtype) throws IOException {
		if (fieldtype == 1) { // 'TX' Text
			createTextFieldApperance(fdict);
		} else { // Button
			createBtnFieldApperance(fdict, fieldtype);
		}

	}

	/**
	 * Subindex 0 targets the field and a positive subindex the kid one below it. A negative index
	 * does nothing. The result is true in all cases. Only the target is flagged as changed, not
	 * the catalog or the AcroForm.
	 */
	public boolean removeAppearanceStream(int index, int subindex) throws IOException {
		if ((index >= 0) & (subindex == 0)) {
			PDField field = getFormField(index);
			field.getCOSObject().removeItem(COSName.AP);
			field.getCOSObject().setNeedToBeUpdated(true);
		}

		if ((index >= 0) & (subindex > 0)) {
			COSDictionary field = getFormFieldChildDict(index, subindex - 1);
			field.removeItem(COSName.AP);
			field.setNeedToBeUpdated(true);
		}
		return true;
	}

	/**
	 * Sets or clears read-only on every field except signature fields. The result is always false.
	 */
	public boolean setLockAllFields(boolean lock) throws IOException {
		boolean result = false;

		if (acroFormFields == null) {
			analyseFormFields();
		}
		if (acroFormFields != null) {
			for (int index = 0; index < acroFormFields.size(); index++) {
				PDField field = getFormField(index);
				// A type that does not contain "Sig" is locked or unlocked through its field
				// flags.
				if (field.getFieldType().indexOf("Sig") <= -1) { // no Signature
					field.setReadOnly(lock);
					field.getCOSObject().setNeedToBeUpdated(true);
				}
			}
		}

		return result;
	}

}
