package com.dallavo.opensignatureapi.helpers;

import com.dallavo.opensignatureapi.device.SoDeviceConfiguration;
import com.dallavo.opensignatureapi.device.SoSigningDeviceCapabilities;
import com.dallavo.opensignatureapi.device.messages.ConfigurationMessage;
import com.dallavo.opensignatureapi.device.messages.FinalizeMessage;
import com.dallavo.opensignatureapi.signer.SoSignatureData;
import com.dallavo.opensignatureapi.signer.task.SoHeadlessSignTask;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.zalmero.sign.MetaInfoField;
import org.zalmero.sign.Rectangle;
import org.zalmero.sign.SignatureContext;
import org.zalmero.sign.SignatureListener;
import org.zalmero.sign.SignatureResult;
import org.zalmero.sign.SignatureServiceProvider;
import org.zalmero.sign.SignatureServiceProviderLookUp;
import org.zalmero.sign.Signer;
import org.zalmero.sign.SigningDevice;
import org.zalmero.sign.StampImageMetaInfoField;

/**
 * The SimpleCertificateSigner signs a document with a certificate and places
 * a signature image as stamp on it, using the headless signing device.
 */
@Deprecated
public class SimpleCertificateSigner {

    private String  signatureName;
    private String  signatureReason;
    private String  signatureLocation;
    private String  certificatePassword;
    private String  certificateAlias;
    private SigningDevice signingDevice;
    private Signer signer;
    
    /**
     * The signer is bound to the "headless_device" of the default provider. Every signDocument
     * call and close use this same device.
     */
    public SimpleCertificateSigner() {
        SignatureServiceProvider serviceProvider = SignatureServiceProviderLookUp.getDefaultSignatureServiceProvider();
        this.signingDevice = serviceProvider.findSigningDevice("headless_device");
        this.signer = serviceProvider.createSigner(signingDevice);
    }

    /**
     * Signs the given document with the give certificate at given rectangle dimension.
     * 
     * @param x x-position of rectangle in mm
     * @param y y-position of rectangle in mm
     * @param documentInputStream the document which should be signed
     * @param signatureInputStream the signature itself as image file
     * @param certInputStream the certificate used for signing the document
     * @param signatureListener a callback-handler for receiving result-infos
     */
    public void signDocument(int x, int y, InputStream documentInputStream, InputStream signatureInputStream, InputStream certInputStream, SignatureListener signatureListener) {

        // configure the signing device
        SoDeviceConfiguration configuration = new SoDeviceConfiguration();
        // The configuration, including the PKCS#12 certificate stream, reaches the device before
        // the image is read. A failed read below therefore leaves the device configured with no
        // signing started. Name, reason, location, password or alias that were never set are
        // passed on as null.
        configuration.setSignTask(new SoHeadlessSignTask());
        configuration.setSignatureName(this.signatureName);
        configuration.setSignatureReason(this.signatureReason);
        configuration.setSignatureLocation(this.signatureLocation);
        configuration.setCertificatePkcs12(new DataInputStream(certInputStream));
        configuration.setCertificatePassword(this.certificatePassword);
        configuration.setCertificateAlias(this.certificateAlias);
        this.signingDevice.send(new ConfigurationMessage(configuration));

        // create the MetaInfoField and start the signing context
        InputStream documentStream = null;
        BufferedImage image = null;
        // FileNotFoundException has to be caught before its superclass IOException. Both handlers
        // print the trace, and the listener gets FAILED below.
        try {
            documentStream = documentInputStream;
            image = ImageIO.read(signatureInputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // no image: the read failed, or no installed reader knows the format
        if (image == null) {
            signatureListener.signatureFinished(new SignatureResult(SignatureResult.State.FAILED, new SoSignatureData(null, null, null)));
            return;
        }

        // x and y are in mm and are converted to dots at 7200 per inch. Width and height come from
        // pixels through the fixed 36.61 factor; for example, 300 px gives 10983 dots, about 1.53
        // inches.
        int resolution = SoSigningDeviceCapabilities.RECTANGLE_RESOLUTION;
        Rectangle signatureRectangle = new Rectangle(resolution, Conversion.mmToDots(resolution, x), Conversion.mmToDots(resolution, y), Conversion.pixelToDots(image.getWidth()), Conversion.pixelToDots(image.getHeight()));

        // The stamp image covers the whole signature area, starting at 0,0 with the same size in
        // dots.
        MetaInfoField[] metaInfoFields = new MetaInfoField[] { new StampImageMetaInfoField(image, new Rectangle(resolution, 0.0, 0.0, Conversion.pixelToDots(image.getWidth()), Conversion.pixelToDots(image.getHeight())),
                null) };
        SignatureContext signatureContext = new SignatureContext(documentStream, metaInfoFields, 0, signatureRectangle, true);
        // This method closes none of the three given streams.
        this.signer.startSigning(signatureContext, signatureListener);
    }

    public String getSignatureName() {
        return signatureName;
    }

    public void setSignatureName(String signatureName) {
        this.signatureName = signatureName;
    }

    public String getSignatureReason() {
        return signatureReason;
    }

    public void setSignatureReason(String signatureReason) {
        this.signatureReason = signatureReason;
    }

    public String getSignatureLocation() {
        return signatureLocation;
    }

    public void setSignatureLocation(String signatureLocation) {
        this.signatureLocation = signatureLocation;
    }

    public String getCertificatePassword() {
        return certificatePassword;
    }

    public void setCertificatePassword(String certificatePassword) {
        this.certificatePassword = certificatePassword;
    }

    public String getCertificateAlias() {
        return certificateAlias;
    }

    public void setCertificateAlias(String certificateAlias) {
        this.certificateAlias = certificateAlias;
    }

    /**
     * Sends FinalizeMessage to the headless device shared by all calls of this instance.
     */
    public void close() {
        this.signingDevice.send(new FinalizeMessage());
    }
}
