/*
 * Drives a PDF signing library through test runs: rendering pages to images, reading back
 * signature field properties, printing, listing form fields, searching text and, above all, a
 * staged signing workflow. In unterbrechung_01, each of four passes opens the file the previous
 * pass saved. It then restores the field name and the document status that pass reported, performs
 * one step, and saves under a new name. The private key loaded at the start of unterbrechung_01 is
 * handed to javaPKCS7 in the last pass. javaPKCS7 and dllPKCS7 both RSA-encrypt a DigestInfo built
 * from dataPrefix and a SHA-256 digest, then wrap the result as PKCS#7, in Java or through a
 * native call, and return it as hex text bytes.
 */
package com.so.pdfsigtest;

import com.so.pdfboxext.SoPdfDocument;
import com.so.pdfboxext.SoWebSigVerifyManager;
import com.so.pdfboxext.SoWebSignatureManager;
import com.so.pdfboxext.signature.CMSProcessableInputStream;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

public class pdfsigtestone
{
    // DER DigestInfo prefix for a SHA-256 digest
    private static final byte[] dataPrefix = {
            (byte) 0x30, (byte) 0x31, (byte) 0x30, (byte) 0xd, (byte) 0x6, (byte) 0x9, (byte) 0x60, (byte) 0x86,
            (byte) 0x48, (byte) 0x1, (byte) 0x65, (byte) 0x3, (byte) 0x4, (byte) 0x2, (byte) 0x1, (byte) 0x5,
            (byte) 0x0, (byte) 0x4, (byte) 0x20 };


    /**
     * Runs the staged workflow twice: first for field eSigGesundheitVP11 on page 1, then for
     * eSigGesundheitVP12 on page 2. Each run ends by saving 50.pdf, the same file it starts from,
     * so the second run works on the output of the first.
     */
    public static void main(String[] args)
    {
        //erster test : anwahl by Java , unterbrechung 01

        try {
            unterbrechung_01(1);
            unterbrechung_01(2);
        }
        catch (Exception ex)
        {
            // An exception escaping the first call skips the second call; only its message is
            // printed.
            System.out.println(" Programmfehler   " + ex.getMessage() );
        }


    }

    /**
     * Renders each page of one PDF at 96 dpi into a JPEG named prefix plus one-based page number,
     * so page index 0 becomes the prefix followed by "1.jpg". It always returns 1, and the finally
     * block closes the document even when loading or rendering throws.
     */
    public static int pdftoimage() throws IOException
    {
        String password = "";
        String pdfFile= "e:\\workspace\\SoPdfBoxExtLib\\test\\eso_import.pdf";

        String outputPrefix = "e:\\workspace\\SoPdfBoxExtLib\\test\\50";
        String imageFormat = "jpg";
        int startPage = 1;
        int endPage = Integer.MAX_VALUE;
        int dpi = 96;
        PDDocument document = null;
        try {
            // Opens the file with an empty password string.
            document = PDDocument.load(new File(pdfFile), password);
            ImageType imageType = ImageType.RGB;
            boolean success = true;

            // render the pages
            endPage = Math.min(endPage, document.getNumberOfPages());
            PDFRenderer renderer = new PDFRenderer(document);
            // The index is zero-based for the renderer while endPage is a page count. With 3
            // pages, endPage is clamped from Integer.MAX_VALUE to 3 and i runs 0, 1, 2.
            for (int i = startPage - 1; i < endPage; i++) {
                // dpi is used both as the render resolution and as the DPI written into the image
                // file.
                BufferedImage image = renderer.renderImageWithDPI(i, dpi, imageType);

                // i + 1 turns the zero-based index back into the page number used in the file
                // name.
                String fileName = outputPrefix + (i + 1)  + "." + imageFormat;
                System.out.println(" begin Programm   " + fileName  );
                success &= ImageIOUtil.writeImage(image, fileName, dpi);
            }
        } finally {
            if (document != null) {
                document.close();
            }
        }


        return 1;
    }

    /**
     * Loads a signed PDF and prints the values the verify manager reports for one signature field.
     * It then dumps the biometric data and the PKCS container to files. Any exception is
     * swallowed, and the method still returns 1.
     */
    public static int control() {
        String filename = "e:\\trunk\\SoPdfBoxExtLib\\testpdf\\50_04.pdf";
        String fieldname = "eSigGesundheitVP1";

        SoWebSigVerifyManager pm = new SoWebSigVerifyManager();

        try {
            // The second argument is null here, while the other loaders in this class pass an
            // empty password string.
            pm.loadPdfFromFile(filename, null);


            System.out.println("  laden "+  filename);
            //Filter  for appearance
            String s = pm.getFilter(fieldname);
            System.out.println("getFilter  = " + s);

            s = pm.getSubFilter(fieldname);
            System.out.println("getSubFilter  = " + s);

            //Signers  Info Text

            s = pm.getSigContactInfo(fieldname);
            System.out.println("getSigContactInfo  = " + s);


            s = pm.getSigLocation(fieldname);
            System.out.println("getSigLocation  = " + s);

            s = pm.getSignDate(fieldname);
            System.out.println("getSignDate  = " + s);

            s = pm.getSignFieldAlternateName(fieldname);
            System.out.println("getSignFieldAlternateName  = " + s);

            // Unlike the other getters, getSignName takes an index rather than the field name; 0
            // is passed.
            s = pm.getSignName(0);
            System.out.println("getSignName  = " + s);

            s = pm.getSigReason(fieldname);
            System.out.println("getSigReason = " + s);

            s = pm.getBiproSigMisc(fieldname);
            System.out.println("getBiproSigMisc  : " + s);

            boolean sub = pm.getBiproShowSigSubDate(fieldname);
            System.out.println("getBiproShowSigSubDate  : "+ sub);

            sub = pm.getBiproShowSigSubLocation(fieldname);
            System.out.println("getBiproShowSigSubLocation  : "+ sub);

            sub = pm.getBiproShowSigSubText(fieldname);
            System.out.println("getBiproShowSigSubText  : "+ sub);
            //  eigene Kommandos Test


            int[] sorange = pm.getSoByteRange(fieldname);
            // Reads four elements, so a shorter array throws ArrayIndexOutOfBoundsException, which
            // the empty catch absorbs, skipping every later step.
            System.out.println("sorange " + sorange[0] + "  " + sorange[1] + "  " + sorange[2] + "  " + sorange[3]);

            byte[] sokeyvalue = pm.getSoBioKey( fieldname);
            StringBuilder sb = new StringBuilder();
            if (sokeyvalue != null) {
                // Each byte is cast straight to char: bytes 0x00 to 0x7F keep their code points,
                // while negative bytes sign-extend to U+FF80 to U+FFFF.
                for (int x = 0; x < sokeyvalue.length; x++) {
                    sb.append((char) sokeyvalue[x]);
                }
            }

            byte[] sobiovalue = pm.getSoBioData(fieldname);
            if (sobiovalue != null) {
                System.out.println("bio data : länge =  " + sobiovalue.length);
            }
            // Called even when sobiovalue is null; in that case writeByteBufferToFile creates an
            // empty file and prints the NullPointerException thrown by write.
            writeByteBufferToFile("e:\\trunk\\SoPdfBoxExtLib\\testpdf\\biodatatrunk.dat", sobiovalue);

            byte[] sodatarange = pm.getSoPdfContent(fieldname);
            if (sodatarange != null) {
                System.out.println(" so data : länge =  " + sodatarange.length);
            }



            // The second byte range, from getByteRange, is printed the same way and with the same
            // four-element assumption as the first.
            int[] adrange = pm.getByteRange(fieldname);
            System.out.println(" adobe range " + adrange[0] + "  " + adrange[1] + "  " + adrange[2] + "  " + adrange[3]);


            // The container is written to its file only when the getter returns non-null.
            byte[] adkeyvalue = pm.getAdobePKCSContainer(fieldname);
            if (adkeyvalue != null) {
                System.out.println(" adobe key : länge =  " + adkeyvalue.length);
                String outfilename = "e:\\eso_import1_pks.bin";

                FileOutputStream pksfos = new FileOutputStream(outfilename);
                pksfos.write(adkeyvalue);
                pksfos.close();
            }
            pm.close();
        }
        catch (Exception z){

        }
        return 1;

    }

    /**
     * Returns 0 in every case. A pass that fails prints a message and does not save, so the next
     * pass opens whatever file already exists under the expected name, and status keeps the last
     * value reported.
     */
    public static int unterbrechung_01(int page) throws IOException {
        // addProvider returns -1 and changes nothing when the provider is already installed, so
        // the second call from main adds no second instance.
        Security.addProvider(new BouncyCastleProvider());
        String Location = "My location";
        String Reason = "My reason";
        String Contact = "My contact information";
        String Alternate = "Alternate";
        String Misc = "Sample Vendor";
        String Bio = "123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0";

          // Page 1 gives "eSigGesundheitVP11" and page 2 gives "eSigGesundheitVP12", so each run
          // creates a field with its own name.
          String  fieldname = "eSigGesundheitVP1" + page;

        StringBuilder AdobeKey = new StringBuilder();

        int left =10;
        int top = 10;
        int width = 150;
        int height = 50;
        boolean ret = false;
        int status = 0;


        String path = "/home/user/IdeaProjects1/SoPdfBoxExtLib/testpdf/"; //fuer Linux

         String pdfpassword = "";
        String pdfoutfilename =  path + "pdfend.pdf";


        // Eight copies of the 64-character base string give 512 characters. Their bytes are the
        // value passed to setValueForSOSign in the second pass.
        Bio = Bio + Bio + Bio + Bio + Bio + Bio + Bio + Bio;


        /////////////////////////////////////
        //
        //  private key laden
        //
        /////////////////////////////////////
        PrivateKey privateKey = null;

        // If the key file is missing or unreadable, the stack trace is printed and privateKey
        // stays null, which later makes javaPKCS7 return null.
        try
        {
            // Load private keyfile
            // Use pemutil (from BounceCastle library)
             File privateKeyFile = new File("/home/user/IdeaProjects1/SoPdfBoxExtLib/private1_vendor_test.txt"); // private Key file

           PEMParser pemParser = new PEMParser(new FileReader(privateKeyFile));
           // readObject yields a PEMKeyPair only for a traditional key-pair PEM block; a PKCS#8
           // block comes back as PrivateKeyInfo and fails this cast.
           PEMKeyPair keyPair  =  (PEMKeyPair) pemParser.readObject();
           PrivateKeyInfo privateKeyInfo = keyPair.getPrivateKeyInfo();

            JcaPEMKeyConverter kc = new JcaPEMKeyConverter();

           privateKey = kc.getPrivateKey(privateKeyInfo);
           pemParser.close();
        }
        catch (Exception erx)
        {
            erx.printStackTrace();
        }


        ////////////////////////////////////////////
        //
        //
        //     erster pdf durchlauf: signaturfeld anlegen, so und adobe byterange und content schreiben
        //
        //
        ////////////////////////////////////////////

         SoWebSignatureManager   pm = null;
        try
        {
            // Pass 1 opens 50.pdf, sets the signature properties, creates the field with biometric
            // and image data, and saves to 50_01.pdf.
            pm = new SoWebSignatureManager();
            String pdffilename = path + "50.pdf";

            pdfoutfilename =  path + "50_01.pdf";

            try {

                File f = new File(pdffilename);
                InputStream fis = new FileInputStream(f);

                if (pm.openPdfFromStream(fis, pdfpassword) == false) {
                    System.out.println("Fehler beim laden ");
                }
                else
                {
                    ///////////////////////////////////////
                    //
                    //
                    //  signatur optionen
                    //
                    //
                    //////////////////////////////////////

                    pm.setSigFieldReason ( Reason);
                    pm.setSigFieldLocation( Location );
                    pm.setSigFieldContactInfo( Contact );
                    pm.setShowSigSubLocation(true);
                    pm.setShowSigSubText(true);
                    pm.setShowSubDate(true);
                    pm.setSigMisc(Misc);
                    pm.setAlterFieldName(Alternate);
                    pm.setAdobeContentSize(12000);

                    //////////////////////////////////
                    //
                    //
                    //  biometrie daten laden für signing
                    //
                    //
                    //
                    /////////////////////////////////
                    File biodatafile = new File( path + "testbiodate2.dat");
                    FileInputStream BioDataInputStream = new FileInputStream( biodatafile);

                    //////////////////////////////////
                    //
                    //
                    //  bitmap daten laden für signing
                    //
                    //
                    //
                    /////////////////////////////////
                    File bitmapfile = new File( path + "signature.bmp");
                    FileInputStream ImageDataStream = new FileInputStream( bitmapfile);

                    //////////////////////////////////
                    //
                    //
                    //  signieren
                    //
                    //
                    //
                    /////////////////////////////////
                    try
                    {
                        // The field is placed at left 10, top 10, with width 150 and height 50, on
                        // the requested page. Both streams are handed over as opened and are not
                        // closed in this method.
                        ret = pm.websignerNewSignatureField(fieldname, page, left, top, width, height, BioDataInputStream, ImageDataStream);
                        System.out.println(" webfield anlegen / füllen ok ");

                    }
                    catch (Exception zz)
                    {
                        System.out.println( "Error Signaturefeld anlegen " + zz.getMessage() );
                        ret = false;
                    }

                    ///////////////////////////////////////
                    //
                    //
                    //   schreiben file mit unplete signatur
                    //
                    //
                    //////////////////////////////////
                    if (ret == true)
                    {
                        // The file is saved only if field creation succeeded. getDocStatus is read
                        // after saving and passed to the next pass through setDocStatus.
                        pm.savePdfasFile(pdfoutfilename);
                        status = pm.getDocStatus();
                        System.out.println("Teil 1 gespeichert mit Status " + status );

                    }

                }

            }
            catch (Exception ezz)
            {
                System.out.println(  " 1 " +  ezz.getMessage() );
            }
        }
        finally
        {
            // The finally block runs even when loading fails, so each manager is closed before the
            // next pass creates a new one.
            pm.close();
        }


        ////////////////////////////////////////////
        //
        //
        //     schreiben bio und so range an stelle
        //
        //
        ////////////////////////////////////////////
        try
        {
            // Pass 2 reopens 50_01.pdf, restores the context, supplies the 512-byte Bio value once
            // getValueForSOSign returns non-null, and saves 50_02.pdf.
            pm = new SoWebSignatureManager();
            String pdffilename = path + "50_01.pdf";

            pdfoutfilename =  path + "50_02.pdf";
            try {
                File f1 = new File(pdffilename);
                InputStream fis1 = new FileInputStream(f1);

                if (pm.openPdfFromStream(fis1, pdfpassword) == false) {
                    System.out.println("Fehler beim laden ");
                }
                else {
                    // Sets the field name and the status saved by pass 1 on this new instance
                    // before the value calls.
                    pm.setCurrentFieldName(fieldname);
                    pm.setDocStatus(status);

                    //////////////////////////////////
                    //
                    //
                    //  value für so abfragen
                    //
                    //
                    //
                    /////////////////////////////////
                    byte[] b = pm.getValueForSOSign();

                    //////////////////////////////////
                    //
                    //
                    //  value für so setzen
                    //
                    //
                    //
                    /////////////////////////////////
                    if (b != null) {
                        // b is only tested for null; its contents are not used.
                        ret = pm.setValueForSOSign(Bio.getBytes());


                    } else {
                        ret = false;
                    }
                    ///////////////////////////////////////
                    //
                    //
                    //   schreiben file mit unplete signatur
                    //
                    //
                    //////////////////////////////////
                    if (ret == true)
                    {
                        // As in pass 1, the status is read after saving so that pass 3 can restore
                        // it.
                        pm.savePdfasFile(pdfoutfilename);
                        status = pm.getDocStatus();
                        System.out.println("Teil 2 gespeicher mit Status " + status );

                    }

                }
            }
                catch (Exception ezz)
            {
                System.out.println(  " 1 " +  ezz.getMessage() );
            }

        }
            finally
            {
                pm.close();
            }


        ////////////////////////////////////////////
        //
        //
        //     schreiben timestamp in dll
        //
        //
        ////////////////////////////////////////////
            try
            {
                // Pass 3 reopens 50_02.pdf, restores the same context, calls setTimeStampDll, and
                // saves 50_03.pdf only when that call returns true.
                pm = new SoWebSignatureManager();
                String pdffilename = path + "50_02.pdf";

                pdfoutfilename =  path + "50_03.pdf";
                try {
                    File f1 = new File(pdffilename);
                    InputStream fis1 = new FileInputStream(f1);

                    if (pm.openPdfFromStream(fis1, pdfpassword) == false) {
                        System.out.println("Fehler beim laden ");
                    }
                    else {
                        pm.setCurrentFieldName( fieldname );
                        pm.setDocStatus(status);
                        ret = pm.setTimeStampDll();
                        ///////////////////////////////////////
                        //
                        //
                        //   schreiben file mit unplete signatur
                        //
                        //
                        //////////////////////////////////
                        if (ret == true)
                        {
                            pm.savePdfasFile(pdfoutfilename);
                            status = pm.getDocStatus();
                            System.out.println("Teil 3 gespeichert mit Status " + status );

                        }
                    }
                }
                catch (Exception ezz)
                {
                    System.out.println(  " 1 " + ezz.getMessage() );
                }

            }
            finally
            {
                pm.close();
            }
        ////////////////////////////////////////////
        //
        //
        //     schreiben adobe signatur und java pkcs7
        //
        //
        ////////////////////////////////////////////
            try
            {
                // Pass 4 reopens 50_03.pdf, takes the bytes to sign from getValueForAdbSig, and
                // signs them with javaPKCS7 and the loaded key. The result is saved as 50.pdf,
                // overwriting the file that pass 1 started from.
                pm = new SoWebSignatureManager();
                String pdffilename = path + "50_03.pdf";

                pdfoutfilename =  path + "50.pdf";
                try
                {
                    File f1 = new File(pdffilename);
                    InputStream fis1 = new FileInputStream(f1);

                    if (pm.openPdfFromStream(fis1, pdfpassword) == false)
                    {
                        System.out.println("Fehler beim laden ");
                    }
                    else
                    {
                        pm.setCurrentFieldName( fieldname );
                        pm.setDocStatus(status);
                        byte[] ad = pm.getValueForAdbSig();
                        // Writes the raw bytes to be signed to java_value.txt in the working
                        // directory. If ad is null, the helper prints a NullPointerException and
                        // execution continues.
                        writeByteBufferToFile("java_value.txt", ad);
                        if (ad != null) {
                            // javaPKCS7 returns hex text, so a DER structure of n bytes arrives
                            // here as 2n ASCII bytes.
                            ret = pm.setValueForAdbSig(  pdfsigtestone.javaPKCS7(ad, privateKey) );
                        }
                        else
                        {
                            ret = false;
                        }

                        ///////////////////////////////////////
                        //
                        //
                        //   schreiben file mit unplete signatur
                        //
                        //
                        //////////////////////////////////
                        if (ret == true)
                        {
                            pm.savePdfasFile(pdfoutfilename);
                            status = pm.getDocStatus();
                            System.out.println("Teil 4 gespeicher mit Status " + status );

                        }
                    }
                }
                catch (Exception ezz)
                {
                    System.out.println(  " 1 " + ezz.getMessage() );
                }

            }
            finally
            {
                pm.close();
            }


        //ende programm
        return 0;
    }


    /**
     * Runs the whole workflow on one manager instance without intermediate saves. It fills an
     * existing field, sets the biometric value, calls setTimeStampDll, stores the fixed bytes
     * "ABABAB" as the signature value, and saves pdfend.pdf.
     */
    public  static int normaldurchlauf() throws  IOException
    {

        String Location = "My location";
        String Reason = "My reason";
        String Contact = "My contact information";
        String Alternate = "Alternate";
        String Misc = "Sample Vendor";
        String Bio = "123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0";

         int page = 1;
         String fieldname = "eSigGesundheitVP1";

        StringBuilder AdobeKey = new StringBuilder();

        int left =10;
        int top = 10;
        int width = 150;
        int height = 50;
        boolean ret = false;


        Bio = Bio + Bio + Bio + Bio + Bio + Bio + Bio + Bio;



       SoWebSignatureManager   pm = null;
        System.out.println(" !! Begin test Signature Manager !!" );


        try
        {
            pm = new SoWebSignatureManager();
            String path = "e:\\workspace\\SoPdfBoxExtLib\\test\\";
            String pdffilename = path + "600.pdf";

            String pdfpassword = "";
            String pdfoutfilename =  path + "pdfend.pdf";
            try {

                File f = new File(pdffilename);
                InputStream fis = new FileInputStream(f);

                if (pm.openPdfFromStream(fis, pdfpassword) == false) {
                    System.out.println("Fehler beim laden ");
                }
                else
                {
                    ///////////////////////////////////////
                    //
                    //
                    //  signatur optionen
                    //
                    //
                    //////////////////////////////////////

                    pm.setSigFieldReason ( Reason);
                    pm.setSigFieldLocation( Location );
                    pm.setSigFieldContactInfo( Contact );
                    pm.setShowSigSubLocation(true);
                    pm.setShowSigSubText(true);
                    pm.setShowSubDate(true);
                    pm.setSigMisc(Misc);
                    pm.setAlterFieldName(Alternate);
                    pm.setAdobeContentSize(12);

                    //////////////////////////////////
                    //
                    //
                    //  biometrie daten laden
                    //
                    //
                    //
                    /////////////////////////////////
                    File biodatafile = new File( path + "biodata.bin");
                    FileInputStream BioDataInputStream = new FileInputStream( biodatafile);

                    //////////////////////////////////
                    //
                    //
                    //  bitmap daten laden
                    //
                    //
                    //
                    /////////////////////////////////
                    File bitmapfile = new File( path + "imageuser3.bmp");
                    FileInputStream ImageDataStream = new FileInputStream( bitmapfile);

                    try
                    {
                        ret = pm.websignerFillSignatureField(fieldname, BioDataInputStream, ImageDataStream);
                        System.out.println("webfield ok ");
                        // ret becomes true whatever websignerFillSignatureField returned, so only
                        // an exception stops the chain.
                        ret = true;
                    }
                    catch (Exception zz)
                    {
                        System.out.println( "Error Signaturefeld anlegen " + zz.getMessage() );
                        ret = false;
                    }

                    if (ret == true)
                    {
                        byte[] b = pm.getValueForSOSign();
                        // When getValueForSOSign returns null, setValueForSOSign is skipped and
                        // ret stays true, so the timestamp step still runs.
                        if (b != null) {
                            System.out.println("hier kann der SoBioKey gebildet werden " );
                            ret = pm.setValueForSOSign(Bio.getBytes());
                           }
                       if (ret == true)
                        {
                            ret = pm.setTimeStampDll();
                        }
                        byte[] ad = null;
                        if (ret == true)
                        {
                            ad = pm.getValueForAdbSig();
                        }
                        // If ad is null, ret keeps the result of setTimeStampDll, and the file is
                        // still saved without setValueForAdbSig being called.
                        if (ad != null) {
                            // Three iterations build "ABABAB", which is 6 bytes after getBytes.
                            for (int x = 1; x <= 3; x++) {
                                AdobeKey.append("AB");
                            }
                            byte[] adresult = AdobeKey.toString().getBytes();
                            ret = pm.setValueForAdbSig(adresult);

                        }
                        if (ret == true)
                        {
                            pm.savePdfasFile(pdfoutfilename);
                        }


                    }



                }
            }
            catch (Exception ezz)
            {
                System.out.println(  " 1 " +  ezz.getMessage() );
            }
        }
        finally
        {
            pm.close();
        }


        return 0;
    }

    /**
     * Loads one fixed PDF and passes it to printPdf with an empty first argument and the job name
     * "Jobname".
     */
    public static void printnow() throws  IOException, PrinterException
    {
        String pdffilename = "e:\\600.pdf";

        String pdfpassword = "";

        SoPdfDocument doc = new SoPdfDocument();
        doc.loadPdfFromFile(pdffilename, pdfpassword);

        doc.printPdf("", "Jobname", true);

    }

    /**
     * Prints the page count, the width, height and rotation reported for page 1, and the field
     * count. For each choice field it then prints the field index, name and page. The document is
     * closed before returning 0.
     */
    public static int getfieldsinfo() throws  IOException
    {
        String pdffilename = "e:\\BU.pdf";

        String pdfpassword = "";

        SoPdfDocument doc = new SoPdfDocument();
        doc.loadPdfFromFile(pdffilename, pdfpassword);


        int i = doc.getPageCount();
        System.out.println("Pages = " + i);


        float pw = doc.getPageWidth(1);
        System.out.println("Pagewidth = "+ pw);

        float ph = doc.getPageHeight(1);
        System.out.println("Pageheight = "+ ph);

        int rot = doc.getPageRotation(1);
        System.out.println("Pagerotation = "+ rot);

        int fc = doc.getFormFieldCount();
        System.out.println("Anzahl der Felder = "+ fc);

        int ft = -1;



        float[] coordinate = new float[4];
        String fieldname = null;
        String alter = null;
        float fieldwidth =0.0f;
        float fieldheight =0.0f;
        int fieldpage =0;
        int fieldflag =0;
        int z =0;
        int type = -1;


        // Field queries use indices 0 through fc minus 1; every value is fetched for each field,
        // but only type 3 fields are printed.
        for (int j=0; j< fc; j++)
        {
           fieldname =  doc.getFormFieldTitle(j);
           coordinate =  doc.getFormFieldBound(j);
           fieldwidth = doc.getFormFieldWidth(j);
           fieldheight = doc.getFormFieldHeight(j);
           fieldflag = doc.getFormFieldFlags( j);
           fieldpage = doc.getFormFieldPage(j);
            type = doc.getFormFieldTyp(j);

           // type 3: choice field
           if (type == 3)
           {
               System.out.println("FN " + j + " " +fieldname +  "  page : " + fieldpage + " Altername  : " + alter )   ;
               doc.getFormFieldChoiceSubNameCount(j);


           }


        }

         doc.close();


        return 0;
    }
    public static int fillfields()
    {
        return 0;
    }
    /**
     * Loads a fixed PDF and runs one text search for "consectetuer"; neither the page count nor
     * the search result is used.
     */
    public static int search2 () throws  IOException
    {
        String pdffilename = "e:\\1.pdf";

        String pdfpassword = "";
        SoPdfDocument doc = new SoPdfDocument();

        doc.loadPdfFromFile( pdffilename, pdfpassword);
        doc.getPageCount();
       doc.searchTextDocPos("consectetuer", "", 1, 1, 0, 0);
       doc.close();

                return 0;
    }

    /**
     * Builds a detached CMS/PKCS#7 signature over SHA-256 of content. Returns the DER encoding as hex
     * text bytes, or null on any failure, including a null privateKey. As a side effect it writes
     * the raw DER to pkcs7_test_java.cer in the working directory.
     */
    public static byte[] javaPKCS7(byte[] content, PrivateKey privateKey)
    {
        try {
            // sha256
            byte[] sha256Digest = DigestUtils.sha256(content);
            // The 19-byte prefix plus the 32-byte SHA-256 digest gives a 51-byte DigestInfo. That
            // is well under the PKCS#1 v1.5 limit of modulus length minus 11 bytes, which is 245
            // bytes for a 2048-bit key.
            byte[] dataToEncrypt = new byte[dataPrefix.length + sha256Digest.length];
            System.arraycopy(dataPrefix, 0, dataToEncrypt, 0, dataPrefix.length);
            System.arraycopy(sha256Digest, 0, dataToEncrypt, dataPrefix.length, sha256Digest.length);

            //use RSA encryption
            Cipher rsaCipher= Cipher.getInstance("RSA/NONE/PKCS1Padding");

            // Encrypting the DigestInfo with the private key under PKCS#1 v1.5 padding gives the
            // same bytes as a SHA256withRSA signature over content. The cast accepts only CRT-form
            // RSA keys; any other key type throws and the method returns null.
            rsaCipher.init(Cipher.ENCRYPT_MODE, (RSAPrivateCrtKey) privateKey);
            // update only buffers the 51 bytes; doFinal processes them and returns as many bytes
            // as the modulus, for example 256 bytes for a 2048-bit key.
            rsaCipher.update(dataToEncrypt);


            // call dofinal it gives the signed state
            final byte[]  encryptedFinalDocHash = rsaCipher.doFinal();
            // encode it to hex format
            System.out.println(new String(Hex.encodeHex(encryptedFinalDocHash)));

            // The certificate embedded in the CMS structure has to match the private key used
            // above, or the signature will not verify against it. CertificateFactory accepts the
            // file in PEM or DER form.
            InputStream inStream = new FileInputStream("/home/user/IdeaProjects1/SoPdfBoxExtLib/public1_vendor_test.pem");
            BufferedInputStream bis = new BufferedInputStream(inStream);
            CertificateFactory  cf = CertificateFactory.getInstance("X.509");
            Certificate certificate = cf.generateCertificate(bis);

            List<Certificate> certList = new ArrayList<Certificate>();
            certList.add(certificate);

            Store certs = new JcaCertStore(certList);

            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            gen.addCertificates(certs);

            // returns the already computed RSA signature instead of signing
            ContentSigner nonSigner = new ContentSigner()
            {
                @Override
                public byte[] getSignature() {
                    // Every call returns the same precomputed array, so nothing the generator
                    // writes to the output stream changes the signature.
                    return encryptedFinalDocHash;
                }

                @Override
                public OutputStream getOutputStream() {

                    // Each call returns a fresh buffer that nothing reads, so whatever is written
                    // to it is dropped.
                    return new ByteArrayOutputStream();
                }

                @Override
                public AlgorithmIdentifier getAlgorithmIdentifier() {

                    // The identifier must name the digest and key algorithm actually used at the
                    // cipher step, because verifiers check the signature against it.
                    return new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256WithRSA");
                }
            };

            // Re-parses the certificate's DER encoding into a BouncyCastle certificate so it can
            // be wrapped in the X509CertificateHolder the signer info needs.
            org.bouncycastle.asn1.x509.Certificate cert = org.bouncycastle.asn1.x509.Certificate.getInstance(ASN1Primitive.fromByteArray(certificate.getEncoded()));

            JcaSignerInfoGeneratorBuilder sigb = new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().build());
            sigb.setDirectSignature(true); // no signed attributes

            gen.addSignerInfoGenerator(sigb.build(nonSigner, new X509CertificateHolder(cert)));

            // With direct signature and the discarding output stream, these bytes never reach the
            // signature. The signed value depends only on content.
            CMSProcessableInputStream msg = new CMSProcessableInputStream(new ByteArrayInputStream("not used".getBytes())); // content is not encapsulated (detached pkcs7)
            CMSSignedData            signedData = gen.generate(msg, false);
            // Returns the DER encoding of the complete signed-data structure, including the
            // certificate and the single signer info.
            byte[] pkcs7 = signedData.getEncoded();


            // The file is created in the working directory and overwritten on each call.
            File file = new File("pkcs7_test_java.cer");
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(pkcs7);
            fos.close();

            // Each byte becomes two lowercase hex characters; for example, the bytes 0x30 and 0x82
            // become "3082".
            return new String(Hex.encodeHex(pkcs7)).getBytes();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Performs the same DigestInfo and RSA step as javaPKCS7, but a native function does the
     * PKCS#7 wrapping from the certificate file public1_vendor_test.cer in the working directory.
     * Returns hex text bytes, or null on failure.
     */
    public static byte[] dllPKCS7(byte[] content, PrivateKey privateKey)
    {
        try {
            // sha256
            byte[] sha256Digest = DigestUtils.sha256(content);
            byte[] dataToEncrypt = new byte[dataPrefix.length + sha256Digest.length];
            System.arraycopy(dataPrefix, 0, dataToEncrypt, 0, dataPrefix.length);
            System.arraycopy(sha256Digest, 0, dataToEncrypt, dataPrefix.length, sha256Digest.length);

            //use RSA encryption
            Cipher rsaCipher= Cipher.getInstance("RSA/NONE/PKCS1Padding");

            // There is no cast here, so any private key type the RSA cipher accepts is used
            // directly.
            rsaCipher.init(Cipher.ENCRYPT_MODE, privateKey);
            rsaCipher.update(dataToEncrypt);


            // call dofinal it gives the signed state
            final byte[]  encryptedFinalDocHash = rsaCipher.doFinal();

            File fileCert = new File("public1_vendor_test.cer");
            IntByReference length = new IntByReference();

            // The call returns a pointer and writes the result length into length; the trailing
            // null and 0 are passed as given.
            Pointer ptr = AdobeCert2.INSTANCE.GeneratePkcs7FromFileCert(fileCert.getAbsolutePath(), encryptedFinalDocHash,
                    encryptedFinalDocHash.length, length, null, 0);
            if (null == ptr) {
                System.out.println("GeneratePkcs7FromFileCert failed!");
                return null ;
            }
            // Copies exactly length.getValue() bytes from native memory into a Java array, which
            // is what gets written and encoded below.
            byte[] pkcs7Cert = ptr.getByteArray(0, length.getValue());

            File file = new File("pkcs7_test_dll.cer");
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(pkcs7Cert);
            fos.close();

            return new String(Hex.encodeHex(pkcs7Cert)).getBytes();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * Runs a sequence of native calls on one session id: create the session, set a content size of
     * 24000, open the file, set document status 3 and the field name, then fetch the value as a
     * pointer and length pair. Returns an empty array, not null, when the pointer is null.
     */
    public static byte[] getValueForPkcs7WithDll(File f1, String fieldname)
    {
        ////////////////////////////////////////////////////////
        //
        //
        //  test for hand signature pdf und webfield
        //
        //
        //
        ////////////////////////////////////////////////////////

        int id = BlspImg.INSTANCE.iBLS_WebSignerCreate();

        BlspImg.INSTANCE.iBLS_WebSignerSetAdobeContentSize(id, 24000);

        int rc = BlspImg.INSTANCE.iBLS_WebSignerOpenPDF ( id, f1.getAbsolutePath());

         rc = BlspImg.INSTANCE.iBLS_WebSignerSetDocumentStatus(id, 3);

         rc = BlspImg.INSTANCE.iBLS_WebSignerSetCurrentFieldName(id, fieldname);



        // dataLength starts at 0 and is filled in by the call; it sets how many bytes are copied
        // at the end.
        IntByReference dataLength = new IntByReference(0);
         Pointer ptrADBE =  BlspImg.INSTANCE.iBLS_WebSignerGetADBEValue(id, dataLength);

          if (null == ptrADBE)
          {
              System.out.println("Fehler beim iBLS_WebSignerGetADBEValue ");
              return new byte[0];

         }


       return ptrADBE.getByteArray(0L, dataLength.getValue());

    }

    /**
     * Creates or truncates the file, writes buffer and closes it. Any exception, including one
     * from a null buffer, is printed and not rethrown, so the caller carries on.
     */
    public static void writeByteBufferToFile(String filename, byte[] buffer)
    {
        try {
            File file = new File(filename);
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(buffer);
            fos.close();
        }
        catch (Exception erx)
        {
            erx.printStackTrace();
        }
    }

}
