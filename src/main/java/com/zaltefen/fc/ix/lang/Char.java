package com.zaltefen.fc.ix.lang;

import java.lang.ref.SoftReference;
import java.sql.Timestamp;

/**
 * Fixed-size I4GL CHAR. The buffer always holds exactly size chars, padded with spaces. NULL is
 * tracked by isnull, separately from the content. length caches the trimmed length, and -1 marks
 * it stale; every mutator resets it. reference softly caches the String of the whole buffer and is
 * dropped whenever the buffer changes. It is transient, so toString rebuilds it after
 * deserialization.
 */
public final class Char implements I4GLType {

	/**
     * CLASS is the default Class representing the data type I4GL <code>Char</code>.
     */
	public final static Class CLASS = Char.class;
	
	/**
     * Declares the default displayed size.
     */
	public static final int DISPLAY_SIZE = 32767;
	
	/**
	 * Holds string value in memory cache.
	 */
	private transient SoftReference reference;

	/**
	 * Internal buffer.
	 */
	private char[] buffer;

	/**
	 * True if this instance refers to I4GL null value.
	 */
	private boolean isnull;

	/**
	 * Size of this instance.
	 */
	int size;

	/**
	 * Effective size.
	 */
	private int length;

	/**
	 * Creates a null-valued 1 character instance of this type.
	 */
	public Char() {
		// A default instance has size 1.
		this(1);
	}

	/**
	 * Creates a null-valued instance of this type, with a given size.
	 * 
	 * @param size
	 *        size of this instance.
	 */
	public Char(int size) {
		this.size = size;
		isnull = true;
		length = 0;
		reference = null;
		// The buffer is created lazily by getBuffer.
		buffer = null;
	}

	/**
	 * Returns the character at a specified position.
	 * 
	 * @param pos
	 *        character position.
	 * @return a {@link String} containing one letter.
	 */
	public String charAt(int pos) {
		if (isnull)
			return Str.getNull();
		
		// The bound is size, not the trimmed length, so a position inside the trailing padding
		// returns " ".
		if (pos < 0 || pos >= size)
			throw new StringIndexOutOfBoundsException(pos);
		
		StringBuffer tmp = new StringBuffer(1);
		tmp.append(getBuffer()[pos]);
		return new String(tmp);
	}

	/**
	 * Returns a substring.
	 * 
	 * @param start
	 *        the position which refers to the first character of this instance.
	 * @param end
	 *        the position which refers to the first character of this instance
	 *        that will not be part of the substring.
	 * @return the substring contained in this instance.
	 */
	public Char substring(int start, int end) {
		// A NULL instance yields a NULL Char of size 1, not one of this size.
		if (isnull)
			return new Char();
		
		// Cuts the full padded text; the result is sized to the cut length.
		return valueOf(Str.substring(toString(), start, end));
	}

	/**
	 * Returns the value of this instance as a String with trailing spaces
	 * removed. If all characters are spaces, an empty String will be returned.
	 * 
	 * @return the current value of this instance as a <code>String</code>.
	 */
	public String rTrim() {
		if (isnull)
			return Str.getNull();
		
		// length() ignores trailing spaces. With size 6 and content "AB    ", len is 2 and the
		// result is "AB".
		int len = length();
		
		String str = toString();
		if (len == size)
			return str;
		else
			return str.substring(0, len);
	}

	/**
	 * Returns the length of the string, considering the actual content of the
	 * string, which is represented internally as an array of <code>char</code>.
	 * Trailing spaces are not counted: for an instance of size 32 representing
	 * <code>"JOHN"</code>, the value of the <code>size</code> attribute will be 32,
	 * but the length of the string will be 4. An empty string will have length <code>0</code>.
	 * 
	 * @return length of the string.
	 */
	public int length() {
		// Recomputes after any mutation. With size 5 and buffer "AB   ", i stops at 1 and length
		// becomes 2; an all-space buffer gives 0.
		if (length == -1) {
			char[] value = getBuffer();
			
			int i = size - 1;
			while ((i >= 0) && (value[i] == ' '))
				--i;
			
			return length = i + 1;
		} else {
			return length;
		}
	}

	/**
	 * Creates a new instance of this class in lower case format.
	 * 
	 * @return lower case instance.
	 */
	public Char toLowerCase() {
		if (isnull)
			return new Char();
		
		// The result keeps this size, so its content is padded or cut to match.
		Char temp = new Char(size);
		temp.setString(toString().toLowerCase());
		return temp;
	}

	/**
	 * Creates a new instance of this class in upper case format.
	 * 
	 * @return upper case instance.
	 */
	public Char toUpperCase() {
		if (isnull)
			return new Char();
		
		Char temp = new Char(size);
		temp.setString(toString().toUpperCase());
		return temp;
	}

    /**
     * Gets the buffer.
     */
    private char[] getBuffer() {
    	// Filled with spaces on creation, so an instance never assigned reads as blanks.
    	if (buffer == null) {
    		buffer = new char[size];
    		Str.spaces(0, size, buffer);
    	}
    	return buffer;
    }
    
	/**
	 * Sets the value of this instance, given another <code>CHAR</code>.
	 * 
	 * @param value
	 *        source value to be assigned.
	 */
	private void setChar(Char value) {
		isnull = false;
		length = -1;
		
		char[] array = getBuffer();
		
		// Copies at most this size. A size-5 target set from "ABCDEFG" (size 7) holds "ABCDE"; set
		// from "AB" (size 2) it holds "AB   ".
		int len = Math.min(size, value.size);
		
		System.arraycopy(value.getBuffer(), 0, array, 0, len);
		if (len < size)
			Str.spaces(len, size - len, array);
		
		// The cached string is the full buffer text, so it can be shared only when sizes match.
		// Otherwise it is dropped and toString rebuilds it.
		if ((size == value.size) && (value.reference != null))
			reference = value.reference;
		else {
		    if (reference != null) {
		    	reference.clear();
		    	reference = null;
		    }
		}
	}

	/**
	 * Sets the value of this instance, given a <code>String</code>.
	 * 
	 * @param value
	 *        source value to be assigned.
	 */
	private void setString(String value) {
		isnull = false;
		length = -1;
		
		int valueLen = value.length();
		// By default as many chars as the buffer holds are copied, so a longer value is cut to
		// size.
		int copyLen = size;
		char[] array = getBuffer();
		
		// The value exactly fills the buffer, so the value itself becomes the cached toString
		// result.
		if (copyLen == valueLen) {
			if (reference != null)
				reference.clear();
			
			reference = new SoftReference(value);
		} else {
		    if (reference != null) {
		    	reference.clear();
		    	reference = null;
		    }
			
			// A shorter value is copied whole and the rest is padded. With size 5, "AB" becomes
			// "AB   "; with size 3, "ABCDE" becomes "ABC".
			if (copyLen > valueLen) {
				Str.spaces(valueLen, copyLen - valueLen, array);
				copyLen = valueLen;
			}
		}
		
		value.getChars(0, copyLen, array, 0);
	}

	/**
	 * Verifies if refers to I4GL NULL value.
	 */
	public boolean isNull() {
		return isnull;
	}

	/**
	 * Clears this instance and makes it refer to I4GL NULL value.
	 */
	public void setNull() {
		// The size is kept; the buffer is blanked so that toString on a NULL instance gives
		// spaces.
		isnull = true;
		length = 0;
		if (buffer != null)
			Str.spaces(0, size, buffer);
		
		if (reference != null) {
			reference.clear();
			reference = null;
		}
	}

	/**
	 * Sets the value of this instance with a given reference.
	 * 
	 * @param value
	 *        value to be assigned.
	 */
	public I4GLType set(Object value) {
		// Char is final, so an exact class check catches every Char. Anything else is assigned
		// through its Str.valueOf text.
		if (value == null)
			setNull();
		else if (value.getClass() == CLASS)
			set((Char) value);
		else
			set(Str.valueOf(value));
		
		return this;
	}

	/**
	 * Sets the value of this instance with a given <code>Char</code>.
	 * 
	 * @param value
	 *        value to be assigned.
	 */
	public Char set(final Char value) {
		// A null reference and a NULL Char both make this NULL. Assignment never changes size.
		if (value == null || value.isNull())
			setNull();
		else
			setChar(value);
		return this;
	}

	/**
	 * Sets the value of this instance with a given <code>String</code>.
	 * 
	 * @param value
	 *        value to be assigned.
	 */
	public Char set(final String value) {
		if (Str.isNull(value)) {
			setNull();
		} else {
			setString(value);
		}
		return this;
	}

	/**
	 * Creates a returns a copy of this instance. If this instance represents I4GL NULL value
	 * then the new instance of the same size refers to NULL value as well.
	 * 
	 * @return copy of this instance.
	 */
	public Char newInstance() {
		// A copy keeps this size, and a NULL source gives a NULL copy. The cached string is not
		// copied; toString rebuilds it.
		if (isnull)
			return new Char(size);
		
		Char temp = new Char(size);
		temp.isnull = isnull;
		temp.length = length;
		if (!isnull)
			System.arraycopy(getBuffer(), 0, temp.getBuffer(), 0, size);
		
		return temp;
	}

	/**
	 * Creates a returns a copy of this instance.
	 * 
	 * @return copy of this instance.
	 */
	public Object clone() {
		return newInstance();
	}

	/**
	 * Returns an instance of <code>CHAR</code> initialized with the string
	 * representation of a <code>primitive boolean</code> data type. The size of
	 * the resulting <code>CHAR</code> is 1.
	 * 
	 * @param value
	 *        initial value.
	 * @return char new instance of <code>CHAR</code>.
	 */
	public static Char valueOf(boolean value) {
		// Size 1 holding "1" or "0", which booleanValue and Bool read back as true or false.
		Char temp = new Char(1);
		temp.setString(value ? "1" : "0");
		return temp;
	}

	/**
	 * Returns an instance of <code>CHAR</code> initialized with the string
	 * representation of a <code>primitive short</code> data type.
	 * 
	 * @param value
	 *        initial value.
	 * @return char new instance of <code>CHAR</code>.
	 */
	public static Char valueOf(short value) {
		return valueOf(Str.valueOf(value));
	}

	/**
	 * Returns an instance of <code>CHAR</code> initialized with the string
	 * representation of a <code>primitive int</code> data type.
	 * 
	 * @param value
	 *        initial value.
	 * @return char new instance of <code>CHAR</code>.
	 */
	public static Char valueOf(int value) {
		return valueOf(Str.valueOf(value));
	}

	/**
	 * Returns an instance of <code>CHAR</code> initialized with the string
	 * representation of a <code>primitive long</code> data type.
	 * 
	 * @param value
	 *        initial value.
	 * @return char new instance of <code>CHAR</code>.
	 */
	public static Char valueOf(long value) {
		return valueOf(Str.valueOf(value));
	}

	/**
	 * Returns an instance of <code>CHAR</code> initialized with the string
	 * representation of a <code>primitive float</code> data type.
	 * 
	 * @param value
	 *        initial value.
	 * @return char new instance of <code>CHAR</code>.
	 */
	public static Char valueOf(float value) {
		return valueOf(Str.valueOf(value));
	}

	/**
	 * Returns an instance of <code>CHAR</code> initialized with the string
	 * representation of a <code>primitive double</code> data type.
	 * 
	 * @param value
	 *        initial value.
	 * @return char new instance of <code>CHAR</code>.
	 */
	public static Char valueOf(double value) {
		return valueOf(Str.valueOf(value));
	}

	/**
	 * Returns an instance of <code>CHAR</code> initialized with the given
	 * <code>String</code>.
	 * 
	 * @param value
	 *        initial value.
	 * @return char new instance of <code>CHAR</code>.
	 */
	public static Char valueOf(final String value) {
		if (value == null || Str.isNull(value))
			return new Char();
		
		// Sized to the string, so no padding or truncation happens.
		Char temp = new Char(value.length());
		temp.setString(value);
		return temp;
	}

	/**
	 * Returns an instance of <code>Char</code> initialized with the given <code>I4GLType</code>
	 * value.
	 * 
	 * @param value
	 *        initial value.
	 * @return char new instance of <code>CHAR</code>.
	 */
	public static Char valueOf(I4GLType value) {
		// Other I4GL types are converted through their string form.
		if (value == null || value.isNull())
			return new Char();
		else
			return valueOf(Str.valueOf(value));
	}

	/**
	 * Returns an instance of this class initialized with the given <code>Object</code> as value. If
	 * the object reference is <code>null</code>, the resulting object refers to I4GL NULL value.
	 * 
	 * @param value
	 *        initial value.
	 * @return instance initialized from the object reference.
	 */
	public static Char valueOf(Object value) {
		if (value == null)
			return getNull();
		
		Class c = value.getClass();
		// Returns the same instance, not a copy, so later changes to the result change the
		// argument.
		if (c == CLASS)
			return (Char) value;
		
		if (c == Str.CLASS)
			return valueOf((String) value);
		
		if (c == Int.CLASS)
			return valueOf(((Integer) value).intValue());
		
		// I4GL types are handled before the JDK wrapper and java.sql types below.
		if (value instanceof I4GLType)
			return valueOf((I4GLType) value);
		
		if (c == Shrt.CLASS)
			return valueOf(((Short) value).shortValue());
				
		// JDK date and time values are converted through this package's Date, Datetime and Time
		// types, so the text matches their toString.
		if (value instanceof java.sql.Date)
			return valueOf(Date.valueOf((java.sql.Date) value).toString());
				
		if (value instanceof Timestamp)
			return valueOf(new Datetime().set((Timestamp) value).toString());
				
		if (value instanceof java.sql.Time)
			return valueOf(Time.valueOf((java.sql.Time) value).toString());
				
		if (c == Bool.CLASS)
			return valueOf(((Boolean) value).booleanValue());
		
		if (c == Lng.CLASS)
			return valueOf(((Long) value).longValue());
		
		if (c == Flt.CLASS)
			return valueOf(((Float) value).floatValue());
		
		if (c == Dbl.CLASS)
			return valueOf(((Double) value).doubleValue());

		// Any other type falls back to its toString text.
		return valueOf(value.toString());
	}

	/**
	 * Returns a <code>String</code> of the current value represented by this instance. If the
	 * content of this instance was set to NULL the resulting string has the size of this instance
	 * filled with spaces, but the <code>Char</code> will continue refering to NULL value.
	 * 
	 * @return contents of this instance as a <code>String</code>.
	 */
	public String toString() {
		String s;
		// Rebuilds the string when none is cached or when the soft reference has been cleared.
		if (reference == null || (s = (String) reference.get()) == null)
			reference = new SoftReference(s = new String(getBuffer()));
		return s;
	}

	/**
	 * Returns a <code>String</code> of the current value represented by this instance. If this
	 * instance refers to NULL value, the NULL string is returned.
	 * 
	 * @return a string representation of the value of this instance.
	 */
	public String stringValue() {
		if (isnull)
			return Str.getNull();
		return toString();
	}

	/**
	 * Returns the reference to an {@link Object} representing the value of this instance.
	 * 
	 * @return the object reference associated with the value of this instance.
	 */
	public Object toObject() {
		return stringValue();
	}

	/**
	 * Returns a boolean representation of this instance.
	 * 
	 * @return boolean representation of this instance.
	 */
	public boolean booleanValue() {
		// False only when the first char is '0' and the trimmed length is 1, so "0   " gives false
		// and "00" gives true. isnull is not checked.
		return !(getBuffer()[0] == '0' && length() == 1);
	}

	/**
	 * Returns the short value equivalent to this instance.
	 * 
	 * @return short value equivalent to this instance.
	 */
	public short shortValue() {
		// Goes through double, so "3.7" gives 3 because the cast truncates. Text that cannot be
		// parsed gives the Shrt NULL sentinel.
		double res = doubleValue();
		
		if (Dbl.isNull(res))
			return Shrt.getNull();
		
		return (short) res;
	}

	/**
	 * Returns the integer equivalent to this instance.
	 * 
	 * @return the integer value represented by the value of this instance.
	 * @see #valueOf(int)
	 */
	public int intValue() {
		// Same path as shortValue: "3.7" gives 3, and text that cannot be parsed gives the Int
		// NULL sentinel.
		double res = doubleValue();
		
		if (Dbl.isNull(res))
			return Int.getNull();
		
		return (int) res;
	}

	/**
	 * Returns the long value equivalent to this instance.
	 * 
	 * @return the long value represented by the value of this instance.
	 * @see #valueOf(long)
	 */
	public long longValue() {
		try {
			return Long.parseLong(Str.normalize(Str.adjustSeparators(toString())));
		} catch (NumberFormatException ex) {
			// Any parse failure yields the Lng NULL sentinel instead of throwing.
			return Lng.getNull();
		}
	}

	/**
	 * Returns the float equivalent to this instance.
	 * 
	 * @return the value represented by the value of this instance.
	 * @see #valueOf(float)
	 */
	public float floatValue() {
		try {
			return Float.parseFloat(Str.adjustSeparators(toString()));
		} catch (NumberFormatException ex) {
			return Flt.getNull();
		}
	}

	/**
	 * Returns the double equivalent to this instance.
	 * 
	 * @return the double value represented by the value of this instance.
	 * @see #valueOf(double)
	 */
	public double doubleValue() {
		try {
			// Double.parseDouble ignores surrounding whitespace, so padded text such as "12   "
			// parses as 12.
			return Double.parseDouble(Str.adjustSeparators(toString()));
		} catch (NumberFormatException ex) {
			return Dbl.getNull();
		}
	}

	/**
	 * Formats the current instance in the format specified. If this instance refers to NULL value,
	 * a string of spaces as long as the format is returned.
	 * 
	 * @param format
	 *        the output format.
	 * @return a <code>String</code> containing the formated value of this instance.
	 */
	public String format(String format) {
		// A NULL instance formats to blanks as wide as the format string.
		if (isnull)
			return Str.spaces(format.length());
		return Str.format(toString(), format);
	}

	/**
	 * Returns the number of characters needed to display a value of this instance, which is the
	 * size of this instance.
	 * 
	 * @return maximum character requirement to display a value of this instance.
	 */
	public int getDisplaySize() {
		return size;
	}

	/**
	 * Compares this object to the specified value. The result is <code>true</code> if the argument
	 * is not <code>null</code>, and it refers to any object that is equal to this <code>Char</code>
	 * object. This method will return <code>false</code> if the value of any of the objects being
	 * compared is NULL.
	 * 
	 * @param value
	 *        the value to compare this <code>Char</code> with.
	 * @return <code>true</code> if both objects represent the same sequence of <code>char</code>
	 *         values, </br> otherwise <code>false</code>.
	 * @see #equals(Char value)
	 * @see #equals(String value)
	 */
	public boolean equals(Object value) {
		// Only another Char can be equal here. A String argument typed as Object is never equal;
		// only the equals(String) overload compares text.
		if ((value != null) && (value.getClass() == CLASS) && equals((Char) value))
			return true;
		return false;
	}

	/**
	 * Returns a hash code computed from the trimmed content, so that equal instances of different
	 * sizes give the same value.
	 * 
	 * @return hash code of this instance.
	 */
	public int hashCode() {
		if (isnull)
			return 0;
		char[] v = getBuffer();
		int len = length();
		int h = 0;
		for (int i = 0; i < len; i++)
			h = 31 * h + v[i];
		return h;
	}

	/**
	 * Compares this object to the specified value. The result is <code>true</code> if the argument
	 * is not <code>null</code>, and it refers to any object that is equal to this <code>Char</code>
	 * object. This method will return <code>false</code> if the value of any of the objects being
	 * compared is NULL.
	 * 
	 * @param value
	 *        the value to compare this <code>Char</code> with.
	 * @return <code>true</code> if both objects represent the same sequence of <code>char</code>
	 *         values, </br> otherwise <code>false</code>.
	 * @see #equals(Object value)
	 * @see #equals(String value)
	 */
	public boolean equals(Char value) {
		// NULL is never equal to anything, not even another NULL.
		if (isnull || value.isNull() || compareTo(value) != 0)
			return false;
		return true;
	}

	/**
	 * Compares this object to the specified value. The result is <code>true</code> if the argument
	 * is not <code>null</code>, and it refers to any object that is equal to this <code>Char</code>
	 * object. This method will return <code>false</code> if the value of any of the objects being
	 * compared is NULL.
	 * 
	 * @param value
	 *        the value to compare this <code>Char</code> with.
	 * @return <code>true</code> if both objects represent the same sequence of <code>char</code>
	 *         values, </br> otherwise <code>false</code>.
	 * @see #equals(Object value)
	 * @see #equals(Char value)
	 */
	public boolean equals(String value) {
		if (isnull || Str.isNull(value) || compareTo(value) != 0)
			return false;
		return true;
	}

	/**
	 * Compares this object to the specified value. The result is <code>true</code> if the argument
	 * is not <code>null</code>, and it refers to any object that is not equal to this
	 * <code>Char</code> object. This method will return <code>false</code>, if the value of any of
	 * the objects being compared is NULL.
	 * 
	 * @param value
	 *        the value to compare this <code>Char</code> with.
	 * @return <code>true</code> if both objects represent different sequences of <code>char</code>
	 *         values, </br> otherwise <code>false</code>.
	 * @see #equals(Object value)
	 * @see #equals(Char value)
	 */
	public boolean notEquals(Char value) {
		// Also false when either side is NULL, so notEquals is not the same as !equals.
		if (isnull || value.isNull() || compareTo(value) == 0)
			return false;
		
		return true;
	}

	/**
	 * Compares this object to the specified value. The result is <code>true</code> if the argument
	 * is not <code>null</code>, and it refers to any object that is not equal to this
	 * <code>Char</code> object. This method will return <code>false</code>, if the value of any of
	 * the objects being compared is NULL.
	 * 
	 * @param value
	 *        the value to compare this <code>Char</code> with.
	 * @return <code>true</code> if both objects represent different sequences of <code>char</code>
	 *         values, </br> otherwise <code>false</code>.
	 * @see #equals(Object value)
	 * @see #equals(String value)
	 */
	public boolean notEquals(String value) {
		if (isnull || Str.isNull(value) || compareTo(value) == 0)
			return false;
		
		return true;
	}

	/**
	 * Compares this object to the specified value. The result is <code>true</code> if the argument
	 * is not <code>null</code>, and this <code>Char</code> object is greater than it. This method
	 * will return <code>false</code>, if the value of any of the objects being compared is NULL.
	 * 
	 * @param value
	 *        the value to compare this <code>Char</code> with.
	 * @return <code>true</code> if this object is greater than the given value, </br> otherwise
	 *         <code>false</code>.
	 * @see #equals(Object value)
	 * @see #equals(String value)
	 * @see #notEquals(Char value)
	 * @see #notEquals(String value)
	 */
	public boolean greater(Char value) {
		// Like the other ordering tests, this is false when either side is NULL.
		if (isnull || value.isNull() || compareTo(value) <= 0)
			return false;
		return true;
	}

	/**
	 * Compares this object to the specified value. The result is <code>true</code> if the argument
	 * is not <code>null</code>, and this <code>Char</code> object is greater than it. This method
	 * will return <code>false</code>, if the value of any of the objects being compared is NULL.
	 * 
	 * @param value
	 *        the value to compare this <code>Char</code> with.
	 * @return <code>true</code> if this object is greater than the given value, </br> otherwise
	 *         <code>false</code>.
	 * @see #equals(Object value)
	 * @see #equals(Char value)
	 * @see #notEquals(Char value)
	 * @see #notEquals(String value)
	 */
	public boolean greater(String value) {
		if (isnull || Str.isNull(value) || compareTo(value) <= 0)
			return false;
		return true;
	}

	/**
	 * Compares this object to the specified value. The result is <code>true</code> if the argument
	 * is not <code>null</code>, and this <code>Char</code> object is greater than or equal to it.
	 * This method will return <code>false</code>, if the value of any of the objects being compared
	 * is NULL.
	 * 
	 * @param value
	 *        the value to compare this <code>Char</code> with.
	 * @return <code>true</code> if this object is greater than or equal to the given value, </br>
	 *         otherwise <code>false</code>.
	 * @see #equals(Object value)
	 * @see #equals(String value)
	 * @see #notEquals(Char value)
	 * @see #notEquals(String value)
	 */
	public boolean greaterOrEqual(Char value) {
		if (isnull || value.isNull() || compareTo(value) < 0)
			return false;
		return true;
	}

	/**
	 * Compares this object to the specified value. The result is <code>true</code> if the argument
	 * is not <code>null</code>, and this <code>Char</code> object is greater than or equal to it.
	 * This method will return <code>false</code>, if the value of any of the objects being compared
	 * is NULL.
	 * 
	 * @param value
	 *        the value to compare this <code>Char</code> with.
	 * @return <code>true</code> if this object is greater than or equal to the given value, </br>
	 *         otherwise <code>false</code>.
	 * @see #equals(Object value)
	 * @see #equals(Char value)
	 * @see #notEquals(Char value)
	 * @see #notEquals(String value)
	 */
	public boolean greaterOrEqual(String value) {
		if (isnull || Str.isNull(value) || compareTo(value) < 0)
			return false;
		return true;
	}

	/**
	 * Compares this object to the specified value. The result is <code>true</code> if the argument
	 * is not <code>null</code>, and this <code>Char</code> object is less than it. This method will
	 * return <code>false</code>, if the value of any of the objects being compared is NULL.
	 * 
	 * @param value
	 *        the value to compare this <code>Char</code> with.
	 * @return <code>true</code> if this object is less than the given value, </br> otherwise
	 *         <code>false</code>.
	 * @see #equals(Object value)
	 * @see #equals(String value)
	 * @see #notEquals(Char value)
	 * @see #notEquals(String value)
	 */
	public boolean less(Char value) {
		if (isnull || value.isNull() || compareTo(value) >= 0)
			return false;
		return true;
	}

	/**
	 * Compares this object to the specified value. The result is <code>true</code> if the argument
	 * is not <code>null</code>, and this <code>Char</code> object is less than it. This method will
	 * return <code>false</code>, if the value of any of the objects being compared is NULL.
	 * 
	 * @param value
	 *        the value to compare this <code>Char</code> with.
	 * @return <code>true</code> if this object is less than the given value, </br> otherwise
	 *         <code>false</code>.
	 * @see #equals(Object value)
	 * @see #equals(Char value)
	 * @see #notEquals(Char value)
	 * @see #notEquals(String value)
	 */
	public boolean less(String value) {
		if (isnull || Str.isNull(value) || compareTo(value) >= 0)
			return false;
		return true;
	}

	/**
	 * Compares this object to the specified value. The result is <code>true</code> if the argument
	 * is not <code>null</code>, and this <code>Char</code> object is less than or equal to it. This
	 * method will return <code>false</code>, if the value of any of the objects being compared is
	 * NULL.
	 * 
	 * @param value
	 *        the value to compare this <code>Char</code> with.
	 * @return <code>true</code> if this object is less than or equal to the given value, </br>
	 *         otherwise <code>false</code>.
	 * @see #equals(Object value)
	 * @see #equals(String value)
	 * @see #notEquals(Char value)
	 * @see #notEquals(String value)
	 */
	public boolean lessOrEqual(Char value) {
		if (isnull || value.isNull() || compareTo(value) > 0)
			return false;
		return true;
	}

	/**
	 * Compares this object to the specified value. The result is <code>true</code> if the argument
	 * is not <code>null</code>, and this <code>Char</code> object is less than or equal to it. This
	 * method will return <code>false</code>, if the value of any of the objects being compared is
	 * NULL.
	 * 
	 * @param value
	 *        the value to compare this <code>Char</code> with.
	 * @return <code>true</code> if this object is less than or equal to the given value, </br>
	 *         otherwise <code>false</code>.
	 * @see #equals(Object value)
	 * @see #equals(Char value)
	 * @see #notEquals(Char value)
	 * @see #notEquals(String value)
	 */
	public boolean lessOrEqual(String value) {
		if (isnull || Str.isNull(value) || compareTo(value) > 0)
			return false;
		return true;
	}

	/**
	 * Only trimmed lengths are compared, so trailing spaces and size do not matter: "AB" of size 2
	 * equals "AB" of size 5. The result is the difference of the first mismatching chars, or else
	 * the difference of the lengths.
	 */
	private int compareTo(Char value) {
		int len1 = length();
		int len2 = value.length();
		int n = Math.min(len1, len2);
		char v1[] = getBuffer();
		char v2[] = value.getBuffer();
		int i = 0;
		char c1, c2;
		while (n-- != 0) {
			c1 = v1[i];
			c2 = v2[i++];
			if (c1 != c2)
				return c1 - c2;
		}
		return len1 - len2;
	}

	private int compareTo(String value) {
		int len1 = length();
		// How much of value takes part is decided by Str.length.
		int len2 = Str.length(value);
		int n = Math.min(len1, len2);
		char v1[] = getBuffer();
		char c1, c2;
		int i = 0;
		while (n-- != 0) {
			c1 = v1[i];
			c2 = value.charAt(i++);
			if (c1 != c2) {
				return c1 - c2;
			}
		}
		return len1 - len2;
	}

	/**
	 * Compares this object with the specified object for order. For example:
	 * <code>Char.valueOf(&quot;AA&quot;).compareTo(Char.valueOf(&quot;BB&quot;)) &lt; 0</code>
	 * 
	 * @param value
	 *        other object to compare with.
	 * @return a negative integer, zero, or a positive integer as this object is less than, equal to,
	 *         or greater than the specified object.
	 * @see #compareTo(Char)
	 * @see #compareTo(String)
	 */
	public int compareTo(Object value) {
		// Types other than Char and String are converted with valueOf(Object) before comparing.
		Class c = value.getClass();
		if (c == CLASS)
			return compareTo((Char) value);
		if (c == Str.CLASS)
			return compareTo((String) value);
		return compareTo(valueOf(value));
	}

	/**
	 * Verifies if the current instance matches the regular expression.
	 * 
	 * @param regexp
	 *        regular expression.
	 * @param escapeChar
	 *        escape character used in the regular expression.
	 * @return <code>true</code> if the current instance matches the regular expression,
	 *         </br> otherwise <code>false</code>.
	 * @see #notMatches(String, char)
	 */
	public boolean matches(String regexp, char escapeChar) {
		// Matching runs on the full padded text, trailing spaces included. NULL neither matches
		// nor fails to match.
		if (isnull)
			return false;
		return Str.matches(toString(), regexp, escapeChar);
	}

	/**
	 * Verifies if the current instance matches the regular expression.
	 * 
	 * @param regexp
	 *        regular expression.
	 * @return <code>true</code> if the current instance matches the regular expression,</br> otherwise
	 *         <code>false</code>.
	 * @see #matches(String, char)
	 * @see #notMatches(String, char)
	 * @see #notMatches(String)
	 */
	public boolean matches(String regexp) {
		if (isnull)
			return false;
		return Str.matches(toString(), regexp);
	}

	/**
	 * Verifies if the current instance does not match the regular expression.
	 * 
	 * @param regexp
	 *        regular expression.
	 * @param escapeChar
	 *        escape character used in the regular expression.
	 * @return <code>true</code> if the current instance does not match the regular expression,</br>
	 *         otherwise <code>false</code>.
	 * @see #matches(String, char)
	 */
	public boolean notMatches(String regexp, char escapeChar) {
		if (isnull)
			return false;
		return Str.notMatches(toString(), regexp, escapeChar);
	}

	/**
	 * Verifies if the current instance does not match the regular expression.
	 * 
	 * @param regexp
	 *        regular expression.
	 * @return <code>true</code> if the current instance does not match the regular expression,</br>
	 *         otherwise <code>false</code>.
	 * @see #matches(String, char)
	 * @see #matches(String)
	 * @see #notMatches(String, char)
	 */
	public boolean notMatches(String regexp) {
		if (isnull)
			return false;
		return Str.notMatches(toString(), regexp);
	}

	/**
	 * Verifies if the current instance is like the regular expression. The difference between this method
	 * and {@link #matches(String, char)} is that this method interprets '_' and '%' as specific regular
	 * expression to exactly one or zero or more characters.
	 * 
	 * @param regexp
	 *        regular expression.
	 * @param escapeChar
	 *        escape character used in the regular expression.
	 * @return <code>true</code> if the current instance matches the regular expression,</br> otherwise
	 *         <code>false</code>.
	 */
	public boolean like(String regexp, char escapeChar) {
		if (isnull)
			return false;
		return Str.like(toString(), regexp, escapeChar);
	}

	/**
	 * Verifies if the current instance is like the regular expression. The difference between this method
	 * and {@link #matches(String, char)} is that this method interprets '_' and '%' as specific regular
	 * expression to exactly one or zero or more characters.
	 * 
	 * @param regexp
	 *        regular expression.
	 * @return <code>true</code> if the current instance matches the regular expression,</br> otherwise
	 *         <code>false</code>.
	 */
	public boolean like(String regexp) {
		if (isnull)
			return false;
		return Str.like(toString(), regexp);
	}

	/**
	 * Verifies if the current instance is not like the regular expression.
	 * 
	 * @param regexp
	 *        regular expression.
	 * @param escapeChar
	 *        escape character used in the regular expression.
	 * @return <code>true</code> if the current instance does not match the regular expression,</br>
	 *         otherwise <code>false</code>.
	 */
	public boolean notLike(String regexp, char escapeChar) {
		if (isnull)
			return false;
		return Str.notLike(toString(), regexp, escapeChar);
	}

	/**
	 * Verifies if the current instance is not like the regular expression.
	 * 
	 * @param regexp
	 *        regular expression.
	 * @return <code>true</code> if the current instance does not match the regular expression,</br>
	 *         otherwise <code>false</code>.
	 */
	public boolean notLike(String regexp) {
		if (isnull)
			return false;
		return Str.notLike(toString(), regexp);
	}

	/**
	 * Initializes a vector of I4GL variables.
	 * 
	 * @param array
	 *        vector of I4GLType variables to be initialized.
	 */
	public static void initialize(Char... array) {
		Obj.initI4GLType(array);
	}

	/**
	 * Initializes a composite structure of I4GL variables.
	 * 
	 * @param matrix
	 *        composite structure to be initialized. It may be aggregated with another composite
	 *        structure as well.
	 */
	public static void initialize(Object... matrix) {
		Obj.initI4GLType(matrix);
	}

	/**
	 * Reserves memory for a vector of I4GL variables.
	 * 
	 * @param array
	 *        vector of I4GL variables to be initialized.
	 * @param size
	 *        size of each element inside the array.
	 * @return initialized composite structure.
	 */
	public static Char[] allocate(Char array[], int size) {
		int len = array.length;
		for (int i = 0; i < len; i++) {
			// Every element is replaced by a new NULL Char of the given size; previous elements
			// are discarded.
			array[i] = new Char(size);
		}
		return array;
	}

	/**
	 * Reserves memory for a composite structure of I4GL variables.
	 * 
	 * @param matrix
	 *        composite structure to be initialized.
	 * @param size
	 *        size of each element inside the array.
	 * @return initialized composite structure.
	 */
	public static Object[] allocate(Object matrix[], int size) {
		int len = matrix.length;
		for (int i = 0; i < len; i++) {
			// Nested arrays are handled recursively; any other element is left unchanged.
			Object o = matrix[i];
			if (o instanceof Char[]) {
				allocate((Char[]) o, size);
			} else if (o instanceof Object[]) {
				allocate((Object[]) o, size);
			}
		}
		return matrix;
	}

	/**
	 * Sets the character at the specified position with the specified value. Reserved for internal use.
	 * 
	 * @param index
	 *        zero-based index of the value to be set.
	 * @param c
	 *        value to be set.
	 */
	public void setChar(int index, String c) {
		// Assigning one position makes the whole instance non-NULL; other positions keep their
		// content, or blanks.
		isnull = false;
		length = -1;
		char[] array = getBuffer();
		
		// A NULL character is stored as a space.
		if (Str.isNull(c))
			array[index] = ' ';
		else
			array[index] = c.charAt(0);
		
		if (reference != null) {
			reference.clear();
			reference = null;
		}
	}

	/**
	 * Sets the value of substring of this instance. Reserved for internal use.
	 * 
	 * @param start
	 *        the position which refers to the first character of this instance.
	 * @param end
	 *        the position which refers to the first character of this instance beyond
	 *        the substring that will be set.
	 * @param value
	 *        the value to be copied into the substring of this instance.
	 */
	public void setSubstring(int start, int end, String value) {
		isnull = false;
		length = -1;
		// end is exclusive. With start 2, end 5 and "XY", positions 2 to 4 become "XY ". A longer
		// value is cut to end - start chars.
		int subSize = end - start;
		
		// A NULL value blanks the range.
		if (Str.isNull(value))
			value = "";
		
		if (value.length() < subSize)
			value = Str.rPad(value, subSize, ' ');
		
		char[] array = getBuffer();
		value.getChars(0, subSize, array, start);
		
		if (reference != null) {
			reference.clear();
			reference = null;
		}
	}

	/**
	 * Returns a new instance to be used as NULL value. Reserved for internal use.
	 * 
	 * @return an instance of this class with NULL value and minimum allocated size.
	 */
	public static Char getNull() {
		return new Char();
	}

	/**
	 * Copies the values from one vector into another. Reserved for internal use.
	 * 
	 * @param copyTo
	 *        destination which will receive the values.
	 * @param copyFrom
	 *        source of the values to be copied.
	 */
	public static void copy(Char[] copyTo, Char... copyFrom) {
		// Only the shorter length is copied; extra destination elements are untouched. Each
		// destination keeps its own size and must be non-null.
		int len = Math.min(copyTo.length, copyFrom.length);
		for (int i = 0; i < len; i++)
			copyTo[i].set(copyFrom[i]);
	}

	public Object retrieve() {
		// Returns this instance, not a copy.
		return this;
	}

	public boolean store(Object value) {
		boolean ret;
		// Only String values are stored; the result tells the caller whether the store happened.
		if (ret = value.getClass() == Str.CLASS)
			set((String) value);
		return ret;
	}

    public boolean isValidValue(Object value) {
        // A String is the only valid value here.
        if (value.getClass() == Str.CLASS)
            return true;
        else
            return false;
    }
}
