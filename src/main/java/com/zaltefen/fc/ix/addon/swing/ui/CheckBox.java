/*
 * Presents a form field as a check box that maps its two states to configurable strings, with a
 * third, null state until a value is set or the box is clicked. The form adapter translates
 * between those strings and the selection, and include fills the two strings in order.
 */
package com.zaltefen.fc.ix.addon.swing.ui;

import com.zaltefen.fc.ix.lang.Str;
import com.zaltefen.fc.ix.swing.ui.FormField;
import com.zaltefen.fc.ix.swing.ui.FormFieldAdapter;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;

public class CheckBox extends JCheckBox implements FormField
{
    public final String CHECKED = "checked";
    public final String UNCHECKED = "unchecked";

    /**
     * setValue selects the box for the checked string, clears it for the unchecked one and treats
     * anything else as null; getValue returns the checked string, the unchecked string, or the
     * library's null string when unset and unselected.
     */
    FormFieldAdapter adapter = new FormFieldAdapter(this) {
        public void setValue(Object value) {
            String str = Str.valueOf(value);
            if (Str.equals(str, checkedValue)) {
                isnull = false;
                setSelected(true);
            } else if (Str.equals(str, uncheckedValue)) {
                isnull = false;
                setSelected(false);
            } else {
                isnull = true;
                setSelected(false);
            }
        }
        public Object getValue() {
            if (isSelected())
                return checkedValue;
            else if (!isnull)
                return uncheckedValue;
            else
                return Str.getNull();
        }
    };
    private String checkedValue = CHECKED;
    private String uncheckedValue = UNCHECKED;
    private boolean isnull = true;
    private int includeCount;

    public CheckBox() {
        setOpaque(false);
        addActionListener(new ActionListener() {
            // A user click marks the field modified and leaves the null state.
            public void actionPerformed(ActionEvent ae) {
                adapter.setModified(true);
                isnull = false;
            }
        });
    }

    public void setInputValue(boolean checked, String value) {
    	if (checked)
    		checkedValue = value;
    	else
    		uncheckedValue = value;
    }

    public FormFieldAdapter getAdapter() {
        return adapter;
    }

    public Component getComponent() {
        return this;
    }

    public Object clone() {
        CheckBox temp = new CheckBox();
        temp.setName(getName());
        temp.checkedValue = checkedValue;
        temp.uncheckedValue = uncheckedValue;
        // The null state is copied along with the strings, so a cleared clone still reads as null.
        temp.isnull = isnull;
        temp.setSelected(isSelected());
        temp.setEnabled(isEnabled());
        temp.setBackground(getBackground());
        temp.setBorder(getBorder());
        temp.setFont(getFont());
        temp.setForeground(getForeground());
        temp.setHorizontalAlignment(getHorizontalAlignment());
        temp.setSize(getSize());
        temp.setToolTipText(getToolTipText());
        return temp;
    }

    protected void processMouseEvent(MouseEvent e) {
        // An unfocused box takes focus on its first press without passing the press on, so that
        // press does not start a toggle.
        if (e.getID() == MouseEvent.MOUSE_PRESSED && !hasFocus()) {
            requestFocus();
        } else {
            super.processMouseEvent(e);
        }
    }

    /**
     * Form attributes that do not apply to a check box are accepted and ignored.
     */
    public void setShiftState(int shiftState) {
    }

    public void setAutoNext(boolean autoNext) {
    }

    public void setNoEntry(boolean noEntry) {
    }

    public void setNotNull(boolean notNull) {
    }
    
    public void setType(Object type) {
    }

    public void setDefaultValue(Object defaultValue) {
    }

    public void setLength(int length) {
    }

    /**
     * The first included value becomes the checked value, later ones the unchecked value.
     */ 
    public void include(String value) {
    	setInputValue(includeCount++ == 0, value);
    }
}
