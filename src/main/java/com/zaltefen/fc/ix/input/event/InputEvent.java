package com.zaltefen.fc.ix.input.event;

import java.util.EventObject;

/**
 * An event of an input statement, like BEFORE INPUT (1006) or AFTER INPUT (1007).
 * 
 * @see InputListener
 * @see InputArrayEvent
 */

public class InputEvent extends EventObject {

	private int id;

	/**
	 * Constructs an {@code InputEvent} object.
	 */
	public InputEvent(Object source, int id) {

		super(source);
		this.id = id;
	}

	/**
	 * Returns the event id.
	 */
	public int getID() {

		return id;
	}
}
