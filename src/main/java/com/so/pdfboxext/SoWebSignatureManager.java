/*
 * Adds a new signature field to a PDF, or fills an existing one, using PDFBox. It embeds a bitmap
 * image and biometric data, writes the change as an incremental update, and then lets callers read
 * the signed byte ranges and patch signature values, a bio key and a timestamp straight into the
 * file bytes. openPdfFromStream copies the input to a temporary file and loads it.
 * websignerNewSignatureField or websignerFillSignatureField then builds the field, its image
 * XObject and nested appearance forms, and pdfAppend writes the update to a second temporary file
 * and patches two 51-byte range texts into it at offsets the writer reports. FWebDocStatus selects
 * the path of every later call: at 2 the getters and setters work on the appended output with
 * offsets kept in fields, and above 2 they work on the opened copy and recover offsets by parsing
 * its signature dictionary. savePdfasFile copies whichever file is current and advances the
 * status, and close deletes both temporary files.
 */
package com.so.pdfboxext;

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
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.util.DateConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * close() closes the loaded document and force-deletes both temporary files, so an instance
 * belongs in a try-with-resources block or a finally clause once signing is done.
 */
public class SoWebSignatureManager implements Closeable	{
	
	Logger logger = LoggerFactory.getLogger( this.getClass().getSimpleName() );
		
	private File pdfinputfile;
	/**
	 * Unchanged byte copy of the input made by openPdfFromStream; pdfAppend starts its output from
	 * these bytes, and the calls that run when the status is above 2 patch this file in place
	 * through pdffilename.
	 */
	private File tempdoc;
	/**
	 * Appended result written by pdfAppend; its path is also kept in outputfilename, which the
	 * status-2 branches of the public methods open.
	 */
	private File outputdocument = null;
	private FileOutputStream outputstream;
	/**
	 * Shared handle that the patching methods reuse; each one opens it, seeks, reads or writes,
	 * and closes it within a single call.
	 */
	private RandomAccessFile outtempFile = null;
	
	private PDDocument	PDFDoc;	//pdfbox outer document
	private int	PageCount;	//page counter

	/**
	 * Lifecycle marker: 0 before opening, 1 after openPdfFromStream, 2 after pdfAppend.
	 * savePdfasFile turns 2 into 3, or into 6 when all three status-2 writes happened, and raises
	 * any value above 2 by one. setValueForSOSign turns 3 into 4, setTimeStamp sets 5 and
	 * setValueForAdbSig sets 6 on their above-2 paths, and setDocStatus can set any value.
	 */
	private int FWebDocStatus; // pdf document status
	private String	pdffilename;
	private String	outputfilename = null;
	
	private String sigReason;
	private String sigLocation;
	private String sigContactInfo;
	private String sigAlterName;
	private String sigMisc;
	
	/**
	 * Name under which the image XObject is registered in the n0 form's resources and invoked by
	 * getContentData; getNewImageName makes a fresh one each time an image object is built.
	 */
	private String FImageName;	//current image name

	private String FCopyInFileName;
	private String FCopyOutFileName;
	private String FCopyFieldName;
	
	private String	FCurrentFieldName;
	
	
	private boolean showSigSubText;
	private boolean showSigSubDate;
	private boolean showSigSubLocation;
	private boolean FCopyNeeded;
	private boolean FNewCoordinate;
	private boolean isSoSignatur;
	private boolean isTimeStamp;
	private boolean isAdobeSignatur;
	
	/**
	 * Created by createImageObject and then reused; both field builders only create it while it is
	 * still null, so later fields signed with the same instance draw the first image.
	 */
	private COSStream 	FImageStream;
	
	/**
	 * Byte length of the original input; AppendWriter receives it together with an output stream
	 * that already holds those bytes.
	 */
	private int pdfLength;
	
	/**
	 * The four ByteRange numbers: 0, the length before the /Contents gap, the gap end, and the
	 * length after it. getValueForAdbSig reads [0,R2) and [R3,R3+R4), and setValueForAdbSig writes
	 * one byte after R2.
	 */
	private int FAdobeRangeR1;
	private int FAdobeRangeR2;
	private int FAdobeRangeR3;
	private int FAdobeRangeR4;
	/**
	 * At status 2 pdfAppend fills these from the bioCertRef offset and length; at status 3
	 * getSignatureFieldPositionsAndLength loads R2 to R4 from Prop_SORange entries 1 to 3.
	 * setValueForSOSign writes relative to R2.
	 */
	private int FSoRangeR1;
	private int FSoRangeR2;
	private int FSoRangeR3;
	private int FSoRangeR4;
	/**
	 * Values that pdfAppend writes into the SO range text of the file; at status 2
	 * getValueForSOSign reads [0,R22) and [R33,R33+R44) with them.
	 */
	private int FSoRangeR11;
	private int FSoRangeR22;
	private int FSoRangeR33;
	private int FSoRangeR44;
		
	/**
	 * Pixel size taken from the image header; it becomes the image stream's /Width and /Height.
	 */
	private int	FIWidth;
	private int	FIHeight;
	private int	FBitsPerComponent;
	/**
	 * Taken from the page's /Rotate value. It selects the branch in setFieldCoordinaten and the
	 * matrix of the n0 appearance form.
	 */
	private int FPageRotation;
	/**
	 * Number of hex digits reserved for /Contents: getNewPDSignature stores FAdobeContentSize/2
	 * zero bytes in hex form. setValueForSOSign skips this many bytes past FSoRangeR2 before it
	 * searches, so the value must match the one in effect when the field was written.
	 */
	private int FAdobeContentSize;
	
	/**
	 * Byte count of the signature object's slice; getSignatureFieldPositionsAndLength sets it to
	 * the distance to the next numbered object, or 512 when that object is not found.
	 */
	private int SignatureFieldLength;
	private byte[] FSignatureImgByte;
	private byte[] FSOBioData;
	private byte[] FCopyImageByte;

	
	/**
	 * Sample layout of the image stream. The constructor sets RGB; createImageObject replaces it
	 * with the PDF/A output-intent result when the document declares PDF/A-1.
	 */
	private wmcolorStatus FColorSpace;
	

	
	/**
	 * The caller's box: left and top measured from the page's top-left corner, plus width and
	 * height. For an existing field these hold its Rect's lower-left corner and its sizes instead.
	 */
	private float	 FFLeft;
	private float	 FFTop;
	private float	 FFWidth;
	private float	 FFHeight;
	/**
	 * Crop-box size and lower-left x of the signing page, filled by getPageCoordinate.
	 */
	private float	 FPageH;
	private float	 FPageW;
	private float	 FPageL;
	private float	 FFImgLeft;
	private float	 FFImgTop;
	private float	 FFImgWidth;
	private float	 FFImgHeight;
	
	/**
	 * Field Rect in PDF user space: lower-left x and y in FFieldLeft and FFieldTop, and
	 * upper-right x and y in FFieldWidth and FFieldHeight. getContentData subtracts the pairs to
	 * get the size.
	 */
	private float	 FFieldLeft;
	private float	 FFieldTop;
	private float	 FFieldWidth;
	private float	 FFieldHeight;
	
	/**
	 * One byte past the xref offset of the signature dictionary's object; 0 means it has not been
	 * looked up yet. setTimeStamp scans from here.
	 */
	private long SignatureFieldPosition;
	
    /**
     * Positions and lengths reported by AppendWriter after it writes. pdfAppend turns them into
     * the range numbers and patch positions, and setTimeStamp writes at soTimeRangeOffset at
     * status 2.
     */
    private long    adobeSignatureOffset;
    private long    adobeSignatureLength;
    private long    adobebyteRange;
    private long 	adobebyteRangeLength;
    private long 	bioCertRefOffset;
    private long 	bioCertRefLength;
    private long 	soByteRangeOffset;
    private long 	soByteRangeLength;
    private long 	soTimeRangeOffset;
    private long 	soTimeRangeLength;
    /**
     * Bounds of the span left out of the SO range. pdfAppend sets them from the writer's pdftype
     * offset minus 20 and from the end of the time range plus 9.
     */
    private long 	signatureBeginOffset;
    private long 	signatureEndOffset;
	
	//constructor
	public SoWebSignatureManager() {
		// Fields start empty or zero, except that FColorSpace starts as RGB, FBitsPerComponent as
		// 8 and FAdobeContentSize as 12000.
		PDFDoc = null;
		PageCount = 0;
		
		pdffilename = null;
		pdfinputfile = null;
		
		pdfLength = 0;
		
		FAdobeRangeR1 = 0;
		FAdobeRangeR2 = 0;
		FAdobeRangeR3 = 0;
		FAdobeRangeR4 = 0;
		FSoRangeR1 = 0;
		FSoRangeR2 = 0;
		FSoRangeR3 = 0;
		FSoRangeR4 = 0;
		FSoRangeR11 = 0;
		FSoRangeR22 = 0;
		FSoRangeR33 = 0;
		FSoRangeR44 = 0;
				
		FSignatureImgByte = null;
		
		FSOBioData = null;
		
		FColorSpace = wmcolorStatus.csDeviceRGB;
		FImageName = null;
		FImageStream = null;
		
		FIWidth  = 0;
		FIHeight = 0;
		FBitsPerComponent = 8;
		
		FFLeft      = 0;
		FFTop  	    = 0;
		FFWidth 	= 0;
		FFHeight	= 0;
	
		FPageH		= 0;
		FPageW		= 0;
		FPageL 		= 0;
		FPageRotation = 0;
		
		FFImgLeft   = 0;
		FFImgTop 	= 0;
		FFImgWidth  = 0;
		FFImgHeight = 0;

		FFieldLeft      = 0;
		FFieldTop  	    = 0;
		FFieldWidth 	= 0;
		FFieldHeight	= 0;
		
		sigReason = null;
		sigLocation = null;
		sigContactInfo = null;
		sigAlterName = null;
		sigMisc = null;
		
		showSigSubText = false;
		showSigSubDate = false;
		showSigSubLocation = false;
		
		FAdobeContentSize = 12000;
		
		FCopyNeeded = false;
		FNewCoordinate = false;
		FCopyInFileName = null;
		FCopyOutFileName = null;
		FCopyFieldName = null;
		FWebDocStatus = 0;
		
		FCurrentFieldName = null;
		
		SignatureFieldPosition = 0;
		SignatureFieldLength = 0;
		adobeSignatureOffset = 0;
		adobeSignatureLength = 0;
		adobebyteRange = 0;
		adobebyteRangeLength = 0;
		bioCertRefOffset = 0;
		bioCertRefLength = 0;
		soByteRangeOffset = 0;
		soByteRangeLength = 0;
		soTimeRangeOffset = 0;
		soTimeRangeLength = 0;
		signatureBeginOffset = 0;
		signatureEndOffset = 0;
		
		isSoSignatur = false;
		isTimeStamp = false;
		isAdobeSignatur = false;
		
	}
	
	/**
	 * Formats the current local time with PDFBox's DateConverter as a PDF date string.
	 * getNewPDSignature sizes the /M filler to this length, and setTimeStampDll writes a string
	 * from the same call, so the two lengths line up.
	 */
	private String getPdfDateTime ()	{
		String ts="";
		Calendar cal = Calendar.getInstance();
		ts = DateConverter.toString(cal);
		return ts;
	}
	
	/**
	 * Returns true only when the catalog's /OutputIntents is an array whose first entry is a
	 * dictionary with /S equal to GTS_PDFA1. A missing entry, a non-array value or a
	 * non-dictionary first entry gives false.
	 */
	private boolean getIsPDFADocument () throws IOException	{
		boolean ret = false;
		COSBase base = null;
		COSDictionary catalog = PDFDoc.getDocumentCatalog().getCOSObject();
		if (catalog != null && catalog.containsKey(COSName.OUTPUT_INTENTS) && catalog.getItem(COSName.OUTPUT_INTENTS) instanceof COSArray) {
			COSArray array = (COSArray)	catalog.getItem(COSName.OUTPUT_INTENTS);
			COSBase item = array.get(0);
			if (item instanceof COSDictionary)	{
				COSDictionary dic = (COSDictionary) item;
				if (dic.containsKey(COSName.S))	{
					base = dic.getCOSName(COSName.S);
					if(base instanceof COSName)	{
						ret = ((COSName)base).equals(COSName.GTS_PDFA1);
					}
				}
			}
		}
		return ret;		
	}
	
	/**
	 * Starts from csDeviceRGB and looks at the first output intent. It checks its /Info string,
	 * or, when there is no Info, its /OutputConditionIdentifier, for the text RGB after the first
	 * character. /DestOutputProfile is fetched only when neither key is present.
	 */
	private wmcolorStatus getColorSpaceStatus () {
		wmcolorStatus status = wmcolorStatus.csDeviceRGB;
		COSBase base= null;
		
		COSDictionary catalog = PDFDoc.getDocumentCatalog().getCOSObject();
		if(catalog != null 	&& catalog.containsKey(COSName.OUTPUT_INTENTS) && catalog.getItem(COSName.OUTPUT_INTENTS) instanceof COSArray) {
			COSArray array = (COSArray)	catalog.getItem(COSName.OUTPUT_INTENTS);
			COSBase item = array.get(0);
			if (item instanceof COSDictionary)	{
				COSDictionary dic = (COSDictionary) item;
				if (dic.containsKey(COSName.INFO))	{
					base = dic.getItem(COSName.INFO);
					if(base instanceof COSString)	{
						final StringBuilder s = new StringBuilder(base.toString());
						if (s.indexOf("RGB") > 0)	{
							status = wmcolorStatus.csDeviceRGB;
						}
					}
				}	else	{
					if (dic.containsKey(COSName.OUTPUT_CONDITION_IDENTIFIER))	{
						base = dic.getItem(COSName.OUTPUT_CONDITION_IDENTIFIER);
						if(base instanceof COSString)	{
							final StringBuilder s = new StringBuilder(base.toString());
							if (s.indexOf("RGB") > 0)	{
								status = wmcolorStatus.csDeviceRGB;
							}
						}
					}
					else	{
						if (dic.containsKey(COSName.DEST_OUTPUT_PROFILE))	{
							base = dic.getItem(COSName.DEST_OUTPUT_PROFILE);
						}
					}
				}
			}
		}
		return status;
	}
	
	/**
	 * Resolves the kid at index in aobj and counts the pages it holds: a /Pages node gives its
	 * /Count, a /Page gives 1, and anything else, including a non-dictionary, gives 0. For a Pages
	 * kid with /Count 5 the result is 5.
	 */
	private	int	getReferencePageCount (	COSArray	aobj, int	index )	{
		int	ret = 0;
		COSDictionary	dict;
		COSBase baseobj = aobj.getObject(index);
		if (baseobj instanceof COSDictionary)	{
			dict = (COSDictionary)baseobj;
			COSBase basetype = dict.getItem( COSName.TYPE);
			if(basetype instanceof COSName)	{
				if (basetype.equals(COSName.PAGES))	ret = dict.getInt(COSName.COUNT);
				if (basetype.equals(COSName.PAGE))	ret = 1;
			}
		}
		return 	ret;
	}
	
	/**
	 * Walks down the page tree from the catalog's /Pages to the entry for a 1-based page number.
	 * It sums kid page counts until the running count reaches pagenum and returns that kid's raw
	 * array entry, or null. Kids whose entries are not direct count as zero pages.
	 */
	private COSBase getPDFPageReference (int pagenum)	{
       
		COSBase	base = null;
		COSBase	retObj = null;
		COSArray 	kidarray = null;
		COSDictionary	pagesdict = null;
		COSDictionary	FLastPageNode = null;
		COSBase	FLastPageNodeRef = null;
		
		int kidindex = 0;	
		int pc = 0;
		int count = 0;

		COSDictionary	catalogobj = PDFDoc.getDocumentCatalog().getCOSObject();
		if (catalogobj != null && catalogobj.containsKey(COSName.PAGES))	{
			
			base = catalogobj.getDictionaryObject(COSName.PAGES);
			FLastPageNodeRef = catalogobj.getItem(COSName.PAGES);
			if (base instanceof COSDictionary)	{
				pagesdict = (COSDictionary) base;
				FLastPageNode = pagesdict;
			}
		}

		// Each pass scans the kids of one node. It goes down into the last kid scanned when the
		// count overshot inside a /Pages subtree, and it stops when the count is exact or when the
		// overshoot came from a single page.
		while (pagesdict != null)	{
			base = pagesdict.getItem(COSName.KIDS);
			if (base	instanceof 	COSArray)	{
				kidarray = (COSArray) base;
				kidindex = 0;
				pc = 0;
				while (	(kidindex < kidarray.size())	)	{
					// Stopping as soon as count reaches pagenum leaves kidindex just past the kid
					// that supplied the last page counted.
					if (count >= pagenum)	break;
					base = kidarray.get(kidindex);
					if (base.isDirect())	{
						pc = getReferencePageCount (	kidarray, kidindex );
					}
					else	{
						pc = 0;
					}
					count = count	+ pc;
					kidindex++;
				}
				// The overshoot came from a subtree: its pages are taken back off the count and
				// the search continues inside it.
				if ( 	(count > pagenum)	&&	(kidindex > 0) )	{
					if (pc == 1)	{
						pagesdict = null;
					}	else {
						count = count - pc;
						base = kidarray.get(kidindex - 1 );
						if (base.isDirect())	{
							FLastPageNodeRef = base;
							base = kidarray.getObject(kidindex - 1);	
						}
						if (base instanceof COSDictionary)	{
							pagesdict = (COSDictionary) base;
						}
						else	{
							pagesdict = null;
						}
					}
				}
				else	{
					pagesdict = null;
				}
			}
		}
		// Trace with three direct page kids and pagenum 2: the count goes 1, then 2, and the loop
		// stops at kidindex 2. There is no overshoot, so kid 1, the second page, is returned.
		if ( (kidarray != null) && (count == pagenum) && (kidindex > 0)  )	{
			retObj = kidarray.get(kidindex - 1 );
		}
		return 	retObj;
	}
	
	/**
	 * Builds the /Mask colour-key array, one min/max pair per component. Under the PDF rule, a
	 * pixel is not painted when every component lies inside its pair. RGB gets three 255..255
	 * pairs, so pure white drops out; Gray gets one 255..255 pair; CMYK gets four 0..0 pairs. The
	 * Math.max/min expressions evaluate to 1 or 0 before they are scaled by 255.
	 */
	private COSArray getColorSpaceArray (wmcolorStatus ColorSpace) {
		COSArray  FColorArray = new COSArray();
		if (ColorSpace == wmcolorStatus.csDeviceRGB)	{
			FColorArray.add(COSInteger.get(Math.max(Math.min(1,1),0)*255));
			FColorArray.add(COSInteger.get(Math.max(Math.min(1,1),0)*255));
			FColorArray.add(COSInteger.get(Math.max(Math.min(1,1),0)*255));
			FColorArray.add(COSInteger.get(Math.max(Math.min(1,1),0)*255));
			FColorArray.add(COSInteger.get(Math.max(Math.min(1,1),0)*255));
			FColorArray.add(COSInteger.get(Math.max(Math.min(1,1),0)*255));
		}
		if (ColorSpace == wmcolorStatus.csDeviceGray) {
			FColorArray.add(COSInteger.get(255));
			FColorArray.add(COSInteger.get(255));
		}
		if (ColorSpace == wmcolorStatus.csDeviceCMYK) {
			FColorArray.add(COSInteger.get(Math.max(Math.min(1,0),0)*255));
			FColorArray.add(COSInteger.get(Math.max(Math.min(1,0),0)*255));
			FColorArray.add(COSInteger.get(Math.max(Math.min(1,0),0)*255));
			FColorArray.add(COSInteger.get(Math.max(Math.min(1,0),0)*255));
			FColorArray.add(COSInteger.get(Math.max(Math.min(1,0),0)*255));
			FColorArray.add(COSInteger.get(Math.max(Math.min(1,0),0)*255));
			FColorArray.add(COSInteger.get(Math.max(Math.min(1,0),0)*255));
			FColorArray.add(COSInteger.get(Math.max(Math.min(1,0),0)*255));
		}
		return FColorArray;			
	}
	
	
	/**
	 * Builds an MD5 digest of the current epoch seconds followed by a random number from 0 to 255.
	 * It renders the unsigned digest in base 32, which is at most 26 characters because leading
	 * zeros are dropped. If the digest fails, the exception is swallowed and null is returned.
	 */
	private String getHash() {
	    final StringBuilder sb = new StringBuilder();
	    String hashtext = null;
	    int i = (int) (new Date().getTime()/1000);
	    sb.append(i);
	    i = new Random().nextInt(256);
	    sb.append(i);
		String plaintext = sb.toString();
	    MessageDigest m;
		try {
			m = MessageDigest.getInstance("MD5");
		    m.reset();
			m.update(plaintext.getBytes());
	   		byte[] digest = m.digest();
		   	BigInteger bigInt = new BigInteger(1,digest);
		   	hashtext = bigInt.toString(32);
		} catch (Exception e) {			
		} 

		return hashtext;
	}
	
	
	/**
	 * The hash makes each image's XObject name fresh. The name is used as a PDF name both in the
	 * image dictionary and in the n0 form's resources.
	 */
	private String getNewImageName() {
		return "SIGNIMG" + getHash();
	}

	
	/**
	 * Scales the unit-square image to the field's size and paints it. With FFieldLeft 100,
	 * FFieldTop 712, FFieldWidth 300 and FFieldHeight 792, the scale is 200 by 80, so the stream
	 * reads q, then 200.0 0.0 0.0 80.0 0.0 0.0 cm, then the image name with Do, then Q, each on
	 * its own line.
	 */
	private String getContentData() {
		final StringBuilder b = new StringBuilder();
		final char c = '\n';
		double scaleX = FFieldWidth - FFieldLeft;
		double skewY = 0;
		double skewX = 0;
		double scaleY = FFieldHeight - FFieldTop;
		double translateX = 0;
		double translateY = 0;
		b.append("q" + c +scaleX + " " + skewY + " " + skewX + " " + scaleY + " " + translateX + " " + translateY + " cm" + c);
		b.append("/" + FImageName + " Do" + c + "Q" + c);
		return b.toString();
	}

	/**
	 * Fills FPageW, FPageH, FPageL and FPageRotation from the 0-based page's crop box, or from the
	 * media box when the crop box is null. When the lookup throws, it logs the error and returns
	 * false, and those fields keep their earlier values.
	 */
	private boolean getPageCoordinate (int pagenumber)	{
		 try {
			 PDPage page = PDFDoc.getDocumentCatalog().getPages().get(pagenumber);
			 PDRectangle rec = page.getCropBox();
			 if (rec == null)	{
				 rec = page.getMediaBox();
			 }
			 FPageW=rec.getWidth();
			 FPageH=rec.getHeight();
			 FPageL=rec.getLowerLeftX();	
			 FPageRotation = page.getRotation();
			 return true;
		 }
		 catch (Exception e) {
			 logger.error("Error  getPageCoordinate " + e.getMessage());
			 return false;
		 }
	}
	
	/**
	 * Turns the pixel rows that begin at start in FSignatureImgByte into a tightly packed,
	 * top-down R,G,B buffer of width*height*3 bytes, which replaces FSignatureImgByte. The row
	 * stride z is the remaining byte count divided by height, but never less than width*3, so row
	 * padding is absorbed.
	 */
	private void setRGBImageDataForPDFStream(int pixelformat, int start, boolean top, int width, int height) {
		int pixel = 0;
		int x = 0;
		int y = 0;
		int l = 0;
		int i = 0;
		int h = height;
		int w = width;
		pixel = FSignatureImgByte.length - start;
		byte[] buffer = new byte[pixel];
		for (i = 0; i < pixel; i++) {
			buffer[i] = FSignatureImgByte[i + start];			
		}
		// Only 24-bit data is converted; for any other pixelformat, FSignatureImgByte keeps the
		// whole file bytes.
		switch(pixelformat)
		 {
		 case 24 :  FSignatureImgByte	=	new byte[ width * height * 3 ];
			 // For width 3 and height 2 with 24 pixel bytes left, z is 12: each row holds 9 pixel
			 // bytes and 3 padding bytes, which are skipped.
			 int z = buffer.length / h;
			 if ( z < (w * 3)	)	z = (w * 3);
			 byte[]	zeile	=	new byte[z];
			 // Rows are taken from the last stored to the first, so the output starts with the top
			 // row, and each stored B,G,R triple is written as R,G,B.
			 for (x= h-1 ; x >= 0; x--) {
				 for ( i = 0; i <= (z - 1 ); i++ ) {
					 zeile[i] = buffer[i + x * z ];
				 }
				 for (y = 0; y < w; y++)	{
					 FSignatureImgByte[l + 0] = zeile[2 + y * 3];
					 FSignatureImgByte[l + 1] = zeile[1 + y * 3];
					 FSignatureImgByte[l + 2] = zeile[y * 3];
					 l	=	l + 3;
				 }
			 }
			 break;
		 }		
		}
	
	/**
	 * Fills a new width*height*4 buffer, four bytes per pixel, from 24-bit rows stored B,G,R,
	 * using the same row-stride rule as the RGB variant.
	 */
	private void setCMYImageDataForPDFStream(int pixelformat, int start, boolean top, int width, int height) {
		int pixel = 0;
		int x = 0;

		int l = 0;
		int i = 0;
		int h = height;
		int w = width;
		pixel = FSignatureImgByte.length - start;
		byte[] buffer = new byte[pixel];
		for (i = 0; i < pixel; i++) {
			buffer[i] = FSignatureImgByte[i + start];			
		}
		switch(pixelformat)
		 {
		 case 24 :  FSignatureImgByte	=	new byte[ width * height * 4 ];
			 int z = buffer.length / h;
			 if ( z < (w * 3)	)	z = (w * 3);
			 byte[]	zeile	=	new byte[z];
			 
			 byte r, g, b, cc, mm, yy, kk;	 
			 r = g = b = cc = mm =  yy = kk = 0;	
				
			 float c,m,y,mincmyk;
			 c = m = y = mincmyk = 0;
			
			 // top chooses the row order: false copies rows in stored order, and true walks them
			 // from last to first.
			 if (!top)	{ 
				 for (x= 0 ; x < h; x++) {
					 for ( i = 0; i < z; i++ ) {
						 zeile[i] = buffer[i + x * z ];
					 }
					 for (i = 0; i < w; i++)	{
						 r = zeile[2 + i * 3];
						 g = zeile[1 + i * 3];
						 b = zeile[i * 3];
						 // c, m and y are 1 minus each channel over 255, and their minimum is
						 // divided out when it is below 1. The four bytes written per pixel are
						 // cc, mm, yy and kk, as assigned just below.
						 c = 1.0f - (r / 255.0f);
						 m = 1.0f - (g / 255.0f);
						 y = 1.0f - (b / 255.0f);
						 mincmyk = Math.min(c, Math.min(m, y));
						 if (1.0f - mincmyk != 0)	{
							 c = (c - mincmyk) / (1.0f - mincmyk);
							 m = (m - mincmyk) / (1.0f - mincmyk);
							 y = (y - mincmyk) / (1.0f - mincmyk);	
						 }
						 kk = (byte) mincmyk;
						 cc = 0;				 
						 mm = 0;
						 yy = 0;
						 FSignatureImgByte[l + 0] = cc;
						 FSignatureImgByte[l + 1] = mm;
						 FSignatureImgByte[l + 2] = yy;
						 FSignatureImgByte[l + 3] = kk;
						 l	=	l + 4;
					 }
				 }			 
			 }	else	{
				 for (x= h-1 ; x >= 0; x--) {
					 for ( i = 0; i <= (z - 1 ); i++ ) {
						 zeile[i] = buffer[i + x * z ];
					 }
					
					 for (i = 0; i < w; i++)	{
						 r = zeile[2 + i * 3];
						 g = zeile[1 + i * 3];
						 b = zeile[i * 3];
						 								 
						 c = 1.0f - (r / 255.0f);
						 m = 1.0f - (g / 255.0f);
						 y = 1.0f - (b / 255.0f);
						
						 mincmyk = Math.min(c, Math.min(m, y));
						 if (1.0f - mincmyk != 0)	{
							 c = (c - mincmyk) / (1.0f - mincmyk);
							 m = (m - mincmyk) / (1.0f - mincmyk);
							 y = (y - mincmyk) / (1.0f - mincmyk);	
						 }
						 kk = (byte) mincmyk;
						 cc = 0;
						 mm = 0;
						 yy = 0;
						 
						 
						 FSignatureImgByte[l + 0] = cc;
						 FSignatureImgByte[l + 1] = mm;
						 FSignatureImgByte[l + 2] = yy;
						 FSignatureImgByte[l + 3] = kk;
						 l	=	l + 4;
					 }
				 }
			 }
			 break;
		 }
	}
	
	/**
	 * Copies the bytes from start into a local buffer; FSignatureImgByte is left as it was.
	 */
	private	void setGrayImgageDataForPDFStream(int pixelformat, int start, boolean top, int width, int height)	{
		int pixel;
		pixel = 0;
		int x = 0;
		int y = 0;
		int l = 0;
		int i = 0;
		int h = height;
		int w = width;
		pixel = FSignatureImgByte.length - start;
    	byte[] buffer = new byte[pixel];
    	for (i = 0; i< pixel; i++)	{
    		buffer[i] = FSignatureImgByte[i + start];
    	}
    	
    	
    	
	}
	
	/**
	 * When the image's first two bytes carry the expected signature, reads the header, checks the
	 * offsets and sizes, and then hands the pixel data to the converter chosen by FColorSpace.
	 */
	private	void setUpImage(wmcolorStatus status)
	 {
		int iwidth = 0;
		int iheight = 0;
		int start = 54;
		int pixelFormat = 24;
		int datalength = 0;
		boolean imgtop = true;	
		byte[] bitCount = new byte[2];
		byte[] weite = new byte[4];
		byte[] hoehe = new byte[4];
		byte[] datal = new byte[4];
		
		// The header is read up to offset 0x25, so missing data or fewer than 0x26 (38) bytes are
		// rejected before any index is used.
		if (FSignatureImgByte == null || FSignatureImgByte.length < 0x26)	{
			throw new IllegalArgumentException("Image data too short");
		}
		
		if ( ( FSignatureImgByte[0] == 66 ) &&  (FSignatureImgByte[1] == 77) )	{
			//0x12 (18) weite 0x16 (22) hohe 0x1c (28) fmt 0x22 (34)
			bitCount[0] = FSignatureImgByte[0x1c];
			bitCount[1] = FSignatureImgByte[0x1d];
			pixelFormat = (bitCount[0] + (bitCount[1] << 8) );
			// Little-endian 32-bit offset of the pixel data; the default of 54 applies only when
			// the header signature does not match.
			start = (FSignatureImgByte[0x0a] & 0xff) + ((FSignatureImgByte[0x0b] & 0xff) << 8) + ((FSignatureImgByte[0x0c] & 0xff) << 16) + (FSignatureImgByte[0x0d] << 24);
			datal[0] = FSignatureImgByte[0x22];
			datal[1] = FSignatureImgByte[0x23];
			datal[2] = FSignatureImgByte[0x24];
			datal[3] = FSignatureImgByte[0x25];
			datalength = (datal[0] + (datal[1] << 8) + (datal[2] << 16)	+ (datal[3] << 24)	);
			weite[0] = FSignatureImgByte[0x12];
			weite[1] = FSignatureImgByte[0x13];
			weite[2] = FSignatureImgByte[0x14];
			weite[3] = FSignatureImgByte[0x15];
			hoehe[0] = FSignatureImgByte[0x16];
			hoehe[1] = FSignatureImgByte[0x17];
			hoehe[2] = FSignatureImgByte[0x18];
			hoehe[3] = FSignatureImgByte[0x19];
			
			// Java bytes are signed, so a low byte of 128 or more adds a negative value, and
			// adding 256 corrects it: width bytes C8 00 00 00 give -56 + 256 = 200. imgtop stays
			// true only when both low bytes have their high bit set.
			if (weite[0] < 0)	{
				iwidth = (weite[0] + (weite[1] << 8) + (weite[2] << 16)	+ (weite[3] << 24) + 256);
			}	else	{
				iwidth = (weite[0] + (weite[1] << 8) + (weite[2] << 16)	+ (weite[3] << 24));
				imgtop = false;
			}
			
			if (hoehe[0] < 0)	{
				iheight = (hoehe[0] + (hoehe[1] << 8) + (hoehe[2] << 16)	+ (hoehe[3] << 24) + 256);
			}	else	{
				iheight = (hoehe[0] + (hoehe[1] << 8) + (hoehe[2] << 16)	+ (hoehe[3] << 24));
				imgtop = false;
			}
			FIWidth = iwidth;
			FIHeight = iheight;			
		 }
		// A data offset outside the array is rejected. When the header did not match, start stays
		// 54 and width and height stay 0.
		if (start < 0 || start > FSignatureImgByte.length)	{
			throw new IllegalArgumentException("Invalid image data offset");
		}
		// For 24-bit data, width and height must be positive and width*3*height bytes must fit
		// after start; the product is computed in long so that it cannot wrap. An image of 200 by
		// 80 needs 48000 bytes. Without a recognised header the width is 0, so this throws.
		if (pixelFormat == 24)	{
			final long rowBytes = (long) iwidth * 3L;
			if (iwidth <= 0 || iheight <= 0 || rowBytes * iheight > (long) (FSignatureImgByte.length - start))	{
				throw new IllegalArgumentException("Invalid image dimensions");
			}
		}
		FBitsPerComponent = 8;
		// The FColorSpace field, not the argument, picks the converter. The RGB and CMYK
		// converters replace FSignatureImgByte with the samples the image stream stores.
		if ( FColorSpace == wmcolorStatus.csDeviceRGB ) setRGBImageDataForPDFStream(pixelFormat, start, imgtop, iwidth, iheight);
		if ( FColorSpace == wmcolorStatus.csDeviceCMYK ) setCMYImageDataForPDFStream(pixelFormat, start, imgtop, iwidth, iheight);
		if ( FColorSpace == wmcolorStatus.csDeviceGray ) setGrayImgageDataForPDFStream(pixelFormat, start, imgtop, iwidth, iheight);
	 }
	
	/**
	 * Builds the image XObject that the appearance paints. FColorSpace is RGB unless the document
	 * declares PDF/A, setUpImage converts the bitmap, and the samples go into a new stream under a
	 * fresh name.
	 */
	private void createImageObject () throws IOException {
		FColorSpace = wmcolorStatus.csDeviceRGB;
		if (getIsPDFADocument())	{ 
			FColorSpace = getColorSpaceStatus();
		}	
		setUpImage(FColorSpace);
	
		FImageName = getNewImageName();
		FImageStream = PDFDoc.getDocument().createCOSStream();

		COSDictionary imDict = (COSDictionary)FImageStream.getCOSObject();
		// /Filter is set before createOutputStream because PDFBox encodes written data with the
		// filters present at that moment, so the samples are stored Flate-compressed.
		imDict.setItem(COSName.FILTER, COSName.FLATE_DECODE);
		OutputStream frmContent = FImageStream.createOutputStream();
		frmContent.write(FSignatureImgByte);
		frmContent.close();

		imDict.setItem(COSName.TYPE, COSName.XOBJECT);
		imDict.setItem(COSName.SUBTYPE, COSName.IMAGE); 
		imDict.setItem(COSName.WIDTH, COSInteger.get(FIWidth));
		imDict.setItem(COSName.HEIGHT, COSInteger.get(FIHeight));
		imDict.setItem(COSName.BITS_PER_COMPONENT, COSInteger.get(FBitsPerComponent));
		imDict.setItem(COSName.NAME, COSName.getPDFName(FImageName));
		// Colour-key mask from getColorSpaceArray, so white samples are not painted.
		imDict.setItem(COSName.MASK, getColorSpaceArray(FColorSpace));
		
		switch (FColorSpace) {
		case csDeviceRGB:			
			imDict.setItem(COSName.COLORSPACE, COSName.DEVICERGB);
			break;
		case csDeviceCMYK:
			imDict.setItem(COSName.COLORSPACE, COSName.DEVICECMYK);
			break;
		case csDeviceGray:
			imDict.setItem(COSName.COLORSPACE, COSName.DEVICEGRAY);
			break;						
		default:						
			imDict.setItem(COSName.COLORSPACE, COSName.DEVICERGB);
			break;					
		}			
	}

	/**
	 * Writes the changed document as an incremental update and then patches the range texts. The
	 * output starts as a copy of tempdoc, AppendWriter appends the changes and reports where each
	 * signature piece landed, and those offsets become the SO and ByteRange numbers written back
	 * into the file. Any failure is logged and gives false with FWebDocStatus unchanged.
	 */
	private boolean pdfAppend ()	throws IOException {
		boolean ret = false;
		AppendWriter writer = null;

		int i = 0;
		byte fill = '0';
		byte leer = ' ';
			
		byte[] digitBytes = null;
		FileChannel fch = null;
		String digits; 
	
		try {
			outputdocument = File.createTempFile("blspdfout" + getHash(), ".pdf");
			outputfilename = outputdocument.getPath();
			outputstream = new FileOutputStream(outputdocument);
			// The output begins as an exact byte copy of the original, so every offset the writer
			// reports counts from the start of the final file.
			FileUtils.copyFile(tempdoc, outputstream);
			writer = new AppendWriter(outputstream, pdfLength);
		writer.write(PDFDoc.getDocument());
		
		adobeSignatureOffset = writer.getAdobeSignatureOffset();
		adobeSignatureLength = writer.getAdobeSignatureLength();
		adobebyteRange = writer.getAdobeByteRange();
		adobebyteRangeLength = writer.getAdobeByteRangeLength();
		bioCertRefOffset = writer.getBioCertRefOffset();
		bioCertRefLength = writer.getBioCertRefLength();
		soByteRangeOffset  = writer.getSoByteRangeOffset();
		soTimeRangeOffset	 = writer.getSoTimeRangeOffset();
		soByteRangeLength = writer.getSoByteRangeLength();
		soTimeRangeLength = writer.getSoTimeRangeLength();

		// The SO range leaves out the span from one byte after signatureBeginOffset (FSoRangeR22)
		// up to signatureEndOffset (FSoRangeR33).
		signatureBeginOffset	= writer.getpdftypeOffset() - 20;
		signatureEndOffset	= soTimeRangeOffset + soTimeRangeLength + 9;

		// FSoRangeR1 to R4 describe the bioCertRef gap: R2 is its offset and R3 is offset plus
		// length plus 2. setValueForSOSign uses R2 at status 2; only the R11 to R44 set is written
		// into the file.
		FSoRangeR1 = 0;
		FSoRangeR2 = (int) bioCertRefOffset;
		FSoRangeR3 = (int) (bioCertRefOffset + bioCertRefLength + 2);
		FSoRangeR4 = (int) (outputdocument.length() - bioCertRefOffset + bioCertRefLength + 2);
		FSoRangeR11 = 0;
		FSoRangeR22 = (int)  signatureBeginOffset + 1;
		FSoRangeR33 = (int)  signatureEndOffset;
		FSoRangeR44 = (int)  (outputdocument.length() - signatureEndOffset);
		
		// 51 bytes: four fields of 12 characters separated by three spaces. The first field is
		// always twelve zeros and the others are left-padded with '0'; R22 1501, R33 34010 and R44
		// 15990 give 000000000000 000000001501 000000034010 000000015990.
		final ByteBuffer sorange = ByteBuffer.allocate(51);
		
		for (i = 0; i < 12 ; i++ )	{ sorange.put(fill); }
		sorange.put(leer);
		
		digits = String.valueOf(FSoRangeR22);
		// An int prints as at most eleven characters, sign included, so the padding loop keeps
		// every field exactly twelve wide.
		for (i = 0; i < (12 - digits.length()) ; i++)	sorange.put(fill);
		digitBytes = digits.getBytes();
		for (i = 0; i < digits.length(); i++)	{ sorange.put(digitBytes[i]); }
		sorange.put(leer);
		
		digits = String.valueOf(FSoRangeR33);
		for (i = 0; i < (12 - digits.length()); i++ )	{ sorange.put(fill); }
		digitBytes = digits.getBytes();
		for (i = 0; i < digits.length(); i++)	{ sorange.put(digitBytes[i]); }
		sorange.put(leer);
		
		digits = String.valueOf(FSoRangeR44);
		for (i = 0; i < (12 - digits.length()); i++)	{ sorange.put(fill); }
		digitBytes = digits.getBytes();
		for (i = 0; i < digits.length(); i++)	{ sorange.put(digitBytes[i]); }
		
		// ByteRange around the /Contents gap of adobeSignatureLength bytes at
		// adobeSignatureOffset. Offset 10000, length 12002 and a file of 50000 bytes give 0 10000
		// 22002 27998, so bytes 0 to 9999 and 22002 to 49999 are covered.
		FAdobeRangeR1 = 0;
		FAdobeRangeR2 = (int) adobeSignatureOffset;
		FAdobeRangeR3 = (int) (adobeSignatureOffset + adobeSignatureLength);
		FAdobeRangeR4 = (int) (outputdocument.length() - adobeSignatureOffset - adobeSignatureLength);
				
        final ByteBuffer adrange = ByteBuffer.allocate(51);
		
		for (i = 0; i < 12; i++)	{ adrange.put(fill); }
		adrange.put(leer);
		
		digits = String.valueOf(FAdobeRangeR2);
		for (i = 0; i < (12 - digits.length()); i++)	{ adrange.put(fill); }
		digitBytes = digits.getBytes();
		for (i = 0; i < digits.length(); i++)	{ adrange.put(digitBytes[i]); }
		adrange.put(leer);
		
		digits = String.valueOf(FAdobeRangeR3);
		for (i = 0; i < (12 - digits.length()) ; i++ ) { adrange.put(fill); }
		digitBytes = digits.getBytes();
		for (i = 0; i < digits.length(); i++) { adrange.put(digitBytes[i]); }
		adrange.put(leer);
		
		digits = String.valueOf(FAdobeRangeR4);
		for (i = 0; i < (12 - digits.length()); i++)	{ adrange.put(fill); }
		digitBytes = digits.getBytes();
		for (i = 0; i < digits.length(); i++)	{ adrange.put(digitBytes[i]); }

			
		// The range texts are written over the finished file through a channel because their
		// numbers are only known after the writer is done.
		outtempFile = new RandomAccessFile(outputdocument.getAbsolutePath(),"rw");
		fch = outtempFile.getChannel();
		
		fch.position(soByteRangeOffset);
		// flip sets the limit to the 51 bytes put and rewinds; without it the buffer would look
		// empty to write.
		sorange.flip();
		while(sorange.hasRemaining())	fch.write(sorange);
		
		fch.position(adobebyteRange);
		adrange.flip();
		while(adrange.hasRemaining())	fch.write(adrange);
				
		fch.close();
		outtempFile.close();
		sorange.clear();
		adrange.clear();
		
		// The in-memory document is closed here. The later steps only patch bytes of
		// outputdocument, and status 2 sends them there.
		PDFDoc.close();
		FWebDocStatus = 2;
		ret = true;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		finally	{
			if (writer != null) {
				writer.close();
			}
		}
		return ret;
	}	
	
	/**
	 * Recovers positions from a file that has already been written. It finds the signature field
	 * whose /T equals FCurrentFieldName, locates its indirect /V object through the xref table,
	 * and reads entries 1 to 3 of Prop_SORange and of ByteRange from it. FCurrentFieldName must be
	 * non-null and the document needs an AcroForm. It returns true only when a ByteRange array was
	 * found.
	 */
	private boolean getSignatureFieldPositionsAndLength() throws IOException	{		
		boolean ret = false;
		Object 	resObj = null;
		COSDictionary fieldDict = null;
		COSDictionary sigDict = null;
		COSBase	base = null;
		COSObjectKey key = null;
		COSArray darr = null;
		String partialName;
		int objectNumber = 0;
		int r2,r3,r4,r22,r33,r44;
		r2 = r3 = r4 = r22 = r33 = r44 = 0;		
		long nextObjectOffset, fieldbegin;
		nextObjectOffset = fieldbegin = 0L;
		int fieldlength = 0;		
		if ( (PDFDoc != null) && (!FCurrentFieldName.equals("")))	{
			final PDDocumentCatalog root = PDFDoc.getDocumentCatalog();
			final PDAcroForm acroForm = root.getAcroForm();
			final List<PDField> acroFormFields = acroForm.getFields();
			for (final PDField field : acroFormFields) {
				if (field instanceof PDSignatureField)	{
					logger.debug("found a signature field");
					if ( ((PDSignatureField) field).getCOSObject() instanceof COSDictionary)	{
						logger.debug("field has COSObject and is a COSDictionary");
						fieldDict = ((PDSignatureField) field).getCOSObject();
						partialName = fieldDict.getNameAsString(COSName.T);
						if (partialName.equals(FCurrentFieldName))	{
							logger.info("found field: " +  FCurrentFieldName);
							base =  fieldDict.getItem(COSName.V);
							if ((base != null) && (base instanceof COSObject))	{
								final COSObject obj = (COSObject) base;
								objectNumber = (int) obj.getObjectNumber();
								// The xref table maps object keys to byte offsets. Matching on the
								// object number alone lets any generation match, and the last
								// match wins.
								final Map<COSObjectKey,Long> xreft = PDFDoc.getDocument().getXrefTable();
								for (final Map.Entry<COSObjectKey, Long> entry : xreft.entrySet()) {
									key = entry.getKey();
									if (objectNumber ==  (int) key.getNumber())	{
										resObj = entry.getValue();
										if (resObj instanceof Long)	{
											// The position is one byte past the recorded offset. A
											// length of 512 is the fallback for when the next
											// object is not found.
											fieldbegin =  (Long) resObj + 1;
										}	else	{
										    logger.error("resObj not Long");
										}
										if (fieldbegin > 0)	{
											logger.debug("setting fieldlength to 512");
											fieldlength = 512;
										}
									}
								}
								// The slice ends one byte before the next object number's offset:
								// object 12 at 40000 and object 13 at 42000 give position 40001
								// and length 1998.
								objectNumber++;
								for (final Map.Entry<COSObjectKey, Long> entry : xreft.entrySet()) {
									key = entry.getKey();
									if (objectNumber ==  (int) key.getNumber())	{
										resObj = entry.getValue();
										if (resObj instanceof Long)	{
											nextObjectOffset =  (Long) resObj;
										}	else	{
										    logger.error("resObj not Long");
										}
										if (fieldbegin < nextObjectOffset )	{
											fieldlength = (int) (nextObjectOffset - fieldbegin - 1 );
										}
									}
								}
								base = ((COSObject) base).getObject();
								if (base instanceof	 COSDictionary)	{
									sigDict = (COSDictionary)	base;
									base= sigDict.getDictionaryObject(COSName.getPDFName("Prop_SORange"));
									if (base instanceof COSArray)	{
										darr = (COSArray) base;
										base = darr.get(1);
										if (base instanceof COSInteger)	{
											r2 = ((COSInteger)base).intValue();
										}	else	{
											logger.error("Prop_SORange 1 not int");
										}
										base = darr.get(2);
										if (base instanceof COSInteger)	{
											r3 = ((COSInteger)base).intValue();
										}	else	{
											logger.error("Prop_SORange 2 not int");
										}
										base = darr.get(3);
										if (base instanceof COSInteger)	{
											r4 = ((COSInteger)base).intValue();
										}	else	{
											logger.error("Prop_SORange 3 not int");
										}
									}	else	{
										logger.debug("base not COSArray");
									}
									base = sigDict.getDictionaryObject(COSName.BYTERANGE);
									if (base instanceof COSArray)	{
										darr = (COSArray) base;
										base = darr.get(1);
										if (base instanceof COSInteger)	{
											r22 = ((COSInteger)base).intValue();
										}	else	{
											logger.error("ByteRange 1 not int");
										}
										base = darr.get(2);
										if (base instanceof COSInteger)	{
											r33 = ((COSInteger)base).intValue();
										}	else	{
											logger.error("ByteRange 2 not int");
										}
										base = darr.get(3);
										if (base instanceof COSInteger)	{
											r44 = ((COSInteger)base).intValue();
										}	else	{
											logger.error("ByteRange 3 not int");
										}
										ret = true;
									}
									else	{
										logger.error("base not COSArray");
									}
								}
								else	{
								    logger.error("base not COSDictionary");
								}
							}	else	{
							    logger.error("base not COSObject");
							}
						}	else	{
						    logger.warn("couldn't find " + FCurrentFieldName);
						}
					}
				}
			}
		}	else	{
		    logger.error("pdf not loaded or field name not set");
		}
		// Every result is assigned even when nothing matched, so a failed lookup resets them all
		// to 0; callers test them with > 0.
		SignatureFieldPosition = fieldbegin;
		SignatureFieldLength = fieldlength;
		FSoRangeR2 = r2;
		FSoRangeR3 = r3;
		FSoRangeR4 = r4;
		FAdobeRangeR1 = 0;
		FAdobeRangeR2 = r22;
		FAdobeRangeR3 = r33;
		FAdobeRangeR4 = r44;
	
		return ret;
	}
	
	private RandomAccessFile RandomAccessFile() {
		return null;
	}

	/**
	 * Converts a box given from the page's top-left corner into the field Rect in user space for
	 * the page rotation. With rotation 0, a page height of 842, left 100, top 50, width 200 and
	 * height 80, the Rect is 100 712 300 792. -270, -180 and -90 share the formulas of 90, 180 and
	 * 270, and any other value uses the rotation-0 formulas. If the page lookup fails, the FField
	 * values stay as they were.
	 */
	private void setFieldCoordinaten (int page,float Left, float Top,float Width,float Height)	{
		FFLeft	   =  Left;
		FFTop	   =  Top;
		FFWidth    =  Width;
		FFHeight   =  Height;
		FFImgLeft  =  Left;
		FFImgTop   =  Top;
		FFImgWidth =  Width;
		FFImgHeight=  Height;
		if(getPageCoordinate(page))		{
			switch (FPageRotation) {
			case -270:
				FFieldLeft  = FFTop;
				FFieldTop   = FFLeft;
				FFieldWidth = FFTop	+ FFHeight;
				FFieldHeight= FFLeft + FFWidth;
				break;
			case -180:
				FFieldLeft  = FPageW - FFLeft - FFWidth;
				FFieldTop   = FFTop;
				FFieldWidth = FPageW - FFLeft ;
				FFieldHeight= FFTop + FFHeight;
				break;
			case -90:
				FFieldLeft  = FPageW - FFTop - FFHeight;
				FFieldTop   = FPageH - FFLeft - FFWidth;
				FFieldWidth = FPageW - FFTop;
				FFieldHeight= FPageH - FFLeft;	
				break;
			case 0:
				FFieldLeft  = FFLeft + FPageL;
				FFieldTop   = FPageH - FFTop - FFHeight;
				FFieldWidth = FFLeft + FFWidth + FPageL; 
				FFieldHeight= FPageH - FFTop;
				break;
			case 90:
				FFieldLeft  = FFTop;
				FFieldTop   = FFLeft;
				FFieldWidth = FFTop	+ FFHeight;
				FFieldHeight= FFLeft + FFWidth;
				break;
			case 180:
				FFieldLeft  = FPageW - FFLeft - FFWidth;
				FFieldTop   = FFTop;
				FFieldWidth = FPageW - FFLeft ;
				FFieldHeight= FFTop + FFHeight;
				break;
			case 270:
				FFieldLeft  = FPageW - FFTop - FFHeight;
				FFieldTop   = FPageH - FFLeft - FFWidth;
				FFieldWidth = FPageW - FFTop;
				FFieldHeight= FPageH - FFLeft;
				break;
			default:
				FFieldLeft  = FFLeft + FPageL;
				FFieldTop   = FPageH - FFTop - FFHeight;
				FFieldWidth = FFLeft + FFWidth + FPageL; 
				FFieldHeight= FPageH - FFTop;
				break;
			}
		}
	}
	
	/**
	 * Builds the signature dictionary with fixed-width contents so that later byte patches fit. It
	 * uses the ADOBE_PPKLITE filter with detached PKCS#7, a /Contents of FAdobeContentSize/2 zero
	 * bytes in hex form (12000 hex digits by default), two four-entry arrays of twelve-digit
	 * numbers, the bio data, a 512-byte hex bioCertRef and an /M string of '7's.
	 */
	private PDSignature getNewPDSignature () throws IOException {
		final PDSignature signature = new PDSignature();
		
		signature.getCOSObject().setNeedToBeUpdated(true);
		signature.setFilter(COSName.ADOBE_PPKLITE);
		signature.setSubFilter(COSName.ADBE_PKCS7_DETACHED);
		signature.setName(FCurrentFieldName);
		
		// A size of 0 falls back to 12000. An odd size loses one digit in the division, so 12001
		// gives 6000 bytes.
		if (FAdobeContentSize == 0)	FAdobeContentSize = 12000;
		
		byte[] cp = new byte[FAdobeContentSize / 2];
		for (int i = 0; i < (FAdobeContentSize / 2); i++)	cp[i] = 0;
		final COSString cont =  new COSString(cp);
        cont.setForceHexForm(true);
        signature.getCOSObject().setItem(COSName.CONTENTS, cont);
        
        final COSArray sobyra  = new COSArray();
        
        // Twelve-digit entries give each array a fixed inner width of 4*12+3 = 51 characters, the
        // same length as the range texts pdfAppend builds.
        sobyra.add(0, COSInteger.get(Long.parseLong("888888888880")));
        sobyra.add(1, COSInteger.get(Long.parseLong("888888888881")));
        sobyra.add(2, COSInteger.get(Long.parseLong("888888888882")));
        sobyra.add(3, COSInteger.get(Long.parseLong("888888888883")));
        
        signature.getCOSObject().setItem(COSName.getPDFName("Prop_SORange"), sobyra );
        
        final COSArray abyra = new COSArray();
        
        abyra.add(0, COSInteger.get(Long.parseLong("999999999990")));
        abyra.add(1, COSInteger.get(Long.parseLong("999999999991")));
        abyra.add(2, COSInteger.get(Long.parseLong("999999999992")));
        abyra.add(3, COSInteger.get(Long.parseLong("999999999993")));
       
        signature.getCOSObject().setItem(COSName.BYTERANGE, abyra);
        
        signature.setContactInfo(sigContactInfo);
        signature.setLocation(sigLocation);
        signature.setReason(sigReason);
            
        final char[] data = new char[FSOBioData.length];
        for (int k = 0; k < FSOBioData.length ; k++) { data[k] = (char)  FSOBioData[k]; }
        // The bio bytes are stored as a literal string, not in hex form. FSOBioData must already
        // be loaded, as both websigner methods ensure.
        final COSString bio = new COSString("");
        bio.setValue(FSOBioData);
        bio.setForceHexForm(false);
        signature.getCOSObject().setItem(COSName.getPDFName("bipro.bioData"), bio);
       
        // 512 zero bytes serialize as 1024 hex digits. setValueForSOSign writes two hex digits per
        // key byte over them, so a 512-byte key fills them exactly.
        byte[] so = new byte[512];
        
        for (int l = 0; l < 512; l++) {so[l] = 0;}
            
        final COSString sokey = new COSString(so);
        sokey.setValue(so);
        sokey.setForceHexForm(true);
        signature.getCOSObject().setItem(COSName.getPDFName("bipro.bioCertRef"), sokey);
        
        // /M becomes a run of '7's as long as the current PDF date string; setTimeStamp searches
        // for this run and overwrites it with a date of the same length.
        final StringBuilder timePlaceholder = new StringBuilder();
       
        final String dt = getPdfDateTime();
        for (int k = 0; k < dt.length(); k++ )	{timePlaceholder.append('7'); }
        
        signature.getCOSObject().setItem(COSName.M, new COSString(timePlaceholder.toString().getBytes()));
        
        
		return signature;
	}
	
	/**
	 * Creates a signature field whose dictionary also serves as its widget on pdfpage, building
	 * the image first if needed. The appearance is three nested form XObjects: the normal
	 * appearance invokes /FRM, that form invokes /n0, and n0 places the image through
	 * getContentData. All three have a BBox from 0,0 to FFWidth,FFHeight.
	 */
	private PDSignatureField createNewSignatureField(final PDAcroForm acroForm, final PDPage pdfpage) throws IOException {
		
		PDSignatureField signatureField = null;
		PDSignature signature = null;
				
		if (FImageStream == null) {
			createImageObject();
		}
		
		if (FImageStream != null)	{
			signatureField = new PDSignatureField(acroForm);
					
			signatureField.getCOSObject().setNeedToBeUpdated(true);
			signatureField.getCOSObject().setString(COSName.T, FCurrentFieldName);
			signatureField.getCOSObject().setString(COSName.TU, sigAlterName);
			signatureField.getCOSObject().setItem(COSName.TYPE, COSName.ANNOT);
			// /F 4 is the Print annotation flag. /SigFlags 3 on the AcroForm sets SignaturesExist
			// and AppendOnly.
			signatureField.getCOSObject().setInt(COSName.F, 4);
			acroForm.getCOSObject().setInt(COSName.SIG_FLAGS, 3);
			signatureField.getCOSObject().setItem(COSName.P, pdfpage.getCOSObject());
			
			// The Rect takes the user-space corners from setFieldCoordinaten in the order left,
			// bottom, right, top.
			final COSArray rec = new COSArray();
			rec.add(new COSFloat(FFieldLeft));
			rec.add(new COSFloat(FFieldTop));
			rec.add(new COSFloat(FFieldWidth));
			rec.add(new COSFloat(FFieldHeight));
			
	        signatureField.getCOSObject().setItem(COSName.RECT, rec );
	        
			// The bipro entries are written only when they are set, so a missing entry stands for
			// false or empty.
			if (showSigSubText)	signatureField.getCOSObject().setBoolean(  COSName.getPDFName("bipro.showSigSubText"),showSigSubText);
			if (showSigSubDate)	signatureField.getCOSObject().setBoolean(  COSName.getPDFName("bipro.showSigSubDate"),showSigSubDate);
			if (showSigSubLocation)	signatureField.getCOSObject().setBoolean(  COSName.getPDFName("bipro.showSigSubLocation"),showSigSubLocation);
			if (sigMisc != null && !sigMisc.isEmpty())	signatureField.getCOSObject().setString(COSName.getPDFName("bipro.sigMisc"), sigMisc);
			
			signature = getNewPDSignature();
			
			signatureField.getCOSObject().setItem(COSName.V,signature );
			signatureField.getCOSObject().setItem(COSName.MK, new COSDictionary());
			
			//FRM Object 
			final COSStream frmStream = PDFDoc.getDocument().createCOSStream();
			frmStream.setNeedToBeUpdated(true);
			final OutputStream frmContent = frmStream.createOutputStream();
			// Paints the /FRM form with an identity matrix; frmResource resolves /FRM to noStream.
			frmContent.write("q 1 0 0 1 0 0 cm /FRM Do Q".getBytes());
			frmContent.close();
			
			final PDAppearanceDictionary aps = new PDAppearanceDictionary();
			final PDAppearanceStream 	frmaps = new PDAppearanceStream(frmStream);
			final COSDictionary frmDict = frmaps.getCOSObject();
			frmDict.setItem(COSName.SUBTYPE, COSName.FORM);
			final PDRectangle frmbox = new PDRectangle();
			frmbox.setLowerLeftX(0);
			frmbox.setLowerLeftY(0);
			frmbox.setUpperRightX(FFWidth);
			frmbox.setUpperRightY(FFHeight);
			frmDict.setItem(COSName.BBOX, frmbox);
			frmDict.setItem(COSName.FORMTYPE, COSInteger.get(1));
			final COSArray frmmatrix = new COSArray();
			frmmatrix.add(COSInteger.get(1));
			frmmatrix.add(COSInteger.get(0));
			frmmatrix.add(COSInteger.get(0));
			frmmatrix.add(COSInteger.get(1));
			frmmatrix.add(COSInteger.get(0));
			frmmatrix.add(COSInteger.get(0));
			frmDict.setItem(COSName.MATRIX, frmmatrix);
			frmDict.setItem(COSName.TYPE, COSName.XOBJECT);
			
			final PDResources frmResource = new PDResources();
			final COSArray	pda = new COSArray();
			final COSDictionary	frmxoDict = new COSDictionary();
			
			pda.add(COSName.getPDFName("PDF"));
			pda.add(COSName.getPDFName("ImageB"));
			frmResource.getCOSObject().setItem(COSName.PROC_SET, pda);
			
			//no object
			
			final COSStream noStream = PDFDoc.getDocument().createCOSStream();
			noStream.setNeedToBeUpdated(true);
			final OutputStream noContent = noStream.createOutputStream();
			noContent.write("q 1 0 0 1 0 0 cm /n0 Do Q".getBytes());
			noContent.close();
			
			final COSDictionary	noDict = (COSDictionary) noStream;
			noDict.setItem(COSName.SUBTYPE, COSName.FORM);
			final PDRectangle nobox = new PDRectangle();
			nobox.setLowerLeftX(0);
			nobox.setLowerLeftY(0);
			nobox.setUpperRightX(FFWidth);
			nobox.setUpperRightY(FFHeight);
			noDict.setItem(COSName.BBOX, nobox);
			noDict.setItem(COSName.FORMTYPE, COSInteger.get(1));
			final COSArray nomatrix = new COSArray();
			nomatrix.add(COSInteger.get(1));
			nomatrix.add(COSInteger.get(0));
			nomatrix.add(COSInteger.get(0));
			nomatrix.add(COSInteger.get(1));
			nomatrix.add(COSInteger.get(0));
			nomatrix.add(COSInteger.get(0));
			noDict.setItem(COSName.MATRIX, nomatrix);
			noDict.setItem(COSName.TYPE, COSName.XOBJECT);
			
			final COSDictionary	noResource = new COSDictionary();
			
			final COSArray pdno = new COSArray();
			final COSDictionary noxoDict = new COSDictionary();
			
			pdno.add(COSName.getPDFName("PDF"));			
			
			noResource.setItem(COSName.PROC_SET, pdno );
			
			// n0 Object			
			final COSStream siStream = PDFDoc.getDocument().createCOSStream();
			siStream.setNeedToBeUpdated(true);
			final OutputStream siContent = siStream.createOutputStream();
			siContent.write(getContentData().getBytes());
			siContent.close();
			
			final COSDictionary	siDict = (COSDictionary) siStream;
			siDict.setItem(COSName.SUBTYPE, COSName.FORM);
			final PDRectangle sibox = new PDRectangle();
			sibox.setLowerLeftX(0);
			sibox.setLowerLeftY(0);
			sibox.setUpperRightX(FFWidth);
			sibox.setUpperRightY(FFHeight);
			siDict.setItem(COSName.BBOX, nobox);
			siDict.setItem(COSName.FORMTYPE, COSInteger.get(1));
			final COSArray simatrix = new COSArray();				
			
			// Matrix for the n0 form. 90 and -270 rotate it 90 degrees counterclockwise and shift
			// it right by FFWidth. 180 and -180 turn it half a circle and shift it by FFWidth and
			// FFHeight. 270 and -90 rotate it clockwise and shift it up by FFHeight. Any other
			// value keeps the identity.
			switch (FPageRotation) {
			case -270:
				simatrix.add(COSInteger.get(0));
				simatrix.add(COSInteger.get(1));
				simatrix.add(COSInteger.get(-1));
				simatrix.add(COSInteger.get(0));
				simatrix.add(new COSFloat(FFWidth));
				simatrix.add(COSInteger.get(0));
				break;
			case -180:
				simatrix.add(COSInteger.get(-1));
				simatrix.add(COSInteger.get(0));
				simatrix.add(COSInteger.get(0));
				simatrix.add(COSInteger.get(-1));
				simatrix.add(new COSFloat(FFWidth));
				simatrix.add(new COSFloat(FFHeight));
				break;
			case -90:
				simatrix.add(COSInteger.get(0));
				simatrix.add(COSInteger.get(-1));
				simatrix.add(COSInteger.get(1));
				simatrix.add(COSInteger.get(0));
				simatrix.add(COSInteger.get(0));
				simatrix.add(new COSFloat(FFHeight));
				break;
			case 0:
				simatrix.add(COSInteger.get(1));
				simatrix.add(COSInteger.get(0));
				simatrix.add(COSInteger.get(0));
				simatrix.add(COSInteger.get(1));
				simatrix.add(COSInteger.get(0));
				simatrix.add(COSInteger.get(0));
				break;
			case 90:
				simatrix.add(COSInteger.get(0));
				simatrix.add(COSInteger.get(1));
				simatrix.add(COSInteger.get(-1));
				simatrix.add(COSInteger.get(0));
				simatrix.add(new COSFloat(FFWidth));
				simatrix.add(COSInteger.get(0));
				break;
			case 180:
				simatrix.add(COSInteger.get(-1));
				simatrix.add(COSInteger.get(0));
				simatrix.add(COSInteger.get(0));
				simatrix.add(COSInteger.get(-1));
				simatrix.add(new COSFloat(FFWidth));
				simatrix.add(new COSFloat(FFHeight));
				break;
			case 270:
				simatrix.add(COSInteger.get(0));
				simatrix.add(COSInteger.get(-1));
				simatrix.add(COSInteger.get(1));
				simatrix.add(COSInteger.get(0));
				simatrix.add(COSInteger.get(0));
				simatrix.add(new COSFloat(FFHeight));
				break;
			default:
				simatrix.add(COSInteger.get(1));
				simatrix.add(COSInteger.get(0));
				simatrix.add(COSInteger.get(0));
				simatrix.add(COSInteger.get(1));
				simatrix.add(COSInteger.get(0));
				simatrix.add(COSInteger.get(0));
				break;								
			}			
			
			siDict.setItem(COSName.MATRIX, simatrix);
			siDict.setItem(COSName.TYPE, COSName.XOBJECT);
			final COSDictionary siResource = new COSDictionary();
			final COSArray pdsi = new COSArray();
			final COSDictionary siXobj = new COSDictionary();
			
			pdsi.add(COSName.getPDFName("PDF"));
			pdsi.add(COSName.getPDFName("ImageB"));
			siResource.setItem(COSName.PROC_SET,pdsi);
			// Resource wiring: n0 names the image, noStream names n0, and the appearance names
			// noStream as /FRM, each through its own XObject dictionary.
			siXobj.setItem(COSName.getPDFName(FImageName), FImageStream);
			siResource.setItem(COSName.XOBJECT, siXobj);
			siDict.setItem(COSName.RESOURCES, siResource);
			noxoDict.setItem(COSName.getPDFName("n0"), siStream);
			noResource.setItem(COSName.XOBJECT, noxoDict);
			noDict.setItem(COSName.RESOURCES, noResource);
			frmxoDict.setItem(COSName.FRM,noStream);
			frmResource.getCOSObject().setItem(COSName.XOBJECT, frmxoDict);
			frmaps.setResources(frmResource);
	
			// Both branches end with the appearance stream stored as /AP /N.
			if (signatureField.getCOSObject().containsKey(COSName.AP))	{
				final COSDictionary apD = (COSDictionary) signatureField.getCOSObject().getDictionaryObject(COSName.AP);
				apD.setItem(COSName.N, frmaps);
				apD.setNeedToBeUpdated(true);
			}	else	{
				signatureField.getCOSObject().setItem(COSName.AP, new COSDictionary());
				final COSDictionary apD = (COSDictionary) signatureField.getCOSObject().getDictionaryObject(COSName.AP);
				apD.setItem(COSName.N, frmaps);
				apD.setNeedToBeUpdated(true);
			}
		}	
		return signatureField;	
	}
	
	/**
	 * Adds a new signature field on a 0-based page. It computes the Rect, checks the page index,
	 * creates the AcroForm when it is missing, and appends the field to the form's fields and its
	 * widget to the page's /Annots. A failure while building is logged and returns false instead
	 * of being rethrown.
	 */
	private boolean createNewSigField (	final String fieldname,final int page, final int left, final int top, final int width, final int height)	throws IOException {
		boolean ret			= false;
		PDPage pdfpage	= null;
		
		COSArray annots	= null;
		List<PDField> fields = null;

		PDSignatureField signatureField	= null;
		
		FColorSpace = getColorSpaceStatus();
		
		FCurrentFieldName = fieldname;
		setFieldCoordinaten(page, left, top, width, height);
		
		final PDDocumentCatalog root = PDFDoc.getDocumentCatalog();		
        final PDPageTree rootPages = root.getPages();
        
        final int	size	=	rootPages.getCount();

        // An empty document or an index outside 0 to count-1 throws IllegalStateException before
        // the page tree or the AcroForm is touched.
        if ( size == 0)	{ throw	new IllegalStateException("Cannot sign an empty document");	}
        if ( page >= size ) { throw new IllegalStateException("Page out of range"); }
        if ( page < 0 ) { throw new IllegalStateException("Page out of range"); }

        pdfpage	= rootPages.get(page);
        
        PDAcroForm	acroForm = root.getAcroForm();       
        // The catalog and the AcroForm get setNeedToBeUpdated, the flag that PDFBox's incremental
        // saving uses to pick changed objects.
        root.getCOSObject().setNeedToBeUpdated(true);
        
        if (acroForm ==	null)	{
        	acroForm = new PDAcroForm(PDFDoc);
        	root.setAcroForm(acroForm);
        }			else	{
               	acroForm.getCOSObject().setNeedToBeUpdated(true);
        }
        		                       
        try	{	
	     	////////////////////////////////////////////////////////////
        	////                  page annotation
        	////////////////////////////////////////////////////////////
            
        	if (pdfpage.getCOSObject().containsKey(COSName.ANNOTS))	{
            	// An /Annots value that is not an array fails the cast and is replaced by a new
            	// empty array.
            	try	{
            	annots = (COSArray) pdfpage.getCOSObject().getDictionaryObject(COSName.ANNOTS); 
            	}
            	catch(final Exception ex)	{	
            	annots	= new COSArray();
            	pdfpage.getCOSObject().setItem(COSName.ANNOTS, annots);            		
            	}
            }		else	{
	             	annots	= new COSArray();
		           	pdfpage.getCOSObject().setItem(COSName.ANNOTS, annots);
            }
        	
	     	////////////////////////////////////////////////////////////
 	        ////                   acro fields erzeugen
 	        ////////////////////////////////////////////////////////////

        	fields = acroForm.getFields();
        	if ( fields == null	&& acroForm	!= null	)	{
	        		fields = new ArrayList<PDField>();
	            	acroForm.setFields(fields);
        	}

        	if ( signatureField	== null	&&	acroForm !=	null )	{
        		signatureField = createNewSignatureField(acroForm,pdfpage);
        		fields.add(signatureField);
        		// The field dictionary itself goes into /Annots as the widget annotation for that
        		// page.
        		annots.add(signatureField.getCOSObject());
        		annots.setNeedToBeUpdated(true);
        		pdfpage.getCOSObject().setNeedToBeUpdated(true);
        		ret = true;
        	}	
        } 	catch(final Exception ex)	{	
	      	logger.error(ex.getMessage(), ex);
        }
		return ret;
	}
	
	/**
	 * Signs into an existing signature field named fieldname. It takes the Rect and the page
	 * rotation from the field, replaces /V with a fresh signature dictionary, writes the bipro
	 * flags into /AP, and rebuilds the normal appearance with the same three nested forms that
	 * createNewSignatureField uses. It returns false when no signature field has that /T, and the
	 * document must already have an AcroForm.
	 */
	private boolean fillExistsSigField (final String fieldname)	throws IOException {
		boolean	ret = false;
		
		List<PDField> acroFormFields = null;
		COSDictionary fieldDict	= null;
		COSDictionary sigV = null;
		PDSignature	signatureObj = null;
		COSDictionary sigAPDict	= null;
		COSBase	base = null;
		PDSignatureField signatureField	=	null;
		COSStream frmStream = null;
		OutputStream frmContent	= null;		
		COSDictionary	sigPage	= null;
		FColorSpace = getColorSpaceStatus();
		
		FCurrentFieldName = fieldname;
		
		final PDDocumentCatalog root = PDFDoc.getDocumentCatalog();
		
        root.getCOSObject().setNeedToBeUpdated(true);
        
        final PDAcroForm acroForm = root.getAcroForm();
        acroForm.getCOSObject().setInt(COSName.SIG_FLAGS, 3);
        acroForm.getCOSObject().setNeedToBeUpdated(true);		
        acroFormFields	 = acroForm.getFields();
        
        for (final PDField field : acroFormFields)	{
        	if (field instanceof PDSignatureField)	{
        		if( ((PDSignatureField) field).getCOSObject() instanceof COSDictionary)	{
        			fieldDict = ((PDSignatureField) field).getCOSObject();      			
        			if(fieldDict.getNameAsString(COSName.T).equals(FCurrentFieldName)){
        				
        				signatureField = (PDSignatureField) field;        					
        				
        				// For a Rect of 100 712 300 792, FFLeft is 100, FFTop 712, FFWidth 200 and
        				// FFHeight 80, while FFieldLeft to FFieldHeight take the four corner
        				// values as they are.
        				base = signatureField.getCOSObject().getItem(COSName.RECT);
                    	if (base instanceof COSArray)	{
                    		final COSArray coordinate = (COSArray) base;
                    		base = coordinate.get(0);
                    		if (base instanceof COSNumber)	{
                    			FFLeft = ((COSNumber) base).floatValue();
                    		}
                    		base = coordinate.get(1);
                    		if (base instanceof COSNumber)	{
                    			FFTop = ((COSNumber) base).floatValue();
                    		}
                    		base = coordinate.get(2);
                    		if (base instanceof COSNumber)	{
                    			FFWidth = Math.abs(((COSNumber) base).floatValue() - FFLeft);
                    		}
                    		base = coordinate.get(3);
                    		if (base instanceof COSNumber)	{
                    			FFHeight = Math.abs(((COSNumber) base).floatValue() - FFTop);
                    		}
                    		FFieldLeft = FFLeft;
                    		FFieldTop = FFTop;
                    		base = coordinate.get(2);
                    		if (base instanceof COSNumber)	{
                    			FFieldWidth = ((COSNumber) base).floatValue();
                    		}
                    		base = coordinate.get(3);
                    		if (base instanceof COSNumber)	{
                    			FFieldHeight = ((COSNumber) base).floatValue();
                    		}						
                    	}
                    	
                    	base = signatureField.getCOSObject().getItem(COSName.P);
                    	
                    	// The rotation comes from /Rotate of the page that /P references. When /P
                    	// is absent or direct, FPageRotation keeps whatever value it had.
                    	if (base instanceof COSObject) 	{
                   			sigPage = (COSDictionary) ((COSObject) base).getObject();
                   			FPageRotation = 0;
                   			base = sigPage.getDictionaryObject(COSName.ROTATE);
                   			if ((base != null) && (base instanceof COSInteger))	{
                   				FPageRotation = ((COSInteger) base).intValue();
                   			}
                    	}							

         				base =	signatureField.getCOSObject().getDictionaryObject(COSName.V);
        				
        				if ( base instanceof	COSDictionary )	{
        					sigV = (COSDictionary) base;
        				}        				
        			}
        		}
        	}
        }

        if (signatureField != null)	{
        	base = signatureField.getCOSObject().getDictionaryObject(COSName.MK);
        	
        	if (!(base instanceof COSDictionary))	signatureField.getCOSObject().setItem(COSName.MK, new COSDictionary());
        	
        	// Either way the old /V is dropped and a new signature with freshly reserved contents
        	// and ranges takes its place.
        	if (sigV == null)	{
		     	signatureObj = getNewPDSignature();
		     	signatureField.getCOSObject().setItem(COSName.V, signatureObj );
		     	signatureField.getCOSObject().setNeedToBeUpdated(true);
        	}	else	{
         	signatureField.getCOSObject().removeItem(COSName.V);         	
         	signatureObj = getNewPDSignature();
    	     	signatureField.getCOSObject().setItem(COSName.V, signatureObj );
    	     	signatureField.getCOSObject().setNeedToBeUpdated(true);           	 
        	}							
        	
			if (FImageStream == null)	{					
				createImageObject();						
			}				
				
      	   	base =	signatureField.getCOSObject().getDictionaryObject(COSName.AP);
      	   
            if (base instanceof COSDictionary)	{
            	sigAPDict = (COSDictionary) base;
            }	else	{
              sigAPDict	= new COSDictionary();
           	  signatureField.getCOSObject().setItem(COSName.AP, sigAPDict);
            }

	     	sigAPDict.setNeedToBeUpdated(true);
		 	// Unlike createNewSignatureField, this method writes the flags into the /AP dictionary
		 	// and writes them even when they are false.
		 	sigAPDict.setBoolean(  COSName.getPDFName("bipro.showSigSubText"),showSigSubText);
		 	sigAPDict.setBoolean(  COSName.getPDFName("bipro.showSigSubDate"),showSigSubDate);
		 	sigAPDict.setBoolean(  COSName.getPDFName("bipro.showSigSubLocation"),showSigSubLocation);		 	
		 	sigAPDict.setString(COSName.getPDFName("bipro.sigMisc"), sigMisc);
		 	// Because /N is removed first, the check below always finds none and the appearance is
		 	// rebuilt on every call.
		 	sigAPDict.removeItem(COSName.N);

			base =	sigAPDict.getItem(COSName.N);
			final PDAppearanceDictionary aps = new PDAppearanceDictionary();			 
			if (base == null)	{
	
				frmStream =	PDFDoc.getDocument().createCOSStream();
				// /N first points at the bare stream; the block at the end replaces it with the
				// PDAppearanceStream that wraps the same stream.
				sigAPDict.setItem(COSName.N, frmStream);
				frmContent = frmStream.createOutputStream();
				frmContent.write("q 1 0 0 1 0 0 cm /FRM Do Q".getBytes());
				frmContent.close();
				frmStream.setNeedToBeUpdated(true);

				final PDAppearanceStream frmaps = new PDAppearanceStream(frmStream);
				final COSDictionary frmDict = frmaps.getCOSObject();
				frmDict.setItem(COSName.SUBTYPE, COSName.FORM);
				
				final PDRectangle frmbox = new PDRectangle();
				frmbox.setLowerLeftX(0);
				frmbox.setLowerLeftY(0);
				frmbox.setUpperRightX(FFWidth);
				frmbox.setUpperRightY(FFHeight);
				frmDict.setItem(COSName.BBOX, frmbox);
				frmDict.setItem(COSName.FORMTYPE, COSInteger.get(1));
				final COSArray frmmatrix = new COSArray();
				frmmatrix.add(COSInteger.get(1));
				frmmatrix.add(COSInteger.get(0));
				frmmatrix.add(COSInteger.get(0));
				frmmatrix.add(COSInteger.get(1));
				frmmatrix.add(COSInteger.get(0));
				frmmatrix.add(COSInteger.get(0));
				frmDict.setItem(COSName.MATRIX, frmmatrix);
				frmDict.setItem(COSName.TYPE, COSName.XOBJECT);
				final PDResources frmResource =	new PDResources();
				final COSArray	pda	= new COSArray();
				final COSDictionary	frmxoDict =	new COSDictionary();
				
				pda.add(COSName.getPDFName("PDF"));
				pda.add(COSName.getPDFName("ImageB"));
				frmResource.getCOSObject().setItem(COSName.PROC_SET, pda);
				
				//no object
				
				final COSStream noStream =	PDFDoc.getDocument().createCOSStream();
				noStream.setNeedToBeUpdated(true);
				final OutputStream noContent = noStream.createOutputStream();
				noContent.write("q 1 0 0 1 0 0 cm /n0 Do Q".getBytes());
				noContent.close();
				
				final COSDictionary	noDict = (COSDictionary) noStream;
				noDict.setItem(COSName.SUBTYPE, COSName.FORM);
				final PDRectangle nobox = new PDRectangle();
				nobox.setLowerLeftX(0);
				nobox.setLowerLeftY(0);
				nobox.setUpperRightX(FFWidth);
				nobox.setUpperRightY(FFHeight);
				noDict.setItem(COSName.BBOX, nobox);
				noDict.setItem(COSName.FORMTYPE, COSInteger.get(1));
				final COSArray nomatrix = new COSArray();
				nomatrix.add(COSInteger.get(1));
				nomatrix.add(COSInteger.get(0));
				nomatrix.add(COSInteger.get(0));
				nomatrix.add(COSInteger.get(1));
				nomatrix.add(COSInteger.get(0));
				nomatrix.add(COSInteger.get(0));
				noDict.setItem(COSName.MATRIX, nomatrix);
				noDict.setItem(COSName.TYPE, COSName.XOBJECT);
				
				final COSDictionary	noResource = new COSDictionary();
				
				final COSArray pdno = new COSArray();
				final COSDictionary noxoDict = new COSDictionary();
				
				pdno.add(COSName.getPDFName("PDF"));			
				
				noResource.setItem(COSName.PROC_SET, pdno );
				
				// n0 Object	
				
				final COSStream siStream = PDFDoc.getDocument().createCOSStream();
				siStream.setNeedToBeUpdated(true);
				final OutputStream siContent = siStream.createOutputStream();
				siContent.write(getContentData().getBytes());
				siContent.close();
				
				final COSDictionary	siDict = (COSDictionary) siStream;
				siDict.setItem(COSName.SUBTYPE, COSName.FORM);
				final PDRectangle sibox = new PDRectangle();
				sibox.setLowerLeftX(0);
				sibox.setLowerLeftY(0);
				sibox.setUpperRightX(FFWidth);
				sibox.setUpperRightY(FFHeight);
				siDict.setItem(COSName.BBOX, nobox);
				siDict.setItem(COSName.FORMTYPE, COSInteger.get(1));
				final COSArray simatrix = new COSArray();				
				
				switch (FPageRotation) {
				case -270:
					simatrix.add(COSInteger.get(0));
					simatrix.add(COSInteger.get(1));
					simatrix.add(COSInteger.get(-1));
					simatrix.add(COSInteger.get(0));
					simatrix.add(new COSFloat(FFWidth));
					simatrix.add(COSInteger.get(0));
					break;
				case -180:
					simatrix.add(COSInteger.get(-1));
					simatrix.add(COSInteger.get(0));
					simatrix.add(COSInteger.get(0));
					simatrix.add(COSInteger.get(-1));
					simatrix.add(new COSFloat(FFWidth));
					simatrix.add(new COSFloat(FFHeight));
					break;
				case -90:
					simatrix.add(COSInteger.get(0));
					simatrix.add(COSInteger.get(-1));
					simatrix.add(COSInteger.get(1));
					simatrix.add(COSInteger.get(0));
					simatrix.add(COSInteger.get(0));
					simatrix.add(new COSFloat(FFHeight));
					break;
				case 0:
					simatrix.add(COSInteger.get(1));
					simatrix.add(COSInteger.get(0));
					simatrix.add(COSInteger.get(0));
					simatrix.add(COSInteger.get(1));
					simatrix.add(COSInteger.get(0));
					simatrix.add(COSInteger.get(0));
					break;
				case 90:
					simatrix.add(COSInteger.get(0));
					simatrix.add(COSInteger.get(1));
					simatrix.add(COSInteger.get(-1));
					simatrix.add(COSInteger.get(0));
					simatrix.add(new COSFloat(FFWidth));
					simatrix.add(COSInteger.get(0));
					break;
				case 180:
					simatrix.add(COSInteger.get(-1));
					simatrix.add(COSInteger.get(0));
					simatrix.add(COSInteger.get(0));
					simatrix.add(COSInteger.get(-1));
					simatrix.add(new COSFloat(FFWidth));
					simatrix.add(new COSFloat(FFHeight));
					break;
				case 270:
					simatrix.add(COSInteger.get(0));
					simatrix.add(COSInteger.get(-1));
					simatrix.add(COSInteger.get(1));
					simatrix.add(COSInteger.get(0));
					simatrix.add(COSInteger.get(0));
					simatrix.add(new COSFloat(FFHeight));
					break;
				default:
					simatrix.add(COSInteger.get(1));
					simatrix.add(COSInteger.get(0));
					simatrix.add(COSInteger.get(0));
					simatrix.add(COSInteger.get(1));
					simatrix.add(COSInteger.get(0));
					simatrix.add(COSInteger.get(0));
					break;								
				}			
				
				siDict.setItem(COSName.MATRIX, simatrix);
				siDict.setItem(COSName.TYPE, COSName.XOBJECT);
				final COSDictionary siResource = new COSDictionary();
				final COSArray pdsi = new COSArray();
				final COSDictionary siXobj = new COSDictionary();
				
				pdsi.add(COSName.getPDFName("PDF"));
				pdsi.add(COSName.getPDFName("ImageB"));
				siResource.setItem(COSName.PROC_SET,pdsi);
				siXobj.setItem(COSName.getPDFName(FImageName), FImageStream);
				siResource.setItem(COSName.XOBJECT, siXobj);
				siDict.setItem(COSName.RESOURCES, siResource);
				noxoDict.setItem(COSName.getPDFName("n0"), siStream);
				noResource.setItem(COSName.XOBJECT, noxoDict);
				noDict.setItem(COSName.RESOURCES, noResource);
				frmxoDict.setItem(COSName.FRM,noStream);
				frmResource.getCOSObject().setItem(COSName.XOBJECT, frmxoDict);
				frmaps.setResources(frmResource);
				
				if (signatureField.getCOSObject().containsKey(COSName.AP))	{
					final COSDictionary apD = (COSDictionary) signatureField.getCOSObject().getDictionaryObject(COSName.AP);
					apD.setItem(COSName.N, frmaps);
					apD.setNeedToBeUpdated(true);
				}	else	{
					signatureField.getCOSObject().setItem(COSName.AP, new COSDictionary());
					final COSDictionary apD = (COSDictionary) signatureField.getCOSObject().getDictionaryObject(COSName.AP);
					apD.setItem(COSName.N, frmaps);
					apD.setNeedToBeUpdated(true);
				}				
			}
			ret = true;
        }		
        
		return ret;
	}
	
	// public methods		
	public String getLastError (){
		// Always returns null; errors are only written to the log.
		return null;
	}	
	
	/**
	 * Setting 3 after openPdfFromStream makes getValueForSOSign and setValueForSOSign take their
	 * offsets from the opened copy's signature dictionary.
	 */
	public void setDocStatus (final	int	status )	{		
		FWebDocStatus = status;
	}
	
	public int getDocStatus()	{		
		return FWebDocStatus;
	}
	
	
	/**
	 * A null name is ignored here, unlike setSignatureFieldName, which stores whatever it is
	 * given.
	 */
	public void setCurrentFieldName(final String currentfieldname) {
		if (currentfieldname != null) FCurrentFieldName = currentfieldname;		
	}
	
	public String getCurrentFieldName(){
		return FCurrentFieldName;
	}	
	
	public void setSigFieldReason	(final String reason) {		
		sigReason = reason;
	}
	
	public void setSigFieldLocation (final String location){		
		sigLocation = location;
	}
	
	public void setSigFieldContactInfo (final String info)	{		
		sigContactInfo = info;
	}	
	
	/**
	 * Must match the value in effect when the field was created; 0 is replaced with 12000 when a
	 * signature is built.
	 */
	public void setAdobeContentSize(final int newsize)	{		
		FAdobeContentSize =	newsize;
	}

	public void setAlterFieldName(final String altername) {		
		sigAlterName = altername;
	}
	
	public void setShowSigSubText(final boolean value)	{		
		showSigSubText = value;
	}
	
	public void setShowSubDate(final boolean value)	{		
		showSigSubDate = value;
	}
	
	public void setShowSigSubLocation(final boolean value)	{		
		showSigSubLocation	= value;
	}
	
	public void setSigMisc(final String misc)	{		
		sigMisc = misc;
	}

	/**
	 * Writes the bytes of ts over the /M filler. At status 2 they go straight to soTimeRangeOffset
	 * in the appended output. Above 2, the field's object slice in the opened copy is searched for
	 * '/M (' followed by twenty '7's, and ts lands right after the four characters '/M ('. Status
	 * 0 or 1 changes nothing and returns false.
	 */
	public boolean setTimeStamp(final String ts) throws	IOException	{				
		boolean ret =	false;
		byte[] timebyte = ts.getBytes();
		
		if ( FWebDocStatus ==	2	) {
			if (outputdocument != null){
				outtempFile = new RandomAccessFile(outputfilename, "rw");
				outtempFile.seek(soTimeRangeOffset);
				outtempFile.write(timebyte);
				outtempFile.close();
				isTimeStamp	= true;
				ret =	true;
			}
		}	else if	( FWebDocStatus > 2	)	{
		
			   
		      	// The offsets are looked up once and cached; when both are zero they are not yet
		      	// known.
		      	if ((SignatureFieldPosition	== 0)	&& (SignatureFieldLength == 0))	{
		     			getSignatureFieldPositionsAndLength ();
		      	}
		      	
		      	if ((SignatureFieldPosition	> 0)	&& (SignatureFieldLength > 0))	{
		      		outtempFile	= new RandomAccessFile (pdffilename, "rw");
		      		long begin = SignatureFieldPosition;
		      		final byte[] ausschnitt = new byte[SignatureFieldLength];
		      		outtempFile.seek(begin);
		            outtempFile.read(ausschnitt,0,SignatureFieldLength);
		        	final StringBuilder sb = new StringBuilder();
		            // Each byte is widened to one char, so an index in the text equals a byte
		            // offset within the slice.
		            for (int i = 0; i < ausschnitt.length;i++ )	{ sb.append((char) ausschnitt[i]); }
		            logger.debug("Ausschnitt: " + sb.toString());		      
		            // With the slice starting at 40001 and the marker at index 300, ts is written
		            // at 40001 + 300 + 4 = 40305. A match at index 0 is not accepted.
		            final int markerIndex = sb.indexOf("/M (77777777777777777777" );
		            if (markerIndex > 0){
		            	logger.debug("/M (77777777777777777777 marker found");
		            	begin =	begin + markerIndex + 4L ;
		            	outtempFile.seek(begin);
		            	outtempFile.write(timebyte);
		            	outtempFile.close();
		            	FWebDocStatus =	5;
		            	logger.debug("doc status 5");
		            	ret = true;
		         	}	else	{
		             		logger.error("couldn't find /M (77777777777777777777 marker");
		         	}
		      	}	else	{
		       		logger.error("SignatureFieldPosition and SignatureFieldLength are 0");
		      	} 	
		}
	return ret;
	}
	
	/**
	 * Uses the current time, so its length matches the filler that getNewPDSignature sized with
	 * the same formatter.
	 */
	public boolean setTimeStampDll() throws IOException {		
		return setTimeStamp(getPdfDateTime());
	}
	
	public void setSignatureFieldName(final String fieldname) {		
		FCurrentFieldName = fieldname;
	}
	
	//adobekey
	
	public byte[] getValueForAdbSig() throws IOException	{		
		// Returns the bytes the ByteRange covers: [0,R2) followed by [R3,R3+R4), R2+R4 bytes in
		// all. Status 2 reads the appended output; above 2 the ranges are loaded from the opened
		// copy's ByteRange on first use. Ranges 0 10000 22002 27998 give 37998 bytes. It returns
		// null at status 0 or 1, or when no range was found.
		byte[] result = null;
		if ( FWebDocStatus ==	2	) {
			
			if (outputdocument != null){
				outtempFile = new RandomAccessFile(outputfilename, "rw");
				outtempFile.seek(0L);
				result = new byte[FAdobeRangeR2 + FAdobeRangeR4];
				outtempFile.read(result,0, FAdobeRangeR2);
				outtempFile.seek(FAdobeRangeR3);
				outtempFile.read(result,FAdobeRangeR2, FAdobeRangeR4);				
				outtempFile.close();
			}				
		}	else	{
			if ( FWebDocStatus > 2	)	{
				if (FAdobeRangeR2 == 0)	{
					getSignatureFieldPositionsAndLength(); //fill range values					
				}
				if (FAdobeRangeR2 > 0)	{
					 outtempFile = new RandomAccessFile(pdffilename, "rw");
					 outtempFile.seek(0L);
					 result	= new byte[FAdobeRangeR2 + FAdobeRangeR4];
					 outtempFile.read(result,0,FAdobeRangeR2);
					 outtempFile.seek(FAdobeRangeR3);
					 outtempFile.read(result,FAdobeRangeR2,FAdobeRangeR4);
					 outtempFile.close();
				}
			}
		}	
		return result;		
	}
	
	/**
	 * Writes adobekey unchanged, starting one byte after R2, the start of the /Contents gap. It is
	 * not hex-encoded here, and at most FAdobeContentSize bytes fit the reserved digits. Status 2
	 * also records isAdobeSignatur; above 2 the status becomes 6.
	 */
	public boolean setValueForAdbSig (final byte[] adobekey) throws IOException	{						
		boolean ret = false;				
				
		if ( FWebDocStatus ==	2	)	{					
				outtempFile = new RandomAccessFile(outputfilename, "rw");
				outtempFile.seek(FAdobeRangeR2	+ 1);
				outtempFile.write(adobekey);
				outtempFile.close();				
				isAdobeSignatur = true;
				ret	= true;
		}
		if ( FWebDocStatus > 2	)	{				
				if (FAdobeRangeR2 == 0)	getSignatureFieldPositionsAndLength();
		
				if (FAdobeRangeR2 >	0)	{
					outtempFile	= new RandomAccessFile(pdffilename, "rw");
					outtempFile.seek(FAdobeRangeR2 + 1);
					outtempFile.write(adobekey);
					outtempFile.close();
					FWebDocStatus =	6;
					ret	= true;
				}	
		}				
		return ret;
	}
	
	
	
	//sokey
	
	public byte[] getValueForSOSign() throws IOException {		
		// Returns the bytes the SO key covers. Status 2 reads [0,R22) and [R33,R33+R44) from the
		// ranges pdfAppend computed. Status 3 re-reads Prop_SORange entries 1 to 3 from the opened
		// copy each time and reads [0,R2) and [R3,R3+R4). Any other status returns null.
		byte[] result = null;
		if ( FWebDocStatus ==	2	)	{			
			if (outputdocument != null) {
				
				outtempFile = new RandomAccessFile(outputfilename, "rw");
				outtempFile.seek(0L);
				
				result = new byte[FSoRangeR22	+ FSoRangeR44];
				 
				outtempFile.	read	(result,0,FSoRangeR22);
				outtempFile.seek(FSoRangeR33);
				outtempFile.read(result,FSoRangeR22,FSoRangeR44);
				
				outtempFile.close();
			}				
		}	else if (FWebDocStatus == 3 )	{
			if (getSignatureFieldPositionsAndLength() && (SignatureFieldPosition > 0) )	{				
				outtempFile	= new RandomAccessFile(pdffilename, "rw");
				outtempFile.seek(0L);
				
				result	= new byte[FSoRangeR2	+ FSoRangeR4];
				
				outtempFile.read(result,0, FSoRangeR2);
				outtempFile.seek(FSoRangeR3);
				outtempFile.read(result, FSoRangeR2, FSoRangeR4);
				
				outtempFile.close();
			}
		}		
		return result;		
	}
	
	/**
	 * Hex-encodes biokey in lower case, two digits per byte, so the bytes 0x0A and 0xFF become the
	 * text 0aff, and writes that text over the zeroed bioCertRef digits. Status 2 writes one byte
	 * after FSoRangeR2 and sets isSoSignatur; status 3 searches the opened copy for the spot and
	 * moves the status to 4.
	 */
	public boolean setValueForSOSign (final byte[] biokey) throws IOException {		
		boolean	ret = false;
		final StringBuilder sb = new StringBuilder();
		for (int	i =	0; i < biokey.length; i++) {
			final String	hex	= Integer.toHexString(0xFF & biokey[i]);
			if(hex.length()	== 1)	{
				 sb.append("0");
			}
			sb.append(hex);
		}
		final byte[] bio =	sb.toString().getBytes();
		logger.debug("biokey: " + sb.toString());
		logger.info("biokey length: " + sb.toString().length());
		logger.debug("Status: " + FWebDocStatus);
		if ( FWebDocStatus ==	2	)	{
			outtempFile	= new RandomAccessFile(outputfilename, "rw") ;
			outtempFile.seek(FSoRangeR2	+ 1);
			outtempFile.write(bio);
			outtempFile.close();
			 isSoSignatur =  true;
			ret	= true;
		}
		if ( FWebDocStatus ==	3	)	{			
			if (FSoRangeR2 == 0)	getSignatureFieldPositionsAndLength();
			if (FSoRangeR2 > 0)	{
				
				outtempFile	= new RandomAccessFile(pdffilename, "rw");
				int index = -1;
				// The search starts FAdobeContentSize bytes past R2, which skips the /Contents
				// digits, and runs up to R3.
				outtempFile.seek(FSoRangeR2	+ FAdobeContentSize);
				
				final String certRefKey = "bipro.bioCertRef";
				final StringBuilder sectionText = new StringBuilder();
				
				final byte[] section = new byte[FSoRangeR3 -FSoRangeR2-FAdobeContentSize ];
				
				outtempFile.read(section,0,FSoRangeR3 -FSoRangeR2-FAdobeContentSize);
				
				for	( int	i =	0; i < section.length; i++)	sectionText.append((char) section[i]);
				index = sectionText.indexOf(certRefKey);
				
				if(index != -1)	{ logger.debug("found bipro"); }
				else { logger.error("didn't find bipro"); }
				
				int	certRefOffset = 0;
				// The loop does not stop at the first match, so the last '<' within 100 characters
				// after the key name wins.
				for	( int	i =	0; i < 100; i++) 
					if(sectionText.charAt(index + i ) == '<')	{
						logger.debug("found <");
						certRefOffset = index + i;
					}
				
				// Turns the index within the section back into a file offset: the section start
				// (R2 + FAdobeContentSize), plus the index, plus one to step past '<'.
				certRefOffset = certRefOffset + FSoRangeR2	+ FAdobeContentSize + 1; 
				
				outtempFile.seek(certRefOffset);
				outtempFile.write(bio);
				
				outtempFile.close();
				
				FWebDocStatus =	4;
				logger.debug("doc status 4");
				ret	= true;
			}
			else { logger.error("FSoRangeR2 is 0"); }				
		}			
		return ret;
	}

	
	//main method
	
	public	boolean websignerNewSignatureField (	final String fieldname, final int page, final int left, final int top, final int width, final int height, final InputStream biodata, final InputStream imagedata) throws	IOException	{
		// Main path for a new field. It reads the whole image stream and the whole bio stream into
		// memory, and both are required; then it runs createNewSigField and pdfAppend. page is
		// 1-based here and is passed on as page-1. A PDF must be opened first, and success leaves
		// the status at 2.
		logger.debug("websignerNewSignatureField called");
		logger.debug("page: " + page +" left: " + left + " top: " + top + " width: " + width + " height: " +height);
		boolean ret	= false;
		
		if (imagedata	!= null) {
			FSignatureImgByte =	IOUtils.toByteArray(imagedata);
			ret	= true;
		}	else	{
			logger.error("error image data");
			ret	= false;
		}	
		
		if	(biodata != null && ret)	{
			FSOBioData = IOUtils.toByteArray(biodata);
			ret	= true;
		}	else	{
			logger.error("error bio data");
			ret = false;
		}
		
		if (ret)	ret = createNewSigField(fieldname,page-1, left, top, width, height); 
		else	{ 
			logger.error("create new signature field error");
			ret = false;
		}
		
		if ( ret ) ret = pdfAppend();
		else	{
			logger.error("pdf append error");
			ret = false;
		}
		
		return	ret;
	}
	
	/**
	 * Same sequence for an existing field: image and bio data are both required, then
	 * fillExistsSigField and pdfAppend run, and a false result from any step skips the rest.
	 */
	public	boolean websignerFillSignatureField (	final	String fieldname ,final InputStream	biodata, final InputStream imagedata)	throws IOException	{		
		boolean	ret	= false;
		if (imagedata	!= null) {
			FSignatureImgByte =	IOUtils.toByteArray(imagedata);
			ret	= true;			
		}	else	{
			ret	= false;
		}	
		
		if	(biodata != null && ret)	{
			FSOBioData = IOUtils.toByteArray(biodata);
			ret	= true;
		}	else	{
			ret = false;
		}
		if (ret) ret = fillExistsSigField(fieldname);
		else	{
			logger.error("Fehler bei Signaturfelderstellung  ");
			ret = false;
		}	
		if ( ret ) ret = pdfAppend();
		else	{
			ret = false;
		}					
		return	ret;
	}		
	
	
	/**
	 * Only records the copy parameters and the image bytes, and returns true when image data was
	 * given; no file is read or written here.
	 */
	public	boolean websignerCreateCopyFromDoc (	final String fieldname ,final String inFilename, final String outFileName, final InputStream imagedata, final boolean needCopy	)	throws IOException { 
		boolean	result = false;				
		FCopyInFileName	=	inFilename;
		FCopyOutFileName = outFileName;
		FCopyFieldName =	fieldname;
		FCopyNeeded	= needCopy ;
		if (imagedata !=null)	{
			FCopyImageByte = IOUtils.toByteArray(imagedata);
			result	= true;
		}
		return	result;
	}					
	
	/**
	 * Opens the file as a stream and delegates. The stream is closed in finally whether or not
	 * loading worked, and errors are logged and turned into false.
	 */
	public boolean openPdfFromFile(final String filename, final String password) throws IOException {
		FileInputStream fin = null;
		try {
			final File f = new File(filename);
			fin = new FileInputStream(f);
			return openPdfFromStream(fin, password);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}	finally	{
			if (fin != null) {
				fin.close();
			}
		}
	}
	
	/**
	 * Copies the stream to a temporary file first, so tempdoc holds the exact original bytes:
	 * pdfAppend starts its output from them, pdfLength records their length, and the above-2
	 * patches edit that file. An encrypted document returns false without the status becoming 1.
	 */
	public boolean openPdfFromStream(final InputStream pdfstream,final String pdfpassword) throws IOException {
		
		try {
			tempdoc = File.createTempFile("blspdftemp" + getHash(),".pdf");
			FileUtils.copyInputStreamToFile(pdfstream, tempdoc);
			pdffilename = tempdoc.getPath();
			// Cast to int, like the range numbers computed from it.
			pdfLength = (int) tempdoc.length();
			
			PDFDoc = PDDocument.load(tempdoc);
			
			if	(PDFDoc.isEncrypted())	{
				logger.error("document encrypted");
				return false;
			}	
			PageCount = PDFDoc.getNumberOfPages();
			FWebDocStatus = 1;
			return true;
		}
		catch (Exception e){
			logger.error(e.getMessage(), e);
			return false;
		}
	}	

	/**
	 * Copies the current file to filename. Above 2 it copies the opened copy and raises the status
	 * by one; at 2 it copies the appended output and sets 3, or 6 when the SO key, the timestamp
	 * and the setValueForAdbSig value were all written at status 2. The first block leaves a
	 * status of at least 4, so one call never makes both copies.
	 */
	public	void savePdfasFile	(final	String filename) throws	IOException {
		
		if (FWebDocStatus > 2)	{
			final RandomAccessFile aFile = new RandomAccessFile(pdffilename, "rw");
			final FileChannel fch =	aFile.getChannel();
			final File outputFile = new	File(filename);
			final FileOutputStream out = new FileOutputStream(outputFile);
			final FileChannel outc = out.getChannel();
			
			// transferTo may move fewer bytes than requested; a short transfer is only logged.
			if (fch.transferTo(0,fch.size(), outc) != fch.size())	{				
			    logger.error("not all data transfered");
			}				
			fch.close();
			outc.close();
			aFile.close();
			out.close();			
			FWebDocStatus = FWebDocStatus +	1 ;
		}	
		if ( FWebDocStatus == 2	)	{
			final RandomAccessFile aFile = new RandomAccessFile(outputdocument.getAbsolutePath(), "rw");
			final FileChannel fch =	aFile.getChannel();
			final File outputFile = new	File(filename);
			final FileOutputStream out = new FileOutputStream(outputFile);
			final FileChannel outc = out.getChannel();
			if (fch.transferTo(0,fch.size(), outc) != fch.size())	{
			    logger.error("not all data transfered");
			}
			fch.close();
			outc.close();
			aFile.close();
			out.close();
			FWebDocStatus =	3 ;
			if (isSoSignatur && isTimeStamp && isAdobeSignatur) FWebDocStatus = 6;
		}
	}
	
	/**
	 * Returns the appended output in memory only at status 2, and an empty stream otherwise; the
	 * status is not changed.
	 */
	public OutputStream savePdfasStream ()	throws IOException {
		
		final ByteArrayOutputStream result = new ByteArrayOutputStream();

		if ( FWebDocStatus == 2	)	{
			
			final InputStream aStream = new	FileInputStream(outputdocument.getAbsolutePath());
			final byte[] buf = new byte[1024];
			try	{
				int	readNum;
				while((readNum = aStream.read(buf))	!= -1)	{
					result.write(buf,0,readNum);
				}
			}
			finally	{
				aStream.close();
			}
			
		}
		return result;
	}
	
	
	/**
	 * Closes the loaded document, if any, and force-deletes both temporary files; after this the
	 * get and set methods have no file left to work on.
	 */
	@Override
	public void close () throws IOException	{
		if (PDFDoc != null)	{ PDFDoc.close(); }

		if	(tempdoc != null && tempdoc.exists())	{ FileUtils.forceDelete(tempdoc); }

		if	(outputdocument	!= null	&& outputdocument.exists())	{ FileUtils.forceDelete(outputdocument); }		
		
	}
}
