/*
 * Decodes a little-endian tablet sample (a 4-byte time code, then line, x, y and z as shorts, 12
 * bytes) into US-ASCII decimal text; for example, short 0x0010 becomes "16".
 */
package com.so.pdfboxext.biodata;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IPad extends SoBioData {
	
	/**
	 * Shared by all instances; only a fully decoded sample advances it, so frame numbers follow
	 * construction order.
	 */
	static int frameCounter = 0;
	
	public IPad(byte[] iPadData) {
		try {
			ByteBuffer dataBuffer = ByteBuffer.wrap(iPadData);
			dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
			
			this.timeCode = String.valueOf(dataBuffer.getInt()).getBytes("US-ASCII");
			this.lineNumber = String.valueOf(dataBuffer.getShort()).getBytes("US-ASCII");
			this.x = String.valueOf(dataBuffer.getShort()).getBytes("US-ASCII");
			this.y = String.valueOf(dataBuffer.getShort()).getBytes("US-ASCII");
			this.z = String.valueOf(dataBuffer.getShort()).getBytes("US-ASCII");
			// Frame numbers are not part of the input; a running counter is used instead
			this.frameNumber = String.valueOf(frameCounter++).getBytes("US-ASCII");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

}
