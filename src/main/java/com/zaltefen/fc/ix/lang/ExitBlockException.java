/*
 * Unchecked exception type that adds no members to RuntimeException.
 */
package com.zaltefen.fc.ix.lang;

public class ExitBlockException extends RuntimeException {

}
