package com.zaltefen.fc.ix.swing.ui;

import com.zaltefen.fc.ix.ui.Field;

import java.awt.Component;

/**
 * This is a reference to a specific field, resolved against a field container.
 */
public interface FieldRef extends Field {
    /**
     * Returns the referenced field from the given container.
     * @param rootForm The form to resolve from
     */
    Component getField(GUIFieldContainer rootForm);

    /**
     * Returns the referenced field from the given container.
     * @param rootForm The form to resolve from
     */
    Component getField(final FieldContainer rootForm);

    /**
     * Provides an array of Field references for a FieldColumn.
     * @param rootForm The form to resolve from
     */
    Component[] getFields(final FieldColumnContainer rootForm);

    boolean isReferent(Component c);

	/**
	 * Looks up a single component by field name, or by record name and field name.
	 */
	public interface FieldContainer {
		Component getField (final String name);
        Component getField(final String recordName, final String fieldName);
	}

    /**
     * Adds lookup by record number and access to screen records by alias.
     */
    public interface GUIFieldContainer extends FieldContainer {
        Component getField (String recordName, String fieldName, int recordNumber);

        ScreenRecord getRecord(String alias);

        ScreenRecord getRecord (String alias, int mapFromGroup);
    }

    /**
     * Returns every matching component, as getFields needs for a FieldColumn.
     */
    interface FieldColumnContainer extends FieldContainer {
        Component[] getFields (final String name);

        Component[] getFields (final String recordName, final String fieldName);
    }

}
