/*
 * Completion callback for invalidating a share URL.
 */
package calrinor.client;

/**
 * Told when a share URL has been invalidated.
 */
public interface InvalidateSessionShareUrlCallback {
	/**
	 * Null on success.
	 */
	void invoke(Throwable error);
}
