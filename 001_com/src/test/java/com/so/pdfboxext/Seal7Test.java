package com.so.pdfboxext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.InflaterInputStream;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.Test;

public class Seal7Test {

	private static byte[] next(ByteBuffer in) {
		byte[] b = new byte[in.getInt()];
		in.get(b);
		return b;
	}

	private static byte[] inflate(byte[] b) throws IOException {
		return new InflaterInputStream(new ByteArrayInputStream(b)).readAllBytes();
	}

	@Test
	public void sealsRecordsAndCertificate() throws Exception {
		// two NaturaSignPad records: x, y, z, frame, line, time
		ByteBuffer records = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
		records.putShort((short) 100).putShort((short) 200).put((byte) 5).putInt(1).put((byte) 0).putInt(10);
		records.putShort((short) 101).putShort((short) 201).put((byte) 6).putInt(2).put((byte) 0).putInt(20);
		byte[] cert = TestFiles.certificate(TestFiles.keys()).getEncoded();

		ByteBuffer seal = ByteBuffer.wrap(new Seal7(0).create(records.array(), cert, "SN1", "notary", "pad", "ok", "1.0"))
				.order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(1, seal.getInt());
		assertEquals("StepOver - BD", new String(next(seal), "US-ASCII"));
		ByteBuffer s7 = ByteBuffer.wrap(next(seal)).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("v07", new String(s7.array(), 0, 3, "US-ASCII"));
		s7.position(3 + 4 + 4 + 4 + 4);

		ByteBuffer block = ByteBuffer.wrap(next(s7)).order(ByteOrder.LITTLE_ENDIAN);
		block.getInt();
		byte[] zbio = new byte[block.getInt()];
		assertEquals(3, block.getInt());
		block.position(block.position() + 32);
		block.get(zbio);
		assertEquals("x100y200z5f1l0t10x101y201z6f2l0t20p0-0-0-0-0g0:0:0 0.0.0d0-0-0-0-0-0",
				new String(inflate(zbio), "US-ASCII"));

		byte[] zcert = next(s7);
		BlockCipher blowfish = CBCBlockCipher.newInstance(new BlowfishEngine());
		blowfish.init(false, new ParametersWithIV(new KeyParameter(new byte[16]), new byte[8]));
		for (int i = 0; i + 8 <= zcert.length; i += 8) {
			blowfish.processBlock(zcert, i, zcert, i);
		}
		assertArrayEquals(cert, inflate(zcert));
		assertEquals("notary", new String(next(s7), "US-ASCII"));
	}

	@Test(expected = IOException.class)
	public void rejectsPartialRecord() throws Exception {
		new Seal7(0).create(new byte[15], new byte[1], "SN1", "", "", "", "");
	}
}
