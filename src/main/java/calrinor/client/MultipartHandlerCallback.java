package calrinor.client;

import java.util.Map;

/**
 * Handles the parts of the server's multipart response whose Content-Description names the handler.
 */
public interface MultipartHandlerCallback {
	/**
	 * Processes a part of a multipart HTTP response message.
	 * @param contentType the part's Content-Type
	 * @param data the part's body
	 * @param parameters the part's Content-Parameters
	 */
	void invoke(String contentType, byte[] data, Map<String, String> parameters) throws Exception;
}
