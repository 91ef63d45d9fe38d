package com.zaltefen.fc.ix.input.event;

/**
 * Default implementation for every {@link InputListener}-based classes
 * <p>
 * It provides an easy to use implementation for those cases where a partial implementation of the {@link InputListener} interface is
 * enough for your purposes.
 * <p>
 * Extend this class and override just the methods you need. You can of course <b>also</b> implement the {@link InputListener}
 * interface and add the instances of your implementation to the {@code Field}s you need. The difference is just one of laziness and
 * cleanliness.
 * 
 * @see InputListener
 */

public abstract class InputAdapter implements InputListener {

	/**
	 * The class is abstract with no abstract methods, so it must be subclassed, but no hook has to
	 * be overridden.
	 */
	public void beforeInput(InputEvent e) {
	}

	public void afterInput(InputEvent e) {
	}
}
