/*
 * Lets listeners see a multipart handler's exception and decide whether reading of the back
 * channel continues.
 */
package calrinor.client;

import calrinor.event.EventArgs;

/**
 * Reports an exception thrown by a multipart handler. A listener that sets AbortResponseHandling
 * stops the reading of the back channel.
 */
public class MultipartHandlerExceptionEventArgs implements EventArgs {
	private final Throwable exception;
	/**
	 * Starts false, so reading goes on unless some listener sets it.
	 */
	private boolean abortResponseHandling;

	public MultipartHandlerExceptionEventArgs(Throwable exception) {
		this.exception = exception;
	}

	public Throwable getException() {
		return exception;
	}

	public boolean getAbortResponseHandling() {
		return abortResponseHandling;
	}

	/**
	 * Read after the listeners have run; any listener setting true stops reading.
	 */
	public void setAbortResponseHandling(boolean abortResponseHandling) {
		this.abortResponseHandling = abortResponseHandling;
	}
}
