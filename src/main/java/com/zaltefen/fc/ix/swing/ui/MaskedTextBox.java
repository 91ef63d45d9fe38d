/*
 * A text box whose input follows a mask: #, A and X mark digit, letter and letter-or-digit slots,
 * and every other character is a fixed literal. setMask derives a blank mask and shows it. While
 * the mask is enabled, a custom document reshapes each insert and remove: inserts fill slots in
 * place through matchPaste, and removes put the blank mask's characters back, so the text keeps
 * the blank mask's length. The adapter shows the blank mask for empty values and switches the mask
 * off in query mode. The masked input and action maps are cached in UIManager and chain to the
 * plain text box maps.
 */
package com.zaltefen.fc.ix.swing.ui;

import com.zaltefen.fc.ix.lang.Str;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.FocusManager;
import javax.swing.InputMap;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Used to create a masked text field.
 */
public class MaskedTextBox extends TextBox {

    private String mask;

    /**
     * Each slot character is replaced by a space and literals are kept, so "##/##" gives "  /  ",
     * which is the same length as the mask.
     */
    private String blankMask;

    /**
     * When false, the document passes inserts and removes straight through. Several methods clear
     * it briefly so that writing the blank mask itself is not reshaped.
     */
    private boolean maskEnabled = true;

    protected TextBoxAdapter createAdapter() {
        return new TextBoxAdapter(this) {

            public void setValue(String value) {
                // Because && binds before ||, a non-empty value, or any value while the mask is
                // off, is stored as given. A null or empty value with the mask on becomes the
                // blank mask, written with the mask off.
                if (value != null && !value.equals("") || !maskEnabled)
                    super.setValue(value);
                else {
                    maskEnabled = false;
                    super.setValue(blankMask);
                    maskEnabled = true;
                }
            }

            protected String getValueAsString(Object value) {
                return value == null ? "" : Str.valueOf(value);
            }

            public void setValue(Object value) {
                // The string form goes through Str.rTrim and then to the String overload, which
                // turns an empty result into the blank mask.
                String str = Str.rTrim(Str.valueOf(value));
                setValue(str);
            }

            public void handleInputMode(int mode, boolean init,
                                        FormFieldAdapter.Bag bag) {
                super.handleInputMode(mode, init, bag);
                if (init) {
                    // The init call saves the current mask flag in the bag and the following call
                    // restores it; QUERY_MODE turns the mask off in between.
                    bag.save(isMaskEnabled() ? Boolean.TRUE : Boolean.FALSE);
                    setMaskEnabled(mode != QUERY_MODE);
                } else {
                    setMaskEnabled(((Boolean) bag.restore()).booleanValue());
                }
            }
        };
    }

    /**
     * @return object
     */
    public Object clone() {
        MaskedTextBox temp = new MaskedTextBox();
        // The mask is set before the adapter and properties are copied, so the copy starts with
        // its own blank mask shown.
        temp.setMask(mask);
        copyAdapter(temp, this);
        copyProperties(temp, this);
        return temp;
    }

    /**
     * @return 'FormFieldAdapter'
     */
    public FormFieldAdapter getAdapter() {
        return adapter;
    }

    /**
     * @return 'inputmap'
     */
    protected InputMap getTextBoxInputMap() {
        return getDefaultMaskedTextBoxInputMap(null);
    }

    /**
     * @return 'ActionMap'
     */
    protected ActionMap getTextBoxActionMap() {
        return getDefaultMaskedTextBoxActionMap(super.getTextBoxActionMap(),
                getKeymap().getDefaultAction());
    }

    /**
     * Sets the mask to the specified "Str"
     *
     * @param newMask a new mask where # designates a digit, A a letter, X a
     *                letter or digit, and the other characters are literals.
     */
    public void setMask(String newMask) {
        mask = newMask;
        // The blank mask must be computed before setText, and it is inserted with the mask off so
        // that the document does not treat it as user input.
        blankMask = parseMask(mask);
        boolean savedEnabled = maskEnabled;
        maskEnabled = false;
        setText(blankMask);
        maskEnabled = savedEnabled;
    }

    /**
     * @return the mask of the MaskedTextBox
     */
    public String getMask() {
        return mask;
    }

    /**
     * @return the blankMask
     */
    public String getBlankMask() {
        return blankMask;
    }

    /**
     * @param theMask
     */
    private String parseMask(String theMask) {
        // Each mask character yields exactly one output character, for example "(###)" gives "(
        // )". The remove logic depends on this when it takes substrings of the blank mask at text
        // offsets.
        String s = "";
        for (int x = 0; x < theMask.length(); x++) {
            char c = theMask.charAt(x);
            switch (c) {
                case 'X':
                case 'A':
                case '#':
                    s += " ";
                    break;
                default:
                    s += c;
                    break;
            }
        }

        return s;
    }

    /**
     * @param enabled
     */
    public void setMaskEnabled(boolean enabled) {
        maskEnabled = enabled;
    }

    /**
     * @return 'true' if the mask is enabled.
     */
    public boolean isMaskEnabled() {
        return maskEnabled;
    }

    /**
     * @return 'Document'
     */
    protected Document createDefaultModel() {
        return new PlainDocument() {

            public void remove(int offs, int len) throws BadLocationException {
                adapter.setModified(true);
                if (maskEnabled) {
                    // The length is read before the removal so that a remove of the whole text can
                    // be recognised.
                    int x = adapter.getTextSource().getText().length();
                    super.remove(offs, len);
                    if (len == x) { //Blank out the field by removing all the characters
                        super.insertString(0, getBlankMask(), null);
                        getCaret().setDot(0);
                        return;
                    }
                    // Replacing the removed range with the same range of the blank mask restores
                    // literals and blanks slots. For example, text "12/34" after remove(0, 2)
                    // becomes "  /34" with the caret at 0. The range must lie within the blank
                    // mask.
                    String spaces = getBlankMask().substring(offs, offs + len);
                    super.insertString(offs, spaces, null);
                    getCaret().setDot(offs);
                } else
                    super.remove(offs, len);
            }

            // Overwrites literal positions of the value with the mask's literals, up to the
            // shorter length. For example, mask "##/##" and "12-34" give "12/34".
            public String mergeDefault_Mask(String defaultValue) {
                String mask = getMask();
                StringBuffer newValue = new StringBuffer(defaultValue);
                int len = Math.min(defaultValue.length(), mask.length());
                for (int i = 0; i < len; i++) {
                    char c = mask.charAt(i);
                    if (c == 'X' || c == 'A' || c == '#')
                        continue;
                    newValue.setCharAt(i, c);
                }
                return newValue.toString();
            }

            // A character that equals the default value's character at the same position passes.
            // Otherwise it must fit its slot, be a space, or equal the literal. offs is not
            // advanced, so when it is not below limit no character is checked and true is
            // returned.
            public boolean checkDefaultValue(String str, int offs, int limit) {
                String defaultValue = adapter.getDefaultValue().toString();
                String mask = getMask();
                boolean result = true;
                // This is the overlap of str with the mask and the default value from offs. For
                // example, with both of length 5, offs 3 and str "123", len is min(3, 2) = 2.
                int len = Math.min(str.length(), Math.min(mask.length(),
                        defaultValue.length()) - offs);
                if (len <= 0)
                    return false;
                for (int i = 0; i < len && result && offs < limit; i++) {
                    char a = str.charAt(i);
                    if (a == defaultValue.charAt(i + offs)) {
                        result = true;
                        continue;
                    }
                    char x = mask.charAt(i + offs);
                    switch (x) {
                        case '#':
                            if (!Character.isDigit(a) && !Character.isSpaceChar(a))
                                return false;
                            break;
                        case 'A':
                            if (!Character.isLetter(a) && !Character.isSpaceChar(a))
                                return false;
                            break;
                        case 'X':
                            if (!Character.isLetterOrDigit(a)
                                    && !Character.isSpaceChar(a))
                                return false;
                            break;
                        default:
                            if (a != x)
                                return false;
                    }

                }
                return result;
            }

            public void adjustCaretPosition(int p) {
                String text = getBlankMask();
                // The caret moves forward past literals to the next slot. With "  /  " and p = 2
                // it lands on 3, and with no slot left it lands at the end.
                while (p < text.length() && text.charAt(p) != ' ')
                    p++;

                getCaret().setDot(p);
            }

            public void insertString(int offs, String str, AttributeSet a)
                    throws BadLocationException {
                adapter.setModified(true);
                if (maskEnabled) {
                    // The case shift is applied first so that every later check and write sees the
                    // converted text.
                    switch (adapter.getShiftState()) {
                        case TextFieldAdapter.UPSHIFT:
                            str = str.toUpperCase();
                            break;

                        case TextFieldAdapter.DOWNSHIFT:
                            str = str.toLowerCase();
                            break;
                    }
                    String text = adapter.getTextSource().getText();
                    int len = text.length();
                    // An empty document is treated as the blank mask for the length and for the
                    // comparisons below.
                    if (len == 0) {
                        text = getBlankMask();
                        len = text.length();
                    }
                    Object defaultValue = adapter.getDefaultValue();
                    // Only while the field still shows the blank mask is typed text checked
                    // against a non-empty default value. When it is accepted, it replaces the same
                    // number of characters from offs.
                    if (defaultValue != null && text.equals(getBlankMask())
                            && defaultValue.toString().length() != 0) {
                        if (str.equals(defaultValue))
                            str = mergeDefault_Mask(str);
                        if (checkDefaultValue(str, offs, len)) {
                            super.remove(offs, Math.min(str.length(), getLength() - offs));
                            super.insertString(offs, str, a);
                            adjustCaretPosition(offs + str.length());
                            return;
                        }
                    }
                    // matchPaste fills slots in a copy of the text and returns the position after
                    // the last filled slot, and only the span from offs to there is replaced. For
                    // example, "1234" at offset 0 of "  /  " gives "12/34" and index 5. Nothing is
                    // inserted when offs is at or past the end.
                    if (offs < len) {
                        String mask = getMask();
                        StringBuffer sb = new StringBuffer(mask.length()).append(text);
                        int index = matchPaste(sb, str, mask, offs);
                        String newText = sb.toString();
                        newText = newText.substring(offs, index);
                        super.remove(offs, Math.min(newText.length(), getLength() - offs));
                        super.insertString(offs, newText, a);
                        adjustCaretPosition(index);
                    }
                    int limit = adapter.getLength();
                    // When the caret reaches the adapter's length, focus moves to the next
                    // component.
                    if (adapter.isAutoNext() && limit >= 0
                            && getCaretPosition() == limit)
                        FocusManager.getCurrentManager()
                                .focusNextComponent(MaskedTextBox.this);
                } else
                    super.insertString(offs, str, a);
            }
        };
    }

    static String[] maskedTextBoxMappings = {
            "ctrl X", null,
            "DELETE", null,};

    /**
     * @param old 'ActionMap'
     * @param defaultAction 'Action'
     * @return 'ActionMap'
     */
    protected static synchronized ActionMap getDefaultMaskedTextBoxActionMap(
            ActionMap old, Action defaultAction) {
        // The map is built once and cached under this UIManager key, so later calls ignore their
        // arguments.
        ActionMap am = (ActionMap) UIManager.get("MaskedTextBox.actionMap");
        if (am == null) {
            am = new ActionMap();
            am.setParent(getDefaultTextBoxActionMap(old, defaultAction));
            UIManager.put("MaskedTextBox.actionMap", am);
        }
        return am;
    }

    /**
     * @param old 'InputMap'
     * @return 'InputMap'
     */
    protected static synchronized InputMap getDefaultMaskedTextBoxInputMap(
            InputMap old) {
        InputMap im = (InputMap) UIManager.get("MaskedTextBox.focusInputMap");
        if (im == null) {
            im = new InputMap();
            im.setParent(getDefaultTextBoxInputMap(old));
            UIManager.put("MaskedTextBox.focusInputMap", im);
        }
        return im;
    }

    /**
     * A str character equal to a literal consumes both; otherwise the literal is skipped. At a
     * slot, the character is written into s if it fits the slot or is a space. Filling stops at
     * the first character that does not fit, at the end of the mask, or at the end of str.
     */
    private int matchPaste(StringBuffer s, String str, String mask, int p) {
        int len = mask.length();
        boolean in = true;
        int i = 0;
        int strLen = str.length();
        while (i < strLen && p < len) {
            char c = mask.charAt(p);
            for (; c != '#' && c != 'A' && c != 'X' && in;)
                if (mask.charAt(p) == str.charAt(i)) {
                    i++;
                    if (++p < len)
                        c = mask.charAt(p);
                    else
                        in = false;
                } else if (++p < len)
                    c = mask.charAt(p);
                else
                    in = false;

            if (!in)
                break;
            // If a trailing literal used up str, i steps back and that character is tried on the
            // next slot. For example, mask "##/##" with p = 1 and str "2/" returns 3, so the caret
            // ends after the '/'.
            if (i == strLen)
                i--;
            char clip = str.charAt(i);
            boolean ok = false;
            switch (c) {
                case '#':
                    if (Character.isDigit(clip)) {
                        s.setCharAt(p, clip);
                        ok = true;
                    }
                    break;
                case 'A':
                    if (Character.isLetter(clip)) {
                        s.setCharAt(p, clip);
                        ok = true;
                    }
                    break;
                case 'X':
                    if (Character.isLetterOrDigit(clip)) {
                        s.setCharAt(p, clip);
                        ok = true;
                    }
                    break;
            }
            // A space is accepted in any slot, which blanks it.
            if (Character.isSpaceChar(clip)) {
                s.setCharAt(p, clip);
                ok = true;
            }
            // The first rejected character ends the paste, and the rest of str is dropped.
            if (!ok)
                break;
            p++;
            i++;
        }

        return p;
    }

}
