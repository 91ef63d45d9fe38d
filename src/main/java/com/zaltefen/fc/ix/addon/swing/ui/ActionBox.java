/*
 * Combines a borderless text box with a button on its right inside a panel that takes over the
 * text box's border, so the two look like one field. Enabling, focus and the form adapter are
 * delegated to the text box, and subclasses supply the empty instance that clone fills in.
 */
package com.zaltefen.fc.ix.addon.swing.ui;

import com.zaltefen.fc.ix.swing.ui.FormField;
import com.zaltefen.fc.ix.swing.ui.FormFieldAdapter;
import com.zaltefen.fc.ix.swing.ui.TextBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

public abstract class ActionBox extends JPanel implements FormField
{
    /**
     * Kept out of focus traversal so Tab moves between fields without stopping on the button.
     */
    protected JButton actionButton = new JButton() {
        public boolean isFocusTraversable() { return false; }
    };
    /**
     * Enabling the text box directly also enables or disables the button, keeping the two in step.
     */
    protected TextBox textBox = new TextBox() {
        public void setEnabled(boolean value) {
            super.setEnabled(value);
            actionButton.setEnabled(value);
        }
    };

    public ActionBox() {
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAction(Action action) {
        actionButton.setAction(action);
    }

    public void setEnabled(boolean value) {
        textBox.setEnabled(value);
        actionButton.setEnabled(value);
    }

    public void requestFocus() {
        textBox.requestFocus();
    }

    public boolean hasFocus() {
        return textBox.hasFocus();
    }

    public FormFieldAdapter getAdapter() {
        return textBox.getAdapter();
    }

    public Component getComponent() {
        return this;
    }

    /**
     * Copies the name plus the text box's properties and adapter into a fresh subclass instance;
     * the button's action is not copied.
     */
    public Object clone() {
        ActionBox temp = createClone();
        temp.setName(getName());
        TextBox.copyProperties(temp.textBox, textBox);
        TextBox.copyAdapter(temp.textBox, textBox);
        return temp;
    }

    protected abstract ActionBox createClone();

    private void jbInit() throws Exception {
        setBorder(textBox.getBorder());
        textBox.setBorder(BorderFactory.createEmptyBorder());
        setLayout(new BorderLayout(0, 0));
        actionButton.setRequestFocusEnabled(false);
        actionButton.setMargin(new Insets(0,0,0,0));
        add(textBox, BorderLayout.CENTER);
        add(actionButton, BorderLayout.EAST);
    }
}
