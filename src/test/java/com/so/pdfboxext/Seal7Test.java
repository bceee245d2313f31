/*
 * Checks Seal7.create by parsing its little-endian output by hand: a count, a length-prefixed
 * name, then a length-prefixed block that starts with "v07" and holds further length-prefixed
 * parts read in order with next. The record text and the certificate come back zlib-compressed,
 * and the certificate is also Blowfish-CBC encrypted. The default time zone is shifted only while
 * sealing, so that the block's hour stamp can be compared with local clocks read before and after.
 */
package com.so.pdfboxext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.zip.InflaterInputStream;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.Test;

public class Seal7Test {

	/**
	 * Reads a four-byte length in the buffer's byte order, then that many bytes; a length past the
	 * remaining bytes throws BufferUnderflowException, so each call also checks the framing.
	 */
	private static byte[] next(ByteBuffer in) {
		byte[] b = new byte[in.getInt()];
		in.get(b);
		return b;
	}

	private static byte[] inflate(byte[] b) throws IOException {
		return new InflaterInputStream(new ByteArrayInputStream(b)).readAllBytes();
	}

	/** Year, month 1-12, weekday with Sunday = 0, day, hour 0-23. */
	private static String date(Calendar c) {
		// Bare numbers joined by single spaces, in the same order and form as the five shorts that
		// records writes into the stamp, so the two strings compare directly.
		return c.get(Calendar.YEAR) + " " + (c.get(Calendar.MONTH) + 1) + " " + (c.get(Calendar.DAY_OF_WEEK) - 1) + " "
				+ c.get(Calendar.DAY_OF_MONTH) + " " + c.get(Calendar.HOUR_OF_DAY);
	}

	/** The records' text in the bio block that starts at the buffer's position; the block's time stamp goes to stamp. */
	private static String records(ByteBuffer block, StringBuilder stamp) throws IOException {
		block.getInt();
		byte[] zbio = new byte[block.getInt()];
		assertEquals(3, block.getInt());
		for (int i = 0; i < 5; i++) {
			stamp.append(i == 0 ? "" : " ").append(block.getShort());
		}
		block.position(block.position() + 22);
		block.get(zbio);
		return new String(inflate(zbio), "US-ASCII");
	}

	@Test
	public void sealsRecordsAndCertificate() throws Exception {
		// two NaturaSignPad records: x, y, z, frame, line, time; pressure and line above 127
		ByteBuffer records = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
		// Each record takes 2 + 2 + 1 + 4 + 1 + 4 = 14 bytes, so 28 bytes hold exactly two, and
		// the bytes 200 and 130 must come back unsigned.
		records.putShort((short) 100).putShort((short) 200).put((byte) 200).putInt(1).put((byte) 130).putInt(10);
		records.putShort((short) 101).putShort((short) 201).put((byte) 6).putInt(2).put((byte) 0).putInt(20);
		byte[] cert = TestFiles.certificate(TestFiles.keys()).getEncoded();

		// sealed in a zone where it is now about 13 o'clock, so that a 12-hour clock would show
		TimeZone zone = TimeZone.getDefault();
		// For a UTC hour h the offset is (49 - h) % 24 - 12, which puts local time at 13 o'clock:
		// h = 10 gives 15 - 12 = +3, h = 0 gives 1 - 12 = -11, h = 23 gives 2 - 12 = -10, so the
		// offset stays between -12 and +11.
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((49 - LocalTime.now(ZoneOffset.UTC).getHour()) % 24 - 12)));
		Calendar before = Calendar.getInstance();
		ByteBuffer seal;
		try {
			seal = ByteBuffer.wrap(new Seal7(0).create(records.array(), cert, "SN1", "notary", "pad", "ok", "1.0"))
					.order(ByteOrder.LITTLE_ENDIAN);
		} finally {
			TimeZone.setDefault(zone);
		}
		// The zone is taken from before, which was created under the shifted default, so both
		// readings use the seal's zone although the default is already restored.
		Calendar after = Calendar.getInstance(before.getTimeZone());
		assertEquals(1, seal.getInt());
		assertEquals("StepOver - BD", new String(next(seal), "US-ASCII"));
		ByteBuffer s7 = ByteBuffer.wrap(next(seal)).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("v07", new String(s7.array(), 0, 3, "US-ASCII"));
		s7.position(3 + 4 + 4 + 4 + 4);

		StringBuilder stamp = new StringBuilder();
		assertEquals("x100y200z200f1l130t10x101y201z6f2l0t20p0-0-0-0-0g0:0:0 0.0.0d0-0-0-0-0-0",
				records(ByteBuffer.wrap(next(s7)).order(ByteOrder.LITTLE_ENDIAN), stamp));
		// Either reading may match, because the hour can roll over while the seal is made.
		assertTrue(stamp + " at " + date(before), stamp.toString().equals(date(before)) || stamp.toString().equals(date(after)));

		byte[] zcert = next(s7);
		BlockCipher blowfish = CBCBlockCipher.newInstance(new BlowfishEngine());
		blowfish.init(false, new ParametersWithIV(new KeyParameter(new byte[16]), new byte[8]));
		// processBlock handles one 8-byte block at a time, so only whole blocks are decrypted, in
		// place.
		for (int i = 0; i + 8 <= zcert.length; i += 8) {
			blowfish.processBlock(zcert, i, zcert, i);
		}
		assertArrayEquals(cert, inflate(zcert));
		assertEquals("notary", new String(next(s7), "US-ASCII"));

		// two 12-byte IPad records: time, line, x, y, z; the frame number is IPad's running count
		ByteBuffer ipad = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
		ipad.putInt(100).putShort((short) 1).putShort((short) 10).putShort((short) 20).putShort((short) 30);
		ipad.putInt(200).putShort((short) 1).putShort((short) 11).putShort((short) 21).putShort((short) 31);
		seal = ByteBuffer.wrap(new Seal7(3).create(ipad.array(), cert, "SN1", "", "", "", "")).order(ByteOrder.LITTLE_ENDIAN);
		seal.position(4 + 4 + 13 + 4 + 19 + 4); // past the count, the name, the s7 header and the block's length
		assertTrue(records(seal, new StringBuilder()).matches("x10y20z30f\\d+l1t100x11y21z31f\\d+l1t200p.*"));
	}

	@Test(expected = IOException.class)
	public void rejectsPartialRecord() throws Exception {
		// Fifteen bytes are one 14-byte record plus one stray byte, which create has to refuse
		// with IOException.
		new Seal7(0).create(new byte[15], new byte[1], "SN1", "", "", "", "");
	}
}
