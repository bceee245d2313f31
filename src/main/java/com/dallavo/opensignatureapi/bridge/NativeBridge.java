/*
 * Drives a signature pad through HID feature reports and signs PDFs with it. A capture runs as
 * startCapture, then repeated getNextSignatureFrame polls, then stopCapture. Between those calls,
 * frames and lineNumber carry the pen samples, and stopCapture keeps the decoded ink in
 * currentSignatureImage. Document signing runs loadDoc, then either addSignature with the pad's
 * key or addCertificateSignature with a PKCS#12 key, then saveDoc. Both signing paths use
 * signatureManager, take the ByteRange bytes from addField and write /Contents through
 * writeSignature. The hash given to setPreliminaryDocHash goes both to the pad and into the bio
 * data that addSignature embeds.
 */
package com.dallavo.opensignatureapi.bridge;

import com.so.pdfboxext.SoWebSignatureManager;
import com.dallavo.opensignatureapi.device.SoDeviceConfiguration;
import com.dallavo.opensignatureapi.device.SoSigningDevice;
import com.dallavo.opensignatureapi.device.SoSigningDeviceCapabilities;
import com.dallavo.opensignatureapi.device.nat.NativeDevice;
import com.dallavo.opensignatureapi.device.nat.NativeDeviceHolder;
import com.dallavo.opensignatureapi.device.nat.SoHidDevice;
import com.dallavo.opensignatureapi.device.util.SignatureDecompressor;
import com.dallavo.opensignatureapi.device.util.SignatureRectangle;
import com.dallavo.opensignatureapi.helpers.Conversion;
import com.dallavo.opensignatureapi.helpers.OpenSignatureException;
import com.dallavo.opensignatureapi.jna.signapi.SignapiLibrary;
import com.dallavo.opensignatureapi.jna.sopad.BioData;
import com.dallavo.opensignatureapi.jna.sopad.SOPAD_TDataFrameEx;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.zalmero.sign.Color;
import org.zalmero.sign.Rectangle;
import org.zalmero.sign.SigningDevice;

/**
 * Bridge to the pad with the given HID path over NativeBase's HID protocol. With an identifier that
 * NativeDeviceHolder does not hold (null, the headless device) it has no pad and only signs documents
 * with a certificate.
 */
public class NativeBridge extends NativeBase implements LibraryBridgeInterface {
  /**
   * The pad found by HID path in NativeDeviceHolder's table. It is null for a null identifier, and
   * also for a path the latest search did not find, since Hashtable.get returns null.
   */
  protected NativeDevice device;
  /**
   * Hooks called from addSignature (hash) and handleUserInput (repeat, cancel, buttons). Each may
   * be null and is then skipped.
   */
  protected SoDeviceConfiguration.SignatureHashCallback signatureHashCallback;
  protected SoDeviceConfiguration.SignatureRepeatCallback signatureRepeatCallback;
  protected SoDeviceConfiguration.SignatureCancelCallback signatureCancelCallback;
  protected SoDeviceConfiguration.SignatureButtonsListener signatureButtonsListener;
  /**
   * Set by setButtonsDuringSignatureVisible. getNextSignatureFrame polls the pad's buttons only
   * while this is true.
   */
  protected boolean buttonsVisible;
  /**
   * Makes startCapture choose DocSign mode instead of Signing, and selects the InDoc button
   * variants.
   */
  protected boolean signInDoc;
  /**
   * Ink color for decoding the pad's bitmap. setSignatureColor replaces it, dropping alpha.
   */
  protected java.awt.Color signatureColor = java.awt.Color.BLUE;
  // pen samples of the current capture, and the stroke the next one belongs to
  protected List<SOPAD_TDataFrameEx> frames = new ArrayList<SOPAD_TDataFrameEx>();
  /**
   * Stroke index for the next sample. startCapture resets it, and readFrames raises it after each
   * pen-up sample.
   */
  protected int lineNumber;
  /**
   * Stored for getBioData, so the bio data embedded by addSignature carries it.
   */
  protected byte[] preliminaryDocHash;
  /**
   * Image stored by setSignatureImage and placed in the field by addSignature.
   */
  protected BufferedImage signatureImage;
  /**
   * The open PDF. loadDoc creates it and closeDoc releases it and sets it to null. addField,
   * saveDoc and writeSignature need it set.
   */
  protected SoWebSignatureManager signatureManager;

  public NativeBridge(String identifier) {
    super(identifier);
    device = identifier == null ? null : NativeDeviceHolder.getDevice(identifier);
  }

  public boolean initialize(boolean b) {
    // Runs a fresh search, which rebuilds NativeDeviceHolder's table that later lookups depend on.
    // It returns true even when no pad was found.
    getSigningDevices();
    return true;
  }

  public String[] getSigningDevices() {
    try {
      return NativeDeviceHolder.deviceSearchString();
    } catch (IOException e) {
      // A failed search gives an empty array instead of an exception.
      log.log(Level.SEVERE, e.getMessage(), e);
      return new String[0];
    }
  }

  public void setPad(SigningDevice signingDevice) {
  }

  public String getDeviceName() {
    return hidDeviceInfo.getProductString();
  }

  public String getSerialNumber() {
    return hidDeviceInfo.getSerialNumberString();
  }

  public String getFirmwareVersion() {
    // Reads bytes 2 through 63 of the version reply as ASCII. trim also strips the zero padding. A
    // failed report gives null.
    try {
      // [11, 1, ascii version, 0...]
      return new String(sendFeature(new byte[] { HID_CMD_PAD_VERSION }, hidDevice), 2, 62, "US-ASCII").trim();
    } catch (IOException e) {
      log.log(Level.SEVERE, e.getMessage(), e);
      return null;
    }
  }

  public java.awt.Dimension getDisplayPixelSize() {
    return device.getCapabilities().getDisplayPixelSize();
  }

  public org.zalmero.sign.Dimension getDisplaySize() {
    // Converts the pixel size to dots and tags it with the capabilities' rectangle resolution.
    java.awt.Dimension size = getDisplayPixelSize();
    return new org.zalmero.sign.Dimension(SoSigningDeviceCapabilities.RECTANGLE_RESOLUTION, Conversion.pixelToDots(size.width), Conversion.pixelToDots(size.height));
  }

  /**
   * An image of the pad's sign area, the size of the ink bitmap the pad reports (0x12).
   */
  public BufferedImage getSignImage() throws OpenSignatureException {
    try {
      // In the little-endian parameter reply, bytes 2-3 give the width and bytes 4-5 the height,
      // masked to 0..65535, so 20 03 gives 800. The new image starts black.
      ByteBuffer param = ByteBuffer.wrap(sendFeature(new byte[] { HID_CMD_READ_BITMAP_PARAM }, hidDevice)).order(ByteOrder.LITTLE_ENDIAN);
      return new BufferedImage(param.getShort(2) & 0xFFFF, param.getShort(4) & 0xFFFF, BufferedImage.TYPE_INT_RGB);
    } catch (IOException e) {
      throw new OpenSignatureException("couldn't read the sign area", e);
    }
  }

  public int setSignImage(BufferedImage image, boolean isColor) {
    try {
      // Uploads the image as the sign input bitmap with mode 1 at 16 bits per pixel; isColor does
      // not change the upload. The method returns 0 on success and -1 on failure.
      device.uploadImage(SoHidDevice.ImageType.Bmp_SignInput, image, 1, 16, null);
      return 0;
    } catch (IOException e) {
      log.log(Level.SEVERE, e.getMessage(), e);
      return -1;
    }
  }

  public void setSignImageBW(BufferedImage image) {
    // the monochrome upload clears the bits of pixels whose value is 1 (white)
    BufferedImage binary = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
    // Drawing into the binary image maps each pixel to black or white.
    binary.createGraphics().drawImage(image, 0, 0, null);
    try {
      // Uploads at one bit per pixel. A failure is only logged.
      device.uploadImage(SoHidDevice.ImageType.Bmp_SignInput, binary, 1, 1, null);
    } catch (IOException e) {
      log.log(Level.SEVERE, e.getMessage(), e);
    }
  }

  public void setSignatureColor(Color color) {
    signatureColor = new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue());
  }

  public void setCallbacks() {
  }

  public void setSignatureHashCallback(SoDeviceConfiguration.SignatureHashCallback signatureHashCallback) {
    this.signatureHashCallback = signatureHashCallback;
  }

  public void setSignatureRepeatCallback(SoDeviceConfiguration.SignatureRepeatCallback signatureRepeatCallback) {
    this.signatureRepeatCallback = signatureRepeatCallback;
  }

  public void setSignatureCancelCallback(SoDeviceConfiguration.SignatureCancelCallback signatureCancelCallback) {
    this.signatureCancelCallback = signatureCancelCallback;
  }

  public void setSignatureButtonsListener(SoDeviceConfiguration.SignatureButtonsListener signatureButtonsListener) {
    this.signatureButtonsListener = signatureButtonsListener;
  }

  /**
   * The sign task passes whether it signs in the document; that also selects the pad mode of
   * startCapture.
   */
  public void setButtonsDuringSignatureVisible(boolean visible, boolean signInDoc) {
    buttonsVisible = visible;
    this.signInDoc = signInDoc;
    // Builds enum names such as AcceptSignatureInDoc. Enum.valueOf throws if no constant has that
    // name. Buttons are Active when visible and Hidden otherwise.
    for (String button : new String[] { "AcceptSignature", "RepeatSignature", "CancelSignature" })
      device.setButtonState(NativeDevice.Button.valueOf(button + (signInDoc ? "InDoc" : "")),
          visible ? NativeDevice.ButtonState.Active : NativeDevice.ButtonState.Hidden);
  }

  public void activateEmulationMode() {
  }

  public boolean startCapture(boolean realTimeEncryption, boolean resizeImage, boolean changePendingBtnsParam, boolean attainMinRate,
      SigningDevice device) {
    // Delegates with the device's identifier. None of the flags or the tablet id change what the
    // capture does.
    return startCapture(realTimeEncryption, resizeImage, changePendingBtnsParam, attainMinRate, device.getIdentifier());
  }

  public boolean startCapture(boolean realTimeEncryption, boolean resizeImage, boolean changePendingBtnsParam, boolean attainMinRate,
      String tabletId) {
    try {
      // The mode is set first and drawing is enabled last. signingStarted is set only after every
      // step succeeds, so a failure leaves polling off.
      device.setMode(signInDoc ? NativeDevice.Mode.DocSign : NativeDevice.Mode.Signing);
      // Clearing frames is required because readFrames resumes at frames.size() * 8 bytes; stale
      // frames would skip new samples.
      frames.clear();
      lineNumber = 0;
      stopSignature = false;
      // enabling drawing clears the pad's earlier samples
      sendFeature(new byte[] { HID_CMD_ENABLE_DRAWING, 1 }, hidDevice);
      signingStarted = true;
      return true;
    } catch (IOException e) {
      log.log(Level.SEVERE, e.getMessage(), e);
      return false;
    }
  }

  /**
   * Polls the pad's buttons (while shown) and its pen samples.
   * 
   * @return number of pen samples received so far
   */
  public int getNextSignatureFrame() {
    // Before startCapture or after stopCapture, this only reports the count kept from the last
    // capture.
    if (signingStarted) {
      try {
        // Byte 1 of the user-input reply is the button code. Buttons are read before samples.
        if (buttonsVisible)
          handleUserInput(sendFeature(new byte[] { HID_CMD_GET_USER_INPUT }, hidDevice)[1]);
        readFrames();
      } catch (IOException e) {
        // A failed read is logged, and the count gathered so far is still returned.
        log.log(Level.SEVERE, e.getMessage(), e);
      }
    }
    return frames.size();
  }

  protected void handleUserInput(byte input) {
    // Accept goes only to the buttons listener. Repeat and cancel go to their own callback first,
    // then to the listener. Any other code does nothing.
    if (input == HID_USER_INPUT_OK_BUTTON && signatureButtonsListener != null)
      signatureButtonsListener.onAccept();
    if (input == HID_USER_INPUT_REPEAT_BUTTON) {
      if (signatureRepeatCallback != null)
        signatureRepeatCallback.onRepeat();
      if (signatureButtonsListener != null)
        signatureButtonsListener.onRepeat();
    }
    if (input == HID_USER_INPUT_CANCEL_BUTTON) {
      if (signatureCancelCallback != null)
        signatureCancelCallback.onCancel();
      if (signatureButtonsListener != null)
        signatureButtonsListener.onCancel();
    }
  }

  /**
   * Adds the samples in transfer RAM past those already read: 8 bytes each, x, y, pressure (0 = pen
   * lifted) and time, little endian.
   */
  protected void readFrames() throws IOException {
    ByteBuffer data = ByteBuffer.wrap(readTransferRam(hidDevice)).order(ByteOrder.LITTLE_ENDIAN);
    // Starts after the bytes already turned into frames, so repeated reads of the same transfer
    // RAM add only new samples, and a partial trailing sample waits for a later read. For example,
    // with 5 frames and 56 bytes, frames are added at offsets 40 and 48.
    for (int index = frames.size() * 8; index + 8 <= data.limit(); index += 8) {
      SOPAD_TDataFrameEx frame = new SOPAD_TDataFrameEx();
      // Every field is unsigned 16-bit.
      frame.x = data.getShort(index) & 0xFFFF;
      frame.y = data.getShort(index + 2) & 0xFFFF;
      frame.z = data.getShort(index + 4) & 0xFFFF;
      frame.timecode = data.getShort(index + 6) & 0xFFFF;
      // FrameNumber equals the frame's index in frames.
      frame.FrameNumber = frames.size();
      // A pen-up sample (z of 0) keeps the current stroke, and the next sample gets the next
      // stroke number. For example, z values 5, 0 and 7 give strokes 0, 0 and 1.
      frame.LineNumber = frame.z == 0 ? lineNumber++ : lineNumber;
      frames.add(frame);
    }
  }

  /**
   * The ink of the sign area, decoded from the pad's RLE bitmap (0x12, 0x13).
   */
  protected BufferedImage readSignatureBitmap() throws IOException, OpenSignatureException {
    // The image is sized from the pad's bitmap parameters, then filled white as the background for
    // the ink.
    BufferedImage image = getSignImage();
    Graphics2D graphics = image.createGraphics();
    graphics.setColor(java.awt.Color.WHITE);
    graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
    graphics.dispose();
    SignatureDecompressor decompressor = new SignatureDecompressor(image.getWidth(), image.getHeight(), false, image, signatureColor, device);
    // drawn once below, not by the decompressor's own thread
    decompressor.stopDrawing();
    // Collects the RLE stream chunk by chunk until a short chunk arrives.
    ByteArrayOutputStream rle = new ByteArrayOutputStream();
    int count;
    do {
      // The next read offset is the number of bytes already collected, sent as four little-endian
      // bytes; 116 bytes gives 74 00 00 00.
      int offset = rle.size();
      byte[] reply = sendFeature(new byte[] { HID_CMD_READ_BITMAP, 0, (byte) offset, (byte) (offset >> 8), (byte) (offset >> 16), (byte) (offset >> 24) }, hidDevice);
      // A reply that does not start with the read command counts as 0 bytes and ends the loop.
      // Otherwise bytes 4-5 hold the little-endian length, and the data starts at byte 6.
      count = reply[0] == HID_CMD_READ_BITMAP ? ((reply[5] & 0xFF) << 8 | reply[4] & 0xFF) : 0;
      rle.write(reply, 6, count);
    } while (count == 58);
    // The whole stream is decoded in one pass after all chunks are in.
    decompressor.parseDataRLE(rle.toByteArray(), 0, rle.size(), image);
    decompressor.drawSmooth(20);
    return image;
  }

  public BufferedImage getSignatureBitmap() {
    try {
      // While a capture runs, this reads the live ink from the pad. Otherwise it returns the image
      // kept by stopCapture, which is also the fallback on any error.
      return signingStarted ? readSignatureBitmap() : currentSignatureImage;
    } catch (Exception e) {
      log.log(Level.SEVERE, e.getMessage(), e);
      return currentSignatureImage;
    }
  }

  /**
   * Stops drawing and keeps the last samples and the ink.
   * 
   * @param logoAfterSigning the pad shows its logo afterwards (the sign task passes pad mode after
   *          signing == 2)
   */
  public boolean stopCapture(boolean logoAfterSigning) {
    // Runs before the last sample read and bitmap read, so both see the finished capture.
    finishSigning();
    try {
      readFrames();
      // On failure, currentSignatureImage keeps its earlier value.
      currentSignatureImage = readSignatureBitmap();
      if (logoAfterSigning)
        device.setMode(NativeDevice.Mode.CustomerLogo);
      return true;
    } catch (Exception e) {
      log.log(Level.SEVERE, e.getMessage(), e);
      return false;
    } finally {
      // Cleared even on failure, so polling stops and getSignatureBitmap returns the kept image.
      signingStarted = false;
    }
  }

  public BioData getBioData() {
    // Holds the serial number, the captured frames and the preliminary hash; every other field is
    // null. addSignature calls this after capture, so the frames are the final samples.
    return new BioData(getSerialNumber(), null, frames.toArray(new SOPAD_TDataFrameEx[0]), null, null, null, preliminaryDocHash, null);
  }

  public void resetDevice() {
    finishSigning();
    // The capture state is reset before the mode change, so a failed mode change is only logged.
    signingStarted = false;
    try {
      device.setMode(NativeDevice.Mode.CustomerLogo);
    } catch (IOException e) {
      log.log(Level.SEVERE, e.getMessage(), e);
    }
  }

  public void setDisplayRotation(int rotation) {
    try {
      // Only 180 selects the flipped orientation; every other value sends 0.
      sendFeature(new byte[] { HID_CMD_SET_ORIENTATION, (byte) (rotation == 180 ? 1 : 0) }, hidDevice);
    } catch (IOException e) {
      log.log(Level.SEVERE, e.getMessage(), e);
    }
  }

  public boolean loadDoc(File document) {
    // Closes any earlier document first, so only one signatureManager stays open.
    closeDoc();
    signatureManager = new SoWebSignatureManager();
    try {
      // The PDF is opened with an empty password.
      return signatureManager.openPdfFromFile(document.getPath(), "");
    } catch (IOException e) {
      log.log(Level.SEVERE, e.getMessage(), e);
      return false;
    }
  }

  public void closeDoc() {
    try {
      if (signatureManager != null)
        signatureManager.close();
    } catch (IOException e) {
      log.log(Level.SEVERE, e.getMessage(), e);
    }
    // Set to null even when close fails, so a later loadDoc starts fresh.
    signatureManager = null;
  }

  public boolean saveDoc(File document) {
    try {
      signatureManager.savePdfasFile(document.getPath());
      // Needs a document from loadDoc. The method reports success only when the manager's status
      // is above 2 after saving.
      return signatureManager.getDocStatus() > 2;
    } catch (IOException e) {
      log.log(Level.SEVERE, e.getMessage(), e);
      return false;
    }
  }

  /**
   * Shows the page region under the signature rectangle on the pad. The sign task passes the page
   * number and the page count in place of the offsets; the image already has the display's size.
   */
  public void setDocViewSignatureImage(BufferedImage signImage, int offsetX, int offsetY, SignatureRectangle parentRectangle) {
    try {
      // Uploaded as the PDF page bitmap at 16 bits per pixel. The rectangle is then drawn in its
      // doc-sign form.
      device.uploadImage(SoHidDevice.ImageType.Bmp_PdfPage, signImage, 1, 16, null);
      device.setSignatureRectangle(parentRectangle, true);
    } catch (IOException e) {
      log.log(Level.SEVERE, e.getMessage(), e);
    }
  }

  public boolean setSignDocMode(Rectangle area, int page) {
    try {
      // Only DocSign mode is configured; area and page are not sent to the pad.
      device.configureMode(NativeDevice.Mode.DocSign);
      return true;
    } catch (IOException e) {
      log.log(Level.SEVERE, e.getMessage(), e);
      return false;
    }
  }

  public void setSignatureRectangle(int x, int y, int width, int height, int page) {
    try {
      // Passed in doc-sign form, so the rectangle is drawn on the pad. The page is not sent.
      device.setSignatureRectangle(new SignatureRectangle(new java.awt.Rectangle(x, y, width, height)), true);
    } catch (IOException e) {
      log.log(Level.SEVERE, e.getMessage(), e);
    }
  }

  public void setSignatureImage(BufferedImage signImage) throws OpenSignatureException {
    // Only stores the image for addSignature; nothing is sent to the pad.
    signatureImage = signImage;
  }

  /**
   * Signs the loaded document with the pad: the field gets the signature image and the bio data, the
   * pad signs the SHA-256 of the ByteRange bytes (0x15) and hands out the signature value and its
   * certificate (0x38).
   * 
   * @return 1 when signed, -1 on error
   */
  public int addSignature(Rectangle rectangle, String name, String reason, int page, boolean showNameAndDate) {
    try {
      // The field with the bio data is added first, because the hash covers the ByteRange bytes
      // that contain it.
      byte[] hash = DigestUtils.sha256(addField(rectangle, name, reason, null, page, showNameAndDate, signatureImage, getBioData().getCompressedBioDataArray()));
      // The callback gets the hash as lowercase hex, 64 characters for SHA-256.
      if (signatureHashCallback != null)
        signatureHashCallback.onHash(Hex.encodeHexString(hash));
      sendHash(HID_CMD_SET_FINAL_DOCUMENT_HASH, hash);
      // The pad signs the final hash. The signed value is copied back from its RAM and kept in the
      // inherited field, and then the certificate is copied.
      signedFinalDocHash = copyData(HID_COPYDATA_ID_SIGNED_DOCHASH);
      return writeSignature(signedFinalDocHash, copyData(HID_COPYDATA_ID_CERTIFICATE));
    } catch (Exception e) {
      // Any failure, including having no loaded document, gives -1.
      log.log(Level.SEVERE, e.getMessage(), e);
      return -1;
    }
  }

  /**
   * Signs the loaded document with the configuration's PKCS#12 key and certificate; the field gets
   * the stamp image.
   */
  public int addCertificateSignature(Rectangle rectangle, String name, String reason, String location, int page, boolean showNameAndDate,
      BufferedImage image, SoDeviceConfiguration configuration) throws OpenSignatureException {
    try {
      char[] password = configuration.getCertificatePassword().toCharArray();
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(configuration.getCertificatePkcs12(), password);
      // Without a configured alias, the first alias in the key store is used.
      String alias = configuration.getCertificateAlias() != null ? configuration.getCertificateAlias() : keyStore.aliases().nextElement();
      Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initSign((PrivateKey) keyStore.getKey(alias, password));
      // A certificate signature carries no bio data, so the field gets an empty stream.
      signature.update(addField(rectangle, name, reason, location, page, showNameAndDate, image, new byte[0]));
      // Follows the same PKCS#7 path as the pad signature, with a value computed locally.
      return writeSignature(signature.sign(), keyStore.getCertificate(alias).getEncoded());
    } catch (Exception e) {
      // Every failure is wrapped and rethrown, whereas addSignature returns -1.
      throw new OpenSignatureException("certificate signature failed", e);
    }
  }

  /**
   * Adds the signature field on the page (0 is the first) at the rectangle, with its time stamp.
   * 
   * @return the bytes of its ByteRange
   */
  protected byte[] addField(Rectangle rectangle, String name, String reason, String location, int page, boolean showNameAndDate,
      BufferedImage image, byte[] bioData) throws IOException {
    // Converts the rectangle at 72.0, the PDF point resolution.
    Rectangle points = Conversion.convertRectangle(rectangle, 72.0);
    // the library takes a 24 bit bitmap
    BufferedImage bitmap = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
    // Drawing over white turns any transparent parts of the image white in the bitmap.
    bitmap.createGraphics().drawImage(image, 0, 0, java.awt.Color.WHITE, null);
    ByteArrayOutputStream bitmapBytes = new ByteArrayOutputStream();
    ImageIO.write(bitmap, "bmp", bitmapBytes);
    signatureManager.setSigFieldReason(reason);
    signatureManager.setSigFieldLocation(location);
    signatureManager.setShowSigSubText(showNameAndDate);
    signatureManager.setShowSubDate(showNameAndDate);
    // Page + 1 turns the 0-based page into the library's 1-based number, and a null or empty name
    // becomes Signature. The coordinates are truncated to ints. A false result from either call
    // stops the signing.
    if (!signatureManager.websignerNewSignatureField(name == null || name.isEmpty() ? "Signature" : name, page + 1, (int) points.getX(), (int) points.getY(),
        (int) points.getWidth(), (int) points.getHeight(), new ByteArrayInputStream(bioData), new ByteArrayInputStream(bitmapBytes.toByteArray()))
        || !signatureManager.setTimeStampDll())
      throw new IOException("couldn't add the signature field");
    // Both signing paths sign these ByteRange bytes.
    return signatureManager.getValueForAdbSig();
  }

  protected byte[] copyData(byte id) throws IOException {
    // Has the pad copy the item with this id into transfer RAM, then reads the RAM back; the id
    // selects the signed hash or the certificate.
    sendFeature(new byte[] { HID_CMD_COPY_DATA_TO_RAM, id }, hidDevice);
    return readTransferRam(hidDevice);
  }

  /**
   * Writes the PKCS#7 of the signature value and its certificate into /Contents.
   */
  protected int writeSignature(byte[] signature, byte[] signatureCertificate) throws IOException {
    String pkcs7 = javaPKCS7(signature, signatureCertificate);
    // Returns 1 only when a PKCS#7 was built and the manager accepted its ASCII bytes. A null
    // PKCS#7 gives -1.
    return pkcs7 != null && signatureManager.setValueForAdbSig(pkcs7.getBytes("US-ASCII")) ? 1 : -1;
  }

  public void setPreliminaryDocHash(byte[] hash) {
    // Stored before it is sent, so getBioData includes it even when sending fails.
    preliminaryDocHash = hash;
    try {
      sendHash(HID_CMD_SET_PRE_DOC_HASH, hash);
    } catch (IOException e) {
      log.log(Level.SEVERE, e.getMessage(), e);
    }
  }

  /** [command, length, hash...] */
  protected void sendHash(byte command, byte[] hash) throws IOException {
    // A 32-byte SHA-256 gives a 34-byte report: the command, 0x20, then the hash.
    sendFeature(ByteBuffer.allocate(2 + hash.length).put(command).put((byte) hash.length).put(hash).array(), hidDevice);
  }

  public SignapiLibrary.TSignApi4Dll_OnGetAesKey getAesKeyCallback() {
    // Routes the AES-key callback to setPreliminaryDocHash, so the bytes it receives are handled
    // as the preliminary hash.
    return this::setPreliminaryDocHash;
  }

  /**
   * Whether the stream holds an X.509 certificate.
   */
  public boolean readCert(InputStream is) {
    try {
      // The parsed certificate is discarded; only whether parsing succeeded matters.
      CertificateFactory.getInstance("X.509").generateCertificate(is);
      return true;
    } catch (Exception e) {
      log.log(Level.WARNING, "not a certificate: " + e.getMessage());
      return false;
    }
  }

  /**
   * No licence format is known, so none is accepted.
   */
  public boolean readLicense(InputStream is) {
    return false;
  }

  public void stopDocViewMode(SoSigningDevice device) {
    // Only stops the viewer of the given device when it has one; nothing is sent to this pad.
    if (device.getDocumentViewer() != null)
      device.getDocumentViewer().stopViewing();
  }

  public void finalizeLibraries() {
  }

  public boolean initDevice() {
    // Reports false without touching the pad.
    return false;
  }

  public void setLcdButtonState(int buttonCode, boolean pressed) {
  }

  public boolean showImageInDocViewMode(BufferedImage image, int xOffset, int yOffset, boolean showSign) {
    return false;
  }

  public byte getPressedLcdButtonCode(SoSigningDevice device) {
    return 0;
  }

  public void setCertStr(String certStr) {
  }

  public byte[] getEncryptedAesKey() {
    // No encrypted AES key or device public key comes from this bridge, so callers get null.
    return null;
  }

  public byte[] getDevicePublicKey() {
    return null;
  }
}
