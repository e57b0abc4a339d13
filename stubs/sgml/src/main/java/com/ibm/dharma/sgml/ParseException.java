/*
 * Stand-in for com.ibm.dharma.sgml.ParseException, which no registry serves: thrown by ACFParser
 * when the underlying HTML parser fails on the input.
 */
package com.ibm.dharma.sgml;

public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
