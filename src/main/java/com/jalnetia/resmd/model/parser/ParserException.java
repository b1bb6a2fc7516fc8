/*
 * Checked exception that carries the parse failure as its cause.
 */
package com.jalnetia.resmd.model.parser;

public class ParserException extends Exception {
	private static final long serialVersionUID = 1L;
	public ParserException(Throwable cause) {
		super(cause);
	}
}
