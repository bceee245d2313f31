/*
 * Declares what a bridge implementation must provide to drive a signing pad through native
 * libraries: device setup and identity, signature capture, document viewing and signing, image
 * transfer, callbacks, and certificate, license and key material. LibraryBridge holds
 * implementations of this type, a global default plus one per device identifier, so callers depend
 * on this contract rather than on a concrete bridge. Several parameter and return types come from
 * the JNA binding packages, which ties every implementer to those bindings.
 */
package com.dallavo.opensignatureapi.bridge;

import com.dallavo.opensignatureapi.device.SoDeviceConfiguration;
import com.dallavo.opensignatureapi.device.SoSigningDevice;
import com.dallavo.opensignatureapi.device.util.SignatureRectangle;
import com.dallavo.opensignatureapi.helpers.OpenSignatureException;
import com.dallavo.opensignatureapi.jna.signapi.SignapiLibrary;

import java.io.File;

import org.zalmero.sign.Color;
import org.zalmero.sign.Rectangle;
import org.zalmero.sign.SigningDevice;

/*
 * Interface for building bridges between the native signing libraries and the
 * Java library.
 */
public interface LibraryBridgeInterface {

  public abstract boolean initialize(boolean b);

  public abstract void setSignatureColor(Color color);

  public abstract void setLcdButtonState(int buttonCode, boolean pressed);

  public abstract boolean showImageInDocViewMode(java.awt.image.BufferedImage image, int xOffset, int yOffset, boolean showSign);

  /**
   * Returns a byte, while setLcdButtonState takes an int code. A byte holds only -128 to 127, so a
   * code above 127 comes back negative when widened to int.
   */
  public byte getPressedLcdButtonCode(SoSigningDevice device);

  public void stopDocViewMode(SoSigningDevice device);

  public void setCallbacks();

  public void setSignatureHashCallback(
      SoDeviceConfiguration.SignatureHashCallback
          signatureHashCallback);

  public void setSignatureRepeatCallback(
      SoDeviceConfiguration.SignatureRepeatCallback
          signatureRepeatCallback);

  public void setSignatureCancelCallback(
      SoDeviceConfiguration.SignatureCancelCallback
          signatureCancelCallback);

  public void setSignatureButtonsListener(SoDeviceConfiguration.SignatureButtonsListener signatureButtonsListener);

  public void setButtonsDuringSignatureVisible(boolean visible, boolean signInDoc);

  public void closeDoc();

  public boolean loadDoc(File document);

  public boolean setSignDocMode(Rectangle area, int page);

  /**
   * Throws the checked OpenSignatureException, so callers must catch or declare it. setSignImage,
   * which returns an int, does not.
   */
  public void setSignatureImage(java.awt.image.BufferedImage signImage)
      throws OpenSignatureException;

  public int addSignature(Rectangle rectangle, String name, String reason,
      int page, boolean showNameAndDate);

  /**
   * Unlike addSignature, this variant also takes a location, an image and the whole device
   * configuration, and it can fail with the checked OpenSignatureException.
   */
  public int addCertificateSignature(Rectangle rectangle, String name,
      String reason, String location, int page,
      boolean showNameAndDate,
      java.awt.image.BufferedImage image,
      SoDeviceConfiguration configuration)
      throws OpenSignatureException;

  public boolean saveDoc(File document);

  public String[] getSigningDevices();

  /**
   * There are two different Dimension types here: this one is java.awt's, and getDisplaySize
   * returns the org.zalmero.sign one. Both are written fully qualified because neither is
   * imported.
   */
  public java.awt.Dimension getDisplayPixelSize();

  public org.zalmero.sign.Dimension getDisplaySize();

  public String getFirmwareVersion();

  public String getDeviceName();

  public String getSerialNumber();
    
  public void finalizeLibraries();

  public java.awt.image.BufferedImage getSignatureBitmap();

  public boolean readCert(java.io.InputStream is);

  public boolean readLicense(java.io.InputStream is);

  public void activateEmulationMode();

  /**
   * This overload names the pad by its SigningDevice object. The overload below names it by a
   * String tablet id and takes the same four flags in the same order.
   */
  public boolean startCapture(
      boolean realTimeEncryption,
      final boolean resizeImage,
      final boolean changePendingBtnsParam,
      final boolean attainMinRate,
      SigningDevice device);

  public boolean startCapture(
      boolean realTimeEncryption,
      final boolean resizeImage,
      final boolean changePendingBtnsParam,
      final boolean attainMinRate, String tabletId);

  public boolean stopCapture(boolean logoAfterSigning);

  // ** End signature capture **

  /**
   * Retrieves the signature coordinates frame by frame
   */
  public int getNextSignatureFrame();

  /**
   * Takes the image's position as separate x and y offsets plus the enclosing SignatureRectangle,
   * not as a single Rectangle.
   */
  public void setDocViewSignatureImage(java.awt.image.BufferedImage signImage,
      int offsetX, int offsetY, SignatureRectangle parentRectangle);

  public void setPad(SigningDevice signingDevice);

  public boolean initDevice();

  public void resetDevice();

  public void setDisplayRotation(int rotation);

  public java.awt.image.BufferedImage getSignImage()
      throws OpenSignatureException;

  public int setSignImage(java.awt.image.BufferedImage image, boolean isColor);

  public void setSignImageBW(java.awt.image.BufferedImage image);
    
  /**
   * Gives the area as four separate ints plus a page, whereas setSignDocMode takes a Rectangle and
   * a page.
   */
  public void setSignatureRectangle(int x, int y, int width, int height, int page);

  public com.dallavo.opensignatureapi.jna.sopad.BioData getBioData();

  public void setCertStr(String certStr);

  /**
   * Returns a callback type defined in the SignapiLibrary JNA binding. The key itself comes from
   * getEncryptedAesKey as a raw byte array.
   */
  public SignapiLibrary.TSignApi4Dll_OnGetAesKey getAesKeyCallback();

  public byte[] getEncryptedAesKey();

  /**
   * The hash is passed as raw bytes with no stated length.
   */
  public void setPreliminaryDocHash(byte[] hash);

    byte[] getDevicePublicKey();
}
