package com.zaltefen.fc.ix.input.event;

/**
 * Defines a {@link InputArray} behaviour: {@link InputListener} <b>and</b> a keystroke events like
 * {@link InputArrayEvent#BEFORE_ROW} or {@link InputArrayEvent#AFTER_DELETE}.
 * <p>
 * Extends {@link InputListener}.
 * 
 * @see InputListener
 * @see Input
 * @see Field
 */

public interface InputArrayListener extends InputListener {

	/**
	 * Invoked on the {@link InputArrayEvent#BEFORE_ROW} event.
	 * 
	 * @param e
	 * 			a {@link InputArrayEvent} item
	 */
	public void beforeRow(InputArrayEvent e);
	
	/**
	 * Invoked on the {@link InputArrayEvent#AFTER_ROW} event.
	 * 
	 * @param e
	 * 			a {@link InputArrayEvent} item
	 */
	public void afterRow(InputArrayEvent e);
	
	/**
	 * Invoked on the {@link InputArrayEvent#BEFORE_INSERT} event.
	 * 
	 * @param e
	 * 			a {@link InputArrayEvent} item
	 */
	public void beforeInsert(InputArrayEvent e);
	
	/**
	 * Invoked on the {@link InputArrayEvent#AFTER_INSERT} event.
	 * 
	 * @param e
	 * 			a {@link InputArrayEvent} item
	 */
	public void afterInsert(InputArrayEvent e);
	
	/**
	 * Invoked on the {@link InputArrayEvent#BEFORE_DELETE} event.
	 * 
	 * @param e
	 * 			a {@link InputArrayEvent} item
	 */
	public void beforeDelete(InputArrayEvent e);
	
	/**
	 * Invoked on the {@link InputArrayEvent#AFTER_DELETE} event.
	 * 
	 * @param e
	 * 			a {@link InputArrayEvent} item
	 */
	public void afterDelete(InputArrayEvent e);
}
