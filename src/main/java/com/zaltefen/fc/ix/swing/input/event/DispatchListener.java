package com.zaltefen.fc.ix.swing.input.event;

/**
 * DispatchEvent defines the PRE_DISPATCH and POST_DISPATCH ids that match these two calls.
 */
public interface DispatchListener {
	/**
	  * Invoked immediately before the input dispatches
	  * an event.
	**/

	public void preDispatch(DispatchEvent de);

	/**
	  * Invoked immediately after the input dispatches
	  * an event.
	**/

	public void postDispatch(DispatchEvent de);
}
