/*
 * Holds a nullable time of day as separate hour, minute, second and millisecond fields, plus a
 * null flag and a last-qualifier code that sets the kept precision. Values come in through the set
 * overloads, valueOf, store and setMillis. Most of these routes end in setSerial, which splits a
 * millisecond serial into fields and truncates them to the qualifier, or in set(int, int, float),
 * which range-checks the parts. getSerial rebuilds the serial for comparisons and Interval
 * arithmetic, and DTUtils turns it into epoch milliseconds for formatting and conversion.
 * Comparisons are false whenever either operand is null.
 */
package com.zaltefen.fc.ix.lang;

import com.zaltefen.fc.utils.DTUtils;

import java.text.SimpleDateFormat;

/**
 * This class represents a 4GL Time data type.
 * 
 * Time format: The order is 'hours', 'mins', 'secs'; hours are from 00 to 23.
 * The serial value of a time is milliseconds in an int.
 * A time value of 12:01:02.123 is: (12 * 3600 + 1 * 60 + 2) * 1000 + 123.
 */
public final class Time implements I4GLType {

    public static final Class CLASS = Time.class;
    /**
     * Eight characters matches the width of HH:mm:ss, the pattern that toString and format use.
     */
    public static final int DISPLAY_SIZE = 8;
    protected static final long HOUR_ZERO = Date.getDate(1970, 1, 1).getMillis();

    private byte hours;
    private byte minutes;
    private byte seconds;
    /**
     * Held apart from seconds, from 0 to 999; whether toString shows it depends on lastQualifier.
     */
    private int milliseconds;
    /**
     * When true, the field values are stale; getSerial, compareTo and hashCode still read the
     * fields without checking this flag.
     */
    private boolean isnull;
    /**
     * Code of the smallest kept field; setSerial truncates to it and toString picks the fraction
     * digits from it. set(Time) does not copy it.
     */
    private int lastQualifier;

    public Time() {
        // The default is whole-second precision, and the value stays null until a setter runs.
        this(1005);
    }
    public Time(Qualifiers.DefaultQualifier lastQualifier) {
        this(lastQualifier.getIntEquivalent());
    }
    public Time(int lastQualifier) {
        this.lastQualifier = lastQualifier;
        // Every Time starts null; the fields stay zero until a setter changes them.
        isnull = true;
    }
    public Time(int hour, int minute, int second) {
        this(1005);
        set(hour, minute, second);
    }
    public Time(long millis) {
        // A null long sentinel leaves the new Time null instead of being converted.
        this(1005);
        if(Lng.isNull(millis) == false) {
            setMillis(millis);
        }
    }
   /**
    * Returns system time as defined by the local machine's system date.
    */
   public static Time getSystemTime() {
        return Datetime.getSystemDatetime().getTime();
    }
    /** Returns a String data type representation of object */
    public String getString() {
        return toString();
    }
    /**
     * Copies a list of source variables to a list of destination variables.
     */
    public static void copy(Time[] target, Time ... source) {
        // Only the shorter length is copied, so extra targets keep their values; every target
        // element used must already exist.
        int len = Math.min(target.length, source.length);
        for(int i = 0; i < len; i++) {
            target[i].set(source[i]);
        }
    }
    public static int toSerial(int hours, int mins, double secs) {
        // Fractional seconds survive until the final int cast, which drops anything below a
        // millisecond; e.g. toSerial(12, 1, 2.5) gives 43262500.
        return (int) (((hours * 60 + mins) * 60 + secs) * 1000);
    }
    public int getSerial() {
        // Reads the fields even when the value is null; e.g. 12:01:02.123 gives 43262123.
        return ((hours * 60 + minutes) * 60 + seconds) * 1000 + milliseconds;
    }
    /**
     * Sets values from a single serial int. The serial is in milliseconds and
     * ranges from 0 to 86399999.
     */
    void setSerial(int serial) {
        // Takes parts off from the smallest unit up: 43262123 leaves 123 ms, then 43262 s gives
        // hour 12, and the remainder 62 gives minute 1 and second 2.
        milliseconds = serial % 1000;
        serial /= 1000;
        hours = (byte) (serial / 3600);
        // A serial of 86400000 or more would give hour 24 or higher, so the hour is clamped to 23
        // while minutes and seconds keep their remainders.
        if (hours > 23) {
            hours = 23;
        }
        serial %= 3600;
        minutes = (byte) (serial / 60);
        serial %= 60;
        seconds = (byte) serial;
        isnull = false;

        // Fraction qualifiers keep milliseconds but round them down to the step; e.g. 123 ms
        // becomes 100 with 1006 and 120 with 1007, and qualifiers above 1007 keep all three
        // digits.
        int truncationStep = 0;
        // 1003 hour, 1004 minute, 1005 second, 1006.. fractions of a second
        switch(lastQualifier) {
            case 1003:
                milliseconds = minutes = seconds = 0;
                break;
            case 1004:
                milliseconds = seconds = 0;
                break;
            case 1005:
                milliseconds = 0;
                break;
            case 1006:
                truncationStep = 100;
                break;
            case 1007:
                truncationStep = 10;
                break;
        }
        if(truncationStep != 0) {
            milliseconds = (milliseconds / truncationStep) * truncationStep;
        }
    }

    void setHour(int value) {
        isnull = false;
        hours = (byte)value;
    }

    void setMinute(int value) {
        isnull = false;
        minutes = (byte)value;
    }

    /**
     * Splits a float second into whole seconds and milliseconds; e.g. 2.75 gives 2 and 750. No
     * range check or qualifier truncation is applied here.
     */
    void setSecond(float value) {
        isnull = false;
        seconds = (byte)(value);
        milliseconds = (int)((value - (byte)value) * 1000);
    }

    public int getHour() {
        return hours;
    }

    public int getMinute() {
        return minutes;
    }

    public int getSecond() {
        return seconds;
    }

/**
 * Note: These are used by Datetime to communicate with Date and Time objects.
 *
 * Sets time value from a millis specifying milliseconds since
 * 01/01/1970 00:00:00.000.
 */
    protected void setMillis(long millis) {
        if(Lng.isNull(millis)) {
            setNull();
        } else {
            // DTUtils turns the epoch millis into a time-of-day serial, and setSerial then applies
            // the qualifier truncation.
            setSerial(DTUtils.getTime(DTUtils.millis2dmyt(millis)));
        }
    }

    /**
     * Returns known milliseconds from EPOCH. This is calculated from
     * 01/01/1970 00:00:00.000 . millis will be EPOCH based.
     */
    public long getMillis() {
        if(isnull) {
            return Lng.getNull();
        }
        // DTUtils turns the serial back into epoch millis, the reverse of the path setMillis
        // takes.
        return DTUtils.time2millis(getSerial());
    }
    /** 
     * Implementation of the I4GLType "toObject" method interface. 
     * Return in Java an object of a declared class corresponding to 
     * the 4GL data type (ex. 4GL Char --> Java String)
     */
    public Object toObject() {
        if(isnull) {
            return null;
        }
        // The object form is the epoch millis from getMillis, boxed as a Long.
        return new Long(getMillis());
    }
    /** Creates a Datetime out of a time part */
    public Datetime extend(int fq, int lq) {
        // A new Datetime built with the given qualifier codes takes this time as its time part.
        return new Datetime(fq, lq).set(this);
    }
    public boolean isNull() {
        return isnull;
    }
    public void setNull() {
        isnull = true;
    }
    public Time set(long i) {
        if(Lng.isNull(i)) {
            setNull();
        } else {
            setMillis(i);
        }
        return this;
    }
    public void set(int hour, int minute, float second) {
        // Out-of-range parts, such as minute 60 or a negative second, make the value null instead
        // of throwing.
        if(isValidHMS(hour, minute, second)) {
            this.hours    = (byte)(hour);
            this.minutes  = (byte)(minute);
            this.seconds  = (byte)(second);
            // The fraction comes from the float: 2.5 gives floor(2500) % 1000 = 500. lastQualifier
            // is not applied here, so all millisecond digits are kept.
            this.milliseconds = (int)(Math.floor(second * 1000) % 1000);
            this.isnull   = false;
        } else {
            setNull();
        }
    }
    private boolean isValidHMS(int h, int m, float s) {
        // Seconds may carry a fraction, up to but not including 60.
        if((h >= 0 && h < 24) && (m >= 0 && m < 60) && (s >= 0 && s < 60)) {
            return true;
        }
        return false;
    }
    public static Time getNull() {
        // A new null Time with the default qualifier.
        return new Time();
    }
    public Time set(Time value) {
        if(value == null) {
            setNull();
        } else {
            // Copies the null flag and every value field, but lastQualifier stays this object's
            // own.
            isnull = value.isnull;
            hours = value.hours;
            minutes = value.minutes;
            seconds = value.seconds;
            milliseconds = value.milliseconds;
        }
        return this;
    }
    public Time set(Datetime value) {
        if(value == null) {
            setNull();
        } else {
            set(value.getTime());
        }
        return this;
    }
    public Time set(java.util.Date value) {
        if(value == null) {
            setNull();
        } else {
            setMillis(value.getTime());
        }
        return this;
    }
    public Time set(Char value) {
        if(value == null || value.isNull()) {
            setNull();
        } else {
            // Char text is parsed by the same rules as a String.
            setString(value.toString());
        }
        return this;
    }
    public Time set(String value) {
        if(Str.isNull(value)) {
            setNull();
        } else {
            setString(value);
        }
        return this;
    }
    private void setString(String value) {
        // Only outer spaces are removed; a space between colons still makes parsing fail.
        value = value.trim();
        float[] hms = parseTime(value);
        if(hms == null) {
            setNull();
        } else {
            set((int)hms[0], (int)hms[1], hms[2]);
        }
    }
    private static float[] parseTime(String s) {
        try {
            // for time of day, positions are determined by colons
            int firstColonPos = s.indexOf(':');
            if(firstColonPos == -1)  {
                // A single number is the hour alone: '12' gives 12, 0, 0.
                return new float[] {Integer.parseInt(s), 0, 0};
            }
            int secondColonPos;
            if((secondColonPos = s.indexOf(':', firstColonPos + 1)) == -1)  {
                // Two fields give hour and minute with zero seconds: '12:30' gives 12, 30, 0.
                return new float[] {Integer.parseInt(s.substring(0, firstColonPos)),
                                    Integer.parseInt(s.substring(firstColonPos + 1)),
                                    0};
            }
            // Only the seconds may be fractional: '12:30:15.5' gives 12, 30, 15.5. Text after a
            // third colon stays in the seconds part and fails Float.parseFloat.
            return new float[] {Integer.parseInt(s.substring(0, firstColonPos)),
                                Integer.parseInt(s.substring(firstColonPos + 1, secondColonPos)),
                                Float.parseFloat(s.substring(secondColonPos + 1))};
        } catch(NumberFormatException e) {
            // Any unparsable part yields null; range checks are left to set and store.
            return null;
        }
    }
    public I4GLType set(Object value) {
        if(value == null) {
            setNull();
        } else {
            Class valueClass = value.getClass();
            // Classes are compared exactly, and only java.util.Date also accepts subclasses,
            // through instanceof; any other type makes the value null.
            if(valueClass == Time.CLASS) {
                set((Time)value);
            } else if(valueClass == Lng.CLASS) { // milliseconds given as Long
                set(((Long)value).longValue());
            } else if(valueClass == Datetime.CLASS) {
                set((Datetime)value);
            } else if(valueClass == Str.CLASS) {
                set((String)value);
            } else if(valueClass == Char.CLASS) {
                set((Char)value);
            } else if(value instanceof java.util.Date) {
                set((java.util.Date)value);
            } else {
                setNull();
            }
        }
        return this;
    }
    public Time newInstance() {
        // The copy gets the default qualifier 1005 whatever this one has, because set(Time) does
        // not copy lastQualifier.
        Time c = new Time();
        c.set(this);
        return c;
    }
    /** Return a copy of this object */
    @Override
    public Object clone() {
        return newInstance();
    }
    @Override
    public String toString() {
        if(isNull()) {
            return "";
        }
        String ret = format("HH:mm:ss");
        // Only fraction qualifiers add a dot and digits; e.g. 123 ms with qualifier 1007 gives
        // 12:01:02.12.
        if(lastQualifier >= 1006 && lastQualifier <= 1010) {
            ret += '.'+formatMillis(milliseconds, lastQualifier);
        }
        return ret;
    }
    public boolean booleanValue() {
        // A non-null time counts as true; the numeric conversions below each return their type's
        // null sentinel.
        if(isnull) {
            return false;
        }
        return true;
    }
    public short shortValue() {
        return Shrt.getNull();
    }
    public int intValue() {
        return Int.getNull();
    }
    public long longValue() {
        return Lng.getNull();
    }
    public float floatValue() {
        return Flt.getNull();
    }
    public double doubleValue() {
        return Dbl.getNull();
    }
    public String format(String format) {
        if(isnull) {
            // A null time prints as blanks the length of the pattern, e.g. eight spaces for
            // HH:mm:ss.
            return Str.spaces(format.length());
        }
        return new SimpleDateFormat(format).format(new java.sql.Date(getMillis()));
    }
    static String formatMillis(long millis, int secondQualifier) {
        // Milliseconds times 100, padded to five digits, form the fraction digits, and the
        // qualifier decides how many are kept: 123 gives 12300, so 1006 keeps 1 and 1008 keeps
        // 123; 5 gives 00500, and 1008 keeps 005.
        int dec = ((int)millis) * 100;
        String decStr = Str.lPad(Integer.toString(dec), 5 , '0');
        int end = 0;
        // Any other qualifier leaves end at 0, which returns an empty string.
        switch(secondQualifier) {
            case 1006:
                end = 1;
                break;
            case 1007:
                end = 2;
                break;
            case 1008:
                end = 3;
                break;
            case 1009:
                end = 4;
                break;
            case 1010:
                end = 5;
                break;
        }
        return decStr.substring(0, end);
    }
    /** 
     * Return to display size of this type.
     */
    public int getDisplaySize() {
        return Time.DISPLAY_SIZE;
    }
    /** 
     * Returns the last qualifier field of this time.
     */
    int getLastQualifier() {
        return lastQualifier;
    }
    public boolean equals(Time value) {
        // A null operand on either side makes each of these comparisons false, so two null Times
        // are not equal; lastQualifier plays no part.
        if(!isnull && !value.isNull() && (compareTo(value) == 0)) {
            return true;
        }
        return false;
    }
    @Override
    public boolean equals(Object value) {
        if((value != null) && (value.getClass() == Time.CLASS) && equals((Time)value)) {
            return true;
        }
        return false;
    }
    @Override
    public int hashCode() {
        // Uses the serial, the same value the equality test compares.
        return getSerial();
    }
    public boolean notEquals(Time value) {
        if(!isnull && !value.isNull() && (compareTo(value) != 0)) {
            return true;
        }
        return false;
    }
    public boolean greater(Time value) {
        if(!isnull && !value.isNull() && (compareTo(value) > 0)) {
            return true;
        }
        return false;
    }
    public boolean greaterOrEqual(Time value) {
        if(!isnull && !value.isNull() && (compareTo(value) >= 0)) {
            return true;
        }
        return false;
    }
    public boolean less(Time value) {
        if(!isnull && !value.isNull() && (compareTo(value) < 0)) {
            return true;
        }
        return false;
    }
    public boolean lessOrEqual(Time value) {
        if(!isnull && !value.isNull() && (compareTo(value) <= 0)) {
            return true;
        }
        return false;
    }
    public int compareTo(Time t) {
        // Orders by serial only and ignores the null flag.
        int a = getSerial(), b = t.getSerial();
        if (a == b) {
            return 0;
        }
        return (a > b)? 1 : -1;
    }
    public int compareTo(Object o) {
        if(o instanceof Time) {
            return compareTo((Time)o);
        }
        throw new IllegalArgumentException("Time data type expected");
    }
    public boolean isValidValue(Object value) {
        // Only String values are accepted, and value must be non-null because getClass is called
        // on it.
        if((value.getClass() == Str.CLASS) && isValidValue((String)value)) {
            return true;
        }
        return false;
    }
    boolean isValidValue(String value) {
        // Only checks that the text parses; parts out of range, such as '25:00', still pass here,
        // while store rejects them.
        if(Time.parseTime(value.trim()) != null) {
            return true;
        }
        return false;
    }
    /** 
     * Convenient external static methods: initialize and allocate arrays of
     * Time, also multi-dimensional ones given as Object[] matrices.
     *
     * The allocate functions return the same array, initialized.
     */
    public static void initialize(Time ... array) {
        Obj.initI4GLType(array);
    }
    public static void initialize(Object ... matrix) {
        Obj.initI4GLType(matrix);
    }
    public static Time[] allocate(Time ... array) {
        int len = array.length;
        // Every slot gets a new null Time, replacing whatever it held.
        for(int i = 0; i < len; i++) {
            array[i] = new Time();
        }
        return array;
    }
    public static Time[] allocate(Time[] array, int lastQualifier) {
        int len = array.length;
        for(int i = 0; i < len; i++) {
            array[i] = new Time(lastQualifier);
        }
        return array;
    }
    public static Object[] allocate(Object ... matrix) {
        int len = matrix.length;
        // Walks nested arrays recursively: Time[] elements are filled, other Object[] elements are
        // descended into, and anything else is left as it is.
        for(int i = 0; i < len; i++) {
            Object o = matrix[i];
            if(o instanceof Time[]) {
                allocate((Time[])o);
            } else if(o instanceof Object[]) {
                allocate((Object[])o);
            }
        }
        return matrix;
    }
    public static Object[] allocate(Object[] matrix, int lastQualifier) {
        int len = matrix.length;
        for(int i = 0; i < len; i++) {
            Object o = matrix[i];
            if(o instanceof Time[]) {
                allocate((Time[])o, lastQualifier);
            } else if(o instanceof Object[]) {
                allocate((Object[])o, lastQualifier);
            }
        }
        return matrix;
    }
    /** 
     * Specific method for Time 
     */
    public Interval subtract(Time value) {
        // The interval keeps its initial state unless both times are non-null; the difference can
        // be negative, e.g. 10:00 minus 12:00 gives -7200000.
        Interval inter = new Interval(1003, 2, lastQualifier);
        if(!isnull && !value.isnull) {
            inter.setSerial(getSerial()-value.getSerial(), true);
        }
        return inter;
    }
    public Time add(Interval value) {
        return add(this, value, 1);
    }
    static Time add(Time time, Interval value, int sign) {
        // The result keeps the source qualifier, so setSerial truncates it the same way, and it
        // starts null, so every rejected case returns a null Time.
        Time result = new Time(time.lastQualifier);
        // Only intervals that isDayInterval accepts are combined; any other interval leaves the
        // result null.
        if(!time.isnull && !value.isNull() && value.isDayInterval()) {
            // sign is 1 for add and -1 for subtract, so one range check serves both.
            long millis = time.getSerial()+(sign*value.getSerial());
            // A sum outside [0, 86400000) leaves the result null rather than wrapping. Example:
            // 23:00 plus 2 hours gives null.
            if((millis >= 0) && (millis < (24*3600*1000))) {
                result.setSerial((int)millis);
            }
        }
        return result;
    }
    public Time subtract(Interval value) {
        return add(this, value, -1);
    }
    /**
     * Convenient static methods. 
     */
    public static Time valueOf(String str) {
        Time t = new Time();
        // Null or blank text returns a null Time instead of throwing.
        if((str != null) && !Str.isNull(str)) {
            t.set(str);
        }
        return t;
    }
    public static Time valueOf(Char c) {
        Time t = new Time();
        if((c != null) && !c.isNull()) {
            t.set(c.toString());
        }
        return t;
    }
    public static Time valueOf(java.util.Date t) {
        Time tmp = new Time();
        if(t != null) {
            tmp.setMillis(t.getTime());
        }
        return tmp;
    }
    public static Time valueOf(int millis) {
        Time tmp = new Time();
        // The int is widened to long and treated as epoch milliseconds.
        tmp.setMillis(millis);
        return tmp;
    }
    public static Time valueOf(Datetime dt) {
        Time t = new Time();
        // The Datetime goes through getMillis(Datetime), which extends it to the full
        // hour-to-fraction range before taking its millis.
        t.setMillis(Time.getMillis(dt));
        return t;
    }
    public static Time valueOf(Object value) {
        Time t = new Time();
        // An unsupported type throws from getMillis(Object) instead of giving a null Time.
        t.setMillis(Time.getMillis(value));
        return t;
    }
    /**
     * Methods for dynamic statements.
     */
    public boolean store(Object value) {
        // Returns whether the value was accepted; a false return leaves this Time unchanged, while
        // null or blank text is accepted and makes it null.
        if(value == null) {
            setNull();
        } else if(value.getClass() == Str.CLASS) {
            String str = (String)value;
            if(Str.isNull(str)) {
                setNull();
            } else {
                float[] tmp;
                // Both parsing and the range are checked before any field changes.
                if((tmp = Time.parseTime(str.trim())) == null || !isValidHMS((int)tmp[0], (int)tmp[1], tmp[2])) {
                    return false;
                } else {
                    set((int)tmp[0], (int)tmp[1], tmp[2]);
                }
            }
        } else {
            return false;
        }
        return true;
    }
    public Object retrieve() {
        // Returns this object itself, not a copy, so callers share its state.
        return this;
    }

    // Static methods to make Time compatible to the other data types.
    public static long getMillis(int value) {
        // Numeric inputs are treated as Date values and passed on to Date.getMillis.
        return Date.getMillis(value);
    }
    public static long getMillis(float value) {
        return Date.getMillis(value);
    }
    public static long getMillis(double value) {
        return Date.getMillis(value);
    }
    public static long getMillis(String value) {
        // value must be non-null, because it is trimmed before the null check.
        value = value.trim();
        if(Str.isNull(value)) {
            return Lng.getNull();
        } else {
            float[] hms = parseTime(value);
            if(hms == null) {
                return Lng.getNull();
            } else {
                // The parsed parts go through DTUtils to a serial and then to epoch millis,
                // without the range check that set applies.
                return DTUtils.time2millis(DTUtils.getTime((int)hms[0], (int)hms[1], hms[2]));
            }
        }
    }
    public static long getMillis(Char value) {
        if((value == null) || value.isNull()) {
            return Lng.getNull();
        }
        return Time.getMillis(value.stringValue());
    }
    public static long getMillis(java.sql.Date date) {
        if(date == null) {
            return Lng.getNull();
        }
        return date.getTime();
    }
    public static long getMillis(Datetime dt) {
        if((dt == null) || dt.isNull()) {
            return Lng.getNull();
        } else {
            return dt.extend(1003, 1010).getMillis();
        }
    }
    public static long getMillis(Object value) {
        if(value == null) {
            return Lng.getNull();
        }
        Class c = value.getClass();
        // java.util.Date and its subclasses are tested first by instanceof; the remaining cases
        // need the exact class.
        if(value instanceof java.util.Date) {
            return ((java.util.Date)value).getTime();
        } else if(c == Time.CLASS) {
            return ((Time)value).getMillis();
        } else if(c == Str.CLASS) {
            return Time.getMillis((String)value);
        } else if(c == Char.CLASS) {
            return Time.getMillis((Char)value);
        } else if(c == Datetime.CLASS) {
            return Time.getMillis((Datetime)value);
        } else {
            throw new CodedException(-100049, value.getClass().getName());
        }
    }
}
