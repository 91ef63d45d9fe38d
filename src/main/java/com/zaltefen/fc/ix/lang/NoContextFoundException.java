/*
 * Unchecked exception that carries only a caller-given message and no cause.
 */
package com.zaltefen.fc.ix.lang;

public class NoContextFoundException extends RuntimeException {

	public NoContextFoundException(String messageString) {
		super(messageString);
	}
}
