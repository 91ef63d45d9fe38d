package com.zaltefen.fc.ix.lang;

/**
 * This exception is thrown from the <code>break</code> statement.
 */
public class BreakException extends ExitBlockException {
}
