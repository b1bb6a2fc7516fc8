/*
 * Checked exception for query-processing failures; its four constructors pass the message and
 * cause straight to Exception.
 */
package com.jalnetia.resmd.model;

public class QueryProcessingException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public QueryProcessingException() {
		super();
	}

	public QueryProcessingException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public QueryProcessingException(String detailMessage) {
		super(detailMessage);
	}

	public QueryProcessingException(Throwable throwable) {
		super(throwable);
	}
}
