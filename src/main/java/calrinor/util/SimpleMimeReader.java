/*
 * Blocking line and byte reader for a multipart stream. All reads go through one pushback stream,
 * so isEndOfStream can peek a byte and put it back. numBytesRead counts every byte that readLine
 * and readBytes consume; a peek is not counted until the byte is read. A caller can reset the
 * counter between parts to measure each part's size.
 */
package calrinor.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads a multipart stream line by line and part by part, blocking until data arrives. Counts the
 * bytes it consumes.
 */
public class SimpleMimeReader {
	private final PushbackInputStream stream;
	/**
	 * Counts consumed bytes; only clearNumBytesRead resets it.
	 */
	private long numBytesRead;

	public SimpleMimeReader(InputStream stream) {
		// A one-byte pushback buffer is enough for the single byte isEndOfStream puts back.
		this.stream = new PushbackInputStream(stream, 1);
	}

	/**
	 * The next line without its CR/LF, read as ISO-8859-1; null at the end of the stream.
	 */
	public String readLine() throws IOException {
		StringBuilder line = new StringBuilder();
		// Reading the first byte on its own tells end of stream, which returns null, apart from an
		// empty line, which returns "".
		int b = read();
		if (b < 0) {
			return null;
		}
		while (b >= 0 && b != '\n') {
			// Each byte becomes the char of the same value, which is ISO-8859-1 decoding.
			line.append((char) b);
			b = read();
		}
		int length = line.length();
		// Drops only one trailing CR, so "abc\r\n" gives "abc" and a bare LF ending also works.
		if (length > 0 && line.charAt(length - 1) == '\r') {
			line.setLength(length - 1);
		}
		return line.toString();
	}

	/**
	 * Waits for the next byte; true if the stream has ended.
	 */
	public boolean isEndOfStream() throws IOException {
		// Reads directly from the stream, not through read(), so the peeked byte is not counted.
		int b = stream.read();
		if (b < 0) {
			return true;
		}
		// Puts the byte back so the next read returns it.
		stream.unread(b);
		return false;
	}

	/**
	 * "Name: value" lines up to an empty line or the end of the stream.
	 */
	public MimeHeaders readHeaders() throws IOException {
		MimeHeaders headers = new MimeHeaders();
		String line = readLine();
		// Stops at a blank line or at end of stream, where readLine returns null.
		while (!StringUtil.isNullOrEmpty(line)) {
			int colon = line.indexOf(':');
			// Lines with no colon, or one at position 0, are skipped; name and value are trimmed.
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
			line = readLine();
		}
		return headers;
	}

	/**
	 * Exactly count bytes; EOFException if the stream ends first.
	 */
	public byte[] readBytes(int count) throws IOException {
		// A count of 0 returns an empty array without reading.
		byte[] data = new byte[count];
		int offset = 0;
		while (offset < count) {
			// read may return fewer bytes than asked, so it loops until the buffer is full.
			int n = stream.read(data, offset, count - offset);
			if (n < 0) {
				throw new EOFException("Stream ended after " + offset + " of " + count + " bytes.");
			}
			offset += n;
		}
		// Added once the whole count has arrived.
		numBytesRead += count;
		return data;
	}

	public long getNumBytesRead() {
		return numBytesRead;
	}

	public void clearNumBytesRead() {
		numBytesRead = 0;
	}

	private int read() throws IOException {
		int b = stream.read();
		// The end-of-stream value -1 is not counted.
		if (b >= 0) {
			numBytesRead++;
		}
		return b;
	}
}
