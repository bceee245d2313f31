/*
 * Decodes one binary pen-pad sample into the inherited fields, storing each number as decimal
 * ASCII text.
 */
package com.so.pdfboxext.biodata;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NaturaSignPad extends SoBioData {
	/**
	 * Record is 14 little-endian bytes: short x, short y, byte z, int frame, byte line, int time.
	 */
	public NaturaSignPad(byte[] naturaSignPadData) {
		try {
			ByteBuffer dataBuffer = ByteBuffer.wrap(naturaSignPadData);
			// Bytes 00 01 give x = 256 here, but 1 in the default big-endian order.
			dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
			
			this.x = String.valueOf(dataBuffer.getShort()).getBytes("US-ASCII");
			this.y = String.valueOf(dataBuffer.getShort()).getBytes("US-ASCII");
			// Masking reads the byte unsigned, so 0xC8 yields "200", not "-56".
			this.z = String.valueOf(dataBuffer.get() & 0xFF).getBytes("US-ASCII");
			this.frameNumber = String.valueOf(dataBuffer.getInt()).getBytes("US-ASCII");
			this.lineNumber = String.valueOf(dataBuffer.get() & 0xFF).getBytes("US-ASCII");
			this.timeCode = String.valueOf(dataBuffer.getInt()).getBytes("US-ASCII");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
	}

}
