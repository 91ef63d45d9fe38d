package com.zaltefen.fc.ix.input.event;

/**
 * Defines a {@code Input} or {@code InputArray} behaviour before and after the input.
 * 
 * @see Input
 * @see InputArray
 */

public interface InputListener {

	/**
	 * Invoked before the input starts.
	 * 
	 * @param e
	 * 			a {@link InputEvent} item
	 */
	public void beforeInput(InputEvent e);
	/**
	 * Invoked after the input ends.
	 * 
	 * @param e
	 * 			a {@link InputEvent} item
	 */
	public void afterInput(InputEvent e);
}
