/*
 * Pairs a text string with a list of PDFBox TextPosition objects, both public and null until set.
 */
package com.so.pdfboxext;

import java.util.List;

import org.apache.pdfbox.text.TextPosition;

final class PDFTextList
{
  public String               AText;
  public List<TextPosition>    textPositions;
}
