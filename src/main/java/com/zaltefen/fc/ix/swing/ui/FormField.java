package com.zaltefen.fc.ix.swing.ui;

import java.awt.Component;

/**
 * This interface thell if a class is a Form's field
 */
public interface FormField extends Cloneable {

	/**
	 * Returns the adapter object to define the behavior of this field. The
	 * Adapter contains information about the fields color, value, clearing
	 * rules, defaults, etc...
	 * @return the adapter
	 */
    public FormFieldAdapter getAdapter();

    /**
     * Returns this object's component representation.
     * @return the component
     */
    public Component getComponent();
    /**
     * Sets the name of this field to name.
     * @param name the name of the field
     */
    public void setName(String name);
    /**
     * Returns this field's name.
     * @return the field's name
     */
    public String getName();
    /**
     * Creates a clone of this field.
     * @return a clone of the field
     */
    public Object clone();
}
