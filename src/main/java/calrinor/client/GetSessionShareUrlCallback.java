/*
 * Callback for a share-URL request.
 */
package calrinor.client;

/**
 * Receives the share URL of the session, or the error that prevented it.
 */
public interface GetSessionShareUrlCallback {
	/**
	 * One of the two arguments is expected to be meaningful.
	 */
	void invoke(String shareUrl, Throwable error);
}
