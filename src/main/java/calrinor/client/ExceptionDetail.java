/*
 * Immutable record of a server-side exception, copied from a command response.
 */
package calrinor.client;

/**
 * The details of an exception the server reported in a command response.
 */
public class ExceptionDetail {
	private final String message;
	private final String runtimeType;
	/**
	 * Stack trace text as the server sent it, not a local Java trace.
	 */
	private final String stackTrace;

	public ExceptionDetail(String message, String runtimeType, String stackTrace) {
		this.message = message;
		this.runtimeType = runtimeType;
		this.stackTrace = stackTrace;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * The server's name for the exception type.
	 */
	public String getRuntimeType() {
		return runtimeType;
	}

	public String getStackTrace() {
		return stackTrace;
	}
}
