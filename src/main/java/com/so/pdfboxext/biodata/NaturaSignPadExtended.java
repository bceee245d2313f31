/*
 * Decodes a 24-byte sample of six little-endian ints, in the order x, y, z, frame, line, time
 * code, keeping each as US-ASCII decimal text.
 */
package com.so.pdfboxext.biodata;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NaturaSignPadExtended extends SoBioData {
	public NaturaSignPadExtended(byte[] naturaSignPadExtendedData) {
		try {
			ByteBuffer dataBuffer = ByteBuffer.wrap(naturaSignPadExtendedData);
			dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
			
			this.x = String.valueOf(dataBuffer.getInt()).getBytes("US-ASCII");
			this.y = String.valueOf(dataBuffer.getInt()).getBytes("US-ASCII");
			this.z = String.valueOf(dataBuffer.getInt()).getBytes("US-ASCII");
			this.frameNumber = String.valueOf(dataBuffer.getInt()).getBytes("US-ASCII");
			this.lineNumber = String.valueOf(dataBuffer.getInt()).getBytes("US-ASCII");
			this.timeCode = String.valueOf(dataBuffer.getInt()).getBytes("US-ASCII");
		} catch (Exception e) {
			// Shorter input stops at the first missing int; fields read before it stay set and the
			// rest stay null.
			logger.error(e.getMessage(), e);
		}
		
	}

}
