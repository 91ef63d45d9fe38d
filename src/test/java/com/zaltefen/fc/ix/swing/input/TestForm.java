package com.zaltefen.fc.ix.swing.input;

import com.zaltefen.fc.ix.addon.swing.ui.grid.GridColumnModel;
import com.zaltefen.fc.ix.lang.Record;
import com.zaltefen.fc.ix.swing.ui.FieldGroup;
import com.zaltefen.fc.ix.swing.ui.Form;
import com.zaltefen.fc.ix.swing.ui.ScreenRecord;
import com.zaltefen.fc.ix.swing.ui.TextBox;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * A form of three single fields f1..f3 (record "r") and a screen array "sa" of three rows of
 * the columns c1 and c2, and a grid "grid" of the columns g1 and g2.
 */
public class TestForm extends Form {

    public TestForm() {
        super("test");
        ScreenRecord r = new ScreenRecord("r");
        r.setFields(add(field("f1")), add(field("f2")), add(field("f3")));
        addElement(r);
        ScreenRecord sa = new ScreenRecord("sa");
        sa.setFields(add(column("c1")), add(column("c2")));
        addElement(sa);
        GridColumnModel columns = new GridColumnModel();
        columns.add(field("g1"), 8, "N");
        columns.add(field("g2"), 8, "S");
        JTable grid = new JTable(null, columns);
        grid.setAutoCreateColumnsFromModel(true);
        grid.setName("grid");
        JScrollPane pane = new JScrollPane(grid);
        pane.setPreferredSize(new Dimension(200, 80));
        add(pane);
    }

    /** A program record bound to fields: a number and a text. */
    public static class Row extends Record {
        public int n;
        public String s;
    }

    static TextBox field(String name) {
        TextBox t = new TextBox();
        t.setName(name);
        t.setColumns(8);
        return t;
    }

    static FieldGroup column(String name) {
        FieldGroup g = new FieldGroup();
        g.setName(name);
        g.setFieldCount(3);
        g.add(field(name));
        return g;
    }
}
