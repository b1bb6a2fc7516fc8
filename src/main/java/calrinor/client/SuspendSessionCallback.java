/*
 * Callback for suspending a session.
 */
package calrinor.client;

/**
 * Receives the resume URL of the suspended session, or the error that prevented the suspension.
 */
public interface SuspendSessionCallback {
	/**
	 * Gets either a resume URL or an error.
	 */
	void invoke(String resumeUrl, Throwable error);
}
