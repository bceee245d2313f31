/*
 * Test driver that runs the PDF signing extension library against fixed local file paths and logs
 * each result. main runs only unterbrechung_01, which signs in three separate
 * SoWebSignatureManager sessions: the first creates the signature field and saves it, the second
 * reopens that output and supplies the SOSign value, timestamp and Adobe signature request, and
 * the third reopens again to insert the Adobe signature value. Each session saves to a new file
 * that the next one opens, and the document status read after a save is passed to the next session
 * through setDocStatus. normaldurchlauf does the same steps in a single session on an existing
 * field. control reads back signature properties with the verify manager, pdftoimage renders pages
 * with PDFBox, and search2 runs a text search.
 */
package com.so.pdfsigtest;

import com.so.pdfboxext.SoPdfDocument;
import com.so.pdfboxext.SoWebSigVerifyManager;
import com.so.pdfboxext.SoWebSignatureManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfsigtestoneOld {

	/**
	 * The logger is named by the simple class name, not the fully qualified one.
	 */
	static Logger logger = LoggerFactory.getLogger(PdfsigtestoneOld.class.getSimpleName());


	/**
	 * Only unterbrechung_01 runs; any exception is logged at info level with its message alone, so
	 * the program still ends normally.
	 */
	public static void main(String[] args) {
		
		try {
			
			unterbrechung_01();
			
		}
		catch (Exception e) {
			
			logger.info(" Programmfehler   "+ e.getMessage());
		}
	
	}
	
	/**
	 * Renders pages from startPage through the last page as RGB images at 96 dpi and writes them
	 * as JPEG files. It returns 1 whether or not the writes succeed.
	 */
	public static int pdftoimage()  throws IOException 
	{					
		String password = "";
		String pdfFile  = "e:\\workspace\\SoPdfBoxExtLib\\test\\eso_import.pdf";
		String outputPrefix = "e:\\workspace\\SoPdfBoxExtLib\\test\\50";
		String imageFormat ="jpg";
		int startPage = 1;
		int endPage =  Integer.MAX_VALUE;
		int dpi  = 96;

	        PDDocument document = null;
	        try
	        {
	            document = PDDocument.load(new File(pdfFile), password);
	            ImageType imgType = ImageType.RGB;
	            boolean success = true;
	            // Clamping to the page count lets Integer.MAX_VALUE mean "all pages", and the loop
	            // below turns the 1-based startPage into a 0-based index.
	            endPage = Math.min(endPage, document.getNumberOfPages());
	            PDFRenderer renderer = new PDFRenderer(document);
	            for (int i = startPage - 1; i < endPage; i++)
	            {
	                BufferedImage image = renderer.renderImageWithDPI(i, dpi, imgType);
	                // The 1-based page number is appended straight to the prefix, so page 1
	                // becomes "...\\test\\501.jpg" because the prefix already ends in "50".
	                String fileName = outputPrefix + (i + 1) + "." + imageFormat;
		                
	                logger.info(" begin Programm   "+ fileName);   
	                
	                success &= ImageIOUtil.writeImage(image, fileName, dpi);
	            }
	        }
	        finally
	        {
	            // The document stays null if load throws, so this check keeps close from running
	            // on it while the original exception propagates.
	            if (document != null)
	            {
	                document.close();
	            }
	        }
		return 1;
	}
    
	/**
	 * Loads a signed PDF with the verify manager and logs the properties of one signature field,
	 * looked up by name. getSignName is the exception and takes index 0. It returns 1 in every
	 * case.
	 */
	public static int control() 
	{						
		String filename = "e:\\workspace\\SoPdfBoxExtLib\\test\\eso_import1.pdf";
		
		String fieldname = "eSigGesundheitVP1";

		SoWebSigVerifyManager manager = new SoWebSigVerifyManager();
	
		
		try
		{
			manager.loadPdfFromFile(filename, null);
			 logger.info("  laden " + filename);
			
			 String s;
			 
			 s = manager.getFilter(fieldname);
			 logger.info("getFilter  = " + s);
			 
			 s = manager.getSubFilter(fieldname);
			 logger.info("getSubFilter  = " + s);
			 
			 s = manager.getSigContactInfo(fieldname);
			 logger.info("getSigContactInfo  = " + s);
			 
			 s = manager.getSigLocation(fieldname);
			 logger.info("getSigLocation  = " + s);
			 
			 s = manager.getSignDate(fieldname);
			 logger.info("getSignDate  = " + s);
			 
			 
			 s = manager.getSignFieldAlternateName(fieldname);
			 logger.info("getSignFieldAlternateName  = " + s);
			 
			 
			 s = manager.getSignName(0);
			 logger.info("getSignName  = " + s);
			 
			
			 s = manager.getSigReason(fieldname);
			 logger.info("getSigReason = " + s);
			 
			 s = manager.getBiproSigMisc(fieldname);
			 logger.info("getBiproSigMisc  : " + s);
			 
			 boolean sub;
			 sub = manager.getBiproShowSigSubDate(fieldname);
			 logger.info("getBiproShowSigSubDate  : " + sub);
			 			 
			 sub = manager.getBiproShowSigSubLocation(fieldname);
			 logger.info("getBiproShowSigSubLocation  : " + sub);

			 sub = manager.getBiproShowSigSubText(fieldname);
			 logger.info("getBiproShowSigSubText  : " + sub);

			 int[] sorange = manager.getSoByteRange(fieldname);
			 // The indexing expects at least four entries; a shorter or null array throws, and the
			 // catch below logs it and closes the manager.
			 logger.info("sorange " + sorange[0] + "  " + sorange[1] + "  "+ sorange[2] + "  " + sorange[3]);


			 byte[] sokeyvalue = manager.getSoBioKey(fieldname);
			 
			 StringBuilder sb = new StringBuilder();
			 if (sokeyvalue != null)
			 {
				 for (int x = 0; x < sokeyvalue.length; x = x + 1)
				 {
					sb.append((char) sokeyvalue[x]);
				 }
				 logger.info(sb.toString());				 
			 }
			 
			 byte[] sobiovalue = manager.getSoBioData(fieldname);
			 if (sobiovalue!=null)
			 {
				 logger.info("bio data : l\u00e4nge =  " + sobiovalue.length);
			 }
			 
			 
			 byte[] sodatarange = manager.getSoPdfContent(fieldname);
			 if (sodatarange!=null)
			 {
				 logger.info(" so data : l\u00e4nge =  " + sodatarange.length);
			 }
			 
			 

			 int[] adrange = manager.getByteRange(fieldname);
			 
			 
			 logger.info(" adobe range " + adrange[0] + "  " + adrange[1] + "  "+ adrange[2] + "  " + adrange[3]);
			 
			 byte[] adkeyvalue = manager.getAdobePKCSContainer(fieldname);

			 if (adkeyvalue != null)
			 {
				 logger.info(" adobe key : l\u00e4nge =  "+adkeyvalue.length);
				 
				 // Writes the raw container bytes to a fixed file so they can be inspected outside
				 // the program.
				 FileOutputStream pksfos  = new FileOutputStream("e:\\eso_import1_pks.bin"); 
				 pksfos.write(adkeyvalue);				
				 pksfos.close();
			 }
			 
			 manager.close();
		}
		catch (Exception e)
		{
			logger.info(" control " + e.getMessage());
			// The manager is closed on the error path as well, and any IOException from close is
			// swallowed so the method still returns 1.
			try
			{
				manager.close();
			}
			catch (IOException close)
			{
			}
		}

		return 1;
	}
	

	/**
	 * Signs in three stages, each with a fresh manager that its finally block closes. Each stage
	 * works on the previous stage's output: test3.pdf becomes pdfend.pdf, then pdfend1.pdf, then
	 * pdfend12.pdf. The local variables status and ret carry over from one stage to the next.
	 */
	public static  int unterbrechung_01() throws IOException 
	{
		String Location  = "My location";
		String Reason  = "My reason";
		String Contact = "My contact information";
		String Alternate = "Alternate";
		String Misc = "Step Over";
		String Bio = "123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0"; // 64 bytes in ascii
		int page = 1;
		String fieldname = "signature id: 18034";
		StringBuilder AdobeKey = new StringBuilder();
		
		int left = 10;
		int top = 10;
		int width = 150;
		int height = 50;
		
		boolean ret = false;
		int status = 0;
		
		
		String path = "/home/user1/workspace3/SoPdfBoxExtLib/testpdf/";
		
		String pdffilename; 
		String pdfpassword = null;
		String pdfoutfilename;

		// Concatenating the 64-character string eight times gives 512 characters.
		Bio = Bio + Bio + Bio + Bio + Bio + Bio + Bio + Bio;

		SoWebSignatureManager manager  = null;
		
		try
		{
			
			manager = new SoWebSignatureManager();
			
			pdffilename = path + "test3.pdf";
			pdfoutfilename = path + "pdfend.pdf";
			
			try
			{
        		
                File f = new File(pdffilename);
                // Opening and closing a stream first makes a missing input file fail with
                // FileNotFoundException before the manager is touched.
                InputStream fis = new FileInputStream(f);
                fis.close();
                
                // When opening fails, this stage saves nothing and status stays 0 for the next
                // stage.
                if (!manager.openPdfFromFile(pdffilename, pdfpassword))
                {
                	logger.info("Fehler beim laden ");
                }
                else
                {      
                	manager.setSigFieldReason(Reason);
                	manager.setSigFieldLocation(Location);
                	manager.setSigFieldContactInfo(Contact);
                	
                	manager.setShowSigSubLocation(true);
                	manager.setShowSigSubText(true);
                	manager.setShowSubDate(true);
            	
                	manager.setSigMisc(Misc);
        
        		
                	manager.setAlterFieldName(Alternate);
                	manager.setAdobeContentSize(12000);
                					
					File biodatafile = new File(path + "biodata.bin");
					FileInputStream BioDataInputStream = new FileInputStream(biodatafile);
				
					File bitmapfile = new File(path + "imagetest3.bmp"); 
					FileInputStream ImageDataStream = new FileInputStream(bitmapfile);

                   try
                   {
                	   // Creates a new field on page 1 at left 10, top 10, width 150 and height
                	   // 50, filled from the biodata and bitmap streams.
                	   ret = manager.websignerNewSignatureField(fieldname, page, left, top, width, height,	BioDataInputStream, ImageDataStream);
                	   if (ret)
                	   {   
                		   logger.info("webfield ok ");
                	   }
                	   // Only an exception stops the save below; a false return from
                	   // websignerNewSignatureField still sets ret to true.
                	   ret = true;
                   }
                   catch (Exception e)
                   {
                	   logger.info("Error Signaturefeld anlegen " + e.getMessage());
                	   ret = false;
                   }

                   
                   byte[] b;
                   
                   b = manager.getValueForSOSign();	
                   
                   
                   if  (ret) 
                   {
                	   manager.savePdfasFile(pdfoutfilename);
                	   // This status is handed to setDocStatus in the second stage, and that stage
                	   // needs it to continue the signing.
                	   status = manager.getDocStatus();
                	   logger.info(" gespeicher mit Status " + status );
                   }
                   
                   
                }
			}
            catch (Exception e)
            {
            	logger.info(" 1 " + e.getMessage()); 
            }
			
			
		}
		finally
		{	
			manager.close();
		}
		
		// Unterbrechung	
		try
		{
			// The second stage reopens the first stage's output from a stream and sets the Adobe
			// content size before opening.
			manager = new SoWebSignatureManager();
			
			
			pdffilename = path + "pdfend.pdf";
			pdfoutfilename = path + "pdfend1.pdf";
		
        	manager.setAdobeContentSize(12000);
                         
			try
			{
            		
                File f = new File(pdffilename);
                InputStream fis = new FileInputStream(f);
    
                if (!manager.openPdfFromStream(fis, pdfpassword))
                {
                	logger.info("Fehler beim laden ");
                }
                else
                {      
                	// This manager did not create the field, so it is selected by the name used in
                	// the first stage.
                	manager.setCurrentFieldName(fieldname);
                                  	
                   	manager.setDocStatus(status);
                	byte[] b;
                    	
                
                	b = manager.getValueForSOSign();	
            	      	
                	
                	// If getValueForSOSign returns null, ret keeps its value from the first stage,
                	// so the timestamp and save steps still depend on that earlier result.
                	if (b!=null)
                	{
						// Hier kann der SoBioKey gebildet werden.

						logger.info("hier kann der SoBioKey gebildet werden ");
						
						// A fresh 256-byte array is passed as the SOSign value.
						b = new byte[256];
						
						ret = manager.setValueForSOSign(b);
					}
                	
                
                	if (ret)
                	{		
                		// The timestamp is applied before the Adobe signature value is requested,
                		// and each step runs only if the one before it succeeded.
                		ret = manager.setTimeStampDll();
                	}
                	
                	
                	byte[] ad = null;
                	
                	if (ret)
                	{
                		// The Adobe signature value itself is supplied only in the third stage,
                		// after pdfend1.pdf has been saved and reopened.
                		ad = manager.getValueForAdbSig();	
                	}
                	
                	if (ret)
                	{
                		manager.savePdfasFile(pdfoutfilename);
                		status = manager.getDocStatus();
                		logger.info(" gespeicher mit Status " + status );
                	}
                	
                }
			}
            catch (Exception e)
            {
             logger.info(" 1 " + e.getMessage()); 
	            }
		}
		finally
		{	
			manager.close();
		}		
		
		try
		{
			// The third stage opens pdfend1.pdf and writes pdfend12.pdf. It restores the field
			// name and status in the same way as the second stage.
			manager = new SoWebSignatureManager();
			
			pdffilename = path + "pdfend1.pdf";
			pdfoutfilename = path + "pdfend12.pdf";
		
        	
			try
			{
            		
                File f = new File(pdffilename);
                InputStream fis = new FileInputStream(f);      
                fis.close();
                
                if (!manager.openPdfFromFile(pdffilename, pdfpassword))
                {
                	logger.info("Fehler beim laden ");
                }
                else
                {      
                	manager.setCurrentFieldName(fieldname);
                	
                	manager.setDocStatus(status);
                
                	byte[] adresult ;
                 
                	// A thousand appends of "AB" give a 2000-character string, which getBytes
                	// turns into 2000 bytes because the text is plain ASCII.
                	for (int x = 1; x <= 1000; x = x + 1)
                	{
                		AdobeKey.append("AB");
                	}	

                	adresult  = AdobeKey.toString().getBytes();

                	ret = manager.setValueForAdbSig(adresult);             	
                }

                // If opening failed, ret still holds the result from the second stage, and that
                // value decides whether a save is attempted.
                if (ret)
                {
                	manager.savePdfasFile(pdfoutfilename);
                	status = manager.getDocStatus();
                	logger.info(" gespeicher mit Status " + status );
                }
                
                // Reopens the file just written with the same manager to check that it loads; a
                // failure is only logged.
                if (!manager.openPdfFromFile(pdfoutfilename, pdfpassword))
                {
                	logger.info("Fehler beim laden ");
                }

			}
			catch (Exception e)
			{
				logger.info(" 1 " + e.getMessage()); 
			}
		}
		finally
		{	
			manager.close();
		}		
				
		return 0;
	}
	
	/**
	 * Runs all signing steps in one session on the existing field eSigGesundheitVP1 of 600.pdf.
	 * The steps are: fill the field, supply the SOSign value, timestamp, request and supply the
	 * Adobe value, then save. The ret flag gates each step after the fill.
	 */
	public static  int normaldurchlauf() throws IOException 
	{
		String Location  = "My location";
		String Reason  = "My reason";
		String Contact = "My contact information";
		String Alternate = "Alternate";
		String Misc = "Step Over";
		String Bio = "123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0"; // 64 bytes in ascii
		int page = 1;
		String fieldname = "eSigGesundheitVP1";
		StringBuilder AdobeKey = new StringBuilder();
		
		int left = 10;
		int top = 10;
		int width = 150;
		int height = 50;
		
		boolean ret = false;
		
		// 64 characters times eight gives the 512-byte value passed to setValueForSOSign below.
		Bio = Bio + Bio + Bio + Bio + Bio + Bio + Bio + Bio;
		
		SoWebSignatureManager manager  = null;

		logger.info(" !! Begin test Signature Manager !!");		
		
		try
		{
			
			manager = new SoWebSignatureManager();
			
			String path = "e:\\workspace\\SoPdfBoxExtLib\\test\\";
			
			String pdffilename = path + "600.pdf";
			String pdfpassword = "";
			
			String pdfoutfilename = path + "pdfend.pdf"; 
		
			
			try
			{
            		
                File f = new File(pdffilename);
                InputStream fis = new FileInputStream(f);
                
                if (!manager.openPdfFromStream(fis, pdfpassword))
                {
                	logger.info("Fehler beim laden ");
                }
                else
                {      
                	manager.setSigFieldReason(Reason);
                	manager.setSigFieldLocation(Location);
                	manager.setSigFieldContactInfo(Contact);
                	
                	manager.setShowSigSubLocation(true);
                	manager.setShowSigSubText(true);
                	manager.setShowSubDate(true);
            	
                	manager.setSigMisc(Misc);
        
        		
                	manager.setAlterFieldName(Alternate);
                	// The content size here is 12, where unterbrechung_01 uses 12000.
                	manager.setAdobeContentSize(12);
                					
					File biodatafile = new File(path + "biodata.bin");
					FileInputStream BioDataInputStream = new FileInputStream(biodatafile);
				
					File bitmapfile = new File(path + "imagetest3.bmp"); 
					FileInputStream ImageDataStream = new FileInputStream(bitmapfile);

                   try
                   {
                	   ret = manager.websignerFillSignatureField(fieldname, BioDataInputStream, ImageDataStream);
                	   logger.info("webfield ok ");
                	   // As in unterbrechung_01, any non-throwing call counts as success, whatever
                	   // websignerFillSignatureField returned.
                	   ret = true;
                   }
                   catch (Exception e)
                   {
                	   logger.info("Error Signaturefeld anlegen " + e.getMessage());
                	   ret = false;
                   }

                
                   byte[] b;
                   
                   if (ret) 
                   {	
                       b = manager.getValueForSOSign();	
                   	
                	
                	   if (b!=null)
                	   {
						// Hier kann der SoBioKey gebildet werden.

						   logger.info("hier kann der SoBioKey gebildet werden ");
						
						   ret = manager.setValueForSOSign(Bio.getBytes());
                	   }
                	
                
                	   if (ret)
                	   {		
                		   ret = manager.setTimeStampDll();
                	   }
                	
                	
                	   byte[] ad = null; 
                	
                	   if (ret)
                	   {
                		   ad = manager.getValueForAdbSig();	
                	   }
                	
                	   byte[] adresult ;
                 

                	   // The Adobe value is set only when the manager returned a non-null request.
                	   // Three appends give "ABABAB", which is 6 bytes.
                	   if ((ad!=null))
                	   {
                		   for (int x = 1; x <= 3; x = x + 1)
                		   {
                			   AdobeKey.append("AB");
                		   }	

                		   adresult  = AdobeKey.toString().getBytes();

                		   ret = manager.setValueForAdbSig(adresult);             	
                	   }

                	   if (ret)
                	   {
                		   // Saving requires every step after the fill to have succeeded, because
                		   // each one reassigns ret.
                		   manager.savePdfasFile(pdfoutfilename);
                	   }
                
                   }
				 }
			}

			catch (Exception e)
			{
				logger.info(" 1 " + e.getMessage()); 
			}
			
			
		}
		finally
		{	
			manager.close();
		}
		
		return 0;
	}
	  
	  public static  int getfieldsinfo() throws IOException 
	  {
		  return 0;
  	}
	  
	  /**
	   * Loads a fixed PDF, reads its page count and calls searchTextDocPos once with the arguments
	   * shown, then closes the document. It returns 0.
	   */
	  public static  int search2() throws IOException 
	  {
		  String pdffilename = "e:\\50.pdf";
		  String pdfpassword = "";
		  
		  SoPdfDocument doc = new SoPdfDocument();
		  
		  doc.loadPdfFromFile(pdffilename, pdfpassword);

		  int pagecount = doc.getPageCount();
		  
		  boolean sp = doc.searchTextDocPos("","",1,1,0,0);
		  
		  doc.close();
	  
		  return 0;
	  }
	  
	
	
}
