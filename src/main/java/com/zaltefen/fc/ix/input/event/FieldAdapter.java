package com.zaltefen.fc.ix.input.event;

import java.util.EventObject;

/**
 * Default implementation for a {@link FieldListener}.
 * <p>
 * It provides an easy to use implementation for those cases where a partial implementation of the {@link FieldListener} interface
 * is enough for your purposes.
 * <p>
 * Extend this class and override just the methods you need. You can of course <b>also</b> implement the {@link FieldListener}
 * interface and add the instances of your implementation to the {@code Field}s you need. The difference is just one of laziness and
 * cleanliness.
 * 
 * @see FieldListener
 */

public class FieldAdapter implements FieldListener {

	/**
	 * Empty, so subclasses override only the hooks they need. A hook left alone simply ignores its
	 * event.
	 */
	public void afterField(EventObject e) {
	}

	public void beforeField(EventObject e) {
	}
}
