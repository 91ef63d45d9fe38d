package com.zaltefen.fc.ix.lang;

import com.zaltefen.fc.utils.Clock;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

/**
 * This class represents a 4GL DATETIME data type.
 *
 * Qualifiers are the codes 1000 year, 1001 month, 1002 day, 1003 hour, 1004 minute,
 * 1005 second, 1006 - 1010 fraction(1) - fraction(5).
 * The value is held as the fields year, month, day, hour, minute, second and milliseconds.
 * Fields outside the qualifiers hold 1970-01-01 00:00:00.000, so the millis of an HOUR TO SECOND
 * value are those of a Time. The literal is 'YYYY-MM-DD hh:mm:ss.fffff' limited to the qualifiers.
 */
public final class Datetime implements I4GLType {

    public static final Class CLASS = Datetime.class;
    /** Values of the fields outside the qualifiers */
    private static final int[] DEFAULTS = {1970, 1, 1, 0, 0, 0, 0};
    /** The character before each field in a literal */
    private static final String SEPARATORS = " -- ::.";

    private int firstQualifier;
    private int lastQualifier;
    /** year, month, day, hour, minute, second, milliseconds */
    private int[] fields;
    private boolean isnull;

    /** YEAR TO FRACTION(3) */
    public Datetime() {
        this(1000, 1008);
    }
    /**
     * Starts null. Codes outside 1000..1010, or a last qualifier before the first, throw -100052.
     */
    public Datetime(int firstQualifier, int lastQualifier) {
        if(firstQualifier < 1000 || firstQualifier > 1010 || lastQualifier < firstQualifier || lastQualifier > 1010) {
            throw new CodedException(-100052, Str.valueOf(firstQualifier), Str.valueOf(lastQualifier));
        }
        this.firstQualifier = firstQualifier;
        this.lastQualifier = lastQualifier;
        fields = DEFAULTS.clone();
        isnull = true;
    }
    /**
     * Returns CURRENT YEAR TO FRACTION(3) as defined by the local machine's clock.
     */
    public static Datetime getSystemDatetime() {
        return new Datetime().set(Clock.currentTimeMillis());
    }
    /** Index of a qualifier's field: 0 year ... 5 second, 6 all fractions */
    private static int index(int qualifier) {
        return Math.min(qualifier, 1006) - 1000;
    }
    /**
     * EXTEND: the fields of this value's qualifiers above the source's first come from the
     * current date and time, those below the source's last are 0 (1 for month and day), and the
     * fraction is cut to this value's precision. first and last are field indexes of the source.
     * Fields that form no valid date or time make the value null.
     */
    private void assign(int[] source, int first, int last) {
        int[] result = DEFAULTS.clone();
        int[] now = null;
        for(int i = index(firstQualifier); i <= index(lastQualifier); i++) {
            if(i < first) {
                if(now == null) {
                    now = toFields(Clock.currentTimeMillis());
                }
                result[i] = now[i];
            } else if(i <= last) {
                result[i] = source[i];
            }
        }
        // fraction(1) keeps tenths and fraction(2) hundredths of a second.
        if(lastQualifier == 1006) {
            result[6] -= result[6] % 100;
        } else if(lastQualifier == 1007) {
            result[6] -= result[6] % 10;
        }
        if(Date.isValidDate(result[0], result[1], result[2]) && result[3] < 24 && result[4] < 60 && result[5] < 60) {
            fields = result;
            isnull = false;
        } else {
            setNull();
        }
    }
    /** The local date and time of milliseconds from EPOCH as fields */
    private static int[] toFields(long millis) {
        return toFields(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()));
    }
    private static int[] toFields(LocalDateTime t) {
        return new int[] {t.getYear(), t.getMonthValue(), t.getDayOfMonth(),
                          t.getHour(), t.getMinute(), t.getSecond(), t.getNano() / 1000000};
    }
    private static LocalDateTime toLocalDateTime(int[] f) {
        return LocalDateTime.of(f[0], f[1], f[2], f[3], f[4], f[5], f[6] * 1000000);
    }
    /**
     * Returns the local milliseconds from EPOCH of the fields.
     */
    public long getMillis() {
        if(isnull) {
            return Lng.getNull();
        }
        return toLocalDateTime(fields).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
    public Object toObject() {
        if(isnull) {
            return null;
        }
        return Long.valueOf(getMillis());
    }
    public boolean isNull() {
        return isnull;
    }
    public void setNull() {
        isnull = true;
    }
    public int getFirstQualifier() {
        return firstQualifier;
    }
    public int getSecondQualifier() {
        return lastQualifier;
    }
    public Datetime extend(int firstQualifier, int lastQualifier) {
        return new Datetime(firstQualifier, lastQualifier).set(this);
    }
    /** The date part; a value without one takes the current date. */
    public Date getDate() {
        Datetime dt = extend(1000, 1002);
        if(dt.isnull) {
            return new Date();
        }
        return Date.getDate(dt.fields[0], dt.fields[1], dt.fields[2]);
    }
    /** The time part, with this value's last qualifier; a value without one takes midnight. */
    public Time getTime() {
        Datetime dt = extend(1003, 1010);
        Time t = new Time(Math.max(lastQualifier, 1003));
        if(!dt.isnull) {
            int[] f = dt.fields;
            t.setSerial(((f[3] * 60 + f[4]) * 60 + f[5]) * 1000 + f[6]);
        }
        return t;
    }
    /** Takes the local date and time of milliseconds from EPOCH. */
    public Datetime set(long millis) {
        if(Lng.isNull(millis)) {
            setNull();
        } else {
            assign(toFields(millis), 0, 6);
        }
        return this;
    }
    public Datetime set(java.util.Date value) {
        if(value == null) {
            setNull();
        } else {
            set(value.getTime());
        }
        return this;
    }
    public Datetime set(Date value) {
        if(value == null || value.isNull()) {
            setNull();
        } else {
            assign(new int[] {value.getYear(), value.getMonth(), value.getDayOfMonth(), 0, 0, 0, 0}, 0, 2);
        }
        return this;
    }
    /** A Time counts as HOUR TO its last qualifier. */
    public Datetime set(Time value) {
        if(value == null || value.isNull()) {
            setNull();
        } else {
            assign(new int[] {0, 0, 0, value.getHour(), value.getMinute(), value.getSecond(), value.getSerial() % 1000},
                   3, index(value.getLastQualifier()));
        }
        return this;
    }
    public Datetime set(Datetime value) {
        if(value == null || value.isnull) {
            setNull();
        } else {
            assign(value.fields, index(value.firstQualifier), index(value.lastQualifier));
        }
        return this;
    }
    public Datetime set(String value) {
        if(Str.isNull(value)) {
            setNull();
        } else {
            setString(value);
        }
        return this;
    }
    /**
     * Reads a literal of this value's qualifiers. Fields missing at its end are filled as by
     * EXTEND. Text that is no such literal, or no valid date and time, makes the value null.
     */
    private void setString(String value) {
        int[] literal = parseTimeExpressionLiteral(value, firstQualifier, lastQualifier);
        if(literal == null) {
            setNull();
        } else {
            int first = index(firstQualifier);
            int last = first;
            while(last < 6 && !Int.isNull(literal[last + 1])) {
                last++;
            }
            if(last == 6) {
                // 1/100000 s to milliseconds
                literal[6] /= 100;
            }
            assign(literal, first, last);
        }
    }
    /**
     * A Long is taken as milliseconds from EPOCH, a String or Char as a literal. Any other type
     * makes the value null.
     */
    public I4GLType set(Object value) {
        if(value == null) {
            setNull();
        } else {
            Class valueClass = value.getClass();
            if(valueClass == Datetime.CLASS) {
                set((Datetime)value);
            } else if(valueClass == Date.CLASS) {
                set((Date)value);
            } else if(valueClass == Time.CLASS) {
                set((Time)value);
            } else if(valueClass == Lng.CLASS) {
                set(((Long)value).longValue());
            } else if(valueClass == Str.CLASS) {
                set((String)value);
            } else if(valueClass == Char.CLASS) {
                if(((Char)value).isNull()) {
                    setNull();
                } else {
                    setString(value.toString());
                }
            } else if(value instanceof java.util.Date) {
                set((java.util.Date)value);
            } else {
                setNull();
            }
        }
        return this;
    }
    @Override
    public Object clone() {
        return new Datetime(firstQualifier, lastQualifier).set(this);
    }
    /**
     * The literal limited to the qualifiers; NULL gives blanks of the display size.
     */
    @Override
    public String toString() {
        if(isnull) {
            return Str.spaces(getDisplaySize());
        }
        StringBuffer ret = new StringBuffer(25);
        int first = index(firstQualifier);
        for(int i = first; i <= index(lastQualifier); i++) {
            if(i > first) {
                ret.append(SEPARATORS.charAt(i));
            }
            if(i == 6) {
                ret.append(Time.formatMillis(fields[6], lastQualifier));
            } else {
                ret.append(Str.lPad(String.valueOf(fields[i]), (i == 0) ? 4 : 2, '0'));
            }
        }
        return ret.toString();
    }
    /** Length of the literal: 23 for YEAR TO FRACTION(3) */
    public int getDisplaySize() {
        int size = 0;
        int first = index(firstQualifier);
        for(int i = first; i <= index(lastQualifier); i++) {
            size += (i == 0) ? 4 : (i == 6) ? lastQualifier - 1005 : 2;
            if(i > first) {
                size++;
            }
        }
        return size;
    }
    /** format is a SimpleDateFormat pattern. */
    public String format(String format) {
        if(isnull) {
            return Str.spaces(getDisplaySize());
        }
        return new SimpleDateFormat(format).format(new java.util.Date(getMillis()));
    }
    public boolean booleanValue() {
        return !isnull;
    }
    public short shortValue() {
        return Shrt.getNull();
    }
    public int intValue() {
        return Int.getNull();
    }
    public long longValue() {
        return getMillis();
    }
    public float floatValue() {
        return Flt.getNull();
    }
    public double doubleValue() {
        return Dbl.getNull();
    }
    /** A null on either side makes the values unequal. */
    @Override
    public boolean equals(Object value) {
        return (value instanceof Datetime) && !isnull && !((Datetime)value).isnull && compareTo(value) == 0;
    }
    /** Consistent with equals: equal values have equal millis. */
    @Override
    public int hashCode() {
        return Long.hashCode(getMillis());
    }
    /** Compares the millis; any non-Datetime argument is rejected. */
    public int compareTo(Object o) {
        if(o instanceof Datetime) {
            return Long.compare(getMillis(), ((Datetime)o).getMillis());
        }
        throw new IllegalArgumentException("Datetime data type expected");
    }
    /**
     * Methods for dynamic statements: only a String that is a literal of these qualifiers, or
     * the null String, is stored.
     */
    public boolean store(Object value) {
        if(value == null || (value.getClass() == Str.CLASS && Str.isNull((String)value))) {
            setNull();
            return true;
        }
        if(!isValidValue(value)) {
            return false;
        }
        set((String)value);
        return true;
    }
    public Object retrieve() {
        return this;
    }
    public boolean isValidValue(Object value) {
        return value.getClass() == Str.CLASS && !new Datetime(firstQualifier, lastQualifier).set((String)value).isNull();
    }
    /**
     * DATETIME + INTERVAL: changes dt and returns it. A YEAR TO MONTH interval shifts year and
     * month, a DAY TO FRACTION one the time. A NULL operand, or a result that is no valid date
     * (2024-01-31 + 1 month), makes dt NULL.
     */
    public static Datetime add(Datetime dt, Interval value) {
        return add(dt, value, 1);
    }
    /** DATETIME - INTERVAL: changes dt and returns it, as add does. */
    public static Datetime subtract(Datetime dt, Interval value) {
        return add(dt, value, -1);
    }
    private static Datetime add(Datetime dt, Interval value, int sign) {
        if(dt.isnull || value.isNull()) {
            dt.setNull();
        } else if(value.isMonthInterval()) {
            int[] f = dt.fields.clone();
            long months = f[0] * 12L + f[1] - 1 + sign * value.getSerial();
            f[0] = (int)Math.floorDiv(months, 12L);
            f[1] = (int)Math.floorMod(months, 12L) + 1;
            dt.assign(f, 0, 6);
        } else {
            dt.assign(toFields(toLocalDateTime(dt.fields).plus(sign * value.getSerial(), ChronoUnit.MILLIS)), 0, 6);
        }
        return dt;
    }
    /**
     * The millis of a literal that starts with the year; any other text gives the Long null.
     */
    public static long getMillis(String value) {
        return new Datetime(1000, 1010).set(value).getMillis();
    }
    /**
     * Reads a literal 'YYYY-MM-DD hh:mm:ss.fffff' of the fields firstQualifier to lastQualifier
     * into [0] year ... [5] second and [6] the fraction in 1/100000 s, so ".5" gives 50000. Fields
     * outside the qualifiers, or missing at the end of the literal, hold the Int null. The first
     * field may have any number of digits, the others 1 or 2 and the fraction 1 to 5; a fraction
     * as first field may keep its '.'. Any other text returns null.
     */
    public static int[] parseTimeExpressionLiteral(String value, int firstQualifier, int lastQualifier) {
        int[] result = new int[7];
        Arrays.fill(result, Int.getNull());
        String s = value.trim();
        int len = s.length();
        int pos = 0;
        int first = index(firstQualifier);
        try {
            for(int i = first; i <= index(lastQualifier); i++) {
                if(i > first) {
                    if(pos == len) {
                        break;
                    }
                    if(s.charAt(pos) != SEPARATORS.charAt(i)) {
                        return null;
                    }
                    pos++;
                } else if(i == 6 && pos < len && s.charAt(pos) == '.') {
                    pos++;
                }
                int start = pos;
                while(pos < len && Character.isDigit(s.charAt(pos))) {
                    pos++;
                }
                int digits = pos - start;
                if(digits == 0 || (i == 6 && digits > 5) || (i > first && i < 6 && digits > 2)) {
                    return null;
                }
                result[i] = Integer.parseInt(s.substring(start, pos));
                if(i == 6) {
                    for(; digits < 5; digits++) {
                        result[i] *= 10;
                    }
                }
            }
        } catch(NumberFormatException e) {
            // a first field too large for an int
            return null;
        }
        if(pos != len) {
            return null;
        }
        return result;
    }
}
