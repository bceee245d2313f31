/*
 * Holds a mutable pair of int coordinates, both defaulting to zero.
 */
package com.so.pdfboxext;

final class PDFIntegerPoint
{
  int x;
  int y;
}
