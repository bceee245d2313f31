/*
 * Compresses byte arrays as 16-bit values, replacing repeated values with a marker, a count and
 * the value. Separately, it expands strings made of count-letter pairs.
 */
package com.dallavo.opensignatureapi.device;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *Run-length encoding of 16 bit values in byte arrays and decoding of run-length encoded strings.
 */

public class RunLengthEncoding {
	public static byte[] encode(byte data[]) {
		ByteBuffer bb;
		short val = 0;
		int occ = 0;
		bb = ByteBuffer.allocate(2);
		bb.put((byte) 0xca);
		bb.put((byte) 0xfe);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// The marker is read little-endian from two literal bytes; like every value, it is later
		// written high byte first.
		short rleIndicator = bb.getShort(0);
		int arrlen = data.length;
		ByteArrayOutputStream dest = new ByteArrayOutputStream();
		int suc;
		// Bytes are read in pairs, so the input length must be even. Each pair is read
		// little-endian and written high byte first, which swaps its two bytes in the output.
		for (int nr = 0; nr < data.length; nr = suc) {
			bb = ByteBuffer.allocate(2);
			bb.put(data[nr]);
			bb.put(data[nr + 1]);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			val = bb.getShort(0);
			suc = nr + 2;
			occ = 1;
			// count repetitions of the current value
			while (suc < arrlen && data[suc] == data[nr]
					&& data[suc + 1] == data[nr + 1] && occ < 65535) {
				// A run stops at 65535 so its count fits an unsigned 16-bit field.
				suc = suc + 2;
				occ++;
			}

			// A value equal to the marker always goes out as a run, even if it occurs once. A pair
			// of equal values is written literally, because four bytes beat a six-byte run.
			if (occ == 1 && val != rleIndicator) {
				dest.write((byte) (val >> 8));
				dest.write((byte) val);

			} else if (val != rleIndicator && occ == 2) {
				dest.write((byte) (val >> 8));
				dest.write((byte) val);

				dest.write((byte) (val >> 8));
				dest.write((byte) val);

			} else {
				// run: indicator, count, value
				dest.write((byte) (rleIndicator >> 8));
				dest.write((byte) rleIndicator);

				// Putting the count big-endian and reading it back little-endian puts the low byte
				// first, so a count of 3 goes out as 03 00.
				bb = ByteBuffer.allocate(2);
				bb.putShort((short) occ);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				short occShort = bb.getShort(0);
				dest.write((byte) (occShort >> 8));
				dest.write((byte) occShort);

				dest.write((byte) (val >> 8));
				dest.write((byte) val);
			}
		}
		return dest.toByteArray();
	}

	public static String decode(String source) {
		StringBuffer dest = new StringBuffer();

		Pattern p = Pattern.compile("[0-9]+|[a-zA-Z]");
		Matcher m = p.matcher(source);
		while (m.find()) {
			// Expects a count followed by one letter, so "3a12b" yields three "a" then twelve "b";
			// a letter where a count is due makes parseInt throw.
			int repeat = Integer.parseInt(m.group());
			m.find();
			while (repeat-- != 0) {
				dest.append(m.group());
			}
		}

		return dest.toString();
	}
}
