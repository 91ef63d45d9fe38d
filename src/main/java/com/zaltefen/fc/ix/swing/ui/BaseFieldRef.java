package com.zaltefen.fc.ix.swing.ui;

import com.zaltefen.fc.ix.lang.CodedException;
import com.zaltefen.fc.ix.ui.DefaultField;

import java.awt.Component;

/**
  *
  * Abstract class BaseFieldRef.
  *
**/

abstract class BaseFieldRef extends DefaultField implements FieldRef
{
	/**
	  *
	  * Constructor for sub-classes.
	  *
	**/

	BaseFieldRef(String frmonly, int fieldno, String identifier, String tag)
	{
		super(frmonly, fieldno, identifier, tag);
	}

	/**
	  * Unsupported method for non-field references.
	**/

	public Component getField(FieldContainer container)
	{
		// A reference of this kind always throws coded error -100080 naming the container's class.
		// A null container throws NullPointerException first.
		throw new CodedException(-100080, container.getClass().getName());
	}

	/**
	  * Unsupported method for non-column references.
	**/

	public Component[] getFields(FieldColumnContainer container)
	{
		throw new CodedException(-100080, container.getClass().getName());
	}
}
