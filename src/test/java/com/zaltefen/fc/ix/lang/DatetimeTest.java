/*
 * Tests Datetime and Interval. It covers reading and printing literals within start and end
 * qualifiers, NULL on bad text, and the field array of the interval parser. It also covers
 * extending Date, Time and Datetime to other qualifiers, adding and subtracting intervals, and
 * getMillis of literals that start with the year. As the printed outputs here show, qualifier 1000
 * is the year, 1001 month, 1002 day, 1003 hour, 1004 minute, 1005 second, and 1006, 1008 and 1010
 * are one, three and five fraction digits.
 */
package com.zaltefen.fc.ix.lang;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

public class DatetimeTest
{
    /**
     * Gives the epoch millis of a local date and time in the default zone, as a reference for
     * getMillis. The ms argument is scaled to nanoseconds for LocalDateTime.
     */
    private static long millis(int y, int mo, int d, int h, int mi, int s, int ms) {
        return LocalDateTime.of(y, mo, d, h, mi, s, ms * 1000000).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    public void literalsReadAndPrintWithinTheQualifiers() {
        final Datetime dt = new Datetime().set("2024-03-15 10:30:45.123");
        assertEquals("2024-03-15 10:30:45.123", dt.toString());
        assertEquals(millis(2024, 3, 15, 10, 30, 45, 123), dt.getMillis());
        assertEquals(dt.toString(), new Datetime().set(dt.toString()).toString());
        assertEquals("10:30", new Datetime(1003, 1004).set(" 10:30 ").toString());
        // Extra fraction digits are cut, not rounded, so 45.19 with one digit prints 45.1.
        assertEquals("45.1", new Datetime(1005, 1006).set("45.19").toString());
        // A date-only literal in a year-to-second value fills hour, minute and second with zeros.
        assertEquals("2024-03-15 00:00:00", new Datetime(1000, 1005).set("2024-03-15").toString());
        // The millis kept through the Timestamp still hold 123, printed as five fraction digits.
        assertEquals("2024-03-15 10:30:45.12300", new Datetime(1000, 1010).set((Object)new Timestamp(dt.getMillis())).toString());
        // NULL prints as blanks and reads back as NULL; bad text and invalid dates give NULL
        final Datetime n = new Datetime();
        // 23 is the width of yyyy-mm-dd hh:mm:ss.fff, the default qualifiers.
        assertEquals(23, n.toString().length());
        assertTrue(n.set(n.toString()).isNull());
        assertTrue(new Datetime().set("2024-02-30 10:00:00.000").isNull());
        // A literal that goes on past the end qualifier gives NULL.
        assertTrue(new Datetime(1000, 1002).set("2024-03-15 10:00").isNull());
        assertTrue(new Datetime(1003, 1005).set("10:61:00").isNull());
        // A start qualifier after the end qualifier throws rather than giving NULL.
        assertThrows(CodedException.class, () -> new Datetime(1005, 1003));
        // the interval parser's contract: fraction in 1/100000 s, missing fields the Int null
        final int N = Int.getNull();
        // The array holds year, month, day, hour, minute, second and fraction in that order. Only
        // fields in the range of the literal are set.
        assertArrayEquals(new int[] { N, N, 5, 12, 30, N, N }, Datetime.parseTimeExpressionLiteral("5 12:30", 1002, 1010));
        // Half a second is 50000 in units of 1/100000 s.
        assertArrayEquals(new int[] { N, N, N, N, N, 1, 50000 }, Datetime.parseTimeExpressionLiteral("1.5", 1005, 1010));
        assertArrayEquals(new int[] { 5, 3, N, N, N, N, N }, Datetime.parseTimeExpressionLiteral("000000005-03", 1000, 1001));
        assertNull(Datetime.parseTimeExpressionLiteral("5:30", 1002, 1005));
        // A three-digit minute gives null.
        assertNull(Datetime.parseTimeExpressionLiteral("10:300", 1003, 1004));
        // DAY TO FRACTION3 serials are millis: 432000000 for 5 days, plus 43200000 for 12 hours,
        // plus 1800000 for 30 minutes, plus 500, giving 477000500.
        assertEquals(5L * 24 * 3600000 + 12 * 3600000 + 30 * 60000 + 500, new Interval(Qualifiers.DAY, Qualifiers.FRACTION3).set("5 12:30:00.5").getSerial());
        // YEAR TO MONTH serials count months: 1-06 is 12 + 6 = 18.
        assertEquals(18L, new Interval(Qualifiers.YEAR9, Qualifiers.MONTH).set("1-06").getSerial());
    }

    @Test
    public void extendFillsFromTheClockAndCutsOff() {
        final Date date = Date.getDate(2024, 3, 15);
        assertEquals("2024-03-15 00:00", date.extend(1000, 1004).toString());
        assertEquals("03-15", date.extend(1001, 1002).toString());
        final Time time = new Time(10, 30, 45);
        assertEquals("10:30", time.extend(1003, 1004).toString());
        assertEquals("10:30:45.000", time.extend(1003, 1008).toString());
        // A time extended up to the year takes its year and day from today's date.
        final Datetime today = time.extend(1000, 1005);
        final Date systemDate = Date.getSystemDate();
        assertEquals(systemDate.getYear(), today.getDate().getYear());
        assertEquals(systemDate.getDayOfMonth(), today.getDate().getDayOfMonth());
        final Datetime dt = new Datetime().set("2024-03-15 10:30:45.678");
        assertEquals("03-15 10", dt.extend(1001, 1003).toString());
        // Extending to one fraction digit cuts .678 to .6 instead of rounding it.
        assertEquals("2024-03-15 10:30:45.6", dt.extend(1000, 1006).toString());
        // Cutting to the hour drops minutes and seconds, and extending again fills them with
        // zeros, not with the old values.
        assertEquals("2024-03-15 10:00:00", dt.extend(1000, 1003).extend(1000, 1005).toString());
        // parts and millis agree with Date and Time
        assertEquals(date.getSerial(), dt.getDate().getSerial());
        assertEquals(new Time(10, 30, 45).getMillis() + 678, dt.getTime().getMillis());
        assertEquals(time.getMillis(), new Datetime(1003, 1005).set(time).getMillis());
        // A year-to-day value gives the same millis as local midnight of its date.
        assertEquals(date.getMillis(), Date.getMillis(dt.extend(1000, 1002)));
        assertEquals("10:30:45", new Time().set(dt).toString());
        assertEquals("10:30:45.000", new Datetime(1003, 1008).set("10:30:45").toString());
    }

    @Test
    public void datetimeAndDatePlusOrMinusInterval() {
        final Date date = Date.getDate(2024, 3, 15);
        final Date monthBefore = date.subtract(Interval.getInterval(Qualifiers.MONTH, 1));
        assertEquals(Date.getDate(2024, 2, 15).getSerial(), monthBefore.getSerial());
        assertEquals(Date.getDate(2023, 3, 15).getSerial(), date.subtract(Interval.getInterval(Qualifiers.YEAR, 1)).getSerial());
        // Subtracting minus 20 days moves the date forward.
        assertEquals(Date.getDate(2024, 4, 4).getSerial(), date.subtract(Interval.getInterval(Qualifiers.DAY, -20)).getSerial());
        assertEquals("2024-04-04", date.add(Interval.getInterval(Qualifiers.DAY, 20)).toString());
        // Ten months after March crosses into January of the next year.
        assertEquals("2025-01-15", date.add(Interval.getInterval(Qualifiers.MONTH, 10)).toString());
        // The date still has day 15 after the calls above, so Date.add and Date.subtract leave
        // their receiver unchanged.
        assertEquals(15, date.getDayOfMonth());
        // the first argument is changed and returned
        final Datetime dt = new Datetime(1000, 1005).set("2024-12-31 23:30:00");
        final Interval ninety = new Interval(Qualifiers.HOUR, Qualifiers.MINUTE).set("1:30");
        assertTrue(dt == Datetime.add(dt, ninety));
        // 23:30 plus 1:30 crosses the year end.
        assertEquals("2025-01-01 01:00:00", dt.toString());
        // This subtracts from the already changed dt, which takes it back to the starting value.
        assertEquals("2024-12-31 23:30:00", Datetime.subtract(dt, ninety).toString());
        // One millisecond before midnight wraps to the end of the previous day within an
        // hour-to-fraction3 value.
        assertEquals("23:59:59.999", Datetime.subtract(new Datetime(1003, 1008).set("00:00:00.000"), new Interval(Qualifiers.SECOND, Qualifiers.FRACTION3).set("0.001")).toString());
        // no 31 February, and NULL operands give NULL
        assertTrue(Datetime.add(new Datetime(1000, 1002).set("2024-01-31"), Interval.getInterval(Qualifiers.MONTH, 1)).isNull());
        assertTrue(Datetime.add(new Datetime(1000, 1002).set("2024-01-31"), new Interval()).isNull());
        assertTrue(new Date().subtract(Interval.getInterval(Qualifiers.MONTH, 1)).isNull());
    }

    @Test
    public void millisOfLiteralsStartingWithTheYearOnly() {
        assertEquals(millis(2024, 3, 15, 10, 30, 0, 0), Datetime.getMillis("2024-03-15 10:30"));
        assertEquals(Date.getDate(2024, 3, 15).getMillis(), Datetime.getMillis("2024-03-15"));
        // Two fraction digits .12 mean 120 ms.
        assertEquals(millis(2024, 3, 15, 10, 30, 0, 120), Datetime.getMillis("2024-03-15 10:30:00.12"));
        // None of these gives millis: other date orders, a time alone, junk, empty or blank text,
        // month 13, the ISO T separator, an eleven-digit year, and seven fraction digits.
        for (String text : new String[] { "03/15/2024", "15.03.2024", "12:30:00", "abc", "", "  ", "2024-13-01",
                "2024-03-15T10:30", "99999999999-01", "2024-03-15 10:30:00.1234567" }) {
            // A failure reports the text that was tried.
            assertTrue(Lng.isNull(Datetime.getMillis(text)), text);
        }
    }
}
