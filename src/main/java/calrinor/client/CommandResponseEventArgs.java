/*
 * Pairs a command's XML response with the server's error, for handlers of queued commands.
 */
package calrinor.client;

import org.jdom.Element;

import calrinor.event.EventArgs;

/**
 * The server's response to a queued command: its payload without the response id, and the
 * exception the server reported, if any.
 */
public class CommandResponseEventArgs implements EventArgs {
	private final Element response;
	/**
	 * Null when the server reported no exception.
	 */
	private final ExceptionDetail exception;

	public CommandResponseEventArgs(Element response, ExceptionDetail exception) {
		this.response = response;
		this.exception = exception;
	}

	/**
	 * The payload with the response id already taken out.
	 */
	public Element getResponse() {
		return response;
	}

	public ExceptionDetail getException() {
		return exception;
	}
}
