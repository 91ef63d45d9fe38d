/*
 * Single-line masked input field for forms, whose settings live in an inner PasswordBoxAdapter
 * that the setters forward to. The document from createDefaultModel applies shift state, overwrite
 * and the length limit on each edit, marks the field modified, and moves focus to the next
 * component when auto-next is on and the caret reaches the limit. setText suspends auto-next so
 * programmatic changes do not move focus. Key bindings reuse TextBox.textBoxMappings and are
 * cached in UIManager under PasswordBox keys, then attached as parents in updateUI.
 */
package com.zaltefen.fc.ix.swing.ui;

import com.zaltefen.fc.ix.lang.I4GLType;
import com.zaltefen.fc.ix.lang.Str;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.FocusManager;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Input field for entering text that is to be secured.
 *
 */
public class PasswordBox extends JPasswordField implements FormField {
  /**
   * Adapter for this form field.
   */
  PasswordBoxAdapter adapter = new PasswordBoxAdapter(this);

  /**
   * Takes its value from the component's password characters rather than from stored text, turning
   * them into a String and passing it through Str.rTrim.
   */
  class PasswordBoxAdapter extends TextBoxAdapter {
    public PasswordBoxAdapter(JTextField c) {
      super(c);
    }

    public Object getValue() {
      return Str.rTrim(String.valueOf(PasswordBox.this.getPassword()));
    }
  }

  public FormFieldAdapter getAdapter() {
    return adapter;
  }

  public Component getComponent()  {
    return this;
  }

  public void updateUI() {
    super.updateUI();
    getInputMap(JComponent.WHEN_FOCUSED).setParent(getPasswordBoxInputMap());
    getActionMap().setParent(getPasswordBoxActionMap());

    setKeymap(getKeymap("default"));
  }

  public void setText(String text) {
    // Saves and restores the caller's auto-next setting so the document edits setText performs
    // cannot trigger the focus move in insertString, for example when loading a value exactly as
    // long as the limit.
    boolean currentAutonext = adapter.isAutoNext();
    adapter.setAutoNext(false); // turn off autonext
    super.setText(text);
    adapter.setAutoNext(currentAutonext); // restore to original state
  }

  /**
   * Method for creating a default model.
   * @return New document.
   */
  protected Document createDefaultModel() {
    // createDefaultModel runs inside the superclass constructor, before the adapter field is
    // assigned; the document dereferences adapter only when an edit happens, which is after
    // construction.
    return
      new PlainDocument() {
        public void remove(int offs, int len) throws BadLocationException {
          adapter.setModified(true);
          super.remove(offs, len);
        }

        public void insertString(int offs, String str, AttributeSet a)
          throws BadLocationException {

          // 1001 = upshift, 1002 = downshift
          switch (adapter.getShiftState()) {
            case TextFieldAdapter.UPSHIFT:
              str = str.toUpperCase();
              break;

            case TextFieldAdapter.DOWNSHIFT:
              str = str.toLowerCase();
              break;
          }

          adapter.setModified(true);
          int limit = adapter.getLength();

          if (limit < 0 || offs < limit) {
            int len = getLength();
            // Here overwrite also replaces a character when str is a newline.
            if (offs < len && adapter.isOverwrite()) {
              remove(offs, 1);
            }
            super.insertString(offs, str, a);
            len = getLength();
            if (limit >= 0 && len > limit) {
              remove(limit, len - limit);
            }
          }
          // Checked even when the insert was dropped; with limit 4, typing the fourth character at
          // offs 3 leaves the caret at 4, equal to the limit, so focus advances, and with a
          // negative limit focus never advances here.
          if (adapter.isAutoNext() && limit >= 0 && getCaretPosition() == limit) {
            FocusManager.getCurrentManager().focusNextComponent(PasswordBox.this);
          }
        }
      };
  }

  protected ActionMap getPasswordBoxActionMap() {
    ActionMap am = getActionMap();
    return getDefaultPasswordBoxActionMap(
      am != null ? am.getParent() : null,
      getKeymap().getDefaultAction()
    );
  }

  protected InputMap getPasswordBoxInputMap() {
    // Passing null builds the cached map from TextBox.textBoxMappings with nothing copied.
    return getDefaultPasswordBoxInputMap(null);
  }

  public void setAutoNext(boolean isAutoNext) {
    adapter.setAutoNext(isAutoNext);
  }

  public void setType(Object newType) {
    adapter.setType(newType);
  }

  public void setDefaultValue(String newDefaultValue) {
    adapter.setDefaultValue(newDefaultValue);
  }

  public void setDefaultValue(int defaultValueCode) {
    adapter.setDefaultValue(defaultValueCode);
  }

  public void setShiftState(int newShiftState) {
    adapter.setShiftState(newShiftState);
  }

  public void setDisplayFormat(String newFormat) {
    adapter.setDisplayFormat(newFormat);
  }

  public void include(I4GLType value) {
    adapter.include(value, value);
  }

  public void include(I4GLType firstValue, I4GLType lastValue) {
    adapter.include(firstValue, lastValue);
  }

  public void include(String value) {
    adapter.include(value, value);
  }

  public void include(String firstValue, String lastValue) {
    adapter.include(firstValue, lastValue);
  }

  public void include(int value) {
    adapter.include(value, value);
  }

  public void include(int firstValue, int lastValue) {
    adapter.include(firstValue, lastValue);
  }

  public void include(double value) {
    adapter.include(value, value);
  }

  public void include(double firstValue, double lastValue) {
    adapter.include(firstValue, lastValue);
  }

  public void setNoEntry(boolean isNoEntry) {
    adapter.setNoEntry(isNoEntry);
  }

  public void setRequired(boolean isRequired) {
    adapter.setRequired(isRequired);
  }

  public void setLength(int len) {
    adapter.setLength(len);
    // Keeps the visible width in step with the limit, so setLength(8) allows eight characters and
    // sets eight columns.
    setColumns(len);
  }

  public void setNotNull(boolean isNotNull) {
    adapter.setNotNull(isNotNull);
  }

  public Object clone() {
    // Builds a new instance instead of calling super.clone, so the copy gets its own document and
    // key maps; the adapter is cloned with the new box as its owner, and then
    // TextBox.copyProperties copies from this box onto the copy.
    PasswordBox temp =  new PasswordBox();
    temp.adapter = (PasswordBoxAdapter)((PasswordBoxAdapter)getAdapter()).clone(temp);
    TextBox.copyProperties(temp, this);
    return temp;
  }

  /**
   * Built once and cached under PasswordBox.actionMap, apart from the MultilineBox cache, so the
   * old and defaultAction arguments of later calls are ignored.
   */
  static synchronized ActionMap getDefaultPasswordBoxActionMap(ActionMap old, Action defaultAction) {
    ActionMap am = (ActionMap)UIManager.get("PasswordBox.actionMap");
    if (am == null) {
      am = new ActionMap();
      if (old != null) {
        ActionKit.copyMap(am, old, defaultAction);
      }
      am.put("toggle-overwrite", ActionKit.toggleOverwrite);
      am.put("i4gl-delete-to-end-of-field", ActionKit.deleteToEndOfField);
      am.put("i4gl-move-right", ActionKit.moveRight);
      am.put("i4gl-move-left", ActionKit.moveLeft);
      am.put("i4gl-backspace", ActionKit.backspace);

      UIManager.put("PasswordBox.actionMap", am);
    }
    return am;
  }

  static synchronized InputMap getDefaultPasswordBoxInputMap(InputMap old) {
    InputMap im = (InputMap)UIManager.get("PasswordBox.focusInputMap");

    if (im == null) {
      im = new InputMap();
      if (old != null) {
        ActionKit.copyMap(im, old);
      }
      // Shares the keystroke table with TextBox but is cached under its own key.
      ActionKit.loadInputMap(im, TextBox.textBoxMappings);

      UIManager.put("PasswordBox.focusInputMap", im);
    }

    return im;
  }
}
