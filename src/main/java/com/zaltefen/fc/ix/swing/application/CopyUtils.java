package com.zaltefen.fc.ix.swing.application;

import com.zaltefen.fc.ix.input.event.InputAdapter;
import com.zaltefen.fc.ix.input.event.InputEvent;
import com.zaltefen.fc.ix.swing.input.KeyHandler;
import com.zaltefen.fc.ix.swing.input.UserInput;
import com.zaltefen.fc.ix.swing.ui.FieldGroup;
import com.zaltefen.fc.ix.swing.ui.Form;
import com.zaltefen.fc.ix.ui.KeyImpl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * CopyUtils is a colection of utilities to manipulate GUI
 * components: converting a form to text and temporarily
 * enabling its fields for user interaction.
 * 
 */
public class CopyUtils {
    /** The default delimiter for the beginning of an editable field. */
    static final String DEFAULT_BEGIN_FIELD_DELIMITER = "[";
    /** The default delimiter for the end of an editable field. */
    static final String DEFAULT_END_FIELD_DELIMITER = "]";
    /** The string used to preface an editable field */
    static String beginFieldDelimiter = DEFAULT_BEGIN_FIELD_DELIMITER;
    /** The string used to terminate an editable field */
    static String endFieldDelimiter = DEFAULT_END_FIELD_DELIMITER;
    /** Indicates if any delimiters should be used or not */
    static boolean delimitersEnabled = true;
    /** The background color use for editable fields - from UIManager */
    static Color enableFieldsBackground;

    static {
        // Background for temporarily enabled fields. The enablefields.fieldsbackground setting
        // below overrides it when it is a Color.
        enableFieldsBackground = UIManager.getColor("TextField.inactiveBackground");
        // check for srceen delimiter.
        Object o = UIManager.get("screencopy.usefielddelimiters");
        // Only a Boolean value is honored. Any other type leaves delimiters enabled.
        if (o != null && o instanceof Boolean) {
            delimitersEnabled = ((Boolean) o).booleanValue();
        }

        o = UIManager.get("screencopy.fielddelimiters");
        if (o != null && o instanceof String) {
            String delimiters = (String) o;
            // The value must contain a comma: text before the first comma opens a field and the
            // rest closes it. For example, "<,>" gives "<" and ">". Without a comma, substring(0,
            // -1) throws during class initialization.
            beginFieldDelimiter = delimiters.substring(0, delimiters.indexOf(','));
            endFieldDelimiter =
                delimiters.substring(delimiters.indexOf(',') + 1, delimiters.length());
        }
        o = UIManager.get("enablefields.fieldsbackground");
        if (o != null && o instanceof Color) {
            enableFieldsBackground = (Color) o;
        }
    }

    /** Compares individual rows of a form */
    static Comparator rowComparator = new Comparator() {
        // Orders row keys in ascending grid row.
        public int compare(final Object o1, final Object o2) {
            return ((Integer) o1).compareTo(((Integer) o2));
        }

        public boolean equals(Object obj) {
            return true;
        }
    };

    /** Compares individual columns of each row on a form */
    static Comparator columnComparator = new Comparator() {
        public int compare(final Object o1, final Object o2) {
            // Orders components of one row by absolute grid column.
            return (((ComponentData) o1).getX() - ((ComponentData) o2).getX());
        }

        public boolean equals(Object obj) {
            return true;
        }
    };

    /**
     * Sorts all the components in a <code>Container</code> by grid row.
     * 
     * @param container  the <code>Container</code> to sort
     * 
     * @return a <code>HashMap</code> whose keys are the row indexes and
     * whose values are <code>Vector</code>s of <code>ComponentData</code>
     */
    public static HashMap sortComponentsByRow(final Container container) {
        HashMap componentsMap = new HashMap();
        // Top-level components start at offset 0,0. Nested field groups add their own row offset.
        sortComponentsByRow(container, 0, 0, componentsMap);
        return componentsMap;
    }

    /**
     * Adds a <code>Component</code> to the list of sorted components.
     * 
     * @param c the <code>Componenet</code> to add.
     * @param constraints  the <code>GridBagConstraints</code> for the component.
     * @param offsetX  horizontal offset, used in nested layouts
     * @param offsetY  vertical offset, used in nexted layouts
     * @param componentsMap  the <code>HashMap</code> that maps rows to <code>Vector</code>s
     *                       of <code>ComponentData</code> contained in those rows.
     */
    protected static void addComponentToMap(Component c,
        GridBagConstraints constraints,
        int offsetX,
        int offsetY,
        HashMap componentsMap) {
        // The row key is absolute: gridy plus the enclosing offset. Components of one row collect
        // in one Vector in insertion order, and their column order is fixed later in formToText.
        Integer row = new Integer(constraints.gridy + offsetY);
        Vector componentsInLine = (Vector) componentsMap.get(row);
        if (componentsInLine == null) {
            componentsMap.put(row, componentsInLine = new Vector());
        }
        ComponentData cd =
            new ComponentData(constraints.gridx + offsetX,
                constraints.gridy + offsetY,
                constraints.gridwidth,
                c);
        componentsInLine.add(cd);
    }

    /**
     * Helper method to insert components by row. Called by
     * <code>sortComponentsByRow(Container c)</code> to collect
     * the text components and labels of a container.
     * 
     * @param container  the <code>Container</code> to sort
     * @param offsetX  horizontal offset, used in nested layouts
     * @param offsetY  vertical offset, used in nested layouts
     * @param componentsMap  the <code>HashMap</code> that maps rows to <code>
     *                       Vector</code>s of <code>ComponentData</code>
     *                       contained in those rows.
     */
    protected static void sortComponentsByRow(Container container,
        int offsetX,
        int offsetY,
        HashMap componentsMap) {
        // Containers not laid out by GridBagLayout contribute nothing. This includes the form
        // itself.
        if (!(container.getLayout() instanceof GridBagLayout))
            return;

        Component[] c = container.getComponents();
        GridBagLayout layout = (GridBagLayout) container.getLayout();
        for (int i = 0; i < c.length; i++) {
            GridBagConstraints constraints = layout.getConstraints(c[i]);
            //if the component is a text component or a visible label
            if ((c[i] instanceof JTextComponent)
                || ((c[i] instanceof JLabel) && c[i].isVisible())) {
                // Text components are taken even when hidden, while labels are taken only when
                // visible.
                addComponentToMap(c[i], constraints, offsetX, offsetY, componentsMap);
            }
            // if the component is a field group, treat it as a block of rows
            else if (c[i] instanceof FieldGroup) {
                FieldGroup fg = (FieldGroup) c[i];
                // Each field of the group reuses the group's constraints, shifted down one row per
                // field. A group at gridy 3 with two fields fills rows 3 and 4 at the group's
                // gridx and gridwidth.
                for (int row = 0; row < fg.getFieldCount(); row++) {
                    addComponentToMap(fg.getComponent(row),
                        constraints,
                        offsetX,
                        offsetY + row,
                        componentsMap);
                }
            }
            // if the component is a scroll pane, treat is as a text area
            else if (c[i] instanceof JScrollPane) {
                // The scroll pane's view takes the pane's grid position. printRow only writes it
                // when it is a text component or a label.
                addComponentToMap(((JScrollPane) c[i]).getViewport().getView(),
                    constraints,
                    offsetX,
                    offsetY,
                    componentsMap);
            }
        }
    }

    /**
     * Converts a form into a text representation.
     * 
     * @param form  the <code>Form</code> to convert
     * 
     * @return a <code>String</code> representation of the form
     */
    public static String formToText(Form form) {
        StringBuffer output = new StringBuffer();

        if (form != null) {
            // create the hash map
            HashMap rowsMap = sortComponentsByRow(form);

            // sort the hash map by row index
            Integer[] rows = (Integer[]) (rowsMap.keySet().toArray(new Integer[0]));
            // HashMap iteration order is undefined, so rows are sorted before output.
            Arrays.sort(rows, rowComparator);

            // -1 means no row has been written yet, so the first row gets no leading newlines.
            int lastRow = -1;
            int currentRow = -1;

            for (int i = 0; i < rows.length; i++) {
                Integer row = rows[i];
                Vector line = (Vector) rowsMap.get(row);
                ComponentData[] components = (ComponentData[]) (line.toArray(new ComponentData[0]));

                // sort the row by column index
                Arrays.sort(components, columnComparator);
                currentRow = row.intValue();

                // fill in newline characters if necessary
                for (int j = 0; j < (currentRow - lastRow) && lastRow != -1; j++) {
                    output.append('\n');
                }
                // write the line
                printRow(components, output);
                lastRow = currentRow;
            }
        }

        return output.toString();
    }

    /**
     * Helper. Prints out the sorted array by column index.
     * 
     * @param components  a <code>ComponentData[]</code> containing all
     *                    the <code>Components</code> sorted by X (horizontal offset)
     * @param output  a <code>StringBuffer</code> to hold the ouput data
     */
    protected static void printRow(ComponentData[] components, StringBuffer output) {
        // Grid x and written character count share one scale here. A 4-character label at x 0
        // leaves lastX at 4, and a field at x 6 is then preceded by 6 - 4 - 1 = 1 space. A
        // negative gap writes no spaces.
        int currentX = 0;
        int lastX = 0;
        int displayWidth = 0;
        for (int i = 0; i < components.length; i++) {
            currentX = components[i].getX();

            // Components that are neither text components nor labels write nothing.
            if ((components[i].getComponent()) instanceof JTextComponent) {
                writeSpaces(displayWidth = currentX - lastX - 1, output);
                displayWidth +=
                    writeField((JTextComponent) components[i].getComponent(),
                        components[i].getWidth(),
                        output);
            }
            else if ((components[i].getComponent()) instanceof JLabel) {
                writeSpaces(displayWidth = (currentX - lastX), output);
                displayWidth += writeLabel((JLabel) components[i].getComponent(), output);
            }

            lastX += displayWidth;
        }
    }

    /**
     * Helper method. Prints out a <code>JTextComponent</code>, either a
     * <code>JTextField</code> or a <code>JTextArea</code>.
     * 
     * @param field  the <code>JTextComponent</code> to write
     * @param width  the width of the text component (defined in a GridBagLayout)
     * @param output  the <code>StringBuffer</code> being written to
     * 
     * @return the offset from the previous text component
     */
    protected static int writeField(JTextComponent field, int width, StringBuffer output) {
        // read the form data

        if (delimitersEnabled) {
            output.append(beginFieldDelimiter);
        }
        output.append(field.getText());
        // Text is padded to the grid width but never truncated. "ab" with width 5 writes "ab" plus
        // three spaces, and longer text writes no padding.
        writeSpaces(width - field.getText().length(), output);

        if (delimitersEnabled) {
            output.append(endFieldDelimiter);
        }
        // The two extra characters are counted only when delimiters are written.
        return delimitersEnabled ? width + 2 : width;
    }

    /**
     * Helper method. Prints out a <code>JLabel</code>.
     * 
     * @param label  the <code>JLabel</code> to write
     * @param output  the <code>StringBuffer</code> being written to
     * 
     * @return the offset from the previous text component
     */
    protected static int writeLabel(JLabel label, StringBuffer output) {
        // read the label text
        output.append(label.getText());
        return label.getText().length();
    }

    /**
     * Helper method. Writes out a number of spaces, called between
     * the edges of text components.
     * 
     * @param spaces  the number of spaces to write
     * @param output  the <code>StringBuffer</code> being written to
     */
    protected static void writeSpaces(int spaces, StringBuffer output) {
        // Zero or negative counts write nothing.
        for (int i = 0; i < spaces; i++) {
            output.append(" ");
        }
    }

    /**
     * Temporarily enables the text fields of the current form (read-only)
     * while waiting for user input ended by the enable-fields key, then
     * restores their previous state.
     * 
     * @param wm  the <code>WindowManager</code> holding the current form
     */
    public static void enableFields(final WindowManager wm) {
        // Nothing happens when the current window has no form.
        if (wm.getCurrentWindow().getCurrentForm() != null) {
            final Vector fields = getTextFields((Container) wm.getCurrentWindow().getCurrentForm());
            final HashMap enableState = new HashMap();
            final HashMap editableState = new HashMap();
            final HashMap colorState = new HashMap();
            final HashMap cursorTypeState = new HashMap();
            WindowAdapter focusRestorer = null;
            // When the parent window regains focus during the wait, focus is put back on the first
            // field, if the form holds one.
            focusRestorer = new WindowAdapter() {
                public void windowGainedFocus(WindowEvent e) {
                    if (!fields.isEmpty()) {
                        ((JComponent) fields.get(0)).requestFocus();
                    }
                }
            };
            wm.getParentWindow().addWindowFocusListener(focusRestorer);
            // The accept key is saved as a KeyStroke and replaced by the enable-fields key, so
            // that key ends this input. It is restored once start returns.
            KeyStroke acceptKey = wm.getAcceptKey().getKeyStroke();
            wm.setAcceptKey(wm.getEnableFieldsKey());
            UserInput input = new UserInput(wm) {
                protected void loadDefaultKeyboardBindings(final KeyHandler.KeyboardMap map,
                    final List defaultKeys) {
                    super.loadDefaultKeyboardBindings(map, defaultKeys);
                    // The enable-fields key is removed from this input's default keys and keyboard
                    // map, leaving it only as the accept key set above.
                    defaultKeys.remove(wm.getEnableFieldsKey());
                    map.remove(wm.getEnableFieldsKey());
                }
            };
            input.addInputListener(new InputAdapter() {
                public void beforeInput(InputEvent e) {
                    // All states are saved before any field is changed, so afterInput can restore
                    // each field's enabled, editable, background and cursor type.
                    for (int i = 0; i < fields.size(); i++) {
                        JTextComponent field = (JTextComponent) fields.get(i);
                        enableState.put(field, new Boolean(field.isEnabled()));
                        editableState.put(field, new Boolean(field.isEditable()));
                        colorState.put(field, field.getBackground());
                        cursorTypeState.put(field, new Integer(field.getCursor().getType()));
                    }
                    for (int i = 0; i < fields.size(); i++) {
                        JTextComponent field = (JTextComponent) fields.get(i);
                        // Enabled but not editable: the fields can take focus and show selections,
                        // but their text cannot change.
                        field.setEnabled(true);
                        field.setEditable(false);
                        field.setBackground(enableFieldsBackground);
                        field.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
                    }
                    if (!fields.isEmpty()) {
                        ((javax.swing.text.JTextComponent) fields.get(0)).requestFocus();
                    }
                }

                public void afterInput(InputEvent e) {
                    for (int i = 0; i < fields.size(); i++) {
                        javax.swing.text.JTextComponent field =
                            (javax.swing.text.JTextComponent) fields.get(i);
                        // Relies on beforeInput having filled the maps. A field missing from them
                        // makes get return null and the unboxing throw.
                        field.setEnabled(((Boolean) enableState.get(field)).booleanValue());
                        field.setEditable(((Boolean) editableState.get(field)).booleanValue());
                        field.setBackground((Color) colorState.get(field));
                        field.setCursor(Cursor.getPredefinedCursor(((Integer) cursorTypeState.get(field)).intValue()));
                    }
                }
            });
            input.start();
            wm.setAcceptKey((KeyImpl.getKey(acceptKey)));
            // The focus listener is removed after the accept key is restored, so it only acts
            // while this input runs.
            wm.getParentWindow().removeWindowFocusListener(focusRestorer);
        }
    }

    /**
     * Recursive method to return a collection of <code>JTextField</code>
     * and <code>JTextArea</code> components in a container.
     * 
     * @param container  the <code>Container</code> to check for
     *                           <code>JTextField</code> and <code>JTextArea</code>.
     * 
     * @return a <code>Vector</code> of all <code>JTextComponent</code>s contained
     *                           in the container.
     */
    public static Vector getTextFields(final Container container) {
        // Depth-first in component order. Hidden components and everything inside them are
        // skipped, and labels are never descended into.
        Vector fields = new Vector();
        Component[] c = container.getComponents();
        for (int i = 0; i < c.length; i++) {
            if (c[i].isVisible()) {
                if (c[i] instanceof JTextComponent) {
                    fields.add(c[i]);
                }
                else if (c[i] instanceof FieldGroup) {
                    fields.addAll(getTextFields((Container) (c[i])));
                }
                else if (c[i] instanceof JLabel) {
                    // labels are not searched
                }
                else if (c[i] instanceof Container) {
                    fields.addAll(getTextFields((Container) (c[i])));
                }
            }
        }
        return fields;
    }

}
