/*
 * Decodes a 22-byte little-endian packet holding two pen points and their two time codes into the
 * base class's first and second field sets, each as US-ASCII decimal text.
 */
package com.so.pdfboxext.biodata;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NaturaSignPadRaw extends SoBioData {
	/**
	 * Shared by all instances; each full packet takes two values, and as a short it wraps from
	 * 32767 to -32768.
	 */
	static short frameCounter = 0;

	public NaturaSignPadRaw(byte[] biodata) {
		try {
			ByteBuffer dataBuffer = ByteBuffer.wrap(biodata);
			dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
			
			// Skip the two leading header bytes
			dataBuffer.get();
			dataBuffer.get();
			this.lineNumber = String.valueOf(dataBuffer.getShort()).getBytes("US-ASCII");
			this.x = String.valueOf(dataBuffer.getShort()).getBytes("US-ASCII");
			this.y = String.valueOf(dataBuffer.getShort()).getBytes("US-ASCII");
			this.z = String.valueOf(dataBuffer.getShort()).getBytes("US-ASCII");
			this.frameNumber = String.valueOf(frameCounter++).getBytes("US-ASCII");
			
			// The first frame number is already taken here, so a packet cut short from this point
			// on still advances the counter once.
			this.lineNumber2 = String.valueOf(dataBuffer.getShort()).getBytes("US-ASCII");
			this.x2 = String.valueOf(dataBuffer.getShort()).getBytes("US-ASCII");
			this.y2 = String.valueOf(dataBuffer.getShort()).getBytes("US-ASCII");
			this.z2 = String.valueOf(dataBuffer.getShort()).getBytes("US-ASCII");
			this.frameNumber2 = String.valueOf(frameCounter++).getBytes("US-ASCII");
			
			this.timeCode = String.valueOf(dataBuffer.getShort()).getBytes("US-ASCII");
			this.timeCode2 = String.valueOf(dataBuffer.getShort()).getBytes("US-ASCII");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
