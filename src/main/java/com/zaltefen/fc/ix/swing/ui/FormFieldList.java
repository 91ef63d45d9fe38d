/*
 * Scrollable list of form fields, read by index up to getFieldCount.
 */
package com.zaltefen.fc.ix.swing.ui;

import java.awt.Component;

public interface FormFieldList extends Scrollable {
    /**
     * Form displays a value only into the entry at index 0.
     */
    public Component get(int idx);
    public int getFieldCount();
}
