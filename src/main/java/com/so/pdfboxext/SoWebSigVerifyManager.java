/*
 * Opens a PDF and answers questions about one named signature field. Input is first copied to a
 * temp file, and PDFBox loads that copy, so byte-range reads always seek in the exact bytes that
 * were parsed. Each per-field getter calls checkSelectedField, which caches the matching top-level
 * field in selectedField. The getters then read the field, its signature dictionary in /V, or the
 * temp file. Until a document is loaded, the getters return null, false, 0 or an all-zero array.
 * close releases the document and deletes the temp copy.
 */
package com.so.pdfboxext;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

public class SoWebSigVerifyManager implements Closeable  {
	/**
	 * Set by loadPdfFromStream even when that method then reports an encrypted file as a failure.
	 */
	PDDocument		PdfDoc;
	File          tempdoc;
	/**
	 * Taken from InputStream.available() before copying, so it is the stream's estimate and not
	 * the copied file size.
	 */
	int           pdfLength;
	/**
	 * Path of the temp copy, not of the caller's file; range reads and the delete in close both
	 * use it.
	 */
	String        pdffilename;
	String        FCurrentFieldName;
	/**
	 * Offset of the signature object plus one, and the byte count up to the next object; both are
	 * filled by getSignatureFieldPositionsAndLength.
	 */
	long          SignatureFieldPosition = 0;
	long          SignatureFieldLength = 0;
	
	/**
	 * Cache of the last field matched by checkSelectedField; every per-field getter reads from it.
	 */
	PDSignatureField  selectedField;
	
	public SoWebSigVerifyManager() {
	  PdfDoc = null;
	  selectedField = null;
	}
	
	// MD5 of current time and a random number, used as temp file name part
	private String getHash()
	{
	    StringBuilder sb = new StringBuilder();
	    String hashtext = null;
	    // Seconds since the epoch truncated to int, followed by a random value from 0 to 255;
	    // seconds 1000 and random 42 give the text 100042.
	    int i = (int)(new Date().getTime()/1000);
	    sb.append(i);
	    i = new Random().nextInt(256);
	    sb.append(i);
	    String plaintext = sb.toString();
	    try
	    {
	      MessageDigest m = MessageDigest.getInstance("MD5");
	      m.reset();
	      m.update(plaintext.getBytes());
	      byte[] digest = m.digest();
	      BigInteger bigInt = new BigInteger(1, digest); 
	      // Radix-32 text of the unsigned digest; on any exception the method returns null
	      // instead.
	      hashtext = bigInt.toString(32);
	    }
	    catch (Exception e)
	    {
	    }
	    return hashtext;		
	}

  public boolean loadPdfFromFile(String filename, String password) throws IOException
  {
    // Any failure, including a missing file, is reported as false rather than thrown.
    try {
      File f = new File(filename);
      FileInputStream fin = new FileInputStream(f);
      return loadPdfFromStream(fin, password);
    } catch (Exception e) { 
      return false; 
    }
  };

  // Copies the stream into a temp file and loads the document from it
  public boolean loadPdfFromStream(InputStream pdfstream, String pdfpassword)  throws IOException
  {
    try
    {
      pdfLength = pdfstream.available();
      tempdoc = File.createTempFile("blspdftemp"+getHash(),".pdf"); 
      // The stream is fully consumed here; later range reads work on this copy only.
      FileUtils.copyInputStreamToFile(pdfstream, tempdoc );
      pdffilename = tempdoc.getPath();
      new PDDocument();
      PdfDoc = PDDocument.load(tempdoc);
      // An encrypted document returns false but stays loaded in PdfDoc, so close is still needed
      // to release it.
      if (PdfDoc.isEncrypted()) {
        System.out.println(" Dokument ist verschlüsselt ");
        return false;
      }
      // Any exception raised while counting pages is caught below and reported as false.
      PdfDoc.getNumberOfPages();
      return true;
    } catch (Exception e) {
      System.out.println(e.getMessage());
      return false; 
    }
  };

  @Override
  public void close()  throws IOException {
    // Deletes only the temp copy; the file passed to loadPdfFromFile is left untouched.
    if (PdfDoc != null ) {
    	PdfDoc.close();
    }
    if (pdffilename != null) {
      File f = new File(pdffilename);
      if (f.exists()) f.delete();
    }
  };
    
	// True if both parts of a byte range lie within a file of the given length
	private static boolean isRangeInFile(int firstLength, int secondStart, int secondLength, long fileLength) {
		// The first part is taken to start at offset 0, so only its length is checked.
		if (firstLength < 0 || secondStart < 0 || secondLength < 0) {
			return false;
		}
		// The end of the second part is summed in long so large ints cannot wrap, e.g. start
		// 2000000000 plus length 500000000.
		if (firstLength > fileLength || (long)secondStart + secondLength > fileLength) {
			return false;
		}
		// Callers allocate one byte array of the combined size, so it must fit in an int; lengths
		// 100 and 50 with start 200 in a 250-byte file pass and give 150 bytes.
		return (long)firstLength + secondLength <= Integer.MAX_VALUE;
	};

	/**
	 * Finds the top-level signature field whose /T equals fieldname. Returns null when no document
	 * is loaded, it has no form or fieldname is null.
	 */
	private PDSignatureField  getSelectedField(String fieldname) {
		PDSignatureField  result = null;
		COSDictionary         fieldDict = null;
		String      partialName = null;
		
		if( (PdfDoc!=null) && (fieldname!=null) && (PdfDoc.getDocumentCatalog().getAcroForm()!=null) ) {
			PDDocumentCatalog root = PdfDoc.getDocumentCatalog();
      PDAcroForm acroForm = root.getAcroForm();
      List<PDField> acroFormFields = acroForm.getFields();  
      // Only the form's root field list is scanned, and the first signature field whose /T matches
      // wins.
      for (PDField field : acroFormFields ) {
        if((field instanceof PDSignatureField) && (((PDSignatureField)field).getCOSObject() instanceof COSDictionary) ) {
           fieldDict = ((PDSignatureField)field).getCOSObject();
           partialName = fieldDict.getNameAsString(COSName.T);
           if( partialName.equals(fieldname) ) {
           	 return (PDSignatureField) field;
           };
        }
      }
    }
		return result;
	};

	/**
	 * Finds the field named FCurrentFieldName and derives the byte span of its signature object
	 * from the xref table. The position is that object's offset plus one. The length runs to the
	 * offset of the object numbered one higher. For example, offsets 1000 and 5000 give position
	 * 1001 and length 5000 - 1001 - 1 = 3998. Returns true only when both values are positive.
	 */
	private boolean getSignatureFieldPositionsAndLength() throws IOException {
    boolean ret = false;
    Object resObj = null;
    COSDictionary         fieldDict = null;
    COSDictionary         sigDict = null;
    COSBase               base = null;
		COSObjectKey          key = null;
    COSArray              darr = null;
    String                partialName = null;
    int            objectNumber = 0;
    long           nextObjectOffset = 0;
    long           fieldbegin = 0;  
    int            fieldlength = 0;
              
		if( (PdfDoc!=null) && (!FCurrentFieldName.equals("")) ) {
			PDDocumentCatalog root = PdfDoc.getDocumentCatalog();
      PDAcroForm acroForm = root.getAcroForm();
      List<PDField> acroFormFields = acroForm.getFields();  
      for (PDField field : acroFormFields ) {
        if((field instanceof PDSignatureField) && (((PDSignatureField)field).getCOSObject() instanceof COSDictionary) ) {
           fieldDict = ((PDSignatureField)field).getCOSObject();
           partialName = fieldDict.getNameAsString(COSName.T);
           if( partialName.equals(FCurrentFieldName) ) {
             
             base = fieldDict.getItem(COSName.V);
             // Only an indirect /V has an object number; a direct dictionary leaves both values
             // unchanged.
             if(base instanceof COSObject) {
               COSObject obj = (COSObject)base;
               objectNumber = (int)obj.getObjectNumber();
               // Offsets of the signature object and the object following it
               Map<COSObjectKey,Long> xreft = PdfDoc.getDocument().getXrefTable(); 
               // The whole xref map is scanned and only object numbers are compared, so an entry
               // of any generation matches.
               for(Map.Entry entry : xreft.entrySet()) {
            	   key = (COSObjectKey)entry.getKey();
                 if( objectNumber == (int)key.getNumber() ) {
                   resObj = entry.getValue();
                   if(resObj instanceof Long) {
                	   SignatureFieldPosition = (Long)resObj+1;
                   }                                
                 };
               }
               // The object with the next number is taken to start right after the signature
               // object.
               objectNumber++;
               for(Map.Entry entry : xreft.entrySet()) {
            	   key = (COSObjectKey)entry.getKey();
                 if( objectNumber == (int)key.getNumber() ) {
                   resObj = entry.getValue();
                   if(resObj instanceof Long) {
                     nextObjectOffset = (Long)resObj;
                   }
                                    
                   // fieldbegin stays 0, so the length is set whenever the next offset is
                   // positive.
                   if( fieldbegin < nextObjectOffset ) {
                	   SignatureFieldLength = nextObjectOffset - SignatureFieldPosition-1;
                   };                                
                 };
               }
               if((SignatureFieldPosition > 0)&&(SignatureFieldLength>0)) {
                 ret = true;
               }
             }  
           };
        }
      }
    }
    return ret;
  };
    
	/**
	 * Returns true when selectedField holds a field named fieldname, refreshing the cache first.
	 * The != test compares String references, so the lookup runs again unless the cached name is
	 * the same instance. The equals test then decides the result, and a null fieldname always
	 * gives false.
	 */
	private boolean checkSelectedField(String fieldname) {
		boolean     result = false;
		if( selectedField == null) {
			selectedField = getSelectedField(fieldname);
		}
		if( selectedField != null && selectedField.getPartialName() != fieldname) {
			selectedField = getSelectedField(fieldname);
		};
		if(selectedField != null) {
			if( selectedField.getPartialName().equals(fieldname) ) { 
				result = true;
      }	
    };
		return result;
	};

	/**
	 * Returns the field's alternate name, or null when no field matches.
	 */
	public String getSignFieldAlternateName(String fieldname) {
		String    result = null;
		if(checkSelectedField(fieldname)) {
			 result = selectedField.getAlternateFieldName();
		};
		return result;	
	};

	// Looks in the field dictionary first, then in its appearance dictionary
	public boolean getBiproShowSigSubText (String fieldname) {
		boolean    result = false;
		COSDictionary    dict  = null;
		COSDictionary    apDict = null;
		COSBase          base = null;
		
		if(checkSelectedField(fieldname)) {
			dict = selectedField.getCOSObject();
			base = dict.getDictionaryObject(COSName.getPDFName("bipro.showSigSubText"));
			// Only a COSBoolean counts; a missing or differently typed entry falls through to the
			// /AP dictionary, and if it is absent there too the result is false.
			if(base instanceof COSBoolean)  {
				result = ((COSBoolean)base).getValue();
			} else {
				base = dict.getDictionaryObject( COSName.AP);
				if( (base instanceof COSDictionary) ) {
					apDict = (COSDictionary)base;
					base = apDict.getDictionaryObject(COSName.getPDFName("bipro.showSigSubText"));
          if(base instanceof COSBoolean)  {
          	result = ((COSBoolean)base).getValue();
          }
				}
      };
    };
		return result;		
	}
	
	/**
	 * Same two-step lookup as getBiproShowSigSubText, for the bipro.showSigSubDate key.
	 */
	public boolean getBiproShowSigSubDate (String fieldname) {
		boolean    result = false;
		COSDictionary    dict  = null;
		COSDictionary    apDict = null;
		COSBase          base = null;
		
		if(checkSelectedField(fieldname)) {
			dict = selectedField.getCOSObject();
			base = dict.getDictionaryObject(COSName.getPDFName("bipro.showSigSubDate"));
			if(base instanceof COSBoolean) {
				result = ((COSBoolean)base).getValue();
      } else {
      	base = dict.getDictionaryObject( COSName.AP);
      	if( (base instanceof COSDictionary) ) {
      		apDict = (COSDictionary)base;
          base = apDict.getDictionaryObject(COSName.getPDFName("bipro.showSigSubDate"));
          if(base instanceof COSBoolean)  {
          	result = ((COSBoolean)base).getValue();
          }
        }
      };
    };
		return result;		
	}

	/**
	 * Same two-step lookup as getBiproShowSigSubText, for the bipro.showSigSubLocation key.
	 */
	public boolean getBiproShowSigSubLocation (String fieldname) {
		boolean    result = false;
		COSDictionary    dict = null;
		COSDictionary    apDict = null;
		COSBase          base = null;
		
		if(checkSelectedField(fieldname)) {
			dict = selectedField.getCOSObject();
			base = dict.getDictionaryObject(COSName.getPDFName("bipro.showSigSubLocation"));
			if(base instanceof COSBoolean)  {
				result = ((COSBoolean)base).getValue();
      } else {
      	base = dict.getDictionaryObject( COSName.AP);
      	if( (base instanceof COSDictionary) ) {
      		apDict = (COSDictionary)base;
          base = apDict.getDictionaryObject(COSName.getPDFName("bipro.showSigSubLocation"));
          if(base instanceof COSBoolean)  {
          	result = ((COSBoolean)base).getValue();
          }
        }
      };
    };
		return result;		
	}

	/**
	 * String form of the same lookup; returns null when neither dictionary holds a string under
	 * bipro.sigMisc.
	 */
	public String   getBiproSigMisc(String fieldname) {
		String     result = null;
		COSDictionary    dict = null;
		COSDictionary    apDict = null;
		COSBase          base = null;
		
		if(checkSelectedField(fieldname)) {
			dict = selectedField.getCOSObject();
			base = dict.getDictionaryObject(COSName.getPDFName("bipro.sigMisc"));
			if(base instanceof COSString)  {
				result = ((COSString)base).getString();
      } else {
      	base = dict.getDictionaryObject( COSName.AP);
      	if( (base instanceof COSDictionary) ) {
      		apDict = (COSDictionary)base;
          base = apDict.getDictionaryObject(COSName.getPDFName("bipro.sigMisc"));
          if(base instanceof COSString)  {
          	result = ((COSString)base).getString();
          }
        }
      };			
		};
		return result;
	};

	/**
	 * Reads the signature dictionary in /V, not the field, and tries bipro.bioData before the
	 * lower-case spelling bipro.biodata; returns null when the field is unsigned.
	 */
	public byte[]   getSoBioData(String fieldname) {
		byte[]           result = null;
		COSBase         base;
		COSDictionary   dict;
		PDSignature     signature;
		
		if(checkSelectedField(fieldname) && (selectedField.getSignature()!=null)) {
			signature = selectedField.getSignature();
			dict = signature.getCOSObject();
			base = dict.getDictionaryObject(COSName.getPDFName("bipro.bioData"));
			if(base instanceof COSString)  {
				result = ((COSString)base).getBytes();
      } else {
      	base = dict.getDictionaryObject( COSName.getPDFName("bipro.biodata"));
      	if( (base instanceof COSString) ) {
          result = ((COSString)base).getBytes();
        };			
      }
    };
		return result;
	};

	/**
	 * Copies elements 1 to 3 of the signature's Prop_SORange array. Element 0 of the result is
	 * always 0. A missing array or a non-integer entry leaves zeros in place.
	 */
	public int[]  getSoByteRange(String fieldname) throws IOException  {
		int []           result = new int[4];
		COSBase   base = null;
    COSArray  ca = null;

		result[0] = 0; result[1]=0; result[2]=0; result[3]=0;
		if(checkSelectedField(fieldname) && (selectedField.getSignature()!=null)) {
			PDSignature signature = selectedField.getSignature();
			COSDictionary dict = signature.getCOSObject();
			base = dict.getDictionaryObject(COSName.getPDFName("Prop_SORange"));
			if( base instanceof COSArray )  {
				ca = (COSArray)base;
        base = ca.get(1);
        if(base instanceof COSInteger) {
          result[1] = ((COSInteger)base).intValue();          
        };
        base = ca.get(2);
        if(base instanceof COSInteger) {
          result[2] = ((COSInteger)base).intValue();          
        };
        base = ca.get(3);
        if(base instanceof COSInteger) {
          result[3] = ((COSInteger)base).intValue();          
        }
      }
    };
		return result;
	};

	// Reads the file bytes covered by the Prop_SORange entry
	public byte[]  getSoPdfContent(String fieldname) throws IOException  {
		COSBase    base = null;	
    COSArray   ca = null;
    byte[]     result = null;
    int    sorange[] = new int[4];
    RandomAccessFile outtempFile;
              
    sorange[0] = 0;
    if(checkSelectedField(fieldname) && (selectedField.getSignature()!=null)) {
    	PDSignature signature = selectedField.getSignature();
    	COSDictionary dict = signature.getCOSObject();
      base = dict.getDictionaryObject(COSName.getPDFName("Prop_SORange"));
      if(base instanceof COSArray) {
      	ca = (COSArray)base;
        base = ca.get(1);
        if(base instanceof COSInteger) {
          sorange[1] = ((COSInteger)base).intValue();
        };
        base = ca.get(2);
        if(base instanceof COSInteger) {
          sorange[2] = ((COSInteger)base).intValue();
        };
        base = ca.get(3);
        if(base instanceof COSInteger) {
          sorange[3] = ((COSInteger)base).intValue();
        }
        // Reads from the temp copy, which holds the same bytes PDFBox parsed.
        outtempFile = new RandomAccessFile(pdffilename, "rw");
        try {
          // As in getAdobePdfContent, the first part starts at offset 0 and the second at
          // sorange[2]; a range of [x, 500, 900, 100] gives 600 bytes, taken from 0..499 and then
          // 900..999.
          if (isRangeInFile(sorange[1], sorange[2], sorange[3], outtempFile.length())) {
            result = new byte[sorange[1]+sorange[3]];
            outtempFile.seek(0);
            outtempFile.read(result,0,sorange[1]);
            outtempFile.seek(sorange[2]);
            outtempFile.read(result,sorange[1],sorange[3]);
          }
        } finally {
          // Closed in finally so the handle is released even when a read throws.
          outtempFile.close();
        }
      };
    };
    return result;
  };
    
	/**
	 * Prefers bipro.bioCertRef and falls back to Prop_BioKey; both are string entries of the
	 * signature dictionary.
	 */
	public byte[]  getSoBioKey(String fieldname) {
		byte[]        result = null;
		COSBase        base = null;
		COSDictionary  dict  = null;
		PDSignature    signature = null;
		
		if(checkSelectedField(fieldname) && (selectedField.getSignature()!=null)) {
			signature = selectedField.getSignature();
      dict = signature.getCOSObject();
      base = dict.getDictionaryObject(COSName.getPDFName("bipro.bioCertRef"));
      if(base instanceof COSString)  {
      	result = ((COSString)base).getBytes();
      } else {
      	base = dict.getDictionaryObject(COSName.getPDFName("Prop_BioKey"));
      	if(base instanceof COSString)  {
          result =  ((COSString)base).getBytes();
        };
      }
    };
		return result;
	};

	/**
	 * This getter and the two after it return the signature's /Reason, /Location and /ContactInfo
	 * text, or null when the field is unknown or unsigned.
	 */
	public String  getSigReason(String fieldname) {
		String result = null;
		
		if(checkSelectedField(fieldname) && (selectedField.getSignature()!=null)) {
			result = selectedField.getSignature().getReason();
    };
		return result;
	};

	public String  getSigLocation(String fieldname) {
        String result = null;
  			
        if(checkSelectedField(fieldname) && (selectedField.getSignature()!=null)) {
          result = selectedField.getSignature().getLocation();
        };
        return result;
	};

	public String  getSigContactInfo(String fieldname) {
	  String result = null;
      
    if(checkSelectedField(fieldname) && (selectedField.getSignature()!=null)) {
      result = selectedField.getSignature().getContactInfo();
    };
    return result;    
	};

	/**
	 * Returns /M as the raw PDF date string, without parsing it.
	 */
	public String  getSignDate(String fieldname) {
    String result = null;
    COSBase base = null;
              
    if(checkSelectedField(fieldname) && (selectedField.getSignature()!=null)) {
    	PDSignature signature = selectedField.getSignature();
    	COSDictionary dict = signature.getCOSObject();
      base = dict.getDictionaryObject(COSName.M);
      if(base instanceof COSString)  {
      	result = ((COSString)base).getString();
      };
    };
    return result;
  };

  	/**
  	 * Raw bytes of the signature's /Contents string, or null when that entry is not a string.
  	 */
  	public byte[] getAdobePKCSContainer(String fieldname)  {
  		byte[]       result = null;
  		COSBase      base = null;
            
		  if(checkSelectedField(fieldname) && (selectedField.getSignature()!=null)) {
		  	PDSignature signature = selectedField.getSignature();
        COSDictionary dict = signature.getCOSObject();
        base = dict.getDictionaryObject(COSName.CONTENTS);
        if(base instanceof COSString) {
          result = ((COSString)base).getBytes();
        };
      };
      return result;
    };

	// Reads the file bytes covered by the signature's ByteRange
	public byte[] getAdobePdfContent(String fieldname) throws IOException {
		int[] range = {0,0,0,0};
		byte[]           result = null;
			
		range[0] = 0;
		if(checkSelectedField(fieldname) && (selectedField.getSignature()!=null)) {
			// ByteRange is start1, length1, start2, length2; the gap between the two parts holds
			// /Contents and is left out. range[0] is not read, because the first part is always
			// read from offset 0.
			range = selectedField.getSignature().getByteRange();
			if (range != null && range.length >= 4) {
				RandomAccessFile outtempFile = new RandomAccessFile(pdffilename, "rw");
				try {
					if (isRangeInFile(range[1], range[2], range[3], outtempFile.length())) {
						// A range of [0, 840, 960, 240] yields a 1080-byte array: bytes 0..839
						// followed by 960..1199.
						result = new byte[range[1]+range[3]];
						outtempFile.seek(0);
						outtempFile.read(result,0,range[1]); 
						outtempFile.seek(range[2]);
						outtempFile.read(result,range[1],range[3]);
					}
				} finally {
					outtempFile.close();
				}
			}
		};
		return result;
	};

	/**
	 * /Filter and /SubFilter name the signature handler and its encoding; each returns null when
	 * the field is unsigned.
	 */
	public String getFilter(String fieldname) {
		String result = null;
			
		if(checkSelectedField(fieldname) && (selectedField.getSignature()!=null)) {
			result = selectedField.getSignature().getFilter();
	  };
	  return result;
	};

	public String getSubFilter(String fieldname) {
		String result = null;
			
		if(checkSelectedField(fieldname) && (selectedField.getSignature()!=null)) {
			result = selectedField.getSignature().getSubFilter();
		};
		return result;
	};

	public byte[] getCompareData() {	
		return null;
	};

	/**
	 * Returns the library's ByteRange array as is, or null when the field or its signature is
	 * missing.
	 */
	public int[] getByteRange(String fieldname) {
		int[] range = null;
			      	
		if(checkSelectedField(fieldname) && (selectedField.getSignature()!=null)) {
			range = selectedField.getSignature().getByteRange();
    };
    return range;
  };
    
	/**
	 * Yields 0 unless the ByteRange has exactly four entries; an index outside 0 to 3 then throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public long getByteRangeByIndex(String fieldname, int index) {
		int[] range = null;
		int result = 0;
    	
		if(checkSelectedField(fieldname) && (selectedField.getSignature()!=null)) {
			range = selectedField.getSignature().getByteRange();
			if(range!=null) {
		  	if(range.length == 4) {
		  		result = range[index];
      	}	
      }
    };
    return result;
  };
	
	/**
	 * Counts the signature fields.
	 */
	public int getSignCount() throws IOException {
		int           result = 0;
		
		// Counts signature fields whether or not they are signed, so the result can exceed the
		// number of entries getSignName can index.
		if( PdfDoc != null ) {
  				result = PdfDoc.getSignatureFields().size();
		};  
		return result;
	};

	/**
	 * True only when the named field has a signature dictionary in /V; an empty signature field
	 * gives false.
	 */
	public boolean isFullSign(String fieldname) throws IOException {
		PDSignature   sig = null;
		boolean       result = false;
		
		if(checkSelectedField(fieldname)) {
			sig= selectedField.getSignature();
			if( sig != null) {
			  result = true;
			};
		};
		return result;
	};

	/**
	 * Indexes the document's signature dictionaries, which cover only signed fields, so index 0 is
	 * the first signed field. Returns its /Name, or null when the index is negative or out of
	 * range.
	 */
	public String getSignName(int index) throws IOException {
                
		List<PDSignature> fieldsdict = null;
		PDSignature         dict = null;
		String              result = null;
               
		if((PdfDoc!=null) && (index>-1)) {
				fieldsdict = PdfDoc.getSignatureDictionaries();
				if(fieldsdict != null) {
					if( fieldsdict.size() > index ) {
						dict = fieldsdict.get(index);
						result = dict.getName();
          };
        }
      };       
    return result;
  };
	
}
