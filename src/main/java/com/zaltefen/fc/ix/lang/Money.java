package com.zaltefen.fc.ix.lang;

import java.math.BigDecimal;

/**
 * INFORMIX-4GL pseudo-type MONEY.
 * 
 * Also defines static utility methods for BigDecimal, Decimal and Object values
 * to provide basic data manipulation, NULL management and operations. Supports
 * default values, NULL values, formatted dump and conversions.
 *
 * Programmer notes: this type is implemented as a subclass of Decimal with some
 * variations in the types of decimals allowed as input/output.
 */
public final class Money extends Decimal {
	/**
	 * Type class.
	 */
	public static final Class CLASS = Money.class;

	/**
	 * Creates a MONEY with the specified precision and scale.
	 * 
	 * @param precision
	 *            the desired precision
	 * @param scale
	 *            the number of digits to the right of the decimal
	 */
	public Money(int precision, int scale) {
		super(precision, scale);
	}

	/**
	 * Creates a MONEY with the specified precision, 2 as scale is used.
	 * 
	 * @param precision
	 *            the desired precision
	 */
	public Money(int precision) {
		super(precision, 2);
	}

	/**
	 * Creates a MONEY with precision == 16 and scale == 2.
	 */
	public Money() {
		// The default allocation. Every static valueOf except valueOf(Decimal) builds on this
		// precision 16, scale 2.
		super(16, 2);
	}

	private Money(int precision, int scale, boolean roundValue) {
		// Only reached through createDecimal(int, int, boolean), which passes its round flag on to
		// Decimal.
		super(precision, scale, roundValue);
	}

	/**
	 * Converts a String to a MONEY. Empty String return NULL MONEY of default
	 * allocation. NULL String return NULL MONEY of default allocation.
	 * Currency symbols are removed before conversion.
	 * <p>
	 * Programmer notes: the created MONEY "inherits" the precision and scale of
	 * the default allocation of MONEY (which defaults to a precision of 16 and
	 * a scale of 2).
	 * 
	 * @param value
	 *            the String value to use
	 */
	public static Decimal valueOf(String value) {
		// A fresh Money is NULL, as getNull relies on, so the empty branch below returns a NULL of
		// the default allocation.
		Money m = new Money();
		if ((value == null) || Str.isNull(value)) {
		} else {
			// Currency symbols are stripped before the text reaches setValueOf.
			m.setValueOf(Money.adjustSymbols(value));
		}
		return m;
	}

	/**
	 * Converts a boolean value to a Decimal: TRUE to 1, FALSE to 0.
	 * <p>
	 * Programmer notes: the created Decimal "inherits" the precision and scale
	 * of the default allocation of this same type (which defaults to a
	 * precision of 16 and a scale of 2).
	 * 
	 * @param value
	 *            the boolean value to use
	 */
	public static Decimal valueOf(boolean value) {
		Money m = new Money();
		m.setValueOf(value);
		return m;
	}

	/**
	 * Converts a short to a Decimal. NULL shrt values return a NULL Decimal.
	 * <p>
	 * Programmer notes: the created Decimal "inherits" the precision and scale
	 * of the default allocation of this same type (which defaults to a
	 * precision of 16 and a scale of 2).
	 * 
	 * @param value
	 *            the short value to use
	 */
	public static Decimal valueOf(short value) {
		Money m = new Money();
		m.setValueOf(value);
		return m;
	}

	/**
	 * Converts an int to a Decimal. NULL int values return a NULL Decimal.
	 * <p>
	 * Programmer notes: the created Decimal "inherits" the precision and scale
	 * of the default allocation of this same type (which defaults to a
	 * precision of 16 and a scale of 2).
	 * 
	 * @param value
	 *            the int value to use
	 */
	public static Decimal valueOf(int value) {
		Money m = new Money();
		m.setValueOf(value);
		return m;
	}

	/**
	 * Converts a long to a Decimal. NULL long values return a NULL Decimal.
	 * <p>
	 * Programmer notes: the created Decimal "inherits" the precision and scale
	 * of the default allocation of this same type (which defaults to a
	 * precision of 16 and a scale of 2).
	 * 
	 * @param value
	 *            the long value to use
	 */
	public static Decimal valueOf(long value) {
		Money m = new Money();
		m.setValueOf(value);
		return m;
	}

	/**
	 * Converts a float to a Decimal. NULL flt values return a NULL Decimal.
	 * <p>
	 * Programmer notes: the created Decimal "inherits" the precision and scale
	 * of the default allocation of this same type (which defaults to a
	 * precision of 16 and a scale of 2).
	 * 
	 * @param value
	 *            the float value to use
	 */
	public static Decimal valueOf(float value) {
		Money m = new Money();
		m.setValueOf(value);
		return m;
	}

	/**
	 * Converts a double to a Decimal. NULL dbl values return a NULL Decimal.
	 * <p>
	 * Programmer notes: the created Decimal "inherits" the precision and scale
	 * of the default allocation of this same type (which defaults to a
	 * precision of 16 and a scale of 2).
	 * 
	 * @param value
	 *            the double value to use
	 */
	public static Decimal valueOf(double value) {
		Money m = new Money();
		m.setValueOf(value);
		return m;
	}

	/**
	 * Converts a BigDecimal to a Decimal.
	 * <p>
	 * Programmer notes: the created Decimal "inherits" the precision and scale
	 * of the default allocation of this same type (which defaults to a
	 * precision of 16 and a scale of 2).
	 * 
	 * @param value
	 *            the BigDecimal to use
	 */
	public static Decimal valueOf(BigDecimal value) {
		Money m = new Money();
		m.setValueOf(value);
		return m;
	}

	/**
	 * Converts a Decimal to a Decimal. NULL Decimal values return a NULL
	 * Decimal of default allocation.
	 * <p>
	 * Programmer notes: the created MONEY "inherits" the precision and scale of
	 * the Decimal to copy, to avoid narrowing problems.
	 *
	 * @param value
	 *            the Decimal value to use
	 */
	public static Decimal valueOf(Decimal value) {
		if (value == null) {
			return getNull();
		}
		// Keeps the source precision and scale rather than 16 and 2, so a wide Decimal is not
		// narrowed. A NULL source gives a NULL Money of that same allocation, while a null
		// reference gives the default allocation.
		Money m = new Money(value.getPrecision(), value.getScale());
		if (!value.isNull()) {
			m.setBigDecimal(value.toBigDecimal(), false);
		}
		return m;
	}

	/**
	 * Converts an Object to a Decimal. NULL Object come out as NULL Decimal.
	 * Useful for reflection and variable arguments.
	 * <p>
	 * Programmer notes: Created Decimal "inherits" the precision and scale of
	 * the default allocation of this same type (which defaults to a precision
	 * of 16 and a scale of 2).
	 * 
	 * @param value
	 *            the type to use
	 */
	public static Decimal valueOf(Object value) {
		if (value == null) {
			return getNull();
		}

		Class c = value.getClass();

		if (c == CLASS) {
			// A Money is returned as the same instance, not a copy, so changes through the result
			// reach the argument.
			return (Decimal) value;
		}
		// Exact class test: only Decimal itself takes this branch.
		if (c == Decimal.CLASS) {
			return valueOf((Decimal) value);
		}
		if (c == Str.CLASS) {
			return valueOf((String) value);
		}
		if (c == Char.CLASS) {
			return valueOf((Char) value);
		}
		// Uses instanceof, so BigDecimal subclasses are accepted too.
		if (value instanceof BigDecimal) {
			return valueOf((BigDecimal) value);
		}
		if (c == Int.CLASS) {
			return valueOf(((Integer) value).intValue());
		}
		if (c == Shrt.CLASS) {
			return valueOf(((Short) value).shortValue());
		}
		if (c == Lng.CLASS) {
			return valueOf(((Long) value).longValue());
		}
		if (c == Dbl.CLASS) {
			return valueOf(((Double) value).doubleValue());
		}
		if (c == Flt.CLASS) {
			return valueOf(((Float) value).floatValue());
		}
		if (c == Date.CLASS) {
			return valueOf((Date) value);
		}
		if (c == Bool.CLASS) {
			return valueOf(((Boolean) value).booleanValue());
		}
		if (value instanceof Character) {
			return valueOf(((Character) value).charValue());
		}

		// Unrecognized, best we can do
		return new Money();
	}

	/**
	 * Removes leading and trailing currency symbols from a String.
	 * 
	 * @param value
	 *            - the String to change
	 * 
	 * @return the String without the currency symbols
	 */
	private static String adjustSymbols(String value) {
		int pos;

		// Trimming first lets symbols that sit next to outer blanks be found at the ends.
		value = value.trim();

		String leadCurrency = getLeadingCurrency();
		String trailCurrency = getTrailingCurrency();

		// "*" means no symbol, here as in toString and pasteSymbols; all three must treat it the
		// same way.
		if (leadCurrency.equals("*")) {
			leadCurrency = "";
		}

		if (trailCurrency.equals("*")) {
			trailCurrency = "";
		}

		// Leading currency symbol
		if (!leadCurrency.equals("")) {
			// Removed once and only at the very start. Blanks after the symbol remain, so with "$"
			// the input "$ 12" gives " 12".
			if (value.indexOf(leadCurrency) == 0) {
				value = value.substring(leadCurrency.length());
			}
		}

		// Trailing currency string
		if (!trailCurrency.equals("")) {
			pos = value.indexOf(trailCurrency);
			// Removed once, from the end only; with "€", "12.50€" gives "12.50".
			if (pos >= 0 && pos == value.length() - trailCurrency.length()) {
				value = value.substring(0, pos);
			}
		}

		return value;
	}

	/**
	 * The leading currency symbol or string, if any. For example, in $999.00
	 * the $ is the currency symbol. A value of "*" is treated as no symbol.
	 */
	protected static String leadingCurrency = "";
	/**
	 * The trailing currency symbol or string, if any. For example, in 999.00€
	 * the € is the currency symbol
	 */
	protected static String trailingCurrency = "";

	/**
	 * Sets the leading currency symbol or string, if any. For example, in
	 * $999.00 the $ is the currency symbol. Overrides default.
	 */
	public static void setLeadingCurrency(final String leadingCurr) {
		// The symbols are static, so setting one changes parsing and display of every Money. Pass
		// "" for no symbol, not null, because equals is called on the stored value.
		leadingCurrency = leadingCurr;
	}

	/**
	 * Gets the leading currency symbol or string, if any.
	 */
	public static String getLeadingCurrency() {
		return leadingCurrency;
	}

	/**
	 * Sets the trailing currency symbol or string, if any. For example, in
	 * 999.00€ the € is the currency symbol. Overrides default.
	 */
	public static void setTrailingCurrency(final String trailingCurr) {
		// Same shared scope and non-null rule as setLeadingCurrency.
		trailingCurrency = trailingCurr;
	}

	/**
	 * Gets the trailing currency symbol or string, if any.
	 */
	public static String getTrailingCurrency() {
		return trailingCurrency;
	}

	/**
	 * Sets a String value to this Decimal after removing the currency symbols.
	 * 
	 * @param value
	 *            the String value to assign
	 */
	@Override
	protected void setString(String value) {
		// Strips the configured symbols before Decimal parses, so a value typed with them reads as
		// plain digits.
		String adjustedValue = Money.adjustSymbols(value);
		super.setString(adjustedValue);
	}

	/**
	 * Returns the string representation decorated with the currency symbols.
	 * A NULL value returns spaces.
	 * 
	 * @return the string representation
	 */
	@Override
	public String toString() {
		if (isNull()) {
			String leadCurrency = getLeadingCurrency();
			String trailCurrency = getTrailingCurrency();

			if (leadCurrency.equals("*")) {
				leadCurrency = "";
			}
			if (trailCurrency.equals("*")) {
				trailCurrency = "";
			}
			// NULL width is precision plus 2 plus both symbol lengths. The default precision 16
			// with only "$" set gives 19 spaces.
			return Str.spaces(getPrecision() + 2 + leadCurrency.length() + trailCurrency.length());
		} else {
			return Money.pasteSymbols(super.toString());
		}
	}

	/**
	 * Appends the MONEY symbols, if any. Trims the String so to respect the
	 * picture.
	 * 
	 * @param value
	 *            - the string to decorate
	 * 
	 * @return the decorated String
	 */
	static String pasteSymbols(String value) {
		// The leading currency symbol or string, if any
		String leadCurrency = getLeadingCurrency();
		// The trailing currency symbol or string, if any
		String trailCurrency = getTrailingCurrency();

		if (leadCurrency.equals("*")) {
			leadCurrency = "";
		}
		if (trailCurrency.equals("*")) {
			trailCurrency = "";
		}

		// Length taken before trimming, to count the blanks removed from both ends.
		final int LEN = value.length();

		// Trim value
		value = value.trim();

		// Find actual amount of spaces trimmed, if any
		int spaces = LEN - value.length();

		// All removed blanks go in front, then the symbols hug the number: "  12.50 " with "$"
		// gives "   $12.50". The result grows by the symbol lengths, and the buffer is sized to
		// that exact length.
		value = new StringBuffer(spaces + leadCurrency.length() + trailCurrency.length() + value.length())
				.append(Str.spaces(spaces)).append(leadCurrency).append(value).append(trailCurrency).toString();

		return value;
	}

	/**
	 * Returns a normalized BigDecimal with a scale of 2.
	 * <p>
	 * Programmer notes: this method is overridden to treat a MONEY as a
	 * Dec(x,2) when assigned to a Dec(x,y).
	 * 
	 * @return the normalized Decimal
	 */
	@Override
	BigDecimal normalize() {
		// Rounds half up to 2 places: 1.005 becomes 1.01 and 2.344 becomes 2.34.
		return toBigDecimal().setScale(2, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Tells whether or not this Decimal can accept a String value, after
	 * removing the currency symbols.
	 * 
	 * @param value
	 *            the String value to check
	 * 
	 * @return true if valid String, false otherwise
	 */
	@Override
	public boolean isValidValue(String value) {
		String adjustedValue = Money.adjustSymbols(value);
		return super.isValidValue(adjustedValue);
	}

	/**
	 * Copies an array of MONEY to another, up to the shorter length.
	 */
	public static void copy(Money[] target, Money... source) {
		// Extra elements of the longer array are left alone. Every target element up to len must
		// be non-null, since set is called on it.
		final int len = Math.min(target.length, source.length);
		for (int i = 0; i < len; i++) {
			target[i].set(source[i]);
		}
	}

	/**
	 * Returns a new instance of this class, to create a new Decimal of same
	 * type without knowing its type upfront.
	 * 
	 * @param precision
	 *            the new precision to use
	 * @param scale
	 *            the new scale to use
	 * @param round
	 *            if a value range is specified (precision / scale), optionally
	 *            round to specified range
	 */
	@Override
	protected Decimal createDecimal(int precision, int scale, boolean round) {
		// Lets shared Decimal code build a Money without naming the class.
		return new Money(precision, scale, round);
	}

	/**
	 * Returns a new instance of this class, to create a new Decimal of same
	 * type without knowing its type upfront.
	 * 
	 * @param precision
	 *            the new precision to use
	 * @param scale
	 *            the new scale to use
	 */
	@Override
	protected Decimal createDecimal(int precision, int scale) {
		return new Money(precision, scale);
	}

	/**
	 * Returns a new instance of this class, to create a new Decimal of same
	 * type without knowing its type upfront.
	 */
	@Override
	protected Decimal createDecimal() {
		return new Money();
	}

	/**
	 * Initializes array of Decimal to the max allocation specified.
	 *
	 * @param precision
	 *            max precision, user error is not checked
	 * @param scale
	 *            max scale, user error is not checked
	 */
	public static Decimal[] allocate(Decimal[] array, int precision, int scale) {
		final int len = array.length;
		for (int i = 0; i < len; i++) {
			// Every slot is replaced with a new Money, even one already holding a value. The array
			// may be typed Decimal[] but receives Money.
			array[i] = new Money(precision, scale);
		}
		return array;
	}

	/**
	 * Initializes matrix of Decimal to the max allocation specified.
	 *
	 * @param precision
	 *            max precision, user error is not checked
	 * @param scale
	 *            max scale, user error is not checked
	 */
	public static Object[] allocate(Object[] matrix, int precision, int scale) {
		final int len = matrix.length;
		for (int i = 0; i < len; i++) {
			Object o = matrix[i];
			// Decimal[] is tested before Object[] because a Decimal[] is also an Object[]; the
			// other order would recurse into it and skip its Decimal elements. Null and non-array
			// elements are skipped.
			if (o instanceof Decimal[]) {
				allocate((Decimal[]) o, precision, scale);
			} else {
				if (o instanceof Object[]) {
					allocate((Object[]) o, precision, scale);
				}
			}
		}
		return matrix;
	}

	/**
	 * Gets a NULL Decimal.
	 * <p>
	 * Programmer notes: the created Decimal "inherits" the precision and scale
	 * of the default allocation of this same type (which defaults to a
	 * precision of 16 and a scale of 2).
	 */
	public static Decimal getNull() {
		// A new instance per call, so a caller may assign to the result without touching other
		// NULL values.
		return new Money();
	}

}
