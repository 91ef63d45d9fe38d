/*
 * TextBox is a JTextField whose document applies the field rules kept in its TextBoxAdapter on
 * every edit: case shifting, overwrite mode, a length limit and auto-next focus. updateUI hooks
 * the component into key and action maps that all TextBox instances share. Those maps are built
 * once and cached in UIManager under the "TextBox.focusInputMap" and "TextBox.actionMap" keys. The
 * FormField setters pass through to the adapter. clone builds a fresh TextBox, copies a set of
 * Swing properties onto it, then clones the adapter and rebinds the copy to the new box.
 */
package com.zaltefen.fc.ix.swing.ui;

import com.zaltefen.fc.ix.lang.I4GLType;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.FocusManager;
import javax.swing.InputMap;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * The <code>TextBox</code> class extends the <code>javax.swing.JTextField</code> class to support the Form Framework.
 *
 * @see FormField
 *
 */
public class TextBox extends JTextField implements FormField {

    /**
     * The document built by createDefaultModel reads this field on each edit. copyAdapter replaces
     * it on a cloned box.
     */
    protected TextBoxAdapter adapter = createAdapter();

   /*
    * This is the standard update UI method.
    * We are using the method to install the TextBox key bindings and actions.
    * Users may change this via the standard InputMap objects.
    */
   public void updateUI() {
       // The look and feel installs its maps first, so the parents set below replace those
       // parents.
       super.updateUI();
       Font f = UIManager.getFont("TextBox.font");
       if (f != null) {
           setFont(f);
       }
       // getTextBoxInputMap passes no old map. Above the component's own bindings, only the
       // textBoxMappings keys therefore apply.
       getInputMap(WHEN_FOCUSED).setParent(getTextBoxInputMap());
       // getTextBoxActionMap runs before setParent, so it still sees the look-and-feel parent and
       // can copy those actions into the shared map.
       getActionMap().setParent( getTextBoxActionMap() );
       setKeymap(getKeymap("default"));

       // Turn off newline filtering for the document.
       Document doc = getDocument();
       // The JTextField model filters newlines. FALSE lets pasted or set text keep them.
       doc.putProperty("filterNewlines", Boolean.FALSE);
   }

   /**
    * Creates a <code>TextBoxAdapter</code>.
    */
   protected TextBoxAdapter createAdapter() {
      return new TextBoxAdapter(this);
   }

   /**
    * Gets <code>TextBox</code> adapter specific mappings.
    */
   protected InputMap getTextBoxInputMap() {
     // With null, the cached map holds only the textBoxMappings entries.
     return getDefaultTextBoxInputMap(null);
   }

    /**
     * Gets <code>TextBox</code> adapter specific actions.
     */
    protected ActionMap getTextBoxActionMap() {
        // The current parent matters only on the first call, before "TextBox.actionMap" exists in
        // UIManager. After that the cached map is returned unchanged.
        ActionMap am = getActionMap();
        ActionMap parentAM = null;

        if (am != null) {
            parentAM = am.getParent();
        }

        return getDefaultTextBoxActionMap(parentAM, getKeymap().getDefaultAction());
    }


   /**
    * Creates the document model for this <code>TextBox</code>.
    */
   protected Document createDefaultModel() {
      // Programmatic setText also passes through these overrides, so every change marks the field
      // modified.
      return new PlainDocument() {
         public void remove(int offs, int len) throws BadLocationException {

            // mark the field as modified
            adapter.setModified(true);

            // normal remove
            super.remove(offs, len);
         }

         // Example with limit 5, text "abcd" and insert mode: inserting "xy" at 3 gives "abcxyd"
         // (length 6), then characters from index 5 are removed, leaving "abcxy". In overwrite
         // mode the same call first removes "d", giving "abcxy" directly.
         public void insertString(int offs, String insertText, AttributeSet attributes) throws BadLocationException {

            // perform CASE shifting
            switch (adapter.getShiftState()) {
               // Shifting happens before the length checks, so the stored text is always the
               // shifted form.
               case TextFieldAdapter.UPSHIFT:
                  insertText = insertText.toUpperCase();
                  break;
               case TextFieldAdapter.DOWNSHIFT:
                  insertText = insertText.toLowerCase();
            }

            // perform insert and scrolling
            adapter.setModified(true);
            // A negative length means no limit. An insert at or beyond the limit is dropped, yet
            // the field is still marked modified.
            int limit = adapter.getLength();
            // Start by checking that we are not pasting more chars than Length allows
            if (limit < 0 || offs < limit) {
               // get text length without actually extracting the content
               int len = getLength();
               // Overwrite replaces only one existing character, even when several are inserted.
               // Any surplus is then cut by the length check.
               if (offs < len && adapter.isOverwrite())
                  remove(offs, 1);
               super.insertString(offs, insertText, attributes);

               // enforce length limit
               len = getLength();
               if (limit >= 0 && len > limit) {
                  // This goes through the overriding remove, so modified is set again.
                  remove(limit, len - limit);
               }
            }

            // auto next
            if (adapter.isAutoNext() && limit >= 0 && getCaretPosition() == limit) {
               // Example with limit 3: typing the third character leaves the caret at 3 and focus
               // moves on. A negative limit never triggers this.
               FocusManager.getCurrentManager().focusNextComponent(TextBox.this);
            }
         }
      };
   }


   /**
    * Sets text with auto next suppressed.
    */
   public void setText(String text){
       // super.setText replaces the content through the document, and a value that reaches the
       // limit would otherwise move focus. The caller's auto-next setting is put back afterward.
       boolean currentAutonext = adapter.isAutoNext();
       adapter.setAutoNext(false);
       super.setText(text);
       adapter.setAutoNext(currentAutonext);
   }


   // ------------
   // FormField
   // ------------

   public FormFieldAdapter getAdapter() { return adapter; }
   public Component getComponent() { return this; }
   public void setAutoNext(boolean isAutoNext) { adapter.setAutoNext(isAutoNext); }
   public void setType(Object newType) { adapter.setType(newType); }
   public void setDefaultValue(String newDefaultValue) { adapter.setDefaultValue(newDefaultValue); }
   public void setDefaultValue(int defaultValueCode) { adapter.setDefaultValue(defaultValueCode); }
   public void setShiftState(int newShiftState) { adapter.setShiftState(newShiftState); }
   public void setDisplayFormat(String newFormat) { adapter.setDisplayFormat(newFormat); }
   public void include(I4GLType value) { adapter.include(value, value); }
   public void include(I4GLType firstValue, I4GLType lastValue) { adapter.include(firstValue, lastValue); }
   public void include(String value) { adapter.include(value, value); }
   public void include(String firstValue, String lastValue) { adapter.include(firstValue, lastValue); }
   public void include(short value) { adapter.include(value, value); }
   public void include(short firstValue, short lastValue) { adapter.include(firstValue, lastValue); }
   public void include(int value) { adapter.include(value, value); }
   public void include(int firstValue, int lastValue) { adapter.include(firstValue, lastValue); }
   public void include(double value) { adapter.include(value, value); }
   public void include(double firstValue, double lastValue) { adapter.include(firstValue, lastValue); }
   public void include(float value) { adapter.include(value, value); }
   public void include(float firstValue, float lastValue) { adapter.include(firstValue, lastValue); }
   public void setNoEntry(boolean isNoEntry) { adapter.setNoEntry(isNoEntry); }
   public void setRequired(boolean isRequired) { adapter.setRequired(isRequired); }
   /**
    * The length both caps the document and sizes the visible columns.
    */
   public void setLength(int len) { adapter.setLength(len); setColumns(len); }
   public void setNotNull(boolean isNotNull) { adapter.setNotNull(isNotNull); }
   /**
    * The copy is a new TextBox, not an Object.clone. Text content is not among the copied
    * properties.
    */
   public Object clone() { TextBox temp = new TextBox(); copyProperties(temp, this); copyAdapter(temp, this); return temp; }

   // ------------
   // Co-operation among TextBox objects
   // ------------

   public static void copyAdapter(TextBox target, TextBox source)
   {
      // The adapter clone binds its text field to target. setSource then points the inherited
      // source at target as well, so the copy never edits the original.
      target.adapter = (TextBoxAdapter)((TextBoxAdapter)source.getAdapter()).clone(target);
      target.adapter.setSource(target);
   }

   /**
    * Copies properties from one <code>TextField</code> to another.
    */
   public static void copyProperties(JTextField target, JTextField source) {
      // Only the properties listed here are copied. The document, listeners and key maps stay as
      // the new box built them.
      target.setName(source.getName());
      target.setBackground(source.getBackground());
      target.setBorder(source.getBorder());
      target.setCaretColor(source.getCaretColor());
      target.setDisabledTextColor(source.getDisabledTextColor());
      target.setEnabled(source.isEnabled());
      target.setFont(source.getFont());
      target.setForeground(source.getForeground());
      target.setHorizontalAlignment(source.getHorizontalAlignment());
      target.setSelectedTextColor(source.getSelectedTextColor());
      target.setSelectionColor(source.getSelectionColor());
      target.setSize(source.getSize());
      target.setToolTipText(source.getToolTipText());
   }

   // ------------
   // Protected statics
   // ------------

   /**
    * Initializes additional <code>TextBox</code> specific <code>ActionMap</code> bindings.
    */
   protected static synchronized ActionMap getDefaultTextBoxActionMap(ActionMap old, Action defaultAction) {
      // The map is shared by every TextBox through UIManager, and synchronized keeps concurrent
      // callers from building it twice. old and defaultAction are used only when the map is first
      // built.
      ActionMap am = (ActionMap)UIManager.get("TextBox.actionMap");
      if (am == null) {
         am = new ActionMap();
         // The look-and-feel actions are copied in first, so the TextBox actions put below replace
         // any with the same name.
         if (null != old) ActionKit.copyMap(am, old, defaultAction);

         // These names are the action names used by textBoxMappings.
         am.put("toggle-overwrite", ActionKit.toggleOverwrite);
         am.put("i4gl-delete-to-end-of-field", ActionKit.deleteToEndOfField);
         am.put("i4gl-move-right", ActionKit.moveRight);
         am.put("i4gl-move-left", ActionKit.moveLeft);
         am.put("i4gl-backspace", ActionKit.backspace);
         UIManager.put("TextBox.actionMap", am);
      }
      return am;
   }

   /**
    * Entries alternate as keystroke and action name. Names that are not defined here, such as
    * "delete-next" or "unselect", are looked up in the actions copied into the shared action map.
    */
   static String[] textBoxMappings = {
      "ctrl INSERT"    ,  "copy-to-clipboard",
      "shift INSERT"   ,  "paste-from-clipboard",
      "shift DELETE"   ,  "cut-to-clipboard",

      "shift LEFT"       ,  "selection-backward",
      "shift KP_LEFT"    ,  "selection-backward",
      "shift RIGHT"      ,  "selection-forward",
      "shift KP_RIGHT"   ,  "selection-forward",

      "ctrl LEFT"        ,  "caret-previous-word",
      "ctrl KP_LEFT"     ,  "caret-previous-word",
      "ctrl RIGHT"       ,  "caret-next-word",
      "ctrl KP_RIGHT"    ,  "caret-next-word",

      "ctrl shift LEFT" ,  "selection-previous-word",
      "ctrl shift KP_LEFT" ,  "selection-previous-word",
      "ctrl shift RIGHT",  "selection-next-word",
      "ctrl shift KP_RIGHT",  "selection-next-word",
      "ctrl shift A"   ,  DefaultEditorKit.selectAllAction,

      "HOME"       ,  DefaultEditorKit.beginLineAction,
      "END"        ,  DefaultEditorKit.endLineAction,
      "INSERT"     ,  "toggle-overwrite",
      "ctrl A"       ,  "toggle-overwrite",

      "shift HOME" ,  DefaultEditorKit.selectionBeginLineAction,
      "shift END"  ,  DefaultEditorKit.selectionEndLineAction,
      "BACK_SPACE" ,  "i4gl-backspace",
      "DELETE"     ,  "delete-next",
      "ctrl X"       ,  "delete-next",
      "ctrl D"       ,  "i4gl-delete-to-end-of-field",

      "LEFT"       ,  "i4gl-move-left",
      "KP_LEFT"    ,  "i4gl-move-left",
      "ctrl H"       ,  "i4gl-move-left",
      "RIGHT"      ,  "i4gl-move-right",
      "KP_RIGHT"   ,  "i4gl-move-right",
      "ctrl L"       ,  "i4gl-move-right",

      "ctrl shift BACK_SLASH", "unselect",
      "ctrl shift O", "toggle-componentOrientation"
   };

   /**
    * Initializes additional <code>TextBox</code> specific <code>InputMap</code> bindings.
    */
   protected static synchronized InputMap getDefaultTextBoxInputMap(InputMap old) {
      // This cache works like the action map's: it is built once and later arguments are ignored.
      InputMap im = (InputMap) UIManager.get("TextBox.focusInputMap");
      if (im == null) {
         im = new InputMap();
         if (old != null) ActionKit.copyMap(im, old);

         // The bindings are loaded after any copy from old, so on a clash the textBoxMappings
         // entry wins.
         ActionKit.loadInputMap(im, textBoxMappings);

         UIManager.put("TextBox.focusInputMap", im);
      }
      return im;
   }
}
