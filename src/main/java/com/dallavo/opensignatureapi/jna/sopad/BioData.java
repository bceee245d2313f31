/*
 * Holds one captured signature from a pad: its id, time stamp type, pen data frames, a string form
 * and several byte arrays. The constructor sets all of them, and the getters read them back; only
 * the preliminary document hash can be replaced afterwards. getBioDataArray flattens the frames
 * into ints, and getCompressedBioDataArray gzips that array, so both need non-null frames.
 */
package com.dallavo.opensignatureapi.jna.sopad;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

/**
 * This class represents a biosignature.
 */
public class BioData {

  Logger log = Logger.getLogger(BioData.class.getName());
  
  String padId;
  SOPAD_GMTStampType gmtStampType;
  SOPAD_TDataFrameEx[] dataFramesEx;
  String soPadBioDataString;

  byte[] encryptedAesKey;
  byte[] devicePublicKey;
  byte[] preliminaryDocHash;
  byte[] bioDataRaw;

  /**
   * Creates the BioData object.
   */
  public BioData(String padId, SOPAD_GMTStampType gmtStampType, SOPAD_TDataFrameEx[] dataFramesEx, String soPadBioString,
      byte[] encryptedAesKey, byte[] devicePublicKey, byte[] preliminaryDocHash, byte[] bioDataRaw) {
    // Arrays are stored by reference, so later changes by the caller show through the getters.
    this.padId = padId;
    this.gmtStampType = gmtStampType;
    this.dataFramesEx = dataFramesEx;
    this.soPadBioDataString = soPadBioString;
    this.encryptedAesKey = encryptedAesKey;
    this.devicePublicKey = devicePublicKey;
    this.preliminaryDocHash = preliminaryDocHash;
    this.bioDataRaw = bioDataRaw;
  }

  public SOPAD_GMTStampType getGmtStampType() {
    return gmtStampType;
  }

  public SOPAD_TDataFrameEx[] getDataFramesEx() {
    return dataFramesEx;
  }

  public String getPadId() {
    return padId;
  }

  public int[] getBioDataArray() {
    // Six ints are stored per frame, in the order x, y, z, LineNumber, FrameNumber, timecode. Two
    // frames give twelve entries, with the second frame starting at index 6, and an empty frame
    // array gives an empty result.
    int[] bioDataArray = new int[dataFramesEx.length * 6];
    int bioDataArrayIndex = 0;
    for (SOPAD_TDataFrameEx dataFrame : dataFramesEx) {
      bioDataArray[bioDataArrayIndex++] = dataFrame.x;
      bioDataArray[bioDataArrayIndex++] = dataFrame.y;
      bioDataArray[bioDataArrayIndex++] = dataFrame.z;
      bioDataArray[bioDataArrayIndex++] = dataFrame.LineNumber;
      bioDataArray[bioDataArrayIndex++] = dataFrame.FrameNumber;
      bioDataArray[bioDataArrayIndex++] = dataFrame.timecode;
    }
    return bioDataArray;
  }

  public byte[] getCompressedBioDataArray() {
    try {
      int[] bioDataArray = getBioDataArray();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream zipper = new DataOutputStream(new GZIPOutputStream(bytes));
      for (int i = 0; i < bioDataArray.length; ++i) {
        // Each int is written as four big-endian bytes before compression, so two frames give 48
        // input bytes.
        zipper.writeInt(bioDataArray[i]);
      }
      // Closing finishes the gzip stream and writes its trailer; reading the bytes before this
      // would give an incomplete stream.
      zipper.close();
      return bytes.toByteArray();
    } catch (IOException e) {
      log.log(Level.SEVERE, e.getMessage(), e);
    }
    // This is reached only when writing fails: the error is logged and the caller gets null.
    return null;
  }

  public String getSoPadBioDataString() {
    return soPadBioDataString;
  }

  public byte[] getEncryptedAesKey() {
    return encryptedAesKey;
  }

  public byte[] getDevicePublicKey() {
    return devicePublicKey;
  }

  public byte[] getPreliminaryDocHash() {
    return preliminaryDocHash;
  }

  public void setPreliminaryDocHash(byte[] preliminaryDocHash) {
    this.preliminaryDocHash = preliminaryDocHash;
  }

}
