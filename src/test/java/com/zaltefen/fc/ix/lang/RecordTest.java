/*
 * Checks Record as a positional list of values and as a base class for records with named fields.
 * Typed getters read the values in order, each call taking the next one. When set copies from
 * another record, a subclass's getFieldsOrder decides which public field each position fills.
 * getSubset limits set to the named fields and leaves the rest untouched.
 */
package com.zaltefen.fc.ix.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class RecordTest
{
    /**
     * getFieldsOrder maps positions to the public fields below for both set and getSubset.
     */
    public static class Customer extends Record
    {
        public Integer num = Integer.valueOf(0);
        public String name = "";
        public Char city = new Char(6);
        public Date since = new Date();

        protected String[] getFieldsOrder() {
            return new String[] { "num", "name", "city", "since" };
        }
    }

    @Test
    public void gettersCopiesAndThruSubsets() {
        final Record r = new Record(Integer.valueOf(7), "Smith", "Paris", Date.getDate(2024, 3, 15));
        // Each getter consumes the next value, so the order of calls must match the constructor's
        // argument order.
        assertEquals(7, r.getInt());
        assertEquals("Smith", r.getString());
        assertEquals("Paris", r.getChar().toString());
        assertTrue(r.getDate().equals(Date.getDate(2024, 3, 15)));
        final Customer c = new Customer();
        c.set(new Record(Integer.valueOf(7), "Smith", "Paris", Date.getDate(2024, 3, 15)));
        final Customer d = new Customer();
        d.set(c);
        assertEquals(Integer.valueOf(7), d.num);
        assertEquals("Smith", d.name);
        // Char(6) pads "Paris" with one blank to its declared length.
        assertEquals("Paris ", d.city.toString());
        assertTrue(d.since.equals(Date.getDate(2024, 3, 15)));
        final Customer e = new Customer();
        e.getSubset("name", "city").set(new Record("Jones", "Rome"));
        assertEquals(Integer.valueOf(0), e.num);
        assertEquals("Jones", e.name);
        assertEquals("Rome  ", e.city.toString());
        // Fields outside the subset keep their defaults: num stays 0 and since stays null.
        assertTrue(e.since.isNull());
        assertEquals(2, c.getSubset("name", "city").getSize());
    }

    @Test
    public void longSerialReachesTheIntervalUnchanged() {
        final Interval iv = new Interval(Qualifiers.HOUR, Qualifiers.SECOND);
        // 3600000 becomes exactly one hour (3600 × 1000), so the long reaches the interval as
        // milliseconds without conversion loss.
        iv.set(new Record(Long.valueOf(3600000L)).getInterval());
        assertEquals("  1:00:00", iv.toString());
    }
}
