package com.dallavo.opensignatureapi.jna.sopad;

/**
 * Size of a pad's pen sensor.
 */
public class SOPAD_TSensorSize {
}
