/*
 * Checks the null-aware scalar helpers (Int, Shrt, Lng, Flt, Dbl, Bool), the fixed-point Decimal
 * and Money types, Obj's arithmetic on boxed values and the mask formatter in Str. Each test
 * builds values directly and compares them with literal text, or with BigDecimal through compareTo
 * so that scale does not matter. Input that is out of range, unparsable or overflowing is expected
 * to become the type's null value rather than throw. Tests that change the static currency or
 * separator settings restore them in finally blocks, because that global state would otherwise
 * leak into later tests.
 */
package com.zaltefen.fc.ix.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

public class NumbersTest
{
    @Test
    public void scalarsAreNullAware() {
        // The fraction is dropped, not rounded: "12.75" gives 12, not 13.
        assertEquals(12, Int.valueOf("12.75"));
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so the result is Int's null rather
        // than a wrapped value; 70000 is likewise above the short range.
        assertTrue(Int.isNull(Int.valueOf(3000000000L)));
        assertTrue(Shrt.isNull(Shrt.valueOf(70000)));
        // Int's null widened to a long stays null instead of becoming an ordinary long number.
        assertTrue(Lng.isNull(Lng.valueOf(Int.getNull())));
        assertTrue(Dbl.isNull(Dbl.valueOf("abc")));
        assertEquals(1.5f, Flt.valueOf("1.5"));
        // Any comparison with a null operand is false, so even null equals null is false.
        assertFalse(Int.equals(Int.getNull(), Int.getNull()));
        assertFalse(Lng.greater(2, Lng.getNull()));
        assertTrue(Shrt.less((short)1, (short)2));
        assertFalse(Bool.valueOf(Int.getNull()));
        // The string "0" converts to false, as a null int does above.
        assertFalse(Bool.valueOf((Object)"0"));
        // Ints print right-aligned in a fixed width of 11: nine blanks, then "42".
        assertEquals("         42", Int.toString(42));
        // A null prints as blanks across the type's full display width.
        assertEquals(Str.spaces(Flt.DISPLAY_SIZE), Flt.toString(Flt.getNull()));
    }

    @Test
    public void valuesBelowTheRangeAreNull() {
        // The lower bound is enforced too: -3e9 is below Integer.MIN_VALUE whether it is given as
        // a long, as a double or through Decimal.intValue().
        assertTrue(Int.isNull(Int.valueOf(-3000000000L)));
        assertTrue(Int.isNull(Int.valueOf(-3e9)));
        assertTrue(Shrt.isNull(Shrt.valueOf(-40000)));
        assertTrue(Int.isNull(Decimal.valueOf("-3000000000").intValue()));
    }

    @Test
    public void storeClearsOnBlankAndTakesAnAmountWithoutItsCurrency() {
        // Decimal(5, 2) keeps five digits, two of them after the point.
        final Decimal d = new Decimal(5, 2);
        d.set("12.5");
        // For blank input store reports success and leaves the value null, not zero.
        assertTrue(d.store("   "));
        assertTrue(d.isNull());
        final String trailing = Money.getTrailingCurrency();
        try {
            // With "EUR" as the trailing currency, an amount typed without it is still accepted as
            // 12.
            Money.setTrailingCurrency("EUR");
            final Money m = new Money(8, 2);
            assertTrue(m.store("12"));
            assertEquals(0, m.compareTo(new BigDecimal("12")));
        }
        finally {
            Money.setTrailingCurrency(trailing);
        }
    }

    @Test
    public void objWorksOnBoxedNumbers() {
        // The result type follows the operands: two ints give Integer 22, an int with a double
        // gives a Double, and a Decimal operand gives a Decimal.
        assertEquals(22, Obj.add(17, 5));
        assertEquals(3.5, Obj.add(2.5, 1));
        assertEquals(0, ((Decimal)Obj.add(Decimal.valueOf("1.5"), 2)).compareTo(new BigDecimal("3.5")));
        assertTrue(Obj.less(3, 4.5));
        // A Money of 2.50 compares by value against the plain int 2.
        assertTrue(Obj.greater(new Money(8, 2).set("2.50"), 2));
        assertTrue(Obj.equals(3, 3));
        assertEquals("1,234", Obj.format(1234, "#,###"));
    }

    @Test
    public void usingFormatsNumbersAndMoney() {
        // Unused leading # positions become blanks, so the output keeps the mask's 11 characters.
        assertEquals("  1,234,567", Int.format(1234567, "###,###,##&"));
        assertEquals("1,234.57", Str.format(1234.567, "#,###.##"));
        // The run of - places the minus sign just before the first digit. The separator arguments,
        // ',' then '.', give "1,234.50".
        assertEquals(" -1,234.50", Str.format("-1234.5", "---,--&.&&", ',', '.', ""));
        // Unused leading * positions fill with asterisks: "12" in "***&" gives "**12".
        assertEquals("**12", Str.format("12", "***&"));
        // With < positions the unused places are dropped instead of padded.
        assertEquals("12", Str.format("12", "<<<<&"));
        final String currency = Money.getLeadingCurrency();
        try {
            Money.setLeadingCurrency("DM ");
            final Money m = new Money(8, 2);
            m.set("1234.5");
            // The $ run floats the leading currency "DM " to just before the first digit.
            assertEquals(" DM 1,234.50", m.format("$$$,$$&.&&"));
            Decimal.setDecimalSeparator(',');
            Decimal.setThousandSeparator('.');
            // After the swap, both the parsing and the mask's , and . follow the new settings:
            // "1.234,5" reads as 1234.5.
            assertEquals("    1.234,50", Decimal.valueOf("1.234,5").format("#,###,##&.&&"));
        }
        finally {
            Money.setLeadingCurrency(currency);
            Decimal.setDecimalSeparator('.');
            Decimal.setThousandSeparator(',');
        }
    }

    @Test
    public void maskWithoutDollarKeepsItsWidth() {
        // 1234567 does not fit the six digit places of "###,###", so the field fills with
        // asterisks across the mask's full width of 7.
        assertEquals("*******", Str.format("1234567", "###,###", ',', '.', ""));
    }

    @Test
    public void decimalArithmeticRoundsAndOverflowsToNull() {
        final Decimal d = new Decimal(5, 2);
        d.set("123.456");
        // 123.456 rounds to 123.46, and toString pads it to the display width of 7.
        assertEquals(" 123.46", d.toString());
        d.set("1234.5");
        // 1234.50 needs six digits, one more than the precision of 5, so the value becomes null
        // instead of being truncated.
        assertTrue(d.isNull());
        assertTrue(new Decimal(8, 2).set(Double.valueOf(Double.POSITIVE_INFINITY)).isNull());
        final Decimal a = Decimal.valueOf("10.25");
        final Decimal b = Decimal.valueOf("0.5");
        assertEquals(0, a.add(b).compareTo(new BigDecimal("10.75")));
        assertEquals(0, a.subtract(b).compareTo(new BigDecimal("9.75")));
        assertEquals(0, a.multiply(b).compareTo(new BigDecimal("5.125")));
        assertEquals(0, a.divide(b).compareTo(new BigDecimal("20.5")));
        // 2/3 comes out as 0.67, rounded to two places.
        assertEquals("0.67", Decimal.valueOf("2").divide(Decimal.valueOf("3")).toString().trim());
        // new Decimal() is null, and a sum with a null operand is null.
        assertTrue(a.add(new Decimal()).isNull());
        final Money m = new Money(8, 2);
        m.set("19.99");
        assertEquals(0, m.multiply(Decimal.valueOf("3")).compareTo(new BigDecimal("59.97")));
    }

    @Test
    public void numberKeepsItsValueWithACommaDecimalSeparator() {
        try {
            Decimal.setDecimalSeparator(',');
            Decimal.setThousandSeparator('.');
            // A double converted while ',' is the decimal separator still yields 1234.5, not a
            // misread value.
            assertEquals(0, new Decimal(10, 2).set(1234.5).compareTo(new BigDecimal("1234.5")));
        }
        finally {
            Decimal.setDecimalSeparator('.');
            Decimal.setThousandSeparator(',');
        }
    }

    @Test
    public void zeroAmountsWork() {
        final Decimal zero = Decimal.valueOf("0.00");
        // An empty mask still prints zero as " 0", one blank before the digit.
        assertEquals(" 0", zero.format(""));
        zero.set("7");
        assertEquals(0, zero.compareTo(new BigDecimal("7")));
    }

    @Test
    public void displaySizeCountsTheDotOnlyWithAScale() {
        final Decimal d = new Decimal(5, 0);
        // With scale 0 there is no point: five digits and one more position give 6. With scale 2
        // the point makes it 7, matching toString's length.
        assertEquals(6, d.getDisplaySize());
        assertEquals(d.toString().length(), d.getDisplaySize());
        assertEquals(7, new Decimal(5, 2).getDisplaySize());
    }
}
