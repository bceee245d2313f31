/*
 * Signs a PDF on a signature pad from the command line. main reads the mode from the first
 * argument, picks the first device on HID interface 0, prints its details, opens a small window,
 * sends a configuration and, in document modes, a renderer for test.pdf. In docview the device
 * starts signing through a callback; otherwise main calls startSigning directly. startSigning
 * builds the signature context, mirrors device renderings in the window and, when finished, writes
 * signature.png and test_signed.pdf and closes the device. The static flags docsign and docview
 * are shared by both methods.
 */
import com.dallavo.opensignatureapi.NativeServiceProvider;
import com.dallavo.opensignatureapi.bridge.LibraryBridge;
import com.dallavo.opensignatureapi.device.SoDeviceConfiguration;
import com.dallavo.opensignatureapi.device.messages.ConfigurationMessage;
import com.dallavo.opensignatureapi.device.nat.NativeDevice;
import com.dallavo.opensignatureapi.helpers.Conversion;
import com.dallavo.opensignatureapi.helpers.OpenSignatureException;
import com.dallavo.opensignatureapi.signer.meta.SignatureBackgroundImage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.coobird.thumbnailator.Thumbnails;

import org.zalmero.sign.ApplyDocumentRenderer;
import org.zalmero.sign.MetaInfoField;
import org.zalmero.sign.Rectangle;
import org.zalmero.sign.SignatureContext;
import org.zalmero.sign.SignatureListener;
import org.zalmero.sign.SignatureResult;
import org.zalmero.sign.Signer;
import org.zalmero.sign.SigningDevice;
import org.zalmero.sign.SigningDeviceInfo;

import dallevo.HidDeviceInfo;

/**
 * Class to sign a pdf file with a signature pad
 */
public class SimpleSign {
    /**
     * Set only in main; startSigning reads it to skip the background image, because a shown
     * document takes its place.
     */
    static boolean docsign=false;
    static boolean docview=false;

    /**
     * Only "docsign" or "docview" as the first argument set a flag; any other value, or no
     * argument, leaves both false and gives plain pad signing with a background image.
     */
    public static void main(String[] args) {
        if (args.length>0) {
            String mode=args[0];
            if(mode.equals("docsign")){
                docsign=true;
            }else if(mode.equals("docview")){
                docview=true;
            }
        }

        NativeServiceProvider serviceProvider = null;
        try {
            // If the provider cannot be created, the stack trace is printed and the program ends
            // before any device is touched.
            serviceProvider = new NativeServiceProvider();
        } catch (OpenSignatureException e) {
            e.printStackTrace();
            return;
        }
        SigningDevice[] devices = serviceProvider.getSigningDevices();
        if (devices.length == 0) {
            System.out.println("no device found");
            return;
        }
        SigningDevice signingDevice=null;
        for (SigningDevice device: devices) {
            // The cast gives access to the HID details. The loop takes the first device whose
            // interface number is 0 and skips any with a null number, so later matching devices
            // are ignored.
            HidDeviceInfo deviceInfo = ((NativeDevice) device).getHidDevice().getHidDeviceInfo();
            // use the device on HID interface 0
            if( deviceInfo.getInterfaceNumber()!=null && deviceInfo.getInterfaceNumber().intValue()==0){
                signingDevice = device;
                break;
            }
        }
        // Reached when devices exist but none is on interface 0.
        if (signingDevice == null) {
            System.out.println("no device found");
            return;
        }
        // get signing device info
        SigningDeviceInfo signingDeviceInfo = signingDevice.getInfo(new Locale("de"));
        System.out.println("identifier: "+signingDevice.getIdentifier());
        System.out.println("serial: "+signingDeviceInfo.getSerialNumber());
        System.out.println("name: "+signingDeviceInfo.getName());
        System.out.println("firmware: "+signingDeviceInfo.getFirmwareVersion());

        JFrame f = new JFrame();
        f.setTitle("");
        f.setLocation(100, 100);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JPanel imagePanel = new JPanel();
        JLabel imageLabel = new JLabel();
        // Sized for the quarter-scale renderings that the listener sets as the label's icon.
        imageLabel.setPreferredSize(new Dimension(345, 92));
        imagePanel.add(imageLabel);

        // "Center" is the BorderLayout constraint, and BorderLayout is the default layout of a
        // JFrame content pane.
        f.getContentPane().add("Center", imagePanel);
        f.pack();
        f.setVisible(true);

        Signer signer = serviceProvider.createSigner(signingDevice);

        SoDeviceConfiguration config = new SoDeviceConfiguration();
        config.setPadmodeAfterSigning(SoDeviceConfiguration.PADMODE_MANUFACTURER_LOGO);
        config.setEmulationMode(false);
        if(docview){
            // A lambda needs an effectively final local, and signingDevice is reassigned in the
            // search loop, so a copy is captured here.
            SigningDevice finalSigningDevice = signingDevice;
            // In docview, signing is not started by main; the device runs this callback, which
            // calls startSigning.
            config.setStartSigningCallback(()->startSigning(signer,finalSigningDevice,imageLabel));
        }
        config.setShowButtonsDuringSignature(docview||docsign);

        // The configuration is sent before the renderer and before signing starts, so these
        // settings are in place first.
        signingDevice.send(new ConfigurationMessage(config));
        CountDownLatch device_interaction_finish=new CountDownLatch(1);
        if(docview||docsign){
            ApplyDocumentRenderer applyDocumentRenderer= null;
            try {
                // A missing test.pdf only prints a stack trace, and main carries on without
                // sending a renderer.
                applyDocumentRenderer = new ApplyDocumentRenderer(new FileInputStream("test.pdf"),docview);
                signingDevice.send(applyDocumentRenderer);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // In docsign and plain mode, signing starts right away. After main returns, the visible
        // frame keeps the JVM running until it is closed.
        if(!docview)
            startSigning(signer,signingDevice,imageLabel);
    }

    public static void startSigning(Signer signer,SigningDevice signingDevice,JLabel imageLabel) {
        // example how to set signature background and signers name
        BufferedImage signImage = null;
        try {
            // get the sign image from the device
            signImage = LibraryBridge.instance(signingDevice).getSignImage();
            // create graphics object
            Graphics2D g2d = signImage.createGraphics();
            //Clear image
            g2d.setColor(Color.WHITE);
            g2d.fillRect(0, 0, signImage.getWidth(), signImage.getHeight());
            // draw text
            g2d.setPaint(Color.BLACK);
            g2d.setFont(new Font("Serif", Font.BOLD, 20));
            String signerName = "Erika Mustermann";
            // The y value is the text baseline, so the name sits on the bottom edge, 30 pixels
            // from the left.
            g2d.drawString(signerName, 30, signImage.getHeight());
            g2d.dispose();
        } catch (Exception e) {
            e.printStackTrace();
        }
        MetaInfoField[] metaInfoFields;
        // the background image is only used when no document is shown on the device
        if (docsign||docview) {
            // In document modes the array is empty, so no meta fields are passed.
            metaInfoFields = new MetaInfoField[]{};
        } else {
            metaInfoFields = new MetaInfoField[]{
                    new SignatureBackgroundImage(signImage)};
        }

        MemoryCacheImageInputStream docStream = null;
        try {
            // This stream is separate from the renderer's stream. If the file is missing,
            // docStream stays null.
            docStream = new MemoryCacheImageInputStream(new FileInputStream("test.pdf"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        /**
         * scale factor (postscript) for coordinate calculation 72.0,
         * followed by positions and sizes given in mm and converted to points
         */
        Rectangle signatureRectangle = new Rectangle(
                72.0,
                Conversion.mmToDots(72.0, 70.0)
                , Conversion.mmToDots(72.0, 30.0)
                , Conversion.mmToDots(72.0, 70.0)
                , Conversion.mmToDots(72.0, 45.0));

        // Combines the document stream, the meta fields and the rectangle. The other arguments are
        // passed as fixed values.
        SignatureContext signatureContext = new SignatureContext(docStream,metaInfoFields,0,signatureRectangle,true);
        signer.startSigning(signatureContext, new SignatureListener() {
            /**
             * device display rendering callback
             * @param img current device render image
             */
            @Override
            public void updateRendering(BufferedImage img) {
                // The callback may arrive on a thread other than the event thread. Swing
                // components must only be changed on the event thread, so the update is queued.
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        try {
                            // Scaling by 0.25 shrinks each side to a quarter, e.g. an 800x480
                            // rendering becomes 200x120.
                            imageLabel.setIcon(new ImageIcon(Thumbnails.of(img).scale(0.25).asBufferedImage()));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            /**
             * Finish callback
             * @param result holds signature data and state
             */
            @Override
            public void signatureFinished(SignatureResult result) {
                try {
                    // Only DONE writes files. CANCEL and FAILED print a message, and any other
                    // state does nothing here.
                    if(result.getState().equals(SignatureResult.State.DONE)){
                        System.out.println("signature finished");
                        // save signature as image to disc
                        ImageIO.write(result.getData().getSignatureImage(), "png", new File("signature.png"));
                        InputStream inputStream=result.getData().getSignedDocumentStream();
                        // The signed PDF is written only when the result carries a signed document
                        // stream.
                        if(inputStream!=null) {
                            File file=new File("test_signed.pdf");
                            // try-with-resources closes both the input and output streams, even if
                            // copying fails.
                            try (inputStream; FileOutputStream fileOutputStream = new FileOutputStream (file)) {
                                byte[] buffer = new byte[32*1024];
                                int bytesRead = 0;
                                // read returns -1 at the end of the stream, which stops the loop.
                                // Data is copied in 32 KiB chunks.
                                while ((bytesRead = inputStream.read (buffer)) > 0) {
                                    fileOutputStream.write (buffer, 0, bytesRead);
                                }
                            }
                        }
                    }else if(result.getState().equals(SignatureResult.State.CANCEL)){
                        System.out.println("signature canceled");
                    }else if(result.getState().equals(SignatureResult.State.FAILED)){
                        System.out.println("signature failed");
                    }
                } catch (FileNotFoundException e) {
                    // I/O errors are printed and not rethrown, so execution still reaches the
                    // close call below.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // close device handle
                signingDevice.close();
            }
        });
    }
}
