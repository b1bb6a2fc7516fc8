package calrinor.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Hands parts to a WebClient the way the server's back channel carries them. */
public final class BackChannel {
	private BackChannel() {
	}

	/** parts: (Content-Description, Content-Type, String or byte[] body) triples. */
	public static void deliver(WebClient client, Object... parts) throws Throwable {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("\r\n--B\r\n".getBytes(StandardCharsets.US_ASCII));
		for (int i = 0; i < parts.length; i += 3) {
			byte[] body = parts[i + 2] instanceof String
					? ((String) parts[i + 2]).getBytes(StandardCharsets.UTF_8) : (byte[]) parts[i + 2];
			out.write(("Content-Type: " + parts[i + 1] + "\r\nContent-Description: " + parts[i]
					+ "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(body);
			out.write("\r\n--B\r\n".getBytes(StandardCharsets.US_ASCII));
		}
		client.handleResponse(new ByteArrayInputStream(out.toByteArray()));
	}
}
