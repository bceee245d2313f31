package org.zalmero.sign;

/**
 * A version; toString() gives its text.
 */
public interface Version {
}
