package com.zaltefen.fc.ix.lang;

/**
 * INFORMIX-4GL primitive type LONG.
 * 
 * Also defines static utility methods for long, Long and Object values to
 * provide basic data manipulation, NULL management and operations. Supports
 * default values, NULL values, formatted dump and conversions.
 */
public final class Lng {
	/**
	 * Type class.
	 */
	public static final Class CLASS = Long.class;
	/**
	 * ISAM display length.
	 */
	public static final int DISPLAY_SIZE = 20;
	/**
	 * NULL value.
	 */
	private static final long NULL = Long.MIN_VALUE;

	/**
	 * Raw holder with no NULL check; Long.MIN_VALUE stored here means NULL.
	 */
	public long value;

	public Lng(long value) {
		this.value = value;
	}

	/**
	 * Convert to Java String
	 * 
	 * @see Object#toString
	 */
	@Override
	public String toString() {
		// Prints the bare digits, so a NULL instance shows -9223372036854775808, unlike the static
		// toString(long), which gives spaces.
		return String.valueOf(value);
	}

	/**
	 * Gets the NULL value.
	 */
	public static long getNull() {
		// Same marker as the NULL constant. Every NULL test in this class compares against
		// Long.MIN_VALUE, so the two must stay equal.
		return Long.MIN_VALUE;
	}

	/**
	 * Checks if a long value is a NULL.
	 * 
	 * @param value
	 *            a long value holder
	 */
	public static boolean isNull(long value) {
		if (value == Long.MIN_VALUE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks if a Long is a NULL.
	 * 
	 * @param value
	 *            the Long value
	 */
	public static boolean isNull(Long value) {
		// The Long must be non-null, since unboxing a null reference throws NullPointerException.
		if (value.longValue() == (Long.MIN_VALUE)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks if an object is a NULL Long. Objects of any other class are never
	 * NULL here.
	 * 
	 * @param value
	 *            object to check
	 */
	public static boolean isNull(Object value) {
		// Exact class match. The value itself must be non-null, since getClass is called on it.
		if (value.getClass() == CLASS) {
			return isNull((Long) value);
		}
		return false;
	}

	/**
	 * Checks if the specified String can be converted to a long.
	 * 
	 * @param value
	 *            the String value to check
	 */
	public static boolean isValidValue(String value) {
		try {
			// A NULL or empty String counts as valid, because valueOf(String) turns it into NULL
			// rather than failing.
			if (!Str.isNull(value)) {
				// Adjust separators according to locale
				value = Str.adjustSeparators(value);
				// Normalize number
				value = Str.normalize(value);
				// Unlike valueOf(String), no decimal part is cut off before parsing, so text that
				// still holds a fraction after normalize is reported invalid here.
				Long.parseLong(value);
			}
			return true;
		} catch (NumberFormatException exception) {
			// swallow
		}
		return false;
	}

	/**
	 * Converts a boolean value to a long: TRUE to 1, FALSE to 0.
	 * 
	 * @param value
	 *            the boolean value to use
	 */
	public static long valueOf(boolean value) {
		return value ? 1 : 0;
	}

	/**
	 * Converts a short to a long. NULL shrt values return NULL long.
	 * 
	 * @param value
	 *            the short value to use
	 */
	public static long valueOf(short value) {
		return Shrt.isNull(value) ? getNull() : value;
	}

	/**
	 * Converts an int to a long. NULL int values return NULL long.
	 * 
	 * @param value
	 *            the int value to use
	 */
	public static long valueOf(int value) {
		return Int.isNull(value) ? getNull() : value;
	}

	/**
	 * Converts a long to a long. NULL long values return NULL long.
	 * 
	 * @param value
	 *            the long value to use
	 */
	public static long valueOf(long value) {
		return value;
	}

	/**
	 * Converts a float to a long. NULL flt values return NULL long.
	 * 
	 * @param value
	 *            the float value to use
	 */
	public static long valueOf(float value) {
		if (Flt.isNull(value)) {
			return getNull();
		}

		// Only the upper bound needs a test: a value below the long range casts to Long.MIN_VALUE,
		// which is itself the NULL marker. Long.MAX_VALUE widens to 2^63 as a float, so only
		// larger values become NULL here.
		if (value > Long.MAX_VALUE) {
			return getNull();
		} else {
			return (long) value;
		}
	}

	/**
	 * Converts a double to a long. NULL dbl values return NULL long.
	 * 
	 * @param value
	 *            the double value to use
	 */
	public static long valueOf(double value) {
		if (Dbl.isNull(value)) {
			return getNull();
		}
		// As for float, too-small values saturate to Long.MIN_VALUE on the cast and so already
		// read as NULL.
		if (value > Long.MAX_VALUE) {
			return getNull();
		} else {
			return (long) value;
		}
	}

	/**
	 * Converts a String to a long. Empty String return NULL long. NULL String
	 * return NULL long. If String is not null and invalid, NULL long is
	 * returned. Decimal fraction is truncated, if any.
	 * 
	 * @param value
	 *            the String value to use
	 */
	public static long valueOf(String value) {
		if ((value == null) || Str.isNull(value)) {
			return getNull();
		} else {
			try {
				// Adjust separators according to locale
				value = Str.adjustSeparators(value);
				// Normalize number
				value = Str.normalize(value);
				// Truncate decimal if any
				int dot = value.indexOf('.');
				// Truncation works on the text, not by rounding: "12.9" gives 12, "-0.5" leaves
				// "-0" and so 0, and ".5" leaves an empty String that fails to parse and yields
				// NULL. The dot is searched only after adjustSeparators and normalize have run.
				if (dot != -1) {
					value = value.substring(0, dot);
				}
				return Long.parseLong(value);
			} catch (NumberFormatException exception) {
				// Any unparseable text, including digits beyond the long range, yields NULL
				// instead of an exception.
				return getNull();
			}
		}
	}

	/**
	 * Converts an I4GLType to a long. NULL references return NULL long.
	 * 
	 * @param value
	 *            the type to use
	 */
	public static long valueOf(I4GLType value) {
		if (value == null) {
			return getNull();
		}
		return value.longValue();
	}

	/**
	 * Converts an Object to a long. If type is not recognized, NULL long is
	 * returned. Useful for reflection and variable arguments.
	 * 
	 * @param value
	 *            the type to use
	 */
	public static long valueOf(Object value) {
		if (value == null) {
			return getNull();
		}

		long ret;
		Class c = value.getClass();

		// Exact class tests come first; the instanceof tests after them catch subclasses and other
		// Number types.
		if (c == Str.CLASS) {
			ret = valueOf((String) value);
		} else if (c == CLASS) {
			// A Long passes through unchanged, so a Long holding Long.MIN_VALUE stays NULL.
			ret = ((Long) value).longValue();
		} else if (c == Int.CLASS) {
			ret = (valueOf(((Integer) value).intValue()));
		} else if (c == Shrt.CLASS) {
			ret = (valueOf(((Short) value).shortValue()));
		} else if (c == Bool.CLASS) {
			ret = valueOf(((Boolean) value).booleanValue());
		} else if (c == Dbl.CLASS) {
			ret = (valueOf(((Double) value).doubleValue()));
		} else if (c == Flt.CLASS) {
			ret = (valueOf(((Float) value).floatValue()));
		} else if (value instanceof I4GLType) {
			ret = ((I4GLType) value).longValue();
		} else if (value instanceof Number) {
			// Handle arbitrary Java Number, just in case
			ret = ((Number) value).longValue();
		} else {
			// Unrecognized
			ret = getNull();
		}
		return ret;
	}

	/**
	 * Converts a long to a String. Returns spaces if long is NULL. Always
	 * returns at least DISPLAY_SIZE characters.
	 * 
	 * @param value
	 *            the long value to use
	 */
	public static String toString(long value) {
		if (Lng.isNull(value)) {
			// NULL prints as DISPLAY_SIZE spaces, keeping the column width.
			return Str.spaces(DISPLAY_SIZE);
		} else {
			String s = String.valueOf(value);
			int len = s.length();
			// Right-aligned in DISPLAY_SIZE columns: 42 becomes 18 spaces then "42". The widest
			// non-NULL value, -9223372036854775807, is exactly 20 characters, so the padding is
			// never negative.
			if (len < DISPLAY_SIZE) {
				return Str.spaces(DISPLAY_SIZE - len) + s;
			} else {
				return s;
			}
		}
	}

	/**
	 * Formats a long value. Uses picture string of the form:
	 * <PRE>
	 *                     
	 *               00000000000
	 *               ###########
	 *               zzzzzzzzzzz
	 *                     
	 * </PRE>
	 * 
	 * @param a
	 *            the long value to use
	 * @param format
	 *            the picture string
	 */
	public static String format(long a, String format) {
		if (Lng.isNull(a)) {
			// A NULL gives one space per picture character.
			return Str.spaces(format.length());
		} else {
			return Str.format(Long.toString(a), format);
		}
	}

	/**
	 * Checks two long values for equality: a == b. Equality returns false if
	 * either operand is NULL.
	 * 
	 * @param a
	 *            the 1st long value
	 * @param b
	 *            the 2nd long value
	 */
	public static boolean equals(long a, long b) {
		// With either operand NULL, both equals and notEquals return false; NULL is neither equal
		// nor unequal to anything, itself included.
		if ((a == getNull()) || (b == getNull())) {
			return false;
		}
		if (a == b) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks two long values for inequality: a != b (or a <> b). Inequality
	 * returns false if either operand is NULL.
	 * 
	 * @param a
	 *            the 1st long value
	 * @param b
	 *            the 2nd long value
	 */
	public static boolean notEquals(long a, long b) {
		// Same NULL rule as equals, so notEquals is not the negation of equals.
		if ((a == getNull()) || (b == getNull())) {
			return false;
		}
		if (a != b) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks two long values for more than: a > b Returns false if either
	 * operand is NULL.
	 * 
	 * @param a
	 *            the 1st long value
	 * @param b
	 *            the 2nd long value
	 */
	public static boolean greater(long a, long b) {
		// Every comparison from here on returns false for a NULL operand, so greater and
		// lessOrEqual are not complements when NULL is involved.
		if ((a == getNull()) || (b == getNull())) {
			return false;
		}
		if (a > b) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks two long values for more than or equal: a >= b Returns false if
	 * either operand is NULL.
	 * 
	 * @param a
	 *            the 1st long value
	 * @param b
	 *            the 2nd long value
	 */
	public static boolean greaterOrEqual(long a, long b) {
		if ((a == getNull()) || (b == getNull())) {
			return false;
		}
		if (a >= b) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks two long values for less than: a < b Returns false if either
	 * operand is NULL.
	 * 
	 * @param a
	 *            the 1st long value
	 * @param b
	 *            the 2nd long value
	 */
	public static boolean less(long a, long b) {
		if ((a == getNull()) || (b == getNull())) {
			return false;
		}
		if (a < b) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks two long values for less than or equal: a <= b Returns false if
	 * either operand is NULL.
	 * 
	 * @param a
	 *            the 1st long value
	 * @param b
	 *            the 2nd long value
	 */
	public static boolean lessOrEqual(long a, long b) {
		if ((a == getNull()) || (b == getNull())) {
			return false;
		}
		if (a <= b) {
			return true;
		} else {
			return false;
		}
	}

	public static long[] initialize(long... array) {
		for (int i = 0; i < array.length; i++) {
			// Sets every element to the NULL marker in place and returns the same array; with no
			// arguments an empty array comes back.
			array[i] = Long.MIN_VALUE;
		}
		return array;
	}

}
