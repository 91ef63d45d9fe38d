package com.zaltefen.fc.ix.lang;

/**
 * This exception is thrown from the <code>continue</code> statement.
 */
public class ContinueException extends ExitBlockException {
}
