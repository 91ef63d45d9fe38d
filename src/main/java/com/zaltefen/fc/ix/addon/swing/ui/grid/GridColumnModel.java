/*
 * Records a form field, a header and a pixel width per column, in the order add is called. It
 * applies them when the table adds a column whose model index has such a record, giving that
 * column an editor built on a clone of the field.
 */
package com.zaltefen.fc.ix.addon.swing.ui.grid;

import com.zaltefen.fc.ix.swing.ui.FieldGroup;
import com.zaltefen.fc.ix.swing.ui.FormField;
import com.zaltefen.fc.ix.swing.ui.FormFieldAdapter;

import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class GridColumnModel extends DefaultTableColumnModel {

    private LinkedList fields = new LinkedList();

    public void add(JComponent jc, int width) {
        add(jc, width, null);
    }

    public void add(JComponent jc, int width, String header) {
        FormField field = null;
        if (jc instanceof FieldGroup) {
            FieldGroup fg = (FieldGroup) jc;
            // For a FieldGroup, only the field of its first member is recorded.
            field = FormFieldAdapter.getFormField(fg.get(0));
        } else
            field = FormFieldAdapter.getFormField(jc);

        // The width is given in characters and turned into pixels using the width of 'W' in the
        // component's font; 10 characters at 8 pixels each gives 80.
        fields.add(new FieldData(field, header, jc.getFontMetrics(jc.getFont()).charWidth('W') * width));
    }

    public void addColumn(TableColumn tc) {
        int i = tc.getModelIndex();
        // A column whose model index has no record keeps its default editor, header and width.
        if (i < fields.size()) {
            FieldData fd = (FieldData) fields.get(i);
            tc.setCellEditor(new GridCellEditor((FormField) fd.field.clone()));
            tc.setHeaderValue(fd.header);
            tc.setPreferredWidth(fd.width);
        }
        super.addColumn(tc);
    }
}
