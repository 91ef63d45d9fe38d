/*
 * Groups form field components under one record name so they can be cleared, read and sliced
 * together. Each slot in fields holds a single field, a FormFieldList with one field per row, or
 * null. setFields tags every field and list element with the record name and indexes slots by
 * name. getRow and getSubset build new records over the same components, and the record's own
 * adapter forwards clear and combines isModified while holding no value itself.
 */
package com.zaltefen.fc.ix.swing.ui;

import com.zaltefen.fc.ix.lang.Record;

import java.awt.Component;
import java.util.HashMap;
import java.util.Vector;

/**
 * Group of form fields addressed together as one record.
 *
 */
public class ScreenRecord extends Component {
  /**
   * Adapter for this form field.
   */
  private FormFieldAdapter adapter =
    new FormFieldAdapter(null) {
      // A record has no single value: setting is ignored and getValue gives null, while getValues
      // returns the per-field values.
      public void setValue(Object newValue) {
      }

      public Object getValue() {
        return null;
      }

      public void clear() {
        ScreenRecord.this.clear();
      }

      public boolean isModified() {
        // True as soon as any non-null field reports a change; an empty or all-null record reports
        // false.
        int count = fields.length;
        for (int x = 0; x < count; x++) {
          if (fields[x] != null && FormFieldAdapter.getFormField(fields[x]).getAdapter().isModified()) {
            return true;
          }
        }
        return false;
      }
    };

  public FormFieldAdapter getAdapter()  { return adapter; }

  /**
   * <code>Component</code> list containing all the fields referenced.
   */
  private Component[] fields;

  private HashMap fieldMap;

  public ScreenRecord()  {
    this("");
  }

  public ScreenRecord(String name) {
    setName(name);
    fields = new Component[0];
    fieldMap = new HashMap();
  }

  public void clear() {
    int s = fields.length;

    for (int x = 0; x < s; x++) {
      if (fields[x] == null) continue;
      FormFieldAdapter.getFormField(fields[x]).getAdapter().clear();
    }
  }

  public int getCount() {
    return fields.length;
  }

  public int getRowCount() {
    // Decided by the first slot alone: a list of five fields there gives 5, a plain field or a
    // null slot gives 1, and no fields gives 0.
    if (fields.length == 0) {
      return 0;
    } else if (fields[0] instanceof FormFieldList) {
      return ((FormFieldList)fields[0]).getFieldCount();
    } else {
      return 1;
    }
  }

  public void setFields(Component... fields) {
    // The caller's array is stored as is, so later changes to it show through getFields and
    // getField.
    this.fields = fields;

    String recordName = getName();
    int len = fields.length;

    for (int i = 0; i < len; i++) {
      Component c = fields[i];
      // A row of getRow holds null where a plain field has no such row.
      if (c == null) continue;
      FormFieldAdapter.getFormField(c).getAdapter().addRecordName(recordName);
      if (c instanceof FormFieldList) {
        FormFieldList f = (FormFieldList)c;
        int len2 = f.getFieldCount();
        for (int j = 0; j < len2; j++) {
          FormFieldAdapter.getFormField(f.get(j)).getAdapter().addRecordName(recordName);
        }
      }
      String name;
      // Only the first component with a given name enters fieldMap; later ones with the same name
      // can be reached only by index.
      if (!fieldMap.containsKey(name = c.getName())) {
        fieldMap.put(name, c);
      }
    }
  }

  public Component getField(int pos) {
    return fields[pos];
  }

  public Component getField(String name) {
    return (Component)fieldMap.get(name);
   }

  public Component getField(String name, int pos) {
    int len = fields.length;
    Component f = null;
    for (int x = 0; x < len; x++) {
      // Takes the first slot whose name matches; a list returns its element at pos, a plain field
      // is returned only for pos 0, and any other case, including an unknown name, gives null.
      if (fields[x] != null && name.equals(fields[x].getName())) {
        f = fields[x];
        break;
      }
    }
    if (f instanceof FormFieldList) {
      return ((FormFieldList)f).get(pos);
    } else if (pos == 0) {
      return f;
    } else {
      return null;
    }
  }

  public Component[] getFields() {
    return fields;
  }

  public ScreenRecord getRow(int row)  {
    int len = fields.length;
    Component[] f = new Component[len];

    for (int x = 0; x < len; x++) {
      if (fields[x] instanceof FormFieldList) {
        f[x] = ((FormFieldList)fields[x]).get(row);
      } else {
        // Plain fields exist only in row 0, so later rows hold null in those slots, which keeps
        // positions aligned with this record.
        if (row == 0) {
          f[x] = fields[x];
        } else {
          f[x] = null;
        }
      }
    }
    ScreenRecord sr = new ScreenRecord("row");
    sr.setFields(f);
    return sr;
  }

  public ScreenRecord getSubset(String first, String last)  {
    int fieldNo = 0;
    ScreenRecord temp = new ScreenRecord(getName() + "_subset_" + first + "_thru_" + last);
    Vector v = new Vector(10, 10);

    try {
      // Skips to the slot named first, and if there is none the index runs off the end and the
      // catch yields an empty subset. From there every slot, nulls included, is collected up to
      // and including the one named last, or to the end if last never appears; slots a, b, c, d
      // with first b and last c give b, c.
      while (fields[fieldNo] == null || !first.equals(fields[fieldNo].getName())) {
        fieldNo++;
      }

      do {
        v.add(fields[fieldNo]);
        fieldNo++;
      } while (fields[fieldNo] == null || !last.equals(fields[fieldNo].getName()));

      v.add(fields[fieldNo]);
    } catch (ArrayIndexOutOfBoundsException e) {
      // running past the end of the field list ends the subset
    }

    temp.setFields((Component[])v.toArray(new Component[v.size()]));
    return temp;
  }

  public com.zaltefen.fc.ix.lang.Record getValues() {
    int len = fields.length;
    Object[] strings = new Object[len];
    for (int fieldNo = 0; fieldNo < len; fieldNo++) {
      // One entry per slot in the same order, with null for a null slot.
      strings[fieldNo] = fields[fieldNo] == null ? null
        : FormFieldAdapter.getFormField(fields[fieldNo]).getAdapter().getValue();
    }

    return new com.zaltefen.fc.ix.lang.Record(strings);
  }
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }
}
