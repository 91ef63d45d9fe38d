package com.zaltefen.fc.ix.input.event;

/**
 * Default implementation for every {@link InputArrayListener}-based classes
 * <p>
 * It provides an easy to use implementation for those cases where a partial implementation of the {@link InputArrayListener}
 * interface is enough for your purposes.
 * <p>
 * Extend this class and override just the methods you need. You can of course <b>also</b> implement the {@link InputArrayListener}
 * interface and add the instances of your implementation to the {@code Field}s you need. The difference is just one of laziness and
 * cleanliness.
 * 
 * @see InputArrayListener
 */
public class InputArrayAdapter extends InputAdapter implements InputArrayListener {

	/**
	 * All six row hooks and the inherited input hooks are empty. Override only the events that
	 * need handling.
	 */
	public void beforeRow(InputArrayEvent e) {
	}

	public void afterRow(InputArrayEvent e) {
	}
	
	public void beforeInsert(InputArrayEvent e) {
	}
	
	public void afterInsert(InputArrayEvent e) {
	}
	
	public void beforeDelete(InputArrayEvent e) {
	}
	
	public void afterDelete(InputArrayEvent e) {
	}
}
