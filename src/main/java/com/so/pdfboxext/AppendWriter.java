package com.so.pdfboxext;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.cos.COSUpdateInfo;
import org.apache.pdfbox.pdfwriter.COSStandardOutputStream;
import org.apache.pdfbox.pdfwriter.COSWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Appends an incremental update to a stream that already holds the pdfLength bytes of the original
 * file: the objects flagged as changed (COSUpdateInfo) and the new objects reachable from them, an
 * xref section and a trailer with /Prev. write flushes before it returns. All offsets are absolute
 * file positions and describe the signature dictionary (/Type /Sig) written:
 * <ul>
 * <li>adobe signature: the '&lt;' of /Contents and the length of the whole hex string with both
 * brackets, so offset plus length is the first byte after it;</li>
 * <li>adobe byte range and so byte range: the first digit inside the brackets of /ByteRange and
 * /Prop_SORange and the length of the text between the brackets;</li>
 * <li>bio cert ref: the '&lt;' of bipro.bioCertRef and the number of hex digits in it;</li>
 * <li>so time range: the first character inside the parentheses of /M and the length of its text;</li>
 * <li>pdftype: the /Type key of the signature dictionary.</li>
 * </ul>
 */
public class AppendWriter implements Closeable {

	Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());

	private final COSStandardOutputStream out;
	private final Map<COSBase, COSObjectKey> keys = new IdentityHashMap<>();
	private final Map<COSBase, Boolean> queued = new IdentityHashMap<>();
	private final Deque<Map.Entry<COSObjectKey, COSBase>> queue = new ArrayDeque<>();
	private final Map<COSObjectKey, Long> xref = new TreeMap<>();
	private long highest;

	private long adobeSignatureOffset;
	private long adobeSignatureLength;
	private long adobeByteRange;
	private long adobeByteRangeLength;
	private long bioCertRefOffset;
	private long bioCertRefLength;
	private long soByteRangeOffset;
	private long soByteRangeLength;
	private long soTimeRangeOffset;
	private long soTimeRangeLength;
	private long pdftypeOffset;

	public AppendWriter(OutputStream out, int pdfLength) {
		this.out = new COSStandardOutputStream(new BufferedOutputStream(out), (long) pdfLength);
	}

	public void write(PDDocument doc) throws IOException {
		write(doc.getDocument());
	}

	public void write(COSDocument doc) throws IOException {
		for (COSObjectKey key : doc.getXrefTable().keySet()) {
			COSBase object = doc.getObjectFromPool(key).getObject();
			if (object != null) {
				keys.put(object, key);
				if (changed(object)) {
					reference(object);
				}
			}
			highest = Math.max(highest, key.getNumber());
		}
		COSDictionary trailer = doc.getTrailer();
		// a dry run over the trailer queues the new objects and the changed ones it reaches
		writeDictionary(trailer, OutputStream.nullOutputStream());
		write(out, "\n"); // the original may not end with a line break
		while (!queue.isEmpty()) {
			Map.Entry<COSObjectKey, COSBase> next = queue.poll();
			xref.put(next.getKey(), out.getPos());
			write(out, next.getKey().getNumber() + " " + next.getKey().getGeneration() + " obj\n");
			writeDirect(next.getValue(), out);
			if (next.getValue() instanceof COSStream) {
				write(out, "\nstream\n");
				try (InputStream in = ((COSStream) next.getValue()).createRawInputStream()) {
					in.transferTo(out);
				}
				write(out, "\nendstream");
			}
			write(out, "\nendobj\n");
		}
		long start = out.getPos();
		write(out, "xref\n");
		COSObjectKey[] written = xref.keySet().toArray(new COSObjectKey[0]);
		for (int i = 0, j; i < written.length; i = j) {
			j = i + 1;
			while (j < written.length && written[j].getNumber() == written[j - 1].getNumber() + 1) {
				j++;
			}
			write(out, written[i].getNumber() + " " + (j - i) + "\n");
			for (int k = i; k < j; k++) {
				write(out, String.format("%010d %05d n\r\n", xref.get(written[k]), written[k].getGeneration()));
			}
		}
		trailer.setLong(COSName.PREV, doc.getStartXref());
		trailer.setLong(COSName.SIZE, highest + 1);
		trailer.removeItem(COSName.XREF_STM);
		write(out, "trailer\n");
		writeDictionary(trailer, out);
		write(out, "\nstartxref\n" + start + "\n%%EOF\n");
		out.flush();
		logger.debug("appended " + written.length + " objects, xref at " + start);
	}

	/**
	 * Returns the key of an indirect object and queues the object when it is new or flagged as
	 * changed.
	 */
	private COSObjectKey reference(COSBase value) {
		COSBase object = value instanceof COSObject ? ((COSObject) value).getObject() : value;
		COSObjectKey key = value instanceof COSObject ? new COSObjectKey((COSObject) value) : keys.get(object);
		boolean isNew = key == null;
		if (isNew) {
			key = new COSObjectKey(++highest, 0);
			keys.put(object, key);
		}
		if (object != null && (isNew || changed(value) || changed(object)) && queued.put(object, Boolean.TRUE) == null) {
			queue.add(new SimpleEntry<>(key, object));
		}
		return key;
	}

	private static boolean changed(COSBase base) {
		return base instanceof COSUpdateInfo && ((COSUpdateInfo) base).isNeedToBeUpdated();
	}

	private void writeValue(COSBase value, OutputStream o) throws IOException {
		if (value instanceof COSObject || (value instanceof COSDictionary && !value.isDirect())) {
			COSObjectKey key = reference(value);
			write(o, key.getNumber() + " " + key.getGeneration() + " R");
		} else {
			writeDirect(value, o);
		}
	}

	private void writeDirect(COSBase value, OutputStream o) throws IOException {
		if (value instanceof COSDictionary) {
			writeDictionary((COSDictionary) value, o);
		} else if (value instanceof COSArray) {
			COSArray array = (COSArray) value;
			o.write('[');
			for (int i = 0; i < array.size(); i++) {
				if (i > 0) {
					o.write(' ');
				}
				writeValue(array.get(i), o);
			}
			o.write(']');
		} else if (value instanceof COSString) {
			COSWriter.writeString((COSString) value, o);
		} else if (value instanceof COSName) {
			((COSName) value).writePDF(o);
		} else if (value instanceof COSInteger) {
			((COSInteger) value).writePDF(o);
		} else if (value instanceof COSFloat) {
			((COSFloat) value).writePDF(o);
		} else if (value instanceof COSBoolean) {
			((COSBoolean) value).writePDF(o);
		} else {
			write(o, "null");
		}
	}

	private void writeDictionary(COSDictionary dict, OutputStream o) throws IOException {
		boolean sig = COSName.SIG.equals(dict.getItem(COSName.TYPE));
		write(o, "<<\n");
		for (Map.Entry<COSName, COSBase> entry : dict.entrySet()) {
			if (sig && COSName.TYPE.equals(entry.getKey())) {
				pdftypeOffset = out.getPos();
			}
			entry.getKey().writePDF(o);
			o.write(' ');
			long start = out.getPos();
			writeValue(entry.getValue(), o);
			if (sig) {
				mark(entry.getKey().getName(), start, out.getPos() - start);
			}
			o.write('\n');
		}
		write(o, ">>");
	}

	private void mark(String name, long start, long length) {
		switch (name) {
		case "Contents":
			adobeSignatureOffset = start;
			adobeSignatureLength = length;
			break;
		case "ByteRange":
			adobeByteRange = start + 1;
			adobeByteRangeLength = length - 2;
			break;
		case "Prop_SORange":
			soByteRangeOffset = start + 1;
			soByteRangeLength = length - 2;
			break;
		case "bipro.bioCertRef":
			bioCertRefOffset = start;
			bioCertRefLength = length - 2;
			break;
		case "M":
			soTimeRangeOffset = start + 1;
			soTimeRangeLength = length - 2;
			break;
		default:
			break;
		}
	}

	private static void write(OutputStream o, String text) throws IOException {
		o.write(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Override
	public void close() throws IOException {
		out.close();
	}

	public long getAdobeSignatureOffset() {
		return adobeSignatureOffset;
	}

	public long getAdobeSignatureLength() {
		return adobeSignatureLength;
	}

	public long getAdobeByteRange() {
		return adobeByteRange;
	}

	public long getAdobeByteRangeLength() {
		return adobeByteRangeLength;
	}

	public long getBioCertRefOffset() {
		return bioCertRefOffset;
	}

	public long getBioCertRefLength() {
		return bioCertRefLength;
	}

	public long getSoByteRangeOffset() {
		return soByteRangeOffset;
	}

	public long getSoByteRangeLength() {
		return soByteRangeLength;
	}

	public long getSoTimeRangeOffset() {
		return soTimeRangeOffset;
	}

	public long getSoTimeRangeLength() {
		return soTimeRangeLength;
	}

	public long getpdftypeOffset() {
		return pdftypeOffset;
	}
}
