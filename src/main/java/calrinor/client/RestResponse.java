/*
 * Immutable holder of the headers and parsed XML body of one resolve reply.
 */
package calrinor.client;

import java.util.Map;

import org.jdom.Element;

/**
 * The headers and XML body of a reply to a resolve request.
 */
class RestResponse {
	private final Map<String, String> headers;
	private final Element body;

	/**
	 * Keeps the given map and element as they are.
	 */
	RestResponse(Map<String, String> headers, Element body) {
		this.headers = headers;
		this.body = body;
	}

	Map<String, String> getHeaders() {
		return headers;
	}

	Element getBody() {
		return body;
	}
}
