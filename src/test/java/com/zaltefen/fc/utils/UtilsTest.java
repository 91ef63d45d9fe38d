/*
 * Checks the date utilities against java.time, command-line splitting, the weak set, and the file
 * and stream wrappers. The zone case changes the JVM default time zone and restores it in finally.
 * The file case removes its temp file the same way.
 */
package com.zaltefen.fc.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

public class UtilsTest
{
    @Test
    public void serialsRoundTripFromYear1To9999() {
        // Serial 1 is 1900-01-01 and 0 the day before. The loop checks every day from 0001-01-01
        // to 9999-12-31 against LocalDate, which is proleptic Gregorian, so no 1582 gap is
        // expected.
        assertEquals(0, DTUtils.ymd2serial(1899, 12, 31));
        assertEquals(1, DTUtils.ymd2serial(1900, 1, 1));
        final int first = DTUtils.ymd2serial(1, 1, 1);
        final int last = DTUtils.ymd2serial(9999, 12, 31);
        LocalDate date = LocalDate.of(1, 1, 1);
        for (int serial = first; serial <= last; ++serial, date = date.plusDays(1)) {
            final int[] ymd = DTUtils.serial2ymd(serial);
            // The asserts sit inside ifs so that, over about 3.65 million days, arrays and
            // messages are only built on a mismatch.
            if (ymd[0] != date.getYear() || ymd[1] != date.getMonthValue() || ymd[2] != date.getDayOfMonth()) {
                assertArrayEquals(new int[] { date.getYear(), date.getMonthValue(), date.getDayOfMonth() }, ymd);
            }
            if (DTUtils.ymd2serial(ymd[0], ymd[1], ymd[2]) != serial) {
                assertEquals(serial, DTUtils.ymd2serial(ymd[0], ymd[1], ymd[2]));
            }
            // getDayOfWeek counts Sunday as 0: java.time gives Monday 1 to Sunday 7, and % 7 maps
            // 7 to 0.
            if (DTUtils.getDayOfWeek(serial) != date.getDayOfWeek().getValue() % 7) {
                assertEquals(date.getDayOfWeek().getValue() % 7, DTUtils.getDayOfWeek(serial), date.toString());
            }
            assertEquals(date.isLeapYear(), DTUtils.isLeapYear(ymd[0]));
        }
        // One past the last day must be 10000-01-01, proving exactly one serial per day.
        assertEquals(LocalDate.of(10000, 1, 1), date);
    }

    @Test
    public void millisFollowTheDefaultZone() {
        final TimeZone saved = TimeZone.getDefault();
        try {
            final String[] zones = { "GMT+01:00", "GMT-05:00", "Europe/Berlin", "America/New_York" };
            for (int i = 0; i < zones.length; ++i) {
                TimeZone.setDefault(TimeZone.getTimeZone(zones[i]));
                final ZoneId zone = ZoneId.of(zones[i]);
                final int[][] dates = { { 1, 1, 1 }, { 1582, 10, 4 }, { 1970, 1, 1 }, { 2024, 3, 31 }, { 2024, 7, 15 }, { 9999, 12, 31 } };
                for (int j = 0; j < dates.length; ++j) {
                    final int y = dates[j][0], m = dates[j][1], d = dates[j][2];
                    final long millis = DTUtils.dmy2millis(d, m, y);
                    // 45296789 ms after midnight is 12:34:56.789 local, or 13:34:56.789 on
                    // 2024-03-31, when Berlin moved to summer time.
                    int time = 45296789;
                    // Before 1970 only the round trip is checked, and the time of day must come
                    // back unchanged as 45296789.
                    if (y >= 1970) {
                        assertEquals(LocalDate.of(y, m, d).atStartOfDay(zone).toInstant().toEpochMilli(), millis, zones[i]);
                        // The expected time is the zone's local time at millis plus 45296789.
                        // toSecondOfDay drops the 789 ms, so they are added back.
                        time = Instant.ofEpochMilli(millis + 45296789L).atZone(zone).toLocalTime().toSecondOfDay() * 1000 + 789;
                    }
                    final long dmyt = DTUtils.millis2dmyt(millis + 45296789L);
                    assertEquals(y, DTUtils.getYear(dmyt));
                    assertEquals(m, DTUtils.getMonth(dmyt));
                    assertEquals(d, DTUtils.getDay(dmyt));
                    assertEquals(time, DTUtils.getTime(dmyt), zones[i] + " " + y);
                }
                // time2millis treats a time of day as local time on 1970-01-01 in the default
                // zone.
                assertEquals(LocalDateTime.of(1970, 1, 1, 12, 34, 56, 789000000).atZone(zone).toInstant().toEpochMilli(), DTUtils.time2millis(45296789));
                assertEquals(45296789, DTUtils.getTime(12, 34, 56.789f));
            }
        }
        finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void commandLineQuotesGroupWords() {
        // Adjacent quoted parts join into one word, a single quote inside double quotes is kept,
        // tabs separate like spaces, and '' yields an empty word.
        assertArrayEquals(new String[] { "lp", "-d", "my printer", "a b'c", "" }, Util.tokenizeCommandLine("  lp\t-d \"my printer\" 'a b'\"'c\" ''  "));
        assertEquals(0, Util.tokenizeCommandLine(null).length);
        assertEquals(0, Util.tokenizeCommandLine(" ").length);
    }

    @Test
    public void weakHashSetDropsCollectedElements() throws Exception {
        final WeakHashSet set = new WeakHashSet();
        Object element = new Object();
        set.add(element);
        assertTrue(set.contains(element));
        element = null;
        // System.gc is only a request, so up to 50 rounds with short sleeps give the collector
        // time to clear the entry.
        for (int i = 0; i < 50 && !set.isEmpty(); ++i) {
            System.gc();
            Thread.sleep(20);
        }
        assertTrue(set.isEmpty());
    }

    @Test
    public void ioFileStreamLeavesPointer() throws Exception {
        final File f = File.createTempFile("iofile", ".unl");
        try {
            final IOFile out = new IOFile(f.getPath(), "rw");
            out.asWriter().write("ab\u00e9|0aff|\u20ac\n");
            // The pointer advances one byte per character, 11 for 11, since the file holds
            // ISO-8859-1, where the euro sign has no byte and becomes ?.
            assertEquals(11, out.getFilePointer());
            out.close();
            assertEquals("ab\u00e9|0aff|?\n", new String(Files.readAllBytes(f.toPath()), "ISO-8859-1"));

            final IOFile in = new IOFile(f.getPath(), "r");
            final char[] buf = new char[4];
            assertEquals(4, in.asReader().read(buf));
            assertEquals(4, in.getFilePointer());
            // Reads the 4 bytes from offset 4 without moving the pointer, so the next reader read
            // still starts at the 0 of 0aff.
            final InputStream s = in.asInputStream(4, 4);
            assertArrayEquals("0aff".getBytes("ISO-8859-1"), s.readAllBytes());
            assertEquals(4, in.getFilePointer());
            assertEquals('0', in.asReader().read());
            in.close();
        }
        finally {
            f.delete();
        }
    }

    @Test
    public void readerInputStreamEncodes() throws Exception {
        // The text mixes é, which is two UTF-8 bytes, with a surrogate pair that encodes to four;
        // the result must match String.getBytes exactly.
        final InputStream s = new ReaderInputStream(new java.io.StringReader("a\u00e9\ud83d\ude00b"), "UTF-8", 3);
        assertArrayEquals("a\u00e9\ud83d\ude00b".getBytes("UTF-8"), s.readAllBytes());
    }
}
