package com.zaltefen.fc.ix.lang;

/**
 * Exception thrown when an instance has no more values to provide.
 */
public class NoMoreValuesException extends RuntimeException {

	/**
	 * Constructs a new exception.
	 * @param name the name of the exhausted class
	 * @param argCount its field count
	 */
	public NoMoreValuesException(String name, int argCount) {
		// Name "Rec" and argCount 3 give "An instance of 'Rec' has been exhausted. Its field count
		// is 3".
		super("An instance of '" + 
			name + "' has been exhausted. " +
			"Its field count is " + argCount);
	}
}
