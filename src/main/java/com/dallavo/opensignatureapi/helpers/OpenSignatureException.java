package com.dallavo.opensignatureapi.helpers;

/**
 * Checked exception of the signature API.
 */
public class OpenSignatureException extends Exception {

    private static final long serialVersionUID = 1L;

    public OpenSignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
