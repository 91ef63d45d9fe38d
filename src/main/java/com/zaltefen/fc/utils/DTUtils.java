package com.zaltefen.fc.utils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Date arithmetic for lang.Date and lang.Time. It refers to neither class, since both call it
 * from their static initialisers.
 *
 * Serials count days in the proleptic Gregorian calendar from 1899-12-31, which is serial 0, so
 * 1900-01-01 is 1 as in 4GL. Millis are converted in the default time zone of the moment, through
 * a GregorianCalendar as java.util.Date and java.sql.Date do, so a date before 1582 keeps its
 * year, month and day when it is formatted.
 */
public final class DTUtils
{
    // Days from 0000-03-01 to 1899-12-31.
    private static final int DAYS_TO_ZERO = 693900;
    // Day, month and year of millis2dmyt sit above the 27 bits of the time of day.
    private static final int TIME_BITS = 27;

    public static boolean isLeapYear(final int year) {
        return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
    }

    /**
     * Counts years from March, so that the leap day ends a year, and in eras of 400 years of
     * 146097 days each.
     */
    public static int ymd2serial(int year, final int month, final int day) {
        if (month <= 2) {
            --year;
        }
        final int era = Math.floorDiv(year, 400);
        final int yearOfEra = year - era * 400;
        final int dayOfYear = (153 * (month + ((month > 2) ? -3 : 9)) + 2) / 5 + day - 1;
        final int dayOfEra = yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear;
        return era * 146097 + dayOfEra - DTUtils.DAYS_TO_ZERO;
    }

    /**
     * The inverse of ymd2serial, as {year, month, day}.
     */
    public static int[] serial2ymd(final int serial) {
        final int days = serial + DTUtils.DAYS_TO_ZERO;
        final int era = Math.floorDiv(days, 146097);
        final int dayOfEra = days - era * 146097;
        final int yearOfEra = (dayOfEra - dayOfEra / 1460 + dayOfEra / 36524 - dayOfEra / 146096) / 365;
        final int dayOfYear = dayOfEra - (yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100);
        final int monthFromMarch = (5 * dayOfYear + 2) / 153;
        final int day = dayOfYear - (153 * monthFromMarch + 2) / 5 + 1;
        final int month = (monthFromMarch < 10) ? monthFromMarch + 3 : monthFromMarch - 9;
        final int year = yearOfEra + era * 400 + ((month <= 2) ? 1 : 0);
        return new int[] { year, month, day };
    }

    /**
     * 0 is Sunday and 6 Saturday; serial 0, 1899-12-31, was a Sunday.
     */
    public static short getDayOfWeek(final int serial) {
        return (short)Math.floorMod(serial, 7);
    }

    /**
     * Local midnight of the date.
     */
    public static long dmy2millis(final int day, final int month, final int year) {
        final Calendar c = new GregorianCalendar(TimeZone.getDefault());
        c.clear();
        c.set(year, month - 1, day);
        return c.getTimeInMillis();
    }

    /**
     * The local time msOfDay milliseconds after midnight of 1970-01-01.
     */
    public static long time2millis(final int msOfDay) {
        final Calendar c = new GregorianCalendar(TimeZone.getDefault());
        c.clear();
        c.set(1970, 0, 1);
        c.set(Calendar.MILLISECOND, msOfDay);
        return c.getTimeInMillis();
    }

    /**
     * Packs the local year, month, day and time of day of millis into one long, which getYear,
     * getMonth, getDay and getTime read back. Years before 1 count down through 0 as in ISO.
     */
    public static long millis2dmyt(final long millis) {
        final Calendar c = new GregorianCalendar(TimeZone.getDefault());
        c.setTimeInMillis(millis);
        int year = c.get(Calendar.YEAR);
        if (c.get(Calendar.ERA) == GregorianCalendar.BC) {
            year = 1 - year;
        }
        final int time = ((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000 + c.get(Calendar.MILLISECOND);
        return ((long)year << (DTUtils.TIME_BITS + 9)) | ((long)(c.get(Calendar.MONTH) + 1) << (DTUtils.TIME_BITS + 5)) | ((long)c.get(Calendar.DAY_OF_MONTH) << DTUtils.TIME_BITS) | time;
    }

    public static int getYear(final long dmyt) {
        return (int)(dmyt >> (DTUtils.TIME_BITS + 9));
    }

    public static int getMonth(final long dmyt) {
        return (int)(dmyt >> (DTUtils.TIME_BITS + 5)) & 0xF;
    }

    public static int getDay(final long dmyt) {
        return (int)(dmyt >> DTUtils.TIME_BITS) & 0x1F;
    }

    public static int getTime(final long dmyt) {
        return (int)dmyt & ((1 << DTUtils.TIME_BITS) - 1);
    }

    /**
     * Milliseconds of the day, computed as Time.set(int, int, float) does: whole seconds by cast
     * and the fraction floored to milliseconds, so 2.5 seconds give 2500.
     */
    public static int getTime(final int hour, final int minute, final float second) {
        return ((hour * 60 + minute) * 60 + (byte)second) * 1000 + (int)(Math.floor(second * 1000) % 1000);
    }
}
