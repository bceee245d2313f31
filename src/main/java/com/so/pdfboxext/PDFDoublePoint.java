/*
 * Holds a pair of boxed Double coordinates, both starting at 0.0.
 */
package com.so.pdfboxext;

final class PDFDoublePoint
{
  Double DX=0.0;
  Double DY=0.0;
}
