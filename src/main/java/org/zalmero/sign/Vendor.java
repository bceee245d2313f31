package org.zalmero.sign;

/**
 * Maker of a signing device or provider.
 */
public interface Vendor {
    String getName();
}
