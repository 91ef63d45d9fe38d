package com.zaltefen.fc.ix.input;

/**
 * An {@link Input} like component (but not a subclass, in particular cases may contain other {@link Input}) to capture the
 * "Prompt" event.
 * 
 * @see Input
 */

public interface Prompt extends KeyInput {

	/**
	 * Returns the info asked to the {@link Application} operator.
	 */
	public String getPrompt();

}
