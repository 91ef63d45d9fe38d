/*
 * Holds, for one grid column, the form field, the header text and the preferred width in pixels
 * recorded by GridColumnModel.
 */
package com.zaltefen.fc.ix.addon.swing.ui.grid;

import com.zaltefen.fc.ix.swing.ui.FormField;

class FieldData {

    FormField field;
    String header;
    int width;

    public FieldData(FormField field, String header, int width) {
        this.field = field;
        this.header = header;
        this.width = width;
    }
}
