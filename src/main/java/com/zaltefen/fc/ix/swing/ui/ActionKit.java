package com.zaltefen.fc.ix.swing.ui;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.FocusManager;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

/**
  *
  * Class ActionKit.
  * Provides static methods and preset actions for TextComponent objects.
  *
**/

public class ActionKit {
    /**
      * Constant (value = "i4gl-delete-to-end-of-field").
    **/

    public static final String deleteToEndOfFieldAction = "i4gl-delete-to-end-of-field";

    /**
      * Constant (value = "toggle-overwrite").
    **/

    public static final String toggleOverwriteAction = "toggle-overwrite";

    /**
      * Constant (value = "i4gl-backspace").
    **/

    public static final String backspaceAction = "i4gl-backspace";

    /**
      * Constant (value = "i4gl-move-left").
    **/

    public static final String moveLeftAction = "i4gl-move-left";

    /**
      * Constant (value = "i4gl-move-right").
    **/

    public static final String moveRightAction = "i4gl-move-right";

    /**
      * Delete to end of field.
    **/

    public static final Action deleteToEndOfField = new DeleteToEndOfFieldAction();

    /**
      * Toggle overwrite.
    **/

    public static final Action toggleOverwrite = new ToggleOverwriteAction();

    /**
      * Backspace key handler.
    **/

    public static final Action backspace = new BackspaceAction();

    /**
      * Move left within the field.
    **/

    public static final Action moveLeft = new MoveLeftAction();

    /**
      * Move right within the field.
    **/

    public static final Action moveRight = new MoveRightAction();

    /**
      * Load a keystroke input map.
    **/

    static void loadInputMap(InputMap im, String... mappings) {
        KeyStroke    ks;
        int          i;
        int          len;

        // The mappings alternate keystroke and action name, e.g. "LEFT", moveLeftAction, "RIGHT",
        // moveRightAction; the i++ in the body steps over the name. A keystroke string that does
        // not parse is skipped together with its name. A trailing keystroke that parses but has no
        // name after it throws ArrayIndexOutOfBoundsException.
        for(i = 0, len = mappings.length; i < len; i++) {
            ks = KeyStroke.getKeyStroke(mappings[i++]);
            if(ks != null) im.put(ks, mappings[i]);
        }
    }

    /**
      * Copy an action map, skipping the action specified in u.
    **/

    public static void copyMap(ActionMap target, ActionMap source, Action u) {
        Object    k;
        Action    a;
        Object[]  keys;

        // ActionMap.allKeys also returns keys inherited from the parent map, so the target
        // receives them as its own entries. Any key bound to the same instance as u is skipped,
        // because the test compares identity.
        keys = source.allKeys();
        for(int i = 0, len = keys.length; i < len; i++) {
            k = keys[i];
            a = source.get(k);
            if(a != u) target.put(k, a);
        }
    }

    /**
      * Copy an input map.
    **/

    public static void copyMap(InputMap target, InputMap source) {
        KeyStroke    k;
        KeyStroke[]  keys;

        // InputMap.allKeys includes parent bindings as well; an existing target entry for the same
        // keystroke is overwritten.
        keys = source.allKeys();
        for(int i = 0, len = keys.length; i < len; i++) {
            k = keys[i];
            target.put(k, source.get(k));
        }
    }

    /**
      * Inner class DeleteToEndOfFieldAction.
      * Delete to end of field.
    **/

    private static class DeleteToEndOfFieldAction extends TextAction {
        /**
          * Constructor.
        **/

        DeleteToEndOfFieldAction() {
            super(deleteToEndOfFieldAction);
        }

        /**
          * The implementation of TextAction.actionPerformed.
        **/

        public void actionPerformed(ActionEvent e) {
            JTextComponent       tc = getTextComponent(e);
            Document             doc = tc.getDocument();
            int                  len = doc.getLength();
            int                  pos = tc.getCaretPosition();

            // With a selection, deletion starts at the selection start, so the selected text goes
            // too. For example, with "ABCDEF" and the caret at 2, remove(2, 4) leaves "AB".
            if(tc.getSelectedText() != null) pos = tc.getSelectionStart();

            try {
                doc.remove(pos, len - pos);
            }
            catch(BadLocationException x) { }
        }
    }

    /**
      * Inner class ToggleOverwriteAction.
      * Toggles the overwrite mode.
    **/

    private static class ToggleOverwriteAction extends TextAction {
        /**
          * Constructor.
        **/

        ToggleOverwriteAction() {
            super(toggleOverwriteAction);
        }

        /**
          * The implementation of TextAction.actionPerformed.
        **/

        public void actionPerformed(ActionEvent e) {
            Object    c = getTextComponent(e);
            TextFieldAdapter    fa;

            // Only a FormField whose adapter is a TextFieldAdapter toggles; for any other
            // component the key does nothing.
            if(c instanceof FormField) {
                FormFieldAdapter    ffa = ((FormField)c).getAdapter();
                if(ffa instanceof TextFieldAdapter) {
                    fa = (TextFieldAdapter)ffa;
                    fa.setOverwrite(!fa.isOverwrite());
                }
            }
        }
    }

    /**
      * Inner class BackspaceAction.
      * Backspace.
    **/

    private static class BackspaceAction extends TextAction {
        /**
          * Constructor.
        **/

        BackspaceAction() {
            super(backspaceAction);
        }

        /**
          * The implementation of TextAction.actionPerformed.
        **/

        public void actionPerformed(ActionEvent e) {
            FormField    c;
            JTextComponent    tc = getTextComponent(e);
            int    carpos;

            if(tc instanceof FormField) {
                c = (FormField)tc;
                // This action deletes no characters: it marks the field modified and moves the
                // caret back one position. At position 0 the caret stays where it is.
                c.getAdapter().setModified(true);
                carpos = tc.getCaretPosition();
                if(carpos > 0) tc.setCaretPosition(carpos-1);
            }
        }
    }

    /**
      * Inner class MoveLeftAction.
      * Move the caret one position backward within the field;
      * if the caret is at the first position,
      * move to the previous field.
    **/

    private static class MoveLeftAction extends TextAction {
        /**
          * Constructor.
        **/

        MoveLeftAction() {
            super(moveLeftAction);
        }

        /**
          * The implementation of TextAction.actionPerformed.
        **/

        public void actionPerformed(ActionEvent e) {
            JTextComponent    tc = getTextComponent(e);
            int    carpos;

            if(tc instanceof FormField) {
                carpos = tc.getCaretPosition();
                // In a read-only field, or at the first position, the key moves focus to the
                // previous component instead of moving the caret.
                if(carpos == 0 || tc.isEditable() == false) {
                    FocusManager.getCurrentManager().focusPreviousComponent(tc);
                } else {
                    tc.setCaretPosition(carpos-1);
                }
            }
        }
    }

    /**
      * Inner class MoveRightAction.
      * Move the caret one position forward within the field;
      * if the caret is at the last position,
      * move to the next field.
    **/

    private static class MoveRightAction extends TextAction {
        /**
          * Constructor.
        **/

        MoveRightAction() {
            super(moveRightAction);
        }

        /**
          * The implementation of TextAction.actionPerformed.
        **/

        public void actionPerformed(ActionEvent e) {
            JTextComponent    tc = getTextComponent(e);
            int    carpos;
            int    len;

            if(tc instanceof FormField) {
                carpos = tc.getCaretPosition();
                len    = tc.getDocument().getLength();
                // Collapses any selection to the caret before moving. With a length of 5 and the
                // caret at 5, focus moves to the next component.
                tc.select(carpos, carpos);
                if(carpos >= len || tc.isEditable() == false) {
                    FocusManager.getCurrentManager().focusNextComponent(tc);
                } else {
                    tc.setCaretPosition(carpos+1);
                }
            }
        }
    }
}
