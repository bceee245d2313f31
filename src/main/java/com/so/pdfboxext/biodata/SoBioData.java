/*
 * Holds one decoded sample as byte arrays of US-ASCII decimal text, filled by subclass
 * constructors and read through getters that hand out the stored arrays themselves.
 */
package com.so.pdfboxext.biodata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoBioData {
	// First raw set
	protected byte[] x, y, z, frameNumber, lineNumber, timeCode;

	// Second raw set
	protected byte[] x2, y2, z2, frameNumber2, lineNumber2, timeCode2;

	/**
	 * Named after the runtime class, so decoding errors log under the subclass.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());

	public byte[] getX() {
		return x;
	}

	public byte[] getY() {
		return y;
	}

	public byte[] getZ() {
		return z;
	}

	public byte[] getLineNumber() {
		return lineNumber;
	}

	public byte[] getFrameNumber() {
		return frameNumber;
	}

	public byte[] getTimeCode() {
		return timeCode;
	}

	/**
	 * The second set stays null for IPad and NaturaSignPadExtended.
	 */
	public byte[] getX2() {
		return x2;
	}

	public byte[] getY2() {
		return y2;
	}

	public byte[] getZ2() {
		return z2;
	}

	public byte[] getFrameNumber2() {
		return frameNumber2;
	}

	public byte[] getLineNumber2() {
		return lineNumber2;
	}

	public byte[] getTimeCode2() {
		return timeCode2;
	}
}
