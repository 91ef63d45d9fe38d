package com.zaltefen.fc.ix.input;

import com.zaltefen.fc.ix.input.event.InputAction;
import com.zaltefen.fc.ix.input.event.InputListener;
import com.zaltefen.fc.ix.ui.Key;
import com.zaltefen.fc.ix.ui.UIHelper;

/**
 * Extends {@link BaseInput} with {@link Key} actions, {@link InputListener}s and help.
 * 
 * @see Input
 * @see BaseInput
 */

public interface KeyInput extends BaseInput {

	/**
	 * Add an action that will be performed on a {@link Key} event.
	 * 
	 * @param action
	 *            {@link InputAction}
	 * @param key
	 *            {@link Key}
	 */
	public void addKeyAction(InputAction action, Key key);

	/**
	 * Attaches one action to several keys. A call with exactly one Key resolves to the single-key
	 * overload, so both must behave the same.
	 */
	public void addKeyAction(InputAction action, Key... keys);

	/**
	 * Adds an {@link InputListener}.
	 */
	public void addInputListener(InputListener listener);

	/**
	 * Sets the help message for this {@link KeyInput}
	 * 
	 * @param statusCode
	 *            help message number
	 */
	public void setHelp(int statusCode);

	/**
	 * Returns this {@link Input}'s associated {@link UIHelper}.
	 */
	public UIHelper getUIHelper();
}
