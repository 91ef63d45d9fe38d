/*
 * Carries one dispatch notification: an ID telling "before" from "after", plus the input, the
 * owning window and the AWT event, all fixed by the constructor and only read back through
 * getters.
 */
package com.zaltefen.fc.ix.swing.input.event;

import com.zaltefen.fc.ix.input.BaseInput;
import com.zaltefen.fc.ix.ui.Window;

import java.awt.ActiveEvent;

public class DispatchEvent {
	/**
	 * Values for id; the constructor does not check that id is one of them.
	 */
	public static final int
		PRE_DISPATCH	= 10,
		POST_DISPATCH	= 20;

	private int id;
	private BaseInput input;
	private Window owner;
	private ActiveEvent event;

	/**
	  *
	  * Constructor.
	  *
	**/

	public DispatchEvent(int id, BaseInput input, Window owner, ActiveEvent event) {
		this.id = id;
		this.input = input;
		this.owner = owner;
		this.event = event;
	}

	/**
	  * Returns the event ID.
	**/

	public int getID() {
		return id;
	}

	/**
	  * Returns the input.
	**/

	public BaseInput getInput() {
		return input;
	}

	/**
	  * Returns the owner window.
	**/

	public Window getWindow() {
		return owner;
	}

	public ActiveEvent getEvent() {
		return event;
	}
}
