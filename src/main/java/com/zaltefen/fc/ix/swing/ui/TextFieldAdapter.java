package com.zaltefen.fc.ix.swing.ui;

import com.zaltefen.fc.ix.lang.CodedException;
import com.zaltefen.fc.ix.lang.Date;
import com.zaltefen.fc.ix.lang.Datetime;
import com.zaltefen.fc.ix.lang.Dbl;
import com.zaltefen.fc.ix.lang.Decimal;
import com.zaltefen.fc.ix.lang.Flt;
import com.zaltefen.fc.ix.lang.I4GLType;
import com.zaltefen.fc.ix.lang.Int;
import com.zaltefen.fc.ix.lang.Reference;
import com.zaltefen.fc.ix.lang.Shrt;
import com.zaltefen.fc.ix.lang.Str;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * A form field adapter for visualizing string values in a form field.
 * <p>
 * The adapters configures the behaviour of a text field according to the
 * field's data type, or supports an application specific set of users rules.
 *
 */
public class TextFieldAdapter extends FormFieldAdapter {

    /** Preserves the shift state of the value. */
    public static final int NOSHIFT = 1000;
    /** Up-shifts the value. */
    public static final int UPSHIFT = 1001;
    /** Down-shifts the value. */
    public static final int DOWNSHIFT = 1002;

    /**
     * The field showns the current date and time.
     */
    public static final int DEFAULT_DATETIME = 2000;

    /**
     * The field showns the current date.
     */
    public static final int DEFAULT_DATE = 2001;

    // Flag indicate whether the user should automatically be advanced to the
    // next field when the field is filled. Default is false.
    private boolean autoNext = false;

    /**
     * NOSHIFT = Preserve shift state of value (default).
     * UPSHIFT = Upshift the value.
     * DOWNSHIFT = Downshift the value.
     */
    private int shiftState = NOSHIFT;

    /**
     * Optional list of valid values to which this field is restricted.
     */
    private Validator validValues;

    ////////////////////////////////////////////////////////////////////////////

    /** Current source as a text component. */
    private JTextComponent source;

    /**
     * Creates a new text field adapter for the specified text component.
     * @param source The text component to be adapted.
     */
    public TextFieldAdapter(JTextComponent source) {
        // The constructor's own parameter is stored because the text-specific methods below work
        // on the JTextComponent type rather than the superclass's JComponent.
        super(source);
        this.source = source;
        isOverwrite();
    }

    /**
     * Returns the {@code JTextComponent} object being adapted by this adapter.
     */
    protected JTextComponent getTextSource() {
        return source;
    }

    /**
     * Sets the source of this adapter.
     * @param c The new source for this adapter.
     */
    void setSource(JComponent c) {
        super.setSource(c);
        source = (JTextComponent) c;
    }

    // Insert mode is a global (static) state shared by all text fields.

    static boolean jvmInsertModeScope = false;

    /**
     * This is a static flag, so setting it affects every TextFieldAdapter in the JVM.
     */
    public static void setJVMInsertModeScope(boolean f) {
        jvmInsertModeScope = f;
    }

    static boolean jvmOverwriteSet = false;
    static boolean jvmOverwrite = false;

    /**
     * Only the first call takes effect and later calls are ignored. setOverwrite writes the same
     * static field directly, without this once-only guard.
     */
    public static void setJVMOverwrite(boolean f) {
        if (!jvmOverwriteSet) { // do only once iff not yet set
            jvmOverwriteSet = true;
            jvmOverwrite = f;
        }
    }

    /**
     * Returns {@code true} if overwrite mode is on, otherwise {@code false}.
     * @return {@code true} if overwrite is on, otherwise {@code false}.
     */
    public boolean isOverwrite() {
        // Overwrite mode is static state shared by all adapters, so every instance returns the
        // same value.
        return jvmOverwrite;
    }

    /**
     * Sets the state of overwrite mode for this text field.
     * @param flag The new state of overwrite mode.
    */
    public void setOverwrite(boolean flag) {
        // Because the field is static, this changes overwrite mode for every text field, not just
        // this one.
        jvmOverwrite = flag;
    }

    /** Alignment of the text field. */
    private int preferredAlignment = -1;

    /*
     * Sets the alignment of the text field.
     */
    public void setPreferredAlignment(int alignment) {
        preferredAlignment = alignment;
    }

    /**
     * Returns the preferred alignment of the text field.
     */
    public int getPreferredAlignment() {
        return preferredAlignment;
    }

    /*
     * Sets the shift state of the text field: NOSHIFT, UPSHIFT, or DOWNSHIFT.
     */
    public void setShiftState(int newShiftState) {
        this.shiftState = newShiftState;
    }

    /** {@inheritDoc} */
    public void handleInputCondition(int condition) {
        // For FOCUS_GAINED, the caret goes to the end and is then moved to 0, which selects the
        // whole text with the caret left at the start. For FOCUS_LOST, the selection collapses at the
        // caret before the caret moves to 0. The superclass handler runs for every condition,
        // including unlisted ones.
        switch (condition) {
        case FOCUS_GAINED:
            Document doc = source.getDocument();
            if (doc != null) {
                source.setCaretPosition(doc.getLength());
                source.moveCaretPosition(0);
            }
            break;
        case FOCUS_LOST: {
            int pos = source.getCaretPosition();
            source.setSelectionStart(pos);
            source.setSelectionEnd(pos);
            source.setCaretPosition(0);
            break; }
        case FOCUS_RETAINED:
            source.setCaretPosition(0);
            break;
        }
        super.handleInputCondition(condition);
    }

    /** {@inheritDoc} */
    public void handleInputMode(int mode, boolean init, FormFieldAdapter.Bag bag) {
        // On init, the current editable state is saved, and the non-init call restores it. The
        // cast at restore requires that the bag returns the Boolean saved here, so init and
        // non-init calls must pair up. Modes other than INPUT_MODE, QUERY_MODE and DISPLAY_MODE keep
        // the current editable state.
        super.handleInputMode(mode, init, bag);
        if (init) {
            bag.save(source.isEditable() ? Boolean.TRUE : Boolean.FALSE);
            switch (mode) {
            case INPUT_MODE:
            case QUERY_MODE:
                setEditable(true);
                break;
            case DISPLAY_MODE:
                setEditable(false);
                break;
            }
        } else {
            setEditable(((Boolean) bag.restore()).booleanValue());
        }
    }

    void setEditable(boolean flag) {
        // The background is read before setEditable so the original color, not one changed by the
        // switch, is written back.
        Color b = source.getBackground();
        source.setEditable(flag);
        source.setBackground(b); // Prevent bad state of transparency.
    }

    /**
     * Creates a default value expression and registers it as
     * structure-level default expression.
     * @param defaultValueCode The Id code of the default value (DEFAULT_DATETIME or DEFAULT_DATE).
     */
    public void setDefaultValue(int defaultValueCode) {
        // Codes other than DEFAULT_DATETIME and DEFAULT_DATE register no default expression.
        switch (defaultValueCode) {
        case DEFAULT_DATETIME:
            setDefaultValue(new DefaultExpression() {
                public Object evaluate() {
                    // The field's own type object is used to format the current time and is then
                    // set back to null. If the type is not a Datetime, a null Str is returned
                    // instead.
                    Object type = getType();
                    if (type instanceof Datetime) {
                        Datetime dt = (Datetime) type;
                        String s = dt.set(Datetime.getSystemDatetime()).toString();
                        dt.setNull();
                        return s;
                    }
                    return Str.getNull();
                }
            });
            break;
        case DEFAULT_DATE:
            setDefaultValue(new DefaultExpression() {
                public Object evaluate() {
                    return Date.getSystemDate().toString();
                }
            });
            break;
        }
    }

    /**
     * Specifies whether the cursor automatically advances to the
     * next field when this field is filled to capacity.
     *
     * @param isAutoNext {@code true} specifies the cursor will automatically
     * advance when the field is filled to capacity.
     */
    public void setAutoNext(boolean isAutoNext) {
        autoNext = isAutoNext;
    }

    /**
     * Indicates whether the cursor will automatically advance when the field is
     * filled to capacity.
     *
     * @return {@code true} If the cursor is advanced when the field is filled
     * to capacity; otherwise {@code false}.
     */
    public boolean isAutoNext() {
        return autoNext;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Input validation
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the shift state of the text field.
     */
    public int getShiftState() {
        return shiftState;
    }

    /**
     * Supplies a range of valid legal values that the field
     * can accept, inclusive of first and last values.
     *
     * @param firstValue
     *            The lowest value that the field can accept
     * @param lastValue
     *            The highest value that the field can accept
     */
    public void include(I4GLType firstValue, I4GLType lastValue) {
        // The two bounds are accepted when either one is an instance of the other's class, for
        // example a subclass paired with its base class. An exception is thrown only when neither
        // class fits the other.
        Class c1 = firstValue.getClass();
        Class c2 = lastValue.getClass();
        if (!c1.isInstance(lastValue) && !c2.isInstance(firstValue)) {
            throw new CodedException(-100082, c1.getName(), c2.getName());
        }
        getValidValues().add(firstValue, lastValue);
    }

    /**
     * Inclusion for CHAR, VCHAR
     *
     * @param firstValue
     * @param lastValue
     */
    public void include(String firstValue, String lastValue) {
        getValidValues().add(firstValue, lastValue);
    }

    /**
     * Inclusion for SHORT
     *
     * @param firstValue
     * @param lastValue
     */
    public void include(short firstValue, short lastValue) {
        // The bounds are widened to double, so short, int and float ranges are checked in the
        // Validator's numeric branch.
        getValidValues().add(Dbl.valueOf(firstValue), Dbl.valueOf(lastValue));
    }

    /**
     * Inclusion for INTEGER, SERIAL, HEXADECIMAL, INT64
     *
     * @param firstValue
     * @param lastValue
     */
    public void include(int firstValue, int lastValue) {
        getValidValues().add(Dbl.valueOf(firstValue), Dbl.valueOf(lastValue));
    }

    /**
     * Inclusion for FLOAT, SMALLFLOAT
     *
     * @param firstValue
     * @param lastValue
     */
    public void include(float firstValue, float lastValue) {
        getValidValues().add(Dbl.valueOf(firstValue), Dbl.valueOf(lastValue));
    }

    /**
     * Inclusion for DECIMAL, MONEY
     *
     * @param firstValue
     * @param lastValue
     */
    public void include(double firstValue, double lastValue) {
        // A double range is stored as a pair of Double objects and compared numerically, with both
        // bounds inclusive.
        getValidValues().add(firstValue, lastValue);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isValidValue() {
        Object value;
        // A null value is checked as an empty string. When no range was ever included, every value
        // is valid.
        if ((value = getValue()) == null) {
            value = "";
        }
        return validValues != null ? validValues.isValidValue(value.toString())
                : true;
    }

    /**
     * Returns the validator, creating it on first use.
     */
    private Validator getValidValues() {
        // The Validator is created lazily, so a field with no include call keeps validValues null.
        if (validValues == null) {
            validValues = new Validator();
        }
        return validValues;
    }

    /**
     * Checks a value against the field's data type.
     * @param value
     * @return
     */
    public boolean isValidValue(String value) {
        Object validationType;
        Class typeClass;
        // Apart from Reference, only the exact classes Shrt, Int, Dbl and Flt are recognized. Any
        // other type, or any subclass of these, gives false.
        if ((validationType = getType()) instanceof Reference) {
            return ((Reference) validationType).isValidValue(value);
        } else {
            typeClass = validationType.getClass();
            if (typeClass == Shrt.CLASS) {
                return Shrt.isValidValue(value);
            } else if (typeClass == Int.CLASS) {
                return Int.isValidValue(value);
            } else if (typeClass == Dbl.CLASS) {
                return Dbl.isValidValue(value);
            } else if (typeClass == Flt.CLASS) {
                return Flt.isValidValue(value);
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void setValue(Object value) {
        String str = getValueAsString(value);
        source.setText(str);
        int len;
        // The caret is clamped to the new text length. For example, with the caret at 8 and new
        // text "abc", the caret moves to 3.
        if (source.getCaretPosition() > (len = str.length())) {
            source.setCaretPosition(len);
        }
    }

    /**
     * Returns a value formatted as a string.
     * @param value The value to be formatted as a string.
     */
    protected String getValueAsString(Object value) {
        // A null value becomes "", and trailing blanks are stripped, so "AB  " is shown as "AB".
        // DECIMAL and MONEY show as their own text, which follows application.numberformat.
        return value == null ? ""
                : value instanceof Decimal ? value.toString().trim()
                : Str.rTrim(Str.valueOf(value));
    }

    /**
     * {@inheritDoc}
     */
    public Object getValue() {
        // Trailing blanks typed by the user are never part of the returned value.
        return Str.rTrim(source.getText());
    }

    /**
     * {@inheritDoc} The caret color follows the new foreground color if it
     * matched the previous foreground color.
     */
    public void setColors(Color fore, Color back) {
        // The caret color follows only when it currently matches the foreground, so a custom caret
        // color is kept. This runs before super.setColors so the comparison sees the old
        // foreground.
        Color temp = source.getCaretColor();
        if (temp != null) {
            if (temp.equals(source.getForeground())) {
                if (!temp.equals(fore)) {
                    source.setCaretColor(fore);
                }
            }
        }
        super.setColors(fore, back);
    }

    /** {@inheritDoc} */
    public Object clone(JTextComponent c) {
        TextFieldAdapter a = (TextFieldAdapter) super.clone(c);
        // The source is repointed so the copy uses c rather than the original's text component.
        a.source = c;
        return a;
    }

    //////////////////////////////////////////////////////////////////////
    // An optional validator for values, with multiple ranges of
    // legal values.
    class Validator {

        /**
         * Each entry is an Object[2] holding {first, last}. A value is valid if it falls in any
         * one of the ranges.
         */
        ArrayList validValues = new ArrayList(5);

        void add(String firstValue, String lastValue) {
            validValues.add(new Object[] { firstValue, lastValue });
        }

        void add(I4GLType firstValue, I4GLType lastValue) {
            validValues.add(new Object[] { firstValue, lastValue });
        }

        void add(double firstValue, double lastValue) {
            validValues.add(new Object[] { new Double(firstValue),
                    new Double(lastValue) });
        }

        /**
         * Checks whether a value lies within any of the registered ranges.
         * @param value
         * @return
         */
        boolean isValidValue(String value) {
            // When ranges exist but none matches, the result is false.
            int len = validValues.size();
            Object[] range; // contains Object[] with a range: {lower, higher}
            Class c;
            String r1, r2; // lower, higher of range
            String v; // value to validate
            // I4GLType types
            I4GLType r1i, r2i, vi; // first, last, value
            // Dbl
            double vd;
            double r1d, r2d;

            for (int i = 0; i < len; i++) {
                range = (Object[]) validValues.get(i);
                // A null value matches only a range whose lower bound is null. A null on just one
                // side skips that range.
                if ((c = range[0].getClass()) == Str.CLASS) {
                    r1 = (String) range[0];
                    r2 = (String) range[1];
                    v = value;
                    boolean vNull = Str.isNull(v);
                    boolean r1Null = Str.isNull(r1);
                    if (vNull && r1Null) {
                        return true;
                    } else if (vNull || r1Null) {
                        continue;
                    }
                    // The parameter is reassigned too, so ranges checked later in the loop see the
                    // trimmed value.
                    v  = value = Str.rTrim(v);
                    r1 = Str.rTrim(r1);
                    r2 = Str.rTrim(r2);

                    // Any shift state other than NOSHIFT compares case-insensitively. For example,
                    // range "A".."M" then accepts "b".
                    if (getShiftState() == NOSHIFT) { // case-sentitive compare:
                        if (v.compareTo(r1) >= 0 && v.compareTo(r2) <= 0) {
                            return true;
                        }
                    } else { // case-insentitive compare
                        if (v.compareToIgnoreCase(r1) >= 0 && v.compareToIgnoreCase(r2) <= 0) {
                            return true;
                        }
                    }
                } else if (c == Dbl.CLASS) {
                    // A null value matches only a range with a null lower bound. Otherwise both
                    // ends are inclusive, so include(1, 10) accepts 10 but rejects 10.5.
                    r1d = ((Double) range[0]).doubleValue();
                    r2d = ((Double) range[1]).doubleValue();
                    vd  = Dbl.valueOf(value);
                    boolean vNull;
                    if ((vNull = Dbl.isNull(vd)) && Dbl.isNull(r1d)
                        ||
                        !vNull && (vd >= r1d && vd <= r2d)) {
                        return true;
                    }
                } else if (range[0] instanceof I4GLType) {
                    r1i = (I4GLType) range[0];
                    r2i = (I4GLType) range[1];
                    // A clone of the lower bound parses the value, so the comparison uses the
                    // range's own type. A null clone skips the range.
                    vi  = (I4GLType) r1i.clone();
                    if (vi != null) {
                        vi.set(value);
                        boolean vNull;
                        if ((vNull = vi.isNull()) && r1i.isNull()
                            ||
                            !vNull && (vi.compareTo(r1i) >= 0 &&
                                       vi.compareTo(r2i) <= 0)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

}
