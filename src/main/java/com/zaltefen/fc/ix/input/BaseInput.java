package com.zaltefen.fc.ix.input;

/**
 * Defines a base interface for every input that a {@link Window}can handle.
 */

public interface BaseInput {

	/**
	 * Starts the input.
	 */
	void start();

	/**
	 * Stops the input.
	 */
	void stop();

	/**
	 * Waits for a new input event.
	 */
	void resume();

	/**
	 * Posts an event with the given id and parameter.
	 */
	boolean postEvent(int eventID, Object param);

	/**
	 * Returns a string representing this input in XML syntax
	 */
	String createXML();

	/**
	 * Enables or disables this input
	 * @param value
	 */
	void setEnabled(boolean value);
}
