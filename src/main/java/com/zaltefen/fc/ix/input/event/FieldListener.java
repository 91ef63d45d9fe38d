package com.zaltefen.fc.ix.input.event;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Interface to specify objects which listen the user entering or leaving {@link Field}s.
 * 
 * @see com.zaltefen.fc.ix.ui.Field
 * @see FieldAdapter
 */

public interface FieldListener extends EventListener {

	/**
	 * Invoked when the cursor has left a {@link Field}.
	 * 
	 * @param e
	 *            {@link EventObject}
	 */
	public void afterField(EventObject e);

	/**
	 * Invoked when the cursor is about to enter a {@link Field}.
	 * 
	 * @param e
	 *            {@link EventObject}
	 */
	public void beforeField(EventObject e);
}
