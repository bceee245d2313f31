/*
 * Color spaces a copied signature image can use, set through
 * SoWebSignatureCopyManager.setColorSpace.
 */
package com.so.pdfboxext;

public enum wmcolorStatus {
  csDeviceRGB,
  csDeviceCMYK,
  csDeviceGray,
  csN
}
