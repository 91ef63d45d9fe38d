package com.zaltefen.fc.ix.input;

/**
 * {@code Input} is an important component of an Application. They make possible for you your program {@link Field}s to get the
 * user input and react when a specific event is detected as a result. Usually they are associated to a {@link Dataset} to handle the
 * database information.
 * <p>
 * An {@code Input} collaborates in great manner with its {@link Window} since it is from this {@link Window} any {@code Input} of
 * the program face to the user aims to replace the "{@code DISPLAY FORM}" Genero Statement. Any local or global defined variable (or
 * its dataset if it is the case) that have to be "displayed" in a {@link Form} will be surely processed by an {@code Input}
 * 
 * @see FieldInput
 * @see Field
 * @see InputArray
 */

public interface Input extends FieldInput
{

	/**
	 * Reports this input's without-defaults setting. The interface gives no setter for it, so
	 * implementations decide how it is set.
	 */
	public boolean isWithoutDefaults();

}
