package com.zaltefen.fc.ix.addon.swing.ui.grid;

import com.zaltefen.fc.ix.swing.ui.FormField;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * One FormField component edits the cells of its column; it takes the cell's value
 * each time editing starts.
 */
public class GridCellEditor extends AbstractCellEditor implements TableCellEditor {

    protected FormField editor;

    public GridCellEditor(FormField editor) {
        this.editor = editor;
    }

    public Component getTableCellEditorComponent(
            JTable table, Object value, boolean isSelected, int row, int column) {

        editor.getAdapter().setValue(value);
        editor.getAdapter().setModified(false);

        return editor.getComponent();
    }

    public Object getCellEditorValue() {
        return editor.getAdapter().getValue();
    }

    public FormField getFormField() {
        return editor;
    }
}
