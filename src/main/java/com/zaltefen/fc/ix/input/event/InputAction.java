package com.zaltefen.fc.ix.input.event;

import java.util.EventObject;

/**
 * Defines one time behaviour. Used to specify actions that must be performed when users enters {@link Field}s or
 * {@link InputEvent}s are thrown
 * 
 * @see InputAdapter
 * @see InputListener
 * @see InputEvent
 * @see KeyInput#addKeyAction(InputAction, Key...)
 */

public interface InputAction {

	/**
	 * Performs the action.
	 * 
	 * @param e
	 *            {@link EventObject}
	 */
	public void actionPerformed(EventObject e);
}
