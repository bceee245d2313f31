package com.dallavo.opensignatureapi.signer.decorator;

/**
 * Decorates a signature; handed to the signer in a SoSignatureDecoratorMeta.
 */
public interface SignatureDecorator {
}
