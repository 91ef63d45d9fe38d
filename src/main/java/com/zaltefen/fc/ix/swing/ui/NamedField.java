/*
 * Treats a component as the referent when its name equals the stored field name.
 */
package com.zaltefen.fc.ix.swing.ui;

import java.awt.Component;

abstract class NamedField extends BaseFieldRef {
  String field;

  NamedField(String field) {
    super(null, -1, field, null);
    this.field = field;
  }

  public boolean isReferent(Component c) {
    return field.equals(c.getName());
  }
}
