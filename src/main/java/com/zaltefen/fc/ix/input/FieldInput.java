package com.zaltefen.fc.ix.input;

import com.zaltefen.fc.ix.input.event.FieldListener;
import com.zaltefen.fc.ix.ui.Field;

/**
 * Extends {@link KeyInput}, to add the support of {@link FieldListener}s.
 * {@link FieldListener}s allow you to do some work every time any of the
 * {@link Field}s is entered from {@link Keyboard} or when it looses its focus.
 * 
 * @see KeyInput
 */

public interface FieldInput extends KeyInput {

	/**
	 * These two values are the only ones nextField(int) documents.
	 */
	static final int PREVIOUS_FIELD = 2;
	static final int NEXT_FIELD = 1;

	/**
	 * Adds a {@link FieldListener} for each {@link Field} it receives as argument.
	 */
	public void addFieldListener(FieldListener argListener, Field... argFields);

	/**
	 * Overload for a single field. Java picks it over the varargs form when exactly one Field is
	 * passed.
	 */
	public void addFieldListener(FieldListener argListener, Field argField);

	/**
	 * Moves to the given {@link Field}.
	 * 
	 * @param argField
	 *            {@link Field}
	 */
	public void nextField(Field argField);

	/**
	 * Moves to the previous or next {@link Field}.
	 * 
	 * @param i
	 *            {@link #PREVIOUS_FIELD} or {@link #NEXT_FIELD}
	 */
	public void nextField(int i);
}
