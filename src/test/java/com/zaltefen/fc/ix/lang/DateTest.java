/*
 * Tests Date built from year, month and day: its fields and day of week, adding and subtracting
 * days, and parsing and printing under the global date format. It also checks today's date against
 * the system clock, the century limit for two-digit years, subtracting intervals, and setting a
 * date from null or numeric SMALLINT and FLOAT values.
 */
package com.zaltefen.fc.ix.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

public class DateTest
{
    @Test
    public void fieldsArithmeticParsingAndFormats() {
        // The date format is shared static state, so it is saved here and restored in finally,
        // whatever the assertions do.
        final String saved = Date.getDateFormat();
        try {
            Date.setDateFormat("mm/dd/yyyy");
            final Date d = Date.getDate(2024, 3, 15);
            assertEquals("03/15/2024", d.toString());
            assertEquals(2024, d.getYear());
            assertEquals(3, d.getMonth());
            assertEquals(15, d.getDayOfMonth());
            // 2024-03-15 was a Friday, which is 5 when 0 is Sunday.
            assertEquals(5, d.getDayOfWeek());
            assertEquals("04/04/2024", d.add(20).toString());
            assertEquals("02/29/2024", d.subtract(15).toString());
            // From 2024-01-01 to 2024-03-15: 31 days of January, 29 of February in a leap year,
            // then 14, giving 74.
            assertEquals(74, d.subtract(Date.getDate(2024, 1, 1)));
            assertTrue(Date.valueOf("3/15/2024").equals(d));
            // February 2024 has no 30th, so the text gives a NULL date rather than rolling over
            // into March.
            assertTrue(Date.valueOf("02/30/2024").isNull());
            assertEquals("          ", new Date().toString());
            Date.setDateFormat("dd.mm.yyyy");
            assertEquals("15.03.2024", d.toString());
            assertTrue(Date.valueOf("15.03.2024").equals(d));
            assertEquals("15-03-24", d.format("dd-mm-yy"));
            assertEquals("02.01.2023", Date.valueOf("02 jan 2023").toString());
        }
        finally {
            Date.setDateFormat(saved);
        }
    }

    @Test
    public void todayAndTheCenturyLimit() {
        // Today's date is read between two readings of LocalDate.now(), so the test still passes
        // if midnight falls between them.
        final LocalDate before = LocalDate.now();
        final Date today = Date.getSystemDate();
        final LocalDate after = LocalDate.now();
        final LocalDate got = LocalDate.of(today.getYear(), today.getMonth(), today.getDayOfMonth());
        assertTrue(got.equals(before) || got.equals(after));
        final int century = Date.getCurrentCentury();
        try {
            Date.setCenturyLimit(50);
            // With a limit of 50, the two-digit year 75 falls in the previous century and 23 in
            // the current one.
            assertEquals(century - 100 + 75, Date.valueOf("01/01/75", "mdy4/").getYear());
            assertEquals(century + 23, Date.valueOf("01/01/23", "mdy4/").getYear());
        }
        finally {
            Date.setCenturyLimit(99);
        }
        // With the limit back at 99, 75 falls in the current century.
        assertEquals(century + 75, Date.valueOf("01/01/75", "mdy4/").getYear());
    }

    @Test
    public void dateMinusIntervalShiftsTheDate() {
        final Date d = Date.getDate(2024, 3, 15);
        assertTrue(d.subtract(Interval.getInterval(Qualifiers.MONTH, 1)).equals(Date.getDate(2024, 2, 15)));
        assertTrue(d.subtract(Interval.getInterval(Qualifiers.DAY, 10)).equals(Date.getDate(2024, 3, 5)));
    }

    @Test
    public void nullSmallintOrFloatGivesANullDate() {
        final Date d = Date.getDate(2024, 3, 15);
        d.set((Object)Short.valueOf(Shrt.getNull()));
        assertTrue(d.isNull());
        d.set((Object)Double.valueOf(2.7));
        // The fraction is dropped, so FLOAT 2.7 sets serial 2.
        assertEquals(2, d.getSerial());
        d.set((Object)Double.valueOf(Dbl.getNull()));
        assertTrue(d.isNull());
    }
}
