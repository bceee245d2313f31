package org.zalmero.sign;

/**
 * Additional information handed to a signer with the signature context.
 */
public interface MetaInfoField {
    String getType();
}
