/*
 * Offers an editable combo box whose visible entries are display texts, each mapped to a code that
 * the shared text box holds as the field's value. Choosing an entry puts its code into the text
 * box through the editor, and the form reads the value from the text box's adapter.
 */
package com.zaltefen.fc.ix.addon.swing.ui;

import com.zaltefen.fc.ix.swing.ui.FormField;
import com.zaltefen.fc.ix.swing.ui.FormFieldAdapter;
import com.zaltefen.fc.ix.swing.ui.TextBox;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.FocusManager;
import javax.swing.JComboBox;
import javax.swing.KeyStroke;

public class ComboBox extends JComboBox implements FormField
{
    private TextBox editor = new TextBox();
    /**
     * Keys are trimmed display texts and values are trimmed codes; a three-space entry mapped to
     * an empty code always heads the list, also after removeAllItems.
     */
    private HashMap items = new HashMap();

    public ComboBox() {
        super();
        setBackground(editor.getBackground());
        setFont(editor.getFont());
        setBorder(editor.getBorder());
        setEditor(new ComboEditor());
        setEditable(true);
        super.addItem("   ");
        items.put("   ", "");
        editor.getActionMap().put("select-item", aaSelectItem);
        editor.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "select-item");
    }

    public FormFieldAdapter getAdapter() {
        return editor.getAdapter();
    }

    public Component getComponent() {
        return this;
    }

    /**
     * The copy starts with only the blank entry; entries of this box are not carried over.
     */
    public Object clone() {
        ComboBox temp = new ComboBox();
        TextBox.copyAdapter(temp.editor, editor);
        TextBox.copyProperties(temp.editor, editor);
        return temp;
    }

    public void addItem(Object value) {
        addItem(value, value);
    }

    /**
     * Entries are deduplicated by display text, so a second code for the same text is ignored.
     */
    public void addItem(Object code, Object value) {
        String s =  value.toString().trim();
        if (!items.containsKey(s)) {
            super.addItem(s);
            items.put(s, code.toString().trim());
        }
    }

    /**
     * Removal uses the display text as the key for both the list and the map.
     */
    public void removeItem(Object value) {
        super.removeItem(value);
        items.remove(value);
    }

    public void removeItemAt(int index) {
       removeItem(getItemAt(index));
    }

    public void removeAllItems() {
        super.removeAllItems();
        items.clear();
        super.addItem("   ");
        items.put("   ", "");
    }

    private AbstractAction aaSelectItem = new AbstractAction() {
        public void actionPerformed(ActionEvent ae) {
            // Enter closes an open popup; with the popup closed, focus moves to the next field.
            if (isPopupVisible())
                hidePopup();
            else
                FocusManager.getCurrentManager().focusNextComponent(editor);
        }
    };

    private class ComboEditor implements ComboBoxEditor {
        private TextBox editor = null;

        public ComboEditor() {
            editor = ComboBox.this.editor;
            editor.setBorder(BorderFactory.createEmptyBorder());
        }

        public Component getEditorComponent() {
            return editor;
        }

        public void setItem(Object anObject) {
            String value = null;
            if (anObject != null) {
                // Only texts in the map change the value; each match sets its code and marks the
                // field modified.
                value = (String)items.get(anObject.toString());
                if (value != null) {
                    editor.getAdapter().setValue(value);
                    editor.getAdapter().setModified(true);
                }
            }
        }

        /**
         * Returns the code held in the text box, not the display text.
         */
        public Object getItem() {
            return editor.getAdapter().getValue();
        }

        public void selectAll() {
            editor.selectAll();
            editor.requestFocus();
        }

        public void addActionListener(ActionListener l) {
            editor.addActionListener(l);
        }

        public void removeActionListener(ActionListener l) {
            editor.removeActionListener(l);
        }
    }
}
