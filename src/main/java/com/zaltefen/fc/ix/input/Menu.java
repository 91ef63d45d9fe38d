package com.zaltefen.fc.ix.input;

import com.zaltefen.fc.ix.input.event.CommandListener;
import com.zaltefen.fc.ix.input.event.InputAction;
import com.zaltefen.fc.ix.ui.Key;

/**
 * The {@code Menu} Interface gives common methods to handle menu commands.
 * <p>
 * It also provides methods to show or hide a specific command and to move the focus to a command.
 * 
 * @see Input
 * @see InputArray
 */

public interface Menu extends KeyInput {

	static final int OPTION_ALL = 0;
	
	/**
	 * Adds a {@link CommandListener} whose action will be performed every time its command is invoked.
	 * 
	 * @param listener
	 *            {@link CommandListener}
	 * @param action
	 *            {@link InputAction}
	 */
	public CommandListener addCommandListener(CommandListener listener, InputAction action);

	/**
	 * Overload for a single key. Java prefers it to the varargs form when exactly one Key is
	 * passed, so both must stay consistent.
	 */
	public CommandListener addCommandListener(CommandListener listener, InputAction action, Key key);

	public CommandListener addCommandListener(CommandListener listener, InputAction action, Key... keys);

	/**
	 * Moves the focus to a command.
	 * 
	 * @param commandId
	 *            {@code UILabel}
	 */
	public void nextOption(String commandId);

	/**
	 * Makes a specific command visible.
	 */
	public void showOption(int pos);

	/**
	 * A command can be addressed by position or by name. The array form takes several names in one
	 * call.
	 */
	public void showOption(String cmd);

	public void showOption(String[] cmd);

	/**
	 * Hides a specific command.
	 */
	public void hideOption(int pos);

	/**
	 * Name-based counterpart of hideOption(int). The array form takes several names in one call.
	 */
	public void hideOption(String cmd);

	public void hideOption(String[] cmd);
}
