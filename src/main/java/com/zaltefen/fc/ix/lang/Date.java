/*
 * Represents a 4GL-style calendar date held either as year, month and day fields or as a day
 * serial counted from ZERO_SERIAL. It converts lazily between the two forms and caches the result.
 * Field setters clear the cached serial, while setSerial clears the year so setFields() rebuilds
 * the fields on the next read. Text is parsed by parseDate against a five-character pattern
 * derived from the shared date format, which getDateFormat() takes from the default locale on
 * first use unless setDateFormat() ran earlier. Null is a separate flag, so a null Date keeps
 * whatever fields and serial it last held.
 */
package com.zaltefen.fc.ix.lang;

import com.zaltefen.fc.utils.Clock;
import com.zaltefen.fc.utils.DTUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class Date implements I4GLType
{
    public static final Class CLASS = Date.class;
    /**
     * Absolute DTUtils serial of 1899-12-31; stored serials are offsets from it, so serial 0 is
     * that day and serial 1 the day after.
     */
    public static final int ZERO_SERIAL;
    /**
     * Offsets of 0001-01-01 and 9999-12-31, used as the bounds in isValidSerial.
     */
    public static final int MIN_SERIAL;
    public static final int MAX_SERIAL;
    /**
     * Two-digit years above this value fall in the previous century and the rest in the current
     * one; the static block sets 99, so by default every two-digit year lands in the current
     * century.
     */
    private static int centuryLimit;
    /**
     * Integer.MIN_VALUE until getCurrentCentury() first reads the clock; after that it holds the
     * system year rounded down to a multiple of 100.
     */
    private static int CURRENT_CENTURY;
    /**
     * Three-letter lowercase month prefixes; getMonthNumber compares characters exactly, so a
     * capitalised name does not match.
     */
    private static final char[][] MONTH_NAME;
    /**
     * Shared display format such as "mm/dd/yyyy"; dbdate holds the parse pattern derived from it,
     * and the setters keep the two in step.
     */
    protected static String dateformat;
    protected static String dbdate;
    /**
     * Cached width used to blank out null or out-of-range dates; -1 means not yet computed, and
     * once set it does not follow later setDateFormat calls.
     */
    private int dsize;
    private short year;
    private byte month;
    private short dayOfMonth;
    /**
     * Offset from ZERO_SERIAL, or the Int null value when only the fields are current and
     * getSerial() must recompute it.
     */
    private int serialValue;
    private boolean isnull;
    
    /**
     * A system year of 1987 would give 1900; the value is computed on first call and reused
     * afterwards.
     */
    static final int getCurrentCentury() {
        if (Date.CURRENT_CENTURY == Integer.MIN_VALUE) {
            Date.CURRENT_CENTURY = getSystemDate().getYear() / 100 * 100;
        }
        return Date.CURRENT_CENTURY;
    }
    
    /**
     * The null date: flag set, display size not yet known, no cached serial.
     */
    public Date() {
        this.isnull = true;
        this.dsize = -1;
        this.serialValue = Int.getNull();
    }
    
    /**
     * An Int null serial leaves the date null; any other value goes through setSerial, which
     * decodes the fields at once.
     */
    public Date(final int serial) {
        this();
        if (!Int.isNull(serial)) {
            this.setSerial(serial);
        }
    }
    
    /**
     * Values outside 0..99 are ignored and the previous limit stays in place.
     */
    public static void setCenturyLimit(final int limit) {
        if (limit >= 0 && limit < 100) {
            Date.centuryLimit = limit;
        }
    }
    
    /**
     * Writing any field makes the date non-null and drops the cached serial so getSerial()
     * recomputes it from the fields.
     */
    void setYear(final short year) {
        this.isnull = false;
        this.year = year;
        this.serialValue = Int.getNull();
    }
    
    void setMonth(final short month) {
        this.isnull = false;
        this.month = (byte)month;
        this.serialValue = Int.getNull();
    }
    
    /**
     * A month still at 0 is bumped to January so that setting only the day yields a usable month.
     */
    void setDayOfMonth(final short dayOfMonth) {
        this.isnull = false;
        this.dayOfMonth = dayOfMonth;
        if (this.month == 0) {
            ++this.month;
        }
        this.serialValue = Int.getNull();
    }
    
    /**
     * isValidSerial accepts an uncached (Int null) serial, so dates held only as fields still
     * return their year; a cached serial outside MIN_SERIAL..MAX_SERIAL yields the Shrt null
     * value.
     */
    public short getYear() {
        if (this.isnull || !isValidSerial(this.serialValue)) {
            return Shrt.getNull();
        }
        this.setFields();
        return this.year;
    }
    
    public short getMonth() {
        if (this.isnull || !isValidSerial(this.serialValue)) {
            return Shrt.getNull();
        }
        this.setFields();
        return this.month;
    }
    
    public short getDayOfMonth() {
        if (this.isnull || !isValidSerial(this.serialValue)) {
            return Shrt.getNull();
        }
        this.setFields();
        return this.dayOfMonth;
    }
    
    public short getDayOfWeek() {
        if (this.isnull || !isValidSerial(this.serialValue)) {
            return Shrt.getNull();
        }
        this.setFields();
        // Called for its side effect of caching serialValue, which DTUtils.getDayOfWeek reads on
        // the next line.
        this.getSerial();
        return DTUtils.getDayOfWeek(this.serialValue);
    }
    
    /**
     * An invalid combination such as month 2, day 30 leaves the returned Date null instead of
     * throwing.
     */
    public static Date getDate(final int year, final int month, final int day) {
        final Date d = new Date();
        if (isValidDate(year, month, day)) {
            d.setFields(year, month, day);
        }
        return d;
    }
    
    public static boolean isValidSerial(final int serial) {
        return Int.isNull(serial) || (serial >= Date.MIN_SERIAL && serial <= Date.MAX_SERIAL);
    }
    
    /**
     * Years must be 0..9999, months 1..12, and the day below the month length plus one, with leap
     * years decided by DTUtils; for example year 2023, month 2, day 29 fails because February then
     * needs a day below 29.
     */
    public static boolean isValidDate(final int year, final int month, final int day) {
        if (month <= 0 || day <= 0) {
            return false;
        }
        if (year >= 0 && year <= 9999) {
            switch (month) {
                case 1:
                case 3:
                case 5:
                case 7:
                case 8:
                case 10:
                case 12: {
                    return day < 32;
                }
                case 2: {
                    if (DTUtils.isLeapYear(year)) {
                        return day < 30;
                    }
                    return day < 29;
                }
                case 4:
                case 6:
                case 9:
                case 11: {
                    return day < 31;
                }
                default: {
                    return false;
                }
            }
        }
        else {
            return false;
        }
    }
    
    /**
     * Only the calendar day of the Clock millis is kept, through setMillis.
     */
    public static Date getSystemDate() {
        final Date d = new Date();
        d.setMillis(Clock.currentTimeMillis());
        return d;
    }
    
    /**
     * Uses a fixed pattern and the default locale, independent of the shared date format.
     */
    public String getString() {
        final SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, y");
        return sdf.format(new java.util.Date(this.getMillis()));
    }
    
    /**
     * Returns 1..12 when the three characters at start are letters matching a MONTH_NAME entry;
     * returns -1 when fewer than three characters remain, any of them is not a letter, or nothing
     * matches.
     */
    private static int getMonthNumber(final String value, final int start) {
        if (value.length() - start <= 2 || !Character.isLetter(value.charAt(start)) || !Character.isLetter(value.charAt(start + 1)) || !Character.isLetter(value.charAt(start + 2))) {
            return -1;
        }
        for (int i = 0; i < 12; ++i) {
            if (value.charAt(start) == Date.MONTH_NAME[i][0] && value.charAt(start + 1) == Date.MONTH_NAME[i][1] && value.charAt(start + 2) == Date.MONTH_NAME[i][2]) {
                return i + 1;
            }
        }
        return -1;
    }
    
    /**
     * Fills the format and its parse pattern together, so getDBDate() never sees one without the
     * other.
     */
    public static String getDateFormat() {
        if (Date.dateformat == null) {
            Date.dateformat = getDefaultDateFormat();
            Date.dbdate = getDBDate(Date.dateformat);
        }
        return Date.dateformat;
    }
    
    protected static String getDBDate() {
        if (Date.dbdate == null) {
            getDateFormat();
        }
        return Date.dbdate;
    }
    
    /**
     * The format is not checked; its parse pattern is derived at once, so a format lacking a day,
     * month or year leaves '\0' in the pattern and later parses throw -100059.
     */
    public static void setDateFormat(final String dateFormat) {
        Date.dateformat = dateFormat;
        Date.dbdate = getDBDate(Date.dateformat);
    }
    
    /**
     * Builds the pattern parseDate reads: the order in which the first 'm', 'd' and 'y' appear,
     * with '4' after 'y', then a fixed '/'. For example "dd.mm.yyyy" gives "dmy4/" and "mm/dd/yy"
     * gives "mdy4/"; repeated letters are ignored and the result is always five characters.
     */
    protected static String getDBDate(final String dateformat) {
        final char[] fmt = { '\0', '\0', '\0', '\0', '/' };
        boolean day = false;
        boolean month = false;
        boolean year = false;
        int j = 0;
        for (int len = dateformat.length(), i = 0; i < len && j < 4; ++i) {
            switch (dateformat.charAt(i)) {
                case 'm': {
                    if (!month) {
                        month = true;
                        fmt[j++] = 'm';
                        break;
                    }
                    break;
                }
                case 'd': {
                    if (!day) {
                        day = true;
                        fmt[j++] = 'd';
                        break;
                    }
                    break;
                }
                case 'y': {
                    if (!year) {
                        year = true;
                        fmt[j++] = 'y';
                        fmt[j++] = '4';
                        break;
                    }
                    break;
                }
            }
        }
        return new String(fmt).intern();
    }
    
    /**
     * Decodes the cached serial only when the year is the Shrt null value, so fields written
     * directly are left alone; throws -100060 when neither form is present.
     */
    private void setFields() {
        if (Shrt.isNull(this.year)) {
            if (Int.isNull(this.serialValue)) {
                throw new CodedException(-100060);
            }
            final int[] ymd = DTUtils.serial2ymd(this.serialValue + Date.ZERO_SERIAL);
            this.year = (short)ymd[0];
            this.month = (byte)ymd[1];
            this.dayOfMonth = (byte)ymd[2];
            this.isnull = false;
        }
    }
    
    /**
     * Performs no validation, so callers check the combination first; the cached serial is dropped
     * so it is recomputed from these fields.
     */
    void setFields(final int year, final int month, final int day) {
        this.year = (short)year;
        this.month = (byte)month;
        this.dayOfMonth = (byte)day;
        this.serialValue = Int.getNull();
        this.isnull = false;
    }
    
    /**
     * A null date returns Int null; otherwise the cached serial is returned, or computed from the
     * fields via DTUtils, stored and returned. Throws -100061 when neither form is present.
     */
    public int getSerial() {
        if (!this.isNull()) {
            if (Int.isNull(this.serialValue)) {
                if (Shrt.isNull(this.year)) {
                    throw new CodedException(-100061);
                }
                return this.serialValue = DTUtils.ymd2serial(this.year, this.month, this.dayOfMonth) - Date.ZERO_SERIAL;
            }
            else {
                return this.serialValue;
            }
        }
        else {
            return Int.getNull();
        }
    }
    
    /**
     * Marks the year absent so setFields() decodes the new serial immediately; the serial itself
     * is not range-checked here.
     */
    private int setSerial(final int serial) {
        this.year = Shrt.getNull();
        this.isnull = false;
        this.serialValue = serial;
        this.setFields();
        return this.serialValue;
    }
    
    /**
     * Only the day, month and year extracted by DTUtils.millis2dmyt are kept; the Lng null value
     * makes the date null.
     */
    protected void setMillis(final long millis) {
        if (Lng.isNull(millis)) {
            this.setNull();
        }
        else {
            final long dmyt = DTUtils.millis2dmyt(millis);
            this.setFields(DTUtils.getYear(dmyt), DTUtils.getMonth(dmyt), DTUtils.getDay(dmyt));
        }
    }
    
    /**
     * Rebuilds the fields from the serial if needed, then converts day, month and year back to
     * millis through DTUtils.
     */
    public long getMillis() {
        if (this.isnull) {
            return Lng.getNull();
        }
        this.setFields();
        return DTUtils.dmy2millis(this.dayOfMonth, this.month, this.year);
    }
    
    /**
     * Boxes the millis so callers receive a Long; a null date gives Java null.
     */
    public Object toObject() {
        if (this.isnull) {
            return null;
        }
        return new Long(this.getMillis());
    }
    
    public boolean isNull() {
        return this.isnull;
    }
    
    /**
     * Only the flag changes while fields and serial remain, which is why set(Date) copies isnull
     * together with them.
     */
    public void setNull() {
        this.isnull = true;
    }
    
    public Date set(final int serial) {
        if (Int.isNull(serial)) {
            this.setNull();
        }
        else {
            this.setSerial(serial);
        }
        return this;
    }
    
    public Date set(final long millis) {
        this.setMillis(millis);
        return this;
    }
    
    /**
     * Copies both forms and the null flag, so a null source makes this date null as well.
     */
    public Date set(final Date d) {
        if (d == null) {
            this.setNull();
        }
        else {
            this.year = d.year;
            this.month = d.month;
            this.dayOfMonth = d.dayOfMonth;
            this.serialValue = d.serialValue;
            this.isnull = d.isnull;
        }
        return this;
    }
    
    /**
     * Takes the date part of the Datetime and copies it.
     */
    public Date set(final Datetime d) {
        if (d == null) {
            this.setNull();
        }
        else {
            this.set(d.getDate());
        }
        return this;
    }
    
    public Date set(final java.util.Date dt) {
        if (dt == null) {
            this.setNull();
        }
        else {
            this.setMillis(dt.getTime());
        }
        return this;
    }
    
    /**
     * Text goes through setString, so an unparseable value makes this date null rather than
     * throwing.
     */
    public Date set(final Char c) {
        if (c == null || c.isNull()) {
            this.setNull();
        }
        else {
            this.setString(c.toString());
        }
        return this;
    }
    
    public Date set(final String s) {
        if (Str.isNull(s)) {
            this.setNull();
        }
        else {
            this.setString(s);
        }
        return this;
    }
    
    /**
     * Dispatches on the exact runtime class, except java.util.Date and Decimal, which are matched
     * with instanceof. Int values are taken as serials, Short and Double are converted by valueOf,
     * and any other type throws -100062 with its class name.
     */
    public I4GLType set(final Object value) {
        if (value == null) {
            this.setNull();
        }
        else {
            final Class valueClass = value.getClass();
            if (valueClass == Date.CLASS) {
                this.set((Date)value);
            }
            else if (valueClass == Lng.CLASS) {
                this.set(((Long)value).longValue());
            }
            else if (valueClass == Char.CLASS) {
                this.set((Char)value);
            }
            else if (valueClass == Str.CLASS) {
                this.set((String)value);
            }
            else if (valueClass == Datetime.CLASS) {
                this.set((Datetime)value);
            }
            else if (value instanceof java.util.Date) {
                this.set((java.util.Date)value);
            }
            else if (valueClass == Int.CLASS) {
                this.set((int)value);
            }
            else if (valueClass == Shrt.CLASS) {
                this.set(Date.valueOf((short)value));
            }
            else if (valueClass == Dbl.CLASS) {
                this.set(Date.valueOf((double)value));
            }
            else {
                if (!(value instanceof Decimal)) {
                    throw new CodedException(-100062, value.getClass().getName());
                }
                this.set(((Decimal)value).intValue());
            }
        }
        return this;
    }
    
    /**
     * Parses with the current shared pattern; text that does not form a valid date makes this date
     * null.
     */
    private void setString(final String s) {
        final int[] ymd = parseDate(s, getDBDate());
        if (ymd == null) {
            this.setNull();
        }
        else {
            this.setFields(ymd[0], ymd[1], ymd[2]);
        }
    }
    
    /**
     * A null source yields a fresh null Date rather than a copy of its leftover fields.
     */
    public Date newInstance() {
        final Date d = new Date();
        if (!this.isnull) {
            d.set(this);
        }
        return d;
    }
    
    @Override
    public Object clone() {
        return this.newInstance();
    }
    
    /**
     * true maps to serial 1 and false to serial 0, the ZERO_SERIAL day.
     */
    public static Date valueOf(final boolean value) {
        return valueOf(value ? 1 : 0);
    }
    
    public static Date valueOf(final short value) {
        if (Shrt.isNull(value)) {
            return new Date();
        }
        return valueOf((int)value);
    }
    
    public static Date valueOf(final int value) {
        if (Int.isNull(value)) {
            return new Date();
        }
        final Date d = new Date();
        d.setSerial(value);
        return d;
    }
    
    public static Date valueOf(final long value) {
        if (Lng.isNull(value)) {
            return new Date();
        }
        final Date d = new Date();
        d.setMillis(value);
        return d;
    }
    
    /**
     * The cast truncates toward zero, so 3.9 becomes serial 3.
     */
    public static Date valueOf(final float value) {
        if (Flt.isNull(value)) {
            return new Date();
        }
        return valueOf((int)value);
    }
    
    public static Date valueOf(final double value) {
        if (Dbl.isNull(value)) {
            return new Date();
        }
        return valueOf((int)value);
    }
    
    /**
     * Goes through millis: the string is parsed with the shared pattern, converted to millis, then
     * split back into fields, so unparseable text gives a null date.
     */
    public static Date valueOf(final String value) {
        final Date d = new Date();
        d.setMillis(getMillis(value));
        return d;
    }
    
    /**
     * Parses against the given pattern instead of the shared one; invalid text leaves the result
     * null, while a pattern not five characters long throws -100059.
     */
    public static Date valueOf(final String value, final String dbdate) {
        final Date d = new Date();
        if (value == null || Str.isNull(value)) {
            return d;
        }
        final int[] ymd = parseDate(value, dbdate);
        if (ymd != null) {
            d.setFields(ymd[0], ymd[1], ymd[2]);
        }
        return d;
    }
    
    private static int[] parseDate(final String value) {
        return parseDate(value, getDBDate());
    }
    
    /**
     * Packs the input into a char buffer of two-character components, padding odd-length digit
     * runs with a leading '0', then reads them in pattern order. For example "1/5/2024" with
     * "mdy4/" packs "01052024" and returns year 2024, month 1, day 5.
     */
    private static int[] parseDate(String value, final String dbdate) {
        value = value.trim();
        int current = 0;
        int[] result = null;
        final int len = value.length();
        final char[] date = new char[len + 1];
        boolean monthSet = false;
        int start = 0;
        for (int i = 0; i < len; ++i) {
            // A non-digit ends the current digit run, which is flushed before checking whether a
            // month name starts here.
            if (!Character.isDigit(value.charAt(i))) {
                int dif = i - start;
                if (dif > 0) {
                    if (dif % 2 == 1) {
                        date[current++] = '0';
                    }
                    value.getChars(start, start + dif, date, current);
                    current += dif;
                }
                int monthNumber;
                // Only the first month name is recorded and later letters act as separators; its
                // two slots count toward the 6 or 8 total just like a two-digit month.
                if (!monthSet && (monthNumber = getMonthNumber(value, i)) != -1) {
                    monthSet = true;
                    // a '\0' marker followed by the month number stands for a month name
                    date[current++] = '\0';
                    date[current++] = (char)monthNumber;
                }
                start = i + 1;
            }
            else if (i == len - 1) {
                final int dif = i - start + 1;
                if (dif <= 0) {
                    continue;
                }
                if (dif % 2 == 1) {
                    date[current++] = '0';
                }
                value.getChars(start, start + dif, date, current);
                current += dif;
            }
        }
        // Six characters means a two-digit year and eight a four-digit year; any other total
        // returns null.
        if (current != 8 && current != 6) {
            return result;
        }
        int year = -1;
        int day = -1;
        int month = -1;
        if (dbdate.length() != 5) {
            throw new CodedException(-100059, dbdate);
        }
        int i = 0;
        final int dbdate_len = 4;
        int date_idx = 0;
        // Walks the first four pattern characters; each field consumes its characters in pattern
        // order, and anything other than m, d or y, such as a '\0' left by an incomplete format,
        // throws -100059.
        while (date_idx < dbdate_len) {
            switch (dbdate.charAt(date_idx)) {
                case 'm': {
                    if (date[i] == '\0') {
                        month = date[i + 1];
                    }
                    else {
                        month = (date[i] - '0') * 10 + (date[i + 1] - '0');
                    }
                    i += 2;
                    break;
                }
                case 'd': {
                    day = (date[i] - '0') * 10 + (date[i + 1] - '0');
                    i += 2;
                    break;
                }
                case 'y': {
                    // skip the width marker that follows 'y'
                    ++date_idx;
                    // Two digits get a century: with centuryLimit 30 and current century 2000,
                    // "75" becomes 1975 and "25" becomes 2025.
                    if (current == 6) {
                        year = (date[i] - '0') * 10 + (date[i + 1] - '0');
                        if (year > Date.centuryLimit) {
                            year += getCurrentCentury() - 100;
                        }
                        else {
                            year += getCurrentCentury();
                        }
                    }
                    else {
                        year = (date[i] - '0') * 1000 + (date[i + 1] - '0') * 100 + (date[i + 2] - '0') * 10 + (date[i + 3] - '0');
                        // The extra step of 2 plus the shared one below moves past all four year
                        // digits.
                        i += 2;
                    }
                    i += 2;
                    break;
                }
                default: {
                    throw new CodedException(-100059, dbdate);
                }
            }
            ++date_idx;
        }
        // Out-of-range results such as month 13 or day 31 in April return null rather than
        // throwing.
        if (isValidDate(year, month, day)) {
            result = new int[3];
            result[0] = year;
            result[1] = month;
            result[2] = day;
        }
        return result;
    }
    
    /**
     * Goes through millis, so a null Datetime yields a null date.
     */
    public static Date valueOf(final Datetime value) {
        final Date d = new Date();
        d.setMillis(getMillis(value));
        return d;
    }
    
    /**
     * getMillis(Object) picks the conversion by type; results of Lng null leave the date null.
     */
    public static Date valueOf(final Object value) {
        final Date d = new Date();
        d.setMillis(getMillis(value));
        return d;
    }
    
    public static Date valueOf(final java.util.Date dt) {
        return new Date().set(dt);
    }
    
    @Override
    public String toString() {
        // Uses the current shared format, so output follows later setDateFormat() calls.
        return this.format(getDateFormat());
    }
    
    public boolean booleanValue() {
        // Serial 0, the ZERO_SERIAL day, is false and every other serial is true.
        return this.getSerial() != 0;
    }
    
    public short shortValue() {
        if (this.isnull) {
            return Shrt.getNull();
        }
        return (short)this.getSerial();
    }
    
    public int intValue() {
        if (this.isnull) {
            return Int.getNull();
        }
        return this.getSerial();
    }
    
    public long longValue() {
        return this.getMillis();
    }
    
    public float floatValue() {
        if (this.isnull) {
            return Flt.getNull();
        }
        return (float)this.getSerial();
    }
    
    public double doubleValue() {
        if (this.isnull) {
            return Dbl.getNull();
        }
        return (double)this.getSerial();
    }
    
    /**
     * Null dates and cached serials outside the valid range print as spaces of the display width;
     * otherwise Str.parseDateFormat turns the format into a SimpleDateFormat pattern applied to
     * the millis.
     */
    public String format(final String format) {
        if (this.isnull) {
            return Str.spaces(this.getDisplaySize());
        }
        if (!isValidSerial(this.serialValue)) {
            return Str.spaces(this.getDisplaySize());
        }
        final String javaformat = Str.parseDateFormat(format);
        final java.sql.Date d = new java.sql.Date(this.getMillis());
        final SimpleDateFormat df = new SimpleDateFormat(javaformat);
        return df.format(d);
    }
    
    public int getDisplaySize() {
        if (this.dsize == -1) {
            this.dsize = getDateFormat().length();
        }
        return this.dsize;
    }
    
    /**
     * A null on either side makes this and every other relational method return false, so two null
     * dates are neither equal nor unequal.
     */
    public boolean equals(final Date value) {
        return !this.isnull && !value.isnull && this.compareTo(value) == 0;
    }
    
    /**
     * The string is parsed with the shared pattern; unparseable text gives a null date and
     * therefore false.
     */
    public boolean equals(final String value) {
        return this.equals(valueOf(value));
    }
    
    @Override
    public boolean equals(final Object value) {
        return value != null && value.getClass() == Date.CLASS && this.equals((Date)value);
    }
    
    @Override
    public int hashCode() {
        // Consistent with equals, since equal dates share a serial; computes and caches the serial
        // if needed.
        return this.getSerial();
    }
    
    public boolean notEquals(final Date value) {
        return !this.isnull && !value.isnull && this.compareTo(value) != 0;
    }
    
    public boolean notEquals(final String value) {
        return this.notEquals(valueOf(value));
    }
    
    public boolean greater(final Date value) {
        return !this.isnull && !value.isnull && this.compareTo(value) > 0;
    }
    
    public boolean greater(final String value) {
        return this.greater(valueOf(value));
    }
    
    public boolean greaterOrEqual(final Date value) {
        return !this.isnull && !value.isnull && this.compareTo(value) >= 0;
    }
    
    public boolean greaterOrEqual(final String value) {
        return this.greaterOrEqual(valueOf(value));
    }
    
    public boolean less(final Date value) {
        return !this.isnull && !value.isnull && this.compareTo(value) < 0;
    }
    
    public boolean less(final String value) {
        return this.less(valueOf(value));
    }
    
    public boolean lessOrEqual(final Date value) {
        return !this.isnull && !value.isnull && this.compareTo(value) <= 0;
    }
    
    public boolean lessOrEqual(final String value) {
        return this.lessOrEqual(valueOf(value));
    }
    
    /**
     * Has no null check itself; the relational methods above guard before calling it.
     */
    public int compareTo(final Date d) {
        return this.compareTo(d.getSerial());
    }
    
    /**
     * Computes and caches this date's serial first, then compares it with a raw serial.
     */
    public int compareTo(final int i) {
        this.getSerial();
        if (this.serialValue > i) {
            return 1;
        }
        if (this.serialValue < i) {
            return -1;
        }
        return 0;
    }
    
    public int compareTo(final Object value) {
        return this.compareTo(valueOf(value));
    }
    
    /**
     * Only String instances whose text parses under the shared pattern count as valid.
     */
    public boolean isValidValue(final Object value) {
        return value.getClass() == Str.CLASS && parseDate((String)value) != null;
    }
    
    /**
     * 1000, 1001 and 1002 select year, month and day, the same codes used as Datetime qualifiers
     * in add and subtract below; any other code returns 0.
     */
    public int getField(final int field) {
        switch (field) {
            case 1000: {
                return this.getYear();
            }
            case 1001: {
                return this.getMonth();
            }
            case 1002: {
                return this.getDayOfMonth();
            }
            default: {
                return 0;
            }
        }
    }
    
    public Datetime extend(final int fq, final int lq) {
        // Builds a Datetime with the given qualifier range and fills it from this date.
        return new Datetime(fq, lq).set(this);
    }
    
    public static void initialize(final Date... array) {
        Obj.initI4GLType(array);
    }
    
    public static void initialize(final Object... matrix) {
        Obj.initI4GLType(matrix);
    }
    
    /**
     * Replaces every slot with a new null Date, dropping whatever was there.
     */
    public static Date[] allocate(final Date... array) {
        for (int len = array.length, i = 0; i < len; ++i) {
            array[i] = new Date();
        }
        return array;
    }
    
    /**
     * Recurses through nested Object arrays and fills each Date[] it finds; other elements are
     * left as they are.
     */
    public static Object[] allocate(final Object... matrix) {
        for (int len = matrix.length, i = 0; i < len; ++i) {
            final Object o = matrix[i];
            if (o instanceof Date[]) {
                allocate((Date[])o);
            }
            else if (o instanceof Object[]) {
                allocate((Object[])o);
            }
        }
        return matrix;
    }
    
    /**
     * Day arithmetic on serials, so serial 10 plus 5 gives serial 15; a null on either side
     * returns a null date.
     */
    public Date add(final int value) {
        if (this.isNull() || Int.isNull(value)) {
            return new Date();
        }
        return new Date(this.getSerial() + value);
    }
    
    public Datetime add(final Interval value) {
        // Widens to a year-to-day Datetime so Datetime does the interval arithmetic; the result
        // stays a Datetime.
        return Datetime.add(new Datetime(1000, 1002).set(this), value);
    }
    
    public Date subtract(final int i) {
        if (this.isNull() || Int.isNull(i)) {
            return new Date();
        }
        return new Date(this.getSerial() - i);
    }
    
    /**
     * Difference in days between the two serials; a null on either side gives Int null.
     */
    public int subtract(final Date d) {
        if (this.isNull() || d.isNull()) {
            return Int.getNull();
        }
        return this.getSerial() - d.getSerial();
    }
    
    public Date subtract(final Interval value) {
        // Builds a year-to-day Datetime from this date and returns its date part after
        // Datetime.subtract.
        final Datetime tmp = new Datetime(1000, 1002).set(this);
        Datetime.subtract(tmp, value);
        return tmp.getDate();
    }
    
    public static Date getNull() {
        return new Date();
    }
    
    /**
     * Copies pairwise up to the shorter length; target elements must already exist because set is
     * called on each.
     */
    public static void copy(final Date[] target, final Date... source) {
        for (int len = Math.min(target.length, source.length), i = 0; i < len; ++i) {
            target[i].set(source[i]);
        }
    }
    
    /**
     * Accepts only null or String input; other types and unparseable text return false and leave
     * this date unchanged, while null or the Str null value makes it null.
     */
    public boolean store(final Object value) {
        if (value == null) {
            this.setNull();
            return true;
        }
        if (value.getClass() != Str.CLASS) {
            return false;
        }
        final String str = (String)value;
        if (Str.isNull(str)) {
            this.setNull();
        }
        else {
            final int[] ymd;
            if ((ymd = parseDate(str)) == null) {
                return false;
            }
            this.setFields(ymd[0], ymd[1], ymd[2]);
        }
        return true;
    }
    
    public Object retrieve() {
        return this;
    }
    
    /**
     * Derives a 4GL-style format from the default locale's short date pattern: the first 'M', 'd'
     * and 'y' become "mm", "dd" and "yyyy" in pattern order, joined by the first non-field
     * character seen after the first field. For example "dd.MM.yy" gives "dd.mm.yyyy";
     * "mm/dd/yyyy" is kept when the locale formatter is not a SimpleDateFormat.
     */
    public static String getDefaultDateFormat() {
        final Object df = DateFormat.getDateInstance(DateFormat.SHORT);
        String dbdate = "mm/dd/yyyy";
        if (df instanceof SimpleDateFormat) {
            final String pattern = ((SimpleDateFormat)df).toPattern();
            boolean day = false;
            boolean month = false;
            boolean year = false;
            char separator = '\0';
            final StringBuffer fmt = new StringBuffer(10);
            for (int len = pattern.length(), i = 0; i < len; ++i) {
                final char c = pattern.charAt(i);
                switch (c) {
                    case 'M': {
                        if (!month) {
                            if (separator != '\0') {
                                fmt.append(separator);
                            }
                            fmt.append("mm");
                            month = true;
                            break;
                        }
                        break;
                    }
                    case 'd': {
                        if (!day) {
                            if (separator != '\0') {
                                fmt.append(separator);
                            }
                            fmt.append("dd");
                            day = true;
                            break;
                        }
                        break;
                    }
                    case 'y': {
                        if (!year) {
                            if (separator != '\0') {
                                fmt.append(separator);
                            }
                            fmt.append("yyyy");
                            year = true;
                            break;
                        }
                        break;
                    }
                    default: {
                        // The XOR is true after one or three fields, so characters before the
                        // first field are never taken as the separator.
                        if (separator == '\0' && day ^ month ^ year) {
                            separator = c;
                            break;
                        }
                        break;
                    }
                }
            }
            dbdate = fmt.toString().intern();
        }
        return dbdate;
    }
    
    public static long getMillis(final boolean value) {
        return getMillis(value ? 1 : 0);
    }
    
    public static long getMillis(final float value) {
        return getMillis(Int.valueOf(value));
    }
    
    public static long getMillis(final double value) {
        return getMillis(Int.valueOf(value));
    }
    
    /**
     * Null or unparseable text gives Lng null; otherwise the parsed day, month and year are
     * converted to millis.
     */
    public static long getMillis(final String date) {
        if (date == null || Str.isNull(date)) {
            return Lng.getNull();
        }
        final int[] ymd = parseDate(date);
        if (ymd == null) {
            return Lng.getNull();
        }
        return DTUtils.dmy2millis(ymd[2], ymd[1], ymd[0]);
    }
    
    public static long getMillis(final Char date) {
        if (date == null || date.isNull()) {
            return Lng.getNull();
        }
        return getMillis(date.stringValue());
    }
    
    public static long getMillis(final short serial) {
        return getMillis(Int.valueOf(serial));
    }
    
    /**
     * Shifts the offset back to an absolute DTUtils serial before splitting it into year, month
     * and day.
     */
    public static long getMillis(final int serial) {
        if (Int.isNull(serial)) {
            return Lng.getNull();
        }
        final int[] ymd = DTUtils.serial2ymd(serial + Date.ZERO_SERIAL);
        return DTUtils.dmy2millis(ymd[2], ymd[1], ymd[0]);
    }
    
    public static long getMillis(final java.util.Date value) {
        if (value == null) {
            return Lng.getNull();
        }
        return value.getTime();
    }
    
    public static long getMillis(final Datetime value) {
        if (value == null || value.isNull()) {
            return Lng.getNull();
        }
        // A Datetime already spanning from year to at least day is used as it is; narrower ones
        // are extended to year-to-day first.
        if (value.getFirstQualifier() == 1000 && value.getSecondQualifier() >= 1002) {
            return value.getMillis();
        }
        return value.extend(1000, 1002).getMillis();
    }
    
    public static long getMillis(final Decimal value) {
        if (value == null || value.isNull()) {
            return Lng.getNull();
        }
        return getMillis(value.intValue());
    }
    
    /**
     * Long is checked first so millis pass through unchanged; Integer values are serials, Decimal
     * and Money go through intValue, and anything unmatched is parsed from its toString() text.
     */
    public static long getMillis(final Object value) {
        if (value == null) {
            return Lng.getNull();
        }
        if (value instanceof Long) {
            return (long)value;
        }
        final Class c = value.getClass();
        if (c == Date.CLASS) {
            return ((Date)value).getMillis();
        }
        if (c == Str.CLASS) {
            return getMillis((String)value);
        }
        if (c == Char.CLASS) {
            return getMillis((Char)value);
        }
        if (value instanceof Integer) {
            return getMillis((int)value);
        }
        if (value instanceof java.util.Date) {
            return getMillis((java.util.Date)value);
        }
        if (c == Decimal.CLASS || c == Money.CLASS) {
            return getMillis((Decimal)value);
        }
        if (value instanceof Short) {
            return getMillis((short)value);
        }
        if (value instanceof Boolean) {
            return getMillis((boolean)value);
        }
        if (value instanceof Float) {
            return getMillis((float)value);
        }
        if (value instanceof Double) {
            return getMillis((double)value);
        }
        return getMillis(value.toString());
    }
    
    static {
        // ZERO_SERIAL must be set first because the two bounds below are offsets from it.
        ZERO_SERIAL = DTUtils.ymd2serial(1899, 12, 31);
        MIN_SERIAL = DTUtils.ymd2serial(1, 1, 1) - Date.ZERO_SERIAL;
        MAX_SERIAL = DTUtils.ymd2serial(9999, 12, 31) - Date.ZERO_SERIAL;
        Date.centuryLimit = 99;
        Date.CURRENT_CENTURY = Integer.MIN_VALUE;
        MONTH_NAME = new char[][] { { 'j', 'a', 'n' }, { 'f', 'e', 'b' }, { 'm', 'a', 'r' }, { 'a', 'p', 'r' }, { 'm', 'a', 'y' }, { 'j', 'u', 'n' }, { 'j', 'u', 'l' }, { 'a', 'u', 'g' }, { 's', 'e', 'p' }, { 'o', 'c', 't' }, { 'n', 'o', 'v' }, { 'd', 'e', 'c' } };
    }
}
