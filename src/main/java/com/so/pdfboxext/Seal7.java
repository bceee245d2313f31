/*
 * Packs raw sample data and a certificate into a nested, length-prefixed binary blob. create
 * splits the input into fixed-size frames chosen by the constructor's type index, writes each
 * decoded frame as tagged fields, appends fixed trailer strings and deflates the result. It then
 * wraps the compressed data in a block with sizes, the serial and a doubled local timestamp. It
 * also Blowfish-encrypts a deflated copy of the certificate, and nests both with the ASCII
 * metadata inside a versioned header and an outer named container. Every int field goes through
 * intToBytes and is little-endian.
 */
package com.so.pdfboxext;

import com.so.pdfboxext.biodata.NaturaSignPadRaw;
import com.so.pdfboxext.biodata.SoBioData;
import com.so.pdfboxext.biodata.SoBioDataFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.Security;
import java.util.Calendar;
import java.util.zip.DeflaterOutputStream;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Seal7 {

	int bioDataType;
	
	/**
	 * Frame length in bytes for each data type; bioDataType indexes this array, so only types 0 to
	 * 3 are accepted, and type 1 reads 24-byte frames.
	 */
	int bioDataFrameSize[] = new int[] {14,24,22,12};
	
	/**
	 * Size of the fixed block prefix: three 4-byte ints plus two 16-byte timestamps, 12 + 32 = 44.
	 */
	final static int HEADER_SIZE=44;
	
	private final byte[] password = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	
	/**
	 * Static, so setDebug switches file dumps for every instance at once.
	 */
	private static boolean debug = false;
	
	/**
	 * The logger is named after the runtime class's simple name.
	 */
	Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());
	
	public Seal7(int bioDataType) {
		this.bioDataType = bioDataType;
	}
	
	public byte[] create(byte [] bioData, byte[] certificate, String serial, String notaryInfo, String deviceName, String padStatus, String firmwareVersion) throws IOException {
		
		// addProvider ignores a provider that is already installed, so repeated calls do not add
		// copies.
		Security.addProvider(new BouncyCastleProvider());
		
		//checks
		//devono essere divisibili per numero frames
		int divider = bioDataFrameSize[bioDataType];
		
		// Input must hold only whole frames: with type 1, 48 bytes gives two frames, while 50
		// bytes fails here.
		if (bioData.length % divider != 0) {
			String message = "biodata not dividable by: " + divider ;
			logger.error(message);
			throw new IOException(message);
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteBuffer bb = ByteBuffer.wrap(bioData);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		logger.info("BioData length: " + bioData.length + ", type: " + bioDataType + ", divider: " + divider);
		
		// Each pass copies the next divider bytes, and the loop count keeps the buffer from
		// underflowing.
		for(int loop=0;loop<(bioData.length/divider);loop++) {
			byte frame[] = new byte[divider] ;
			
			bb.get(frame);
			
			SoBioData soBioData = SoBioDataFactory.getInstance(bioDataType, frame);
			
			// Each field is preceded by a one-letter ASCII tag.
			baos.write(new String("x").getBytes("US-ASCII"));
			baos.write(soBioData.getX());
			baos.write(new String("y").getBytes("US-ASCII"));
			baos.write(soBioData.getY());
			baos.write(new String("z").getBytes("US-ASCII"));
			baos.write(soBioData.getZ());
			baos.write(new String("f").getBytes("US-ASCII"));
			baos.write(soBioData.getFrameNumber());
			baos.write(new String("l").getBytes("US-ASCII"));
			baos.write(soBioData.getLineNumber());
			baos.write(new String("t").getBytes("US-ASCII"));
			baos.write(soBioData.getTimeCode());
			// This frame type carries a second set of fields, written with the same tags in the
			// same order.
			if (soBioData instanceof NaturaSignPadRaw) {
				baos.write(new String("x").getBytes("US-ASCII"));
				baos.write(soBioData.getX2());
				baos.write(new String("y").getBytes("US-ASCII"));
				baos.write(soBioData.getY2());
				baos.write(new String("z").getBytes("US-ASCII"));
				baos.write(soBioData.getZ2());
				baos.write(new String("f").getBytes("US-ASCII"));
				baos.write(soBioData.getFrameNumber2());
				baos.write(new String("l").getBytes("US-ASCII"));
				baos.write(soBioData.getLineNumber2());
				baos.write(new String("t").getBytes("US-ASCII"));
				baos.write(soBioData.getTimeCode2());
			}
		}

		// Three constant ASCII trailers follow the last frame and are compressed with it.
		baos.write(getPidInformation().getBytes("US-ASCII"));
		baos.write(getGmtTimestamp().getBytes("US-ASCII"));
		baos.write(getSensorSizeInformation().getBytes("US-ASCII"));
			
		//------------------------------------------
	    ByteArrayOutputStream biozip = new ByteArrayOutputStream();
	    //zip
	    DeflaterOutputStream zip = new DeflaterOutputStream(biozip);
	    //write the whole buffer
	    zip.write(baos.toByteArray());
	    // finish flushes the remaining deflated bytes, so toByteArray sees the complete zlib
	    // stream.
	    zip.finish();
	    zip.close();
		byte[] zbioData = biozip.toByteArray();
		biozip.close();
		
		ByteArrayOutputStream zipCert = new ByteArrayOutputStream();
		zip = new DeflaterOutputStream(zipCert);
		zip.write(certificate);
	    zip.finish();
	    zip.close();
		byte[] zcertificate = zipCert.toByteArray();
		zipCert.close();
		
		baos = new ByteArrayOutputStream();
		
		// Total block length: 100 compressed bytes and an 8-character serial give 44 + 100 + 8 =
		// 152. The serial's char count equals its US-ASCII byte count only for ASCII text.
		Integer blockSize = HEADER_SIZE + zbioData.length + serial.length();
		
		baos.write(intToBytes(blockSize));
		baos.write(intToBytes(zbioData.length));
		baos.write(intToBytes(serial.length()));
		
		// One timestamp is taken and written twice, so both copies are identical.
		byte[] ttimestamp = getTTimeStamp();
		baos.write(ttimestamp);		
		baos.write(ttimestamp);
		
		baos.write(zbioData);
		baos.write(serial.getBytes("US-ASCII"));
		
		zbioData = baos.toByteArray();
		
		byte[] encryptedCertificate = new byte[zcertificate.length];
		
	    try {
	    	
	    	BlowfishCBC blowfish = new BlowfishCBC(password, 0, 16, 0x00000000);
	    	
		    blowfish.encrypt(zcertificate, 0, encryptedCertificate, 0, zcertificate.length);
	    	
	    } catch (Exception e) {
	    	// Any cipher failure is logged and rethrown as an IOException that keeps the original
	    	// cause.
	    	logger.error(e.getMessage(),e);
	    	throw new IOException(e.getMessage(), e);
	    }
	    
	    // The header is the ASCII characters v, 0 and 7 plus two ints: 3 + 4 + 4 = 11 bytes.
	    int sealHeaderSize = 11;
		ByteBuffer bo = ByteBuffer.allocate(sealHeaderSize);

		bo.order(ByteOrder.LITTLE_ENDIAN);
		bo.put(new String("v").getBytes("US-ASCII")[0]);
		bo.put(new String("0").getBytes("US-ASCII")[0]);
		bo.put(new String("7").getBytes("US-ASCII")[0]);
		
		bo.putInt(1);
		bo.putInt(sealHeaderSize);

		byte[] header = bo.array();
		
		ByteArrayOutputStream seal7 = new ByteArrayOutputStream();
		seal7.write(header);		
		seal7.write(intToBytes(5));
		byte[] notaryInfoTmp = notaryInfo.getBytes("US-ASCII");
		byte[] deviceNameTmp = deviceName.getBytes("US-ASCII");
		byte[] padStatusTmp = padStatus.getBytes("US-ASCII");
		byte[] firmwareVersionTmp = firmwareVersion.getBytes("US-ASCII");
		
		// total size of the sections plus their five 4-byte length prefixes
		int bodySize = zbioData.length + encryptedCertificate.length + notaryInfoTmp.length + deviceNameTmp.length + padStatusTmp.length + firmwareVersionTmp.length + 20;
		
		// bodySize is written before the sections it counts.
		seal7.write(intToBytes(bodySize));
		seal7.write(intToBytes(zbioData.length));
		seal7.write(zbioData);
	    seal7.write(intToBytes(encryptedCertificate.length));
		seal7.write(encryptedCertificate);
		seal7.write(intToBytes(notaryInfoTmp.length));
		seal7.write(notaryInfoTmp);
		seal7.write(intToBytes(deviceNameTmp.length));
		seal7.write(deviceNameTmp);
		seal7.write(padStatusTmp);
		seal7.write(intToBytes(firmwareVersionTmp.length));
		seal7.write(firmwareVersionTmp);
		
		zbioData = seal7.toByteArray();
	    
		// Outer container: the int 1, a length-prefixed fixed ASCII name, then the length-prefixed
		// seal.
		ByteArrayOutputStream seal8 = new ByteArrayOutputStream();
		byte[] proName = new String("StepOver - BD").getBytes("US-ASCII");
		
		seal8.write(intToBytes(1));
	    seal8.write(intToBytes(proName.length));
		seal8.write(proName);
		seal8.write(intToBytes(zbioData.length));
		seal8.write(zbioData);
		
		return seal8.toByteArray();
	}
	
	/**
	 * These three methods return constant strings, so the trailer is the same on every call.
	 */
	private String getPidInformation() {
		return "p0-0-0-0-0";
	}
	
	private String getGmtTimestamp() {
		return "g0:0:0 0.0.0";
	}
	
	private String getSensorSizeInformation() {
		return "d0-0-0-0-0-0";
	}
	
	/**
	 * Builds 16 bytes as eight little-endian shorts from the current local time.
	 */
	private byte[] getTTimeStamp() {
		ByteBuffer timestamp = ByteBuffer.allocate(16);
		timestamp.order(ByteOrder.LITTLE_ENDIAN);
		// calendar for the current time, using the default time zone and locale
		Calendar date = Calendar.getInstance();
		timestamp.putShort((short)date.get(Calendar.YEAR));
		// Calendar months are zero-based, so +1 gives 1 to 12. DAY_OF_WEEK runs from 1 for Sunday
		// to 7, so -1 gives 0 to 6.
		timestamp.putShort((short)(date.get(Calendar.MONTH) + 1));
		timestamp.putShort((short)(date.get(Calendar.DAY_OF_WEEK) - 1));
		timestamp.putShort((short)date.get(Calendar.DAY_OF_MONTH));
		timestamp.putShort((short)date.get(Calendar.HOUR_OF_DAY));
		timestamp.putShort((short)date.get(Calendar.MINUTE));
		timestamp.putShort((short)date.get(Calendar.SECOND));
		timestamp.putShort((short)date.get(Calendar.MILLISECOND));
		
		return timestamp.array();
	}
	
	
	/**
	 * Encodes an int as four little-endian bytes, so 44 becomes 2C 00 00 00.
	 */
	private byte[] intToBytes(Integer value) {
		ByteBuffer b = ByteBuffer.allocate(4);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(value);
		return b.array();
	}
	
	/**
	 * Dumps content to the named file only when debug is on; failures are logged, not thrown.
	 */
	private void writeFile(String name, byte[] content) {
		if (!debug)
			return;
		try {
			File file = new File(name);
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(content);
			fos.close();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
	}

	public static boolean isDebug() {
		return debug;
	}

	/**
	 * Sets the static flag that gates writeFile for all instances.
	 */
	public static void setDebug(boolean debug) {
		Seal7.debug = debug;
	}
	
	
}
