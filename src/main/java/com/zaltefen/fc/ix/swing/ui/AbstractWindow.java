package com.zaltefen.fc.ix.swing.ui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;

/**
 * Adds Swing access to a window: the top components, a message manager and a comment manager, and
 * a display manager that writes text at row and column positions. The message and comment managers
 * share the MessageManager interface, so one implementation can serve as either. DisplayManager
 * positions are counted from the window's top-left corner (0,0).
 */
public interface AbstractWindow extends com.zaltefen.fc.ix.ui.Window {
	/**
	  * Returns the top AWT component.
	**/

	public JComponent getComponent();

	/**
	  * Returns the top Swing component.
	**/

	public JComponent getContainer();

	/**
	  * Sets the message manager.
	**/

	public void setMessageManager(MessageManager mm);

	/**
	  * Returns the message manager.
	**/

	public MessageManager getMessageManager();

	/**
	  * Sets the comment manager.
	**/

	public void setCommentManager(MessageManager cm);

	/**
	  * Returns the comment manager.
	**/

	public MessageManager getCommentManager();

	/**
	  * Clear the window fields
	**/

	public void clear();

	/**
	  * Returns the current Form object.
	**/

	com.zaltefen.fc.ix.ui.Form getCurrentForm();

	/**
	  * Sets the display manager.
	**/

	public void setDisplayManager(DisplayManager dm);

	/**
	  * Returns the display manager.
	**/

	public DisplayManager getDisplayManager();
//
//   Interfaces
//

	/**
	  * The MessageManager interface.
	**/

	public interface MessageManager {
		/**
		  * Display message.
		**/

		public void display(String s, Color textColor, Color bkColor, Font font);

		/**
		  * Clear message.
		**/

		public void clear();
	}

	/**
	  * The DisplayManager interface.
	**/

	public interface DisplayManager {
		/**
		  * Displays a string at the specified position.
		**/

		public void displayAt(int row, int column, String s);

		/**
		  * Displays a string at the specified position.
		**/

		public void displayAt(int row, int column, String s, Font font);

		/**
		  * Displays a string at the specified position.
		**/

		public void displayAt(int row, int column, String s, Color textColor, Color bkColor);

		/**
		  * Displays a string at the specified position.
		**/

		public void displayAt(int row, int column, String s, Color textColor, Color bkColor, Font font);

		/**
		  * Clears an area relative to the top-left corner (0,0)
		  * of the window to the end of the specified line.
		**/

		public void clearToEndOfLine(int row, int column);
	}
}
