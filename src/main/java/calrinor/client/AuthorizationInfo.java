/*
 * Lets a caller add authorization to each resolve request.
 */
package calrinor.client;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Sets the authorization of the requests that resolve a session URL.
 */
public interface AuthorizationInfo {
	/**
	 * Called with the request before it is sent.
	 */
	void setAuthorizationHeader(HttpRequestBase httpRequest);
}
