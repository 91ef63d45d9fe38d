/*
 * Checks Time, Datetime, Date and Interval. It covers parsing and printing literals, extending
 * values to other qualifier ranges, and arithmetic between times, datetimes and intervals. As the
 * printed literals show, the Datetime codes 1000 to 1005 span year to second. Results that leave a
 * type's range, such as a time past midnight, are expected to be null. Tests that depend on the
 * default time zone set it themselves and restore it in finally, so that time arithmetic is shown
 * to be the same in every zone.
 */
package com.zaltefen.fc.ix.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.TimeZone;

import org.junit.jupiter.api.Test;

public class TimeIntervalTest
{
    @Test
    public void literalsExtendAndArithmetic() {
        final Time t = new Time(12, 1, 2);
        assertEquals("12:01:02", t.toString());
        // Time minus Time gives an interval, printed right-aligned with a blank-padded hour.
        assertEquals("  2:01:02", t.subtract(new Time(10, 0, 0)).toString());
        // 25:00 is out of range. 23:00 plus two hours is also null rather than wrapping to 01:00.
        assertTrue(Time.valueOf("25:00").isNull());
        assertTrue(new Time(23, 0, 0).add(Interval.getInterval(Qualifiers.HOUR, 2)).isNull());
        final Datetime dt = new Datetime(1000, 1005).set("2024-03-15 10:20:30");
        assertEquals("2024-03-15 10:20:30", dt.toString());
        // Extending to 1000..1002 drops the time; extending a Date to 1000..1003 adds a zero hour.
        assertEquals("2024-03-15", dt.extend(1000, 1002).toString());
        assertEquals("2024-03-15 00", Date.getDate(2024, 3, 15).extend(1000, 1003).toString());
        final Interval ds = new Interval(Qualifiers.DAY, Qualifiers.SECOND);
        ds.set("3 04:05:06");
        assertEquals("  3 04:05:06", ds.toString());
        assertEquals("  6 08:10:12", ds.add(ds).toString());
        // add did not change ds, so this halves 3 04:05:06. That is 273906 s; half is 136953 s,
        // which is 1 day, 14 h, 2 min and 33 s.
        assertEquals("  1 14:02:33", ds.divide(2).toString());
        // 2024-03-15 10:20:30 plus 3 days, 4:05:06 is 2024-03-18 14:25:36.
        assertEquals("2024-03-18 14:25:36", Datetime.add(dt, ds).toString());
        final Interval ym = new Interval(Qualifiers.YEAR, Qualifiers.MONTH);
        ym.set("2-03");
        assertEquals("    2-03", ym.toString());
        // A year-to-month serial counts months: 2 years and 3 months give 27.
        assertEquals(27, ym.getSerial());
    }

    @Test
    public void timeMinusIntervalCanLandOnMidnight() {
        // 01:00 minus one hour is 00:00:00, not null.
        assertEquals("00:00:00", new Time(1, 0, 0).subtract(Interval.getInterval(Qualifiers.HOUR, 1)).toString());
    }

    @Test
    public void negativeIntervalWithZeroDaysKeepsItsSign() {
        final Interval ds = new Interval(Qualifiers.DAY, Qualifiers.SECOND);
        ds.set("-0 12:30:00");
        // The minus sign survives even though the day field is zero.
        assertEquals(" -0 12:30:00", ds.toString());
    }

    @Test
    public void datetimeGivenToTimeKeepsItsTime() {
        final Time t = new Time();
        // A datetime holding only hour to second, passed as an Object, yields just its time.
        t.set((Object)new Datetime(1003, 1005).set("10:20:30"));
        assertEquals("10:20:30", t.toString());
    }

    @Test
    public void timePlusIntervalIsTheSameInEveryZone() {
        final TimeZone saved = TimeZone.getDefault();
        try {
            // One zone east of UTC and one west.
            final String[] zones = { "GMT+01:00", "GMT-05:00" };
            for (int i = 0; i < zones.length; ++i) {
                TimeZone.setDefault(TimeZone.getTimeZone(zones[i]));
                final Time t = new Time(12, 1, 2);
                assertEquals("13:01:02", t.add(Interval.getInterval(Qualifiers.HOUR, 1)).toString(), zones[i]);
                assertEquals("11:01:02", t.subtract(Interval.getInterval(Qualifiers.HOUR, 1)).toString(), zones[i]);
            }
        }
        finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void fractionBeforeTheOffsetHourEastOfUtc() {
        final TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
            // In GMT+01:00, 00:30 local is 23:30 UTC on the previous day. The .250 fraction must
            // still print unchanged.
            final Time t = new Time(1008);
            t.set("00:30:00.250");
            assertEquals("00:30:00.250", t.toString());
        }
        finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void fractionDigitsArePaddedBeforeTheDot() {
        // Fraction digits are zero-padded on the left: 0.045 with three digits prints .045, not
        // .45.
        assertEquals("  1:00:00.045", Interval.getInterval(Qualifiers.HOUR, Qualifiers.FRACTION3, 0, 1, 0, 0.045).toString());
        assertEquals("  1.05", Interval.getInterval(Qualifiers.SECOND, Qualifiers.FRACTION2, 0, 0, 0, 1.05).toString());
        // 0.29 s is 28999.999... hundred-thousandths in a double
        assertEquals("  0.290", Interval.getInterval(Qualifiers.SECOND, Qualifiers.FRACTION3, 0, 0, 0, 0.29).toString());
    }

    @Test
    public void nullFractionIntervalIsAsWideAsAValue() {
        // A null interval prints as blanks as wide as a value: 13 characters, like "
        // 1:00:00.045".
        assertEquals("             ", new Interval(Qualifiers.HOUR, Qualifiers.FRACTION3).toString());
    }

    @Test
    public void initializeSetsAnIntervalToNull() {
        final Interval iv = Interval.getInterval(Qualifiers.HOUR, 1);
        Interval.initialize(iv);
        assertTrue(iv.isNull());
    }
}
