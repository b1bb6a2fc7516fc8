/*
 * Forwards each text/plain part that the web client routes under the SequenceId name back to that
 * client as a queued UpdateSequenceId command. The constructor registers the handler, and invoke
 * turns the part's content into the command argument.
 */
package calrinor.client;

import java.util.HashMap;
import java.util.Map;

public class FlowControl implements MultipartHandlerCallback {
	private final WebClient webClient;

	public FlowControl(WebClient webClient) {
		if (webClient == null) {
			throw new IllegalArgumentException("webClient cannot be null");
		}
		this.webClient = webClient;
		// Registration happens during construction, so the handler is live as soon as the object
		// exists.
		webClient.addMultipartHandler("SequenceId", this);
	}

	/**
	 * @param mimeType
	 *            mimeType
	 * @param content
	 *            content
	 * @param headers
	 *            headers
	 * @see MultipartHandlerCallback#invoke(String, byte[], Map)
	 */
	public void invoke(String mimeType, byte[] content, Map<String, String> headers) throws Exception {
		// Any other mime type throws before anything is queued.
		if (!"text/plain".equals(mimeType)) {
			throw new IllegalArgumentException("Unexpected mime type:" + mimeType + "; expected text/plain");
		}
		final Map<String, Object> commands = new HashMap<String, Object>();
		// The content bytes are decoded as UTF-8 text.
		commands.put("SequenceId", new String(content, "UTF-8"));
		webClient.queueCommand("UpdateSequenceId", commands);
	}
}
