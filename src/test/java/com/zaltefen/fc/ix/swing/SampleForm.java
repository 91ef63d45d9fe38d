/*
 * Builds a test form on a GridBagLayout character grid, where each label spans as many columns as
 * its text has characters. Each field is named, given a value type through its adapter and placed
 * at a column, row and width. The fields are text, masked, password, combo, check, date and
 * multi-line boxes, and the multi-line box is three rows tall. A three-row field group "item" sits
 * under the "title" field, and the record "rec" joins the two, so both must exist before the
 * record is built. The preferred size is computed last, from the finished layout.
 */
package com.zaltefen.fc.ix.swing;

import com.zaltefen.fc.ix.addon.swing.ui.CheckBox;
import com.zaltefen.fc.ix.addon.swing.ui.ComboBox;
import com.zaltefen.fc.ix.addon.swing.ui.DateBox;
import com.zaltefen.fc.ix.lang.Char;
import com.zaltefen.fc.ix.lang.Date;
import com.zaltefen.fc.ix.lang.blob.Clob;
import com.zaltefen.fc.ix.swing.ui.FieldGroup;
import com.zaltefen.fc.ix.swing.ui.Form;
import com.zaltefen.fc.ix.swing.ui.FormField;
import com.zaltefen.fc.ix.swing.ui.GridBagLayoutHelper;
import com.zaltefen.fc.ix.swing.ui.MaskedTextBox;
import com.zaltefen.fc.ix.swing.ui.MultilineBox;
import com.zaltefen.fc.ix.swing.ui.PasswordBox;
import com.zaltefen.fc.ix.swing.ui.ScreenRecord;
import com.zaltefen.fc.ix.swing.ui.TextBox;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;

/**
 * A form as the translator writes one: labels and named fields on a character grid, and a screen
 * record "rec" that joins a plain field with a column of three rows.
 */
public class SampleForm extends Form {
    public SampleForm() {
        super("sample");
        setLayout(new GridBagLayout());
        label("Name:", 0, 0);
        // The name field starts at column 6, leaving one free cell after "Name:" (columns 0 to 4),
        // and is 10 wide to match its Char(10).
        field(new TextBox(), "name", new Char(10), 6, 0, 10);
        label("Code:", 0, 1);
        MaskedTextBox code = new MaskedTextBox();
        // Displaying "1234" to this field reads back as "12-34".
        code.setMask("##-##");
        field(code, "code", new Char(5), 6, 1, 5);
        label("Secret:", 0, 2);
        // "Secret:" spans columns 0 to 6, so this field starts at 8 rather than 6.
        field(new PasswordBox(), "secret", new Char(8), 8, 2, 8);
        label("Kind:", 0, 3);
        ComboBox kind = new ComboBox();
        // The value is the code ("A" or "B"), and the second argument is its text; displaying "B"
        // reads back "B".
        kind.addItem("A", "Alpha");
        kind.addItem("B", "Beta");
        field(kind, "kind", new Char(1), 6, 3, 8);
        CheckBox flag = new CheckBox();
        flag.include("Y");
        flag.include("N");
        // The check box shares row 3 with the kind box, which spans columns 6 to 13, and starts
        // clear of it at 20.
        field(flag, "flag", new Char(1), 20, 3, 3);
        label("Day:", 0, 4);
        field(new DateBox(), "day", new Date(), 6, 4, 12);
        // The notes field has no label and gets height 3 from field(), so it takes rows 5 to 7,
        // which is why the next label is on row 8.
        field(new MultilineBox(), "notes", new Clob(), 0, 5, 30);
        label("Title:", 0, 8);
        // Only the component is kept, because the record below joins components.
        Component title = field(new TextBox(), "title", new Char(10), 7, 8, 10).getComponent();
        FieldGroup items = new FieldGroup();
        items.setName("item");
        items.setFieldCount(3);
        TextBox item = new TextBox();
        // This box does not go through field(), so its name and type are set here by hand.
        item.setName("item");
        item.getAdapter().setType(new Char(10));
        items.add(item);
        // The group spans column 7 and rows 9 to 11, directly under title at column 7 on row 8.
        add(items, new GridBagConstraints(7, 9, 10, 3, 0.0, 0.0, GridBagConstraints.WEST,
                                          GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        ScreenRecord rec = new ScreenRecord("rec");
        // The order sets record order: displaying {"Head", "first"} to rec puts "Head" in title
        // and "first" in the first item row.
        rec.setFields(title, items);
        addElement(rec);
        // This runs after the last add, so the size covers every component.
        setPreferredSize(GridBagLayoutHelper.computeSize((GridBagLayout)getLayout(), this, 40, 12));
    }

    private void label(String text, int x, int y) {
        JLabel l = new JLabel(text);
        // Width is text.length(), so "Name:" takes 5 cells, and NONE keeps the label at its own
        // size.
        add(l, new GridBagConstraints(x, y, text.length(), 1, 0.0, 0.0, GridBagConstraints.WEST,
                                      GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Returns the field so a caller can take its component, as the title line does.
     */
    private FormField field(FormField f, String name, Object type, int x, int y, int width) {
        f.setName(name);
        f.getAdapter().setType(type);
        // A MultilineBox gets three grid rows, and every other field gets one.
        int height = f instanceof MultilineBox ? 3 : 1;
        add(f.getComponent(), new GridBagConstraints(x, y, width, height, 0.0, 0.0,
                                                     GridBagConstraints.WEST, GridBagConstraints.BOTH,
                                                     new Insets(0, 0, 0, 0), 0, 0));
        return f;
    }
}
