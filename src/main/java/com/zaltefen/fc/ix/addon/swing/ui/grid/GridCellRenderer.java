/*
 * Renders every cell of a column with one shared FormField. Each value is loaded through the
 * field's adapter and the field's component is returned; it is enabled up front so it draws as
 * enabled.
 */
package com.zaltefen.fc.ix.addon.swing.ui.grid;

import com.zaltefen.fc.ix.swing.ui.FormField;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class GridCellRenderer implements TableCellRenderer {

    protected FormField renderer;

    public GridCellRenderer(FormField renderer) {
        this.renderer = renderer;
        this.renderer.getComponent().setEnabled(true);
    }

    public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {

        if (value == null) {
            renderer.getAdapter().setValue(null);
        } else {
            renderer.getAdapter().setValue(value);
            // Clears the modified flag that setting the value may raise, so rendering does not
            // mark the field as edited; a null value leaves the flag unchanged.
            renderer.getAdapter().setModified(false);
        }

        return renderer.getComponent();
    }

    public FormField getFormField() {
        return renderer;
    }
}
