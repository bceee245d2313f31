package com.dallavo.opensignatureapi.device.util;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RunLengthEncoding {
    /**
     * Compression function.
     * 
     * The data is read in twobyte "pairs" and checked if there is an occurence
     * of a rleIndicator (two bytes) which indicates a RLE.
     * 
     * If no RLE is needed the pair is written passed through.
     * 
     * If a rleindicator is found, or the data pair has been found 3 or more
     * times, a RLE is written starting with an indicator, followed by the
     * amount of pairs to write and terminated by the data pair.
     * 
     * @param img
     *            2-byte per pixel data to compress
     * @return the compressed data
     */
    public static byte[] encode(byte[] img) {
        short val = 0;
        int i, suc, occ = 0;
        // The indicator is the pair CA FE read little endian. So it matches an input pair whose
        // first byte is 0xCA and whose second is 0xFE.
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.put(((byte) 0xCA));
        bb.put(((byte) 0xFE));
        bb.order(ByteOrder.LITTLE_ENDIAN);
        short rleIndicator = bb.getShort(0);
        int arrlen = img.length;
        ByteArrayOutputStream dest = new ByteArrayOutputStream();
        // img must have an even length, because an odd length throws at img[i + 1]. An empty array
        // gives an empty result.
        for (i = 0; i < img.length; i = suc) {
            // Concat the two queued bytes into a little endian short
            bb = ByteBuffer.allocate(2);
            bb.put(img[i]);
            bb.put(img[i + 1]);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            val = bb.getShort(0);
            // Checking for repeated data pairs
            suc = i + 2;
            occ = 1;
            // A run stops at 0xFFFF pairs so its count fits in two unsigned bytes. A longer run
            // carries on as a new run.
            while (suc < arrlen && img[suc] == img[i] && img[suc + 1] == img[i + 1] && occ < 0xFFFF) {
                suc = suc + 2;
                occ++;
            }
            // Put in raw data (one occurance, not rleIndicator)
            if (occ == 1 && val != rleIndicator) {
                // Each pair is written with its two bytes swapped. Input 12 34 leaves as 34 12,
                // and the indicator leaves as FE CA.
                dest.write((byte) (val >> 8));
                dest.write((byte) val);
                // Put in raw data (two occurances, no rleIndicator)
            } else if (val != rleIndicator && occ == 2) {
                dest.write((byte) (val >> 8));
                dest.write((byte) val);
                dest.write((byte) (val >> 8));
                dest.write((byte) val);
                // Put in a RLE (at least 3 occurances or hits rleIndicator)
            } else {
                // Write run length indicator
                dest.write((byte) (rleIndicator >> 8));
                dest.write((byte) rleIndicator);
                // Write count
                bb = ByteBuffer.allocate(2);
                bb.putShort((short) occ);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                short occShort = bb.getShort(0);
                // The count is written low byte first: 3 pairs give 03 00, and 300 pairs give 2C
                // 01.
                dest.write((byte) (occShort >> 8));
                dest.write((byte) occShort);
                // Write data
                dest.write((byte) (val >> 8));
                dest.write((byte) val);

            }
        }
        return dest.toByteArray();
    }

    /**
     * Decompression function for strings of count/letter pairs (e.g. "3a2b").
     * 
     * @param source
     * @return the expanded string
     */
    public static String decode(String source) {
        StringBuffer dest = new StringBuffer();
        Pattern pattern = Pattern
        .compile("[0-9]+|[a-zA-Z]");
        Matcher matcher = pattern.matcher(source);
        // Tokens must alternate count then letter, so "3a2b" gives "aaabb". Other characters are
        // skipped and a count of 0 adds nothing. A leading letter throws NumberFormatException,
        // and a final nonzero count with no letter throws IllegalStateException.
        while (matcher.find()) {
            int number = Integer.parseInt(matcher.group());
            matcher.find();
            while (number-- != 0) {
                dest.append(matcher.group());
            }
        }
        return dest.toString();
    }
}
