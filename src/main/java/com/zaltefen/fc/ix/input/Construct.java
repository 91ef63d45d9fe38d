package com.zaltefen.fc.ix.input;

/**
 * An {@link Input} like component (but not a subclass, in particular cases may contain other {@link Input}) to capture the
 * "Construct" event. This is the, in step-by-step mode typicall, *find/query mode* when the user is prompted to input data to be
 * used to construct the filter of a dataset.
 * 
 * @see Input
 */

public interface Construct extends FieldInput {

	/**
	 * Returns a SQL query based on the current values of this {@code Construct}'s {@link Field}s.
	 */
	public String getQuery();
}
