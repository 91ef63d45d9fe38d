/*
 * Names each qualifier code as a constant pairing the code with the precision it has as the
 * leading field. The constructors are package-private, so instances come only from within this
 * package, such as these constants.
 */
package com.zaltefen.fc.ix.lang;

/**
 * The DATETIME and INTERVAL qualifiers with their integer codes:
 * 1000 year, 1001 month, 1002 day, 1003 hour, 1004 minute,
 * 1005 second, 1006 - 1010 fraction(1) - fraction(5).
 * The size is the precision a qualifier has as the first field.
 */
public final class Qualifiers {

    public static final SizedQualifier YEAR = new SizedQualifier(1000, 4);
    /**
     * Shares code 1000 with YEAR, so getIntEquivalent alone cannot tell the two apart; only
     * getSize differs.
     */
    public static final SizedQualifier YEAR9 = new SizedQualifier(1000, 9);
    public static final SizedQualifier MONTH = new SizedQualifier(1001, 2);
    public static final SizedQualifier DAY = new SizedQualifier(1002, 2);
    public static final SizedQualifier HOUR = new SizedQualifier(1003, 2);
    public static final SizedQualifier MINUTE = new SizedQualifier(1004, 2);
    public static final SizedQualifier SECOND = new SizedQualifier(1005, 2);
    /**
     * For the fractions the size is the code minus 1005, the digit count of fraction(n).
     */
    public static final SizedQualifier FRACTION1 = new SizedQualifier(1006, 1);
    public static final SizedQualifier FRACTION2 = new SizedQualifier(1007, 2);
    public static final SizedQualifier FRACTION3 = new SizedQualifier(1008, 3);
    public static final SizedQualifier FRACTION4 = new SizedQualifier(1009, 4);
    public static final SizedQualifier FRACTION5 = new SizedQualifier(1010, 5);

    /**
     * Holds only the code; SizedQualifier adds the precision.
     */
    public static class DefaultQualifier {
        private int intEquivalent;

        DefaultQualifier(int intEquivalent) {
            this.intEquivalent = intEquivalent;
        }
        public int getIntEquivalent() {
            return intEquivalent;
        }
    }

    public static class SizedQualifier extends DefaultQualifier {
        private int size;

        SizedQualifier(int intEquivalent, int size) {
            super(intEquivalent);
            this.size = size;
        }
        public int getSize() {
            return size;
        }
    }
}
