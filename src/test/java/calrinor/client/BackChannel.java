/*
 * Builds the multipart bytes that WebClient.handleResponse reads from the server's back channel
 * and feeds them straight in, so the client can be given state and frames without a connection.
 * tileFrame builds the little-endian body of one image/x-tile part.
 */
package calrinor.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Hands parts to a WebClient the way the server's back channel carries them. */
public final class BackChannel {
	private BackChannel() {
	}

	/** parts: (Content-Description, Content-Type, String or byte[] body) triples. */
	public static void deliver(WebClient client, Object... parts) throws Throwable {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("\r\n--B\r\n".getBytes(StandardCharsets.US_ASCII));
		// parts is read in threes, so its length must be a multiple of three or the last group
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < parts.length; i += 3) {
			byte[] body = parts[i + 2] instanceof String
					? ((String) parts[i + 2]).getBytes(StandardCharsets.UTF_8) : (byte[]) parts[i + 2];
			// Content-Length counts the bytes after UTF-8 encoding, so a String body with
			// non-ASCII text is longer than its char count.
			out.write(("Content-Type: " + parts[i + 1] + "\r\nContent-Description: " + parts[i]
					+ "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(body);
			out.write("\r\n--B\r\n".getBytes(StandardCharsets.US_ASCII));
		}
		client.handleResponse(new ByteArrayInputStream(out.toByteArray()));
	}

	/** One image/x-tile frame: a single whole-image tile of jpeg, no common data. */
	public static byte[] tileFrame(byte[] jpeg, int sourceWidth, int sourceHeight, int maxWidth, int maxHeight) {
		// The header is eleven ints, 44 bytes, before the image, so a 600-byte jpeg gives a
		// 644-byte array.
		ByteBuffer frame = ByteBuffer.allocate(44 + jpeg.length).order(ByteOrder.LITTLE_ENDIAN);
		// The 1 and 0 are the single tile and the empty common data that the doc comment names;
		// the tile then starts at 0,0 and spans the whole source size.
		frame.putInt(sourceWidth).putInt(sourceHeight).putInt(maxWidth).putInt(maxHeight).putInt(1).putInt(0);
		frame.putInt(0).putInt(0).putInt(sourceWidth).putInt(sourceHeight).putInt(jpeg.length).put(jpeg);
		return frame.array();
	}
}
