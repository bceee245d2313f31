/*
 * Declares an empty public class with no fields or methods.
 */
package com.so.pdfboxext;

public class CopyWriter {}
