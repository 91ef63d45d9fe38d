package com.zaltefen.fc.ix.input.event;

/**
 * Defines a menu command's listener.
 * <p>
 * To listen a {@link CommandListener} is important to let the {@link Application} know (has their reference) and when the menu
 * argument ("option") of the command matches the {@link CommandListener}'s, the {@link Application} will "call" the
 * appropriate method to run the {@link CommandListener}. That method will contain the program piece to be executed when that command
 * was demanded.
 * <p>
 * 
 * @see InputEvent
 * @see InputListener
 */

public interface CommandListener {
	
	/**
	 * Event id for a command invocation.
	 */
	public final static int ON_COMMAND = 1;

	/**
	 * Retrieves the aimed menu option
	 */
	public String getOption();
	
	/**
	 * Retrieves the associated message if exists. Otherwise {@code null} or "null string"
	 */
	public String getDescription();
	
	/**
	 * Retrieves the associated help code.
	 */
	public int getHelp();
	
	/**
	 * Retrieves if this {@code Command} is hide
	 */
	public boolean isHidden();
	
	/**
	 * Retrieves if this {@code Command} is invisible
	 */
	public boolean isInvisible();

	/**
	 * Sets visibility of this {@code Command}
	 */
	public void setHidden(boolean newValue);
	
	/**
	 * Reimplement if needed.
	 */
	public void refresh();
	
	/**
	 * Menu performs this action each time the command is invoked. Setting a new one replaces the
	 * previous one.
	 */
	public void setAction(InputAction action);
	
	/**
	 * May return whatever setAction or addCommandListener last supplied.
	 */
	public InputAction getAction();
}
