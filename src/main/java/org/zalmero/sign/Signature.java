package org.zalmero.sign;

/**
 * A signature of a document.
 */
public interface Signature {
}
