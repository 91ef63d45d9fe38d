/*
 * Converts primitives, boxed numbers, strings, Char, Decimal and Date values to boolean. Each
 * type's null marker and zero give false. Booleans are formatted as 1 or 0 through Int.
 */
package com.zaltefen.fc.ix.lang;

public class Bool {
	/**
	 * CLASS of the boxed boolean values.
	 */
	public final static Class CLASS = Boolean.class;
	
	/**
	 * PRIMITIVE_CLASS of the boolean values.
	 */
	public final static Class PRIMITIVE_CLASS = Boolean.TYPE;

	public static boolean valueOf(boolean value) {
		return value;
	}
	
	public static boolean valueOf(short value) {
		// The null marker is checked first, so it gives false whatever its numeric value.
		if (Shrt.isNull(value))
			return false;
		
		return value != 0;
	}

	public static boolean valueOf(int value) {
		if (Int.isNull(value))
			return false;
		
		return value != 0;
	}
	
	public static boolean valueOf(long value) {
		if (Lng.isNull(value))
			return false;
		
		return value != 0;
	}

	public static boolean valueOf(float value) {
		if (Flt.isNull(value))
			return false;
		
		return value != 0;
	}

	public static boolean valueOf(double value) {
		if (Dbl.isNull(value))
			return false;
		
		return value != 0;
	}
	
	private static boolean valueOf(String value) {
		if (Str.isNull(value))
			return false;
		
		// False only when the first char is '0' and the trimmed text is one char long: "0" and "0
		// " give false, while " 0" and "00" give true.
		return !(value.charAt(0) == '0' && value.trim().length() == 1);
	}

	public static boolean valueOf(Object value) {
		if (value == null)
			return false;
		
		Class valueClass = value.getClass();
		
		// Classes are matched exactly, so a subclass reaches the instanceof checks below.
		if (valueClass == CLASS)
			return ((Boolean) value).booleanValue();
		
		if (valueClass == Int.CLASS) {
			int i = ((Integer) value).intValue();
			return !Int.isNull(i) && i != 0;
		}
		
		if (valueClass == Shrt.CLASS) {
			short s = ((Short) value).shortValue();
			return !Shrt.isNull(s) && s != 0;
		}
		
		if (valueClass == Str.CLASS)
			return valueOf((String) value);

		// The Char goes through its string form and the string rule above.
		if (valueClass == Char.CLASS)
			return valueOf(Str.valueOf((Char) value));
		
		if (valueClass == Dbl.CLASS) {
			double d = ((Double) value).doubleValue();
			return !Dbl.isNull(d) && d != 0;
		}
		
		if (valueClass == Flt.CLASS) {
			float f = ((Float) value).floatValue();
			return !Flt.isNull(f) && f != 0;
		}
		
		if (value instanceof Decimal) {
			return ((Decimal) value).notEquals(Decimal.ZERO);
		}
		if (valueClass == Date.CLASS) {
			return ((Date) value).intValue() != 0;
		}
		if (value instanceof Number) {
			// Truncates through intValue, so a Double 0.5 gives false; a Long 4294967296 also
			// gives false, because its int value is 0.
			return ((Number) value).intValue() != 0;
		}
		
		// Values of any other type, such as unmatched objects, give false.
		return false;
	}

	public static Boolean toObject(boolean value) {
		return new Boolean(value);
	}

	public static String toString(boolean value) {
		// true gives Int.toString(1) and false gives Int.toString(0).
		return Int.toString(value ? 1 : 0);
	}

	/**
	 * Verifies if the value refers to the null value
	 * of boolean primitive type.
	 * @return <code>false</code> always.
	 */
	public static boolean isNull(boolean value) {
		return false;
	}

	public static String format(boolean value, String intFormat) {
		return Int.format(value ? 1 : 0, intFormat);
	}
}
