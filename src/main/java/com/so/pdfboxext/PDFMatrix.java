/*
 * Holds six double fields and renders them as one space-separated string.
 */
package com.so.pdfboxext;

//=====================================================================  MATRICE DI TRASFORMAZIONE
final class PDFMatrix
{
  double eM11;
  double eM12;
  double eM21;
  double eM22;
  double eDx;
  double eDy;
  
  /**
   * Joins the fields in the order eM11 eM12 eM21 eM22 eDx eDy, so all values set to 1 give "1.0
   * 1.0 1.0 1.0 1.0 1.0".
   */
  public String getMatrixAsString() {
	  return String.valueOf(eM11) + " " + String.valueOf(eM12) + " " + String.valueOf(eM21) + " " + String.valueOf(eM22) + " " + String.valueOf(eDx) + " " + String.valueOf(eDy);
  }
}
