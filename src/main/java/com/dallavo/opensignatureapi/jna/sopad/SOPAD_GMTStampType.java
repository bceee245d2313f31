package com.dallavo.opensignatureapi.jna.sopad;

/**
 * GMT time stamp of a biosignature.
 */
public class SOPAD_GMTStampType {
}
