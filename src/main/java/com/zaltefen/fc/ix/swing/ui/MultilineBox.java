/*
 * Multi-line, word-wrapping text area used as a form field, whose field settings live in a
 * TextFieldAdapter that most setters here just forward to. Every edit passes through a custom
 * document that applies the adapter's shift state, overwrite mode and length limit, and marks the
 * adapter modified. Key bindings come from an input map and an action map that are each built
 * once, cached in UIManager and attached as parents in updateUI, so the action names in
 * multilineBoxMappings resolve through the action map built next to it.
 */
package com.zaltefen.fc.ix.swing.ui;

import com.zaltefen.fc.ix.lang.I4GLType;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

/**
 * Input field for editing large blocks of multi-line text.
 *
 */
public class MultilineBox extends JTextArea implements FormField {
  /**
   * Adapter for this form field.
   */
  protected TextFieldAdapter adapter = new TextFieldAdapter(this);

  public MultilineBox() {
    setWrapStyleWord(true)     ;
    setLineWrap(true)          ;
    // The field starts capped at 65536 characters; setLength can change this later because the
    // document reads the limit again on each insert, and a negative limit means no cap.
    adapter.setLength(65536)   ;
    // Replaces the text area's own model so typed and programmatic edits alike go through the
    // overrides below.
    setDocument(
      new DefaultStyledDocument()  {
        public void remove(int offs, int len) throws BadLocationException {
          // Removals made by insertString for overwrite and truncation come through here too and
          // also mark the field modified.
          adapter.setModified(true);
          super.remove(offs, len);
        }

        public void insertString(int offs, String str, AttributeSet a)
          throws BadLocationException {

          // 1001 = upshift, 1002 = downshift
          switch (adapter.getShiftState()) {
            // Case conversion happens before any length check, so the limit counts the converted
            // text, which String.toUpperCase can make longer than the typed text; other shift
            // states leave str as given.
            case TextFieldAdapter.UPSHIFT:
              str = str.toUpperCase();
              break;

            case TextFieldAdapter.DOWNSHIFT:
              str = str.toLowerCase();
              break;
          }

          // Set even when the insert is dropped below because offs is at or past the limit.
          adapter.setModified(true);
          int limit = adapter.getLength();

          // Inserting is allowed only with no limit or when it starts before the limit; with limit
          // 10, an insert at offs 10 is discarded, while "abcd" at offs 8 of an 8-character text
          // is inserted and then trimmed.
          if (limit < 0 || offs < limit) {
            int len = getLength();
            // Overwrite replaces exactly one character at offs, whatever the length of str, and
            // only when a character exists there; a newline is inserted without replacing
            // anything, so Enter in overwrite mode starts a line instead of eating a character.
            if (offs < len && adapter.isOverwrite() && !str.equals("\n")) {
              remove(offs, 1);
            }
            super.insertString(offs, str, a);
            len = getLength();
            // Cuts off whatever spilled past the limit; in the example the text grows to 12, so
            // remove(10, 2) keeps only "ab" of "abcd".
            if (limit >= 0 && len > limit) {
              remove(limit, len - limit);
            }
          }
        }
      }
    );
    setBorder(null);
  }

  public void updateUI() {
    // Runs first because it reinstalls the UI delegate, whose maps and keymap the following lines
    // extend.
    super.updateUI();
    // Optional look-and-feel key; when it is absent the font set by the UI delegate stays.
    Font f = UIManager.getFont("MultilineBox.font");
    if (f != null) {
      setFont(f);
    }
    // The shared map becomes the parent, so bindings put directly on this component's focused
    // input map still take precedence over it.
    getInputMap(JComponent.WHEN_FOCUSED).setParent(getMultilineBoxInputMap());
    getActionMap().setParent(getMultilineBoxActionMap());

    setKeymap(getKeymap("default"));
  }

  protected InputMap getMultilineBoxInputMap() {
    // Passing null builds the cached map from multilineBoxMappings alone, copying no earlier
    // bindings.
    return getDefaultMultilineBoxInputMap(null);
  }

  protected ActionMap getMultilineBoxActionMap() {
    // The action map's current parent is offered as the base to copy, which matters only before a
    // map is cached; getKeymap() must return non-null here.
    ActionMap am = getActionMap();
    return getDefaultMultilineBoxActionMap(
      am != null ? am.getParent() : null,
      getKeymap().getDefaultAction()
    );
  }

  public FormFieldAdapter getAdapter() {
    return adapter;
  }

  public Component getComponent()  {
    return this;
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

  /**
   * A single value is registered as a range whose first and last ends are the same value.
   */
  public void include(I4GLType value) {
    adapter.include(value, value);
  }

  public void include(String value) {
    adapter.include(value, value);
  }

  public void include(I4GLType firstValue, I4GLType lastValue) {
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
  }

  public void setNotNull(boolean isNotNull) {
    adapter.setNotNull(isNotNull);
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }

  /**
   * Builds the shared action map on first use and returns the cached one afterwards, ignoring old
   * and defaultAction then; synchronized so two first callers cannot each build and store a map.
   * The custom actions are put after the copy, so they replace any entries of the same name taken
   * from old.
   */
  protected static synchronized ActionMap getDefaultMultilineBoxActionMap(ActionMap old, Action defaultAction) {
    ActionMap am = (ActionMap)UIManager.get("MultilineBox.actionMap");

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

      UIManager.put("MultilineBox.actionMap", am);
    }

    return am;
  }

  /**
   * Flat table of pairs: each even index holds a keystroke description and the following odd index
   * the action name bound to it, so the length must stay even. The toggle-overwrite and i4gl-
   * names match actions added in getDefaultMultilineBoxActionMap; ctrl A toggles overwrite, and
   * select-all is on shift ctrl A.
   */
  static String[] multilineBoxMappings = {
          "ctrl INSERT"                     , "copy-to-clipboard"                ,
          "shift INSERT"                    , "paste-from-clipboard"             ,
          "shift DELETE"                    , "cut-to-clipboard"                 ,
          "shift LEFT"                      , "selection-backward"               ,
          "shift KP_LEFT"                   , "selection-backward"               ,
          "shift RIGHT"                     , "selection-forward"                ,
          "shift KP_RIGHT"                  , "selection-forward"                ,
          "ctrl LEFT"                       , "caret-previous-word"              ,
          "ctrl KP_LEFT"                    , "caret-previous-word"              ,
          "ctrl RIGHT"                      , "caret-next-word"                  ,
          "ctrl KP_RIGHT"                   , "caret-next-word"                  ,
          "ctrl shift LEFT"                 , "selection-previous-word"          ,
          "ctrl shift KP_LEFT"              , "selection-previous-word"          ,
          "ctrl shift RIGHT"                , "selection-next-word"              ,
          "ctrl shift KP_RIGHT"             , "selection-next-word"              ,
          "shift ctrl A"                    , "select-all"                       ,
          "HOME"                            , "caret-begin-line"                 ,
          "END"                             , "caret-end-line"                   ,
          "shift HOME"                      , "selection-begin-line"             ,
          "shift END"                       , "selection-end-line"               ,
          "UP"                              , "caret-up"                         ,
          "KP_UP"                           , "caret-up"                         ,
          "DOWN"                            , "caret-down"                       ,
          "KP_DOWN"                         , "caret-down"                       ,
          "PAGE_UP"                         , "page-up"                          ,
          "PAGE_DOWN"                       , "page-down"                        ,
          "INSERT"                          , "toggle-overwrite"                 ,
          "ctrl A"                          , "toggle-overwrite"                 ,
          "shift PAGE_UP"                   , "selection-page-up"                ,
          "shift PAGE_DOWN"                 , "selection-page-down"              ,
          "ctrl shift PAGE_UP"              , "selection-page-left"              ,
          "ctrl shift PAGE_DOWN"            , "selection-page-right"             ,
          "shift UP"                        , "selection-up"                     ,
          "shift KP_UP"                     , "selection-up"                     ,
          "shift DOWN"                      , "selection-down"                   ,
          "shift KP_DOWN"                   , "selection-down"                   ,
          "ctrl ENTER"                      , "insert-break"                     ,
          "BACK_SPACE"                      , "i4gl-backspace"                   ,
          "DELETE"                          , "delete-next"                      ,
          "ctrl X"                          , "delete-next"                      ,
          "LEFT"                            , "caret-backward"                   ,
          "KP_LEFT"                         , "caret-backward"                   ,
          "ctrl H"                          , "i4gl-move-left"                   ,
          "RIGHT"                           , "caret-forward"                    ,
          "KP_RIGHT"                        , "caret-forward"                    ,
          "ctrl L"                          , "i4gl-move-right"                  ,
          "ctrl TAB"                        , "insert-tab"                       ,
          "ctrl shift BACK_SLASH"           , "unselect"                         ,
          "ctrl HOME"                       , "caret-begin"                      ,
          "ctrl END"                        , "caret-end"                        ,
          "ctrl shift HOME"                 , "selection-begin"                  ,
          "ctrl shift END"                  , "selection-end"                    ,
          "ctrl D"                          , "i4gl-delete-to-end-of-field"      ,
          "ctrl alt T"                      , "next-link-action"                 ,
          "ctrl alt shift T"                , "previous-link-action"             ,
          "ctrl SPACE"                      , "activate-link-action"             ,
          "control shift O"                 , "toggle-componentOrientation"      ,
  };

  /**
   * Same build-once pattern as the action map, cached under MultilineBox.focusInputMap; bindings
   * from old are copied first and the table is loaded after them.
   */
  protected static synchronized InputMap getDefaultMultilineBoxInputMap(InputMap old) {
    InputMap im = (InputMap)UIManager.get("MultilineBox.focusInputMap");

    if (im == null) {
      im = new InputMap();
      if (old != null) {
        ActionKit.copyMap(im, old);
      }
      ActionKit.loadInputMap(im, multilineBoxMappings);

      UIManager.put("MultilineBox.focusInputMap", im);
    }

    return im;
  }
}
