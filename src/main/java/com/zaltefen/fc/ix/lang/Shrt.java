/*
 * Keeps short values with Short.MIN_VALUE reserved as a null marker, and supplies static helpers
 * that convert, format, compare and initialize around that marker. Conversions from other types
 * map null inputs and out-of-range values to the marker instead of throwing. Comparisons return
 * false whenever either side is null. The public mutable value field lets a Shrt act as a writable
 * short holder.
 */
package com.zaltefen.fc.ix.lang;

/**
 * a wrapper calss of type <tt>short</tt> provide a series of care-null calculation functions 
 */
public final class Shrt
{
    /** represents the class <tt>Short</tt> as a constant */
    public static final Class CLASS = Short.class;

    /** represents the maximum length in its string form */
    public static final int DISPLAY_SIZE = 6;

    /**
     * Short.MIN_VALUE, -32768, means null and cannot be held as a number.
     */
    private static final short NULL = Short.MIN_VALUE;

    /** represents a <tt>short</tt> value saved by this object */
    public short value;
    
    /**
     * the constructor 
     *
     * @param value the value of type <tt>int</tt>, will be converted 
     *		to the desired value of type <tt>short</tt>
     */
    public Shrt(int value) {
        // The cast keeps the low 16 bits with no range check, so new Shrt(70000) holds 4464, and
        // new Shrt(-32768) holds the null marker.
        this.value = (short)value;
    }

    /**
     * returns a string that is the equivalent of the value saved in this object
     *
     * @return the desired string
     */
    @Override
    public String toString() {
        return String.valueOf(value);
    }

    public static short getNull() {
        return NULL;
    }
    
    public static boolean isNull(short value) {
        if (value == NULL) 
            return true;
        else
            return false;
    }

    public static boolean isNull(Short value) {
        // value must not be null, since it is unboxed.
        if (value.shortValue() == NULL) 
            return true;
        else
            return false;
    }

   public static boolean isNull(Object value) {
        // Only an exact Short is tested; any other class, including other numbers, counts as not
        // null. value itself must not be null.
        if (value.getClass() == CLASS) 
            return isNull((Short)value);
        else 
            return false;
    }

    public static boolean isValidValue(String value) {
        try {
            // A Str null value is accepted without parsing, matching valueOf(String), which turns
            // it into the null marker.
            if (!Str.isNull(value))
                Short.parseShort(Str.normalize(Str.adjustSeparators(value)));
            return true;
        }
        catch (NumberFormatException _e) {
            return false;
        }
    }

    public static short valueOf(boolean value) {
        return (short)(value ? 1 : 0);
    }
    
    public static short valueOf(short value) {
        return value;
    }

    public static short valueOf(int value) {
        if (Int.isNull(value))
            return NULL;
        // Out-of-range input becomes null rather than wrapping: valueOf(40000) gives the marker,
        // not the narrowed number.
        if (value > Short.MAX_VALUE || value < Short.MIN_VALUE)
            return NULL;
        return (short)value;
    }
    
    public static short valueOf(long value) {
        if (Lng.isNull(value))
            return NULL;
        if (value > Short.MAX_VALUE || value < Short.MIN_VALUE)
            return NULL;
        return (short)value;
    }
    
    public static short valueOf(float value) {
        if (Flt.isNull(value))
            return NULL;
        if (value > Short.MAX_VALUE || value < Short.MIN_VALUE)
            return NULL;
        return (short)value;
    }
    
    public static short valueOf(double value) {
        if (Dbl.isNull(value))
            return NULL;
        if (value > Short.MAX_VALUE || value < Short.MIN_VALUE)
            return NULL;
        return (short)value;
    }

    public static short valueOf(String value) {
        int dot; // position of '.'
        
        if (value == null || Str.isNull(value))
            return NULL;
        try {
            value = Str.normalize(Str.adjustSeparators(value));
            // Cutting at the first dot drops the fraction rather than rounding it: a normalized
            // text of "12.9" is cut to "12" and parsed as 12.
            if ((dot = value.indexOf('.')) != -1 ) {
                value = value.substring(0, dot);
            }
            return Short.parseShort(value);
        }
        catch (NumberFormatException _e) {
            // Unparseable text, including text outside the short range, gives the null marker.
            return NULL; 
        }
    }
    
    public static short valueOf(I4GLType value) {
        if (value == null) {
            return getNull();
        }
        return value.shortValue();
    }
    
    public static short valueOf(Object value) {
        if (value == null ) {
            return NULL;
        }
        
        Class c = value.getClass();
        
        // Exact class matches come first; I4GLType and then any other Number serve as fallbacks,
        // the latter converted through double.
        if ( c == Str.CLASS ) { // String
            return valueOf((String)value);
        } 
        else if ( c == Int.CLASS ) { // INT
            return Shrt.valueOf(((Integer)value).intValue());
        }
        else if ( c == Shrt.CLASS ) { // SHORT
            return ((Short)value).shortValue();
        }
        else if ( c == Bool.CLASS ) { // BOOLEAN
            return Short.valueOf(
                ((Boolean)value).booleanValue() ? (short)1 : 0).shortValue();
        }
        else if (c == Dbl.CLASS) { //DOUBLE
            return Shrt.valueOf(((Double)value).doubleValue());
        }
        else if (c == Lng.CLASS) { //LONG
            return Shrt.valueOf(((Long)value).longValue());
        }
        else if (c == Flt.CLASS) { //FLOAT
            return Shrt.valueOf(((Float)value).floatValue());
        }
        else if (value instanceof I4GLType) {
            return ((I4GLType)value).shortValue();
        }
        else if (value instanceof Number) {
            // Other Number kinds go through double, so a BigDecimal of 12.7 becomes 12, and one
            // beyond the short range becomes null.
            return Shrt.valueOf(((Number)value).doubleValue());
        }
        else
            return NULL;
    }

    public static String toString(short value) {
        if (isNull(value)) {
            // The null marker prints as DISPLAY_SIZE blanks.
            return Str.spaces(DISPLAY_SIZE);
        }
        else {
            String s;
            int len;
            
            s = String.valueOf(value);
            len = s.length();
            // Numbers are right-aligned to six characters: 42 becomes four spaces followed by
            // "42", while -32767 already has six characters and is returned unpadded.
            if (len < DISPLAY_SIZE) {
                return Str.spaces(DISPLAY_SIZE-len) + s;
            }
            else {
                return s;
            }
        }
    }

    public static String format(short value, String format) {
        if (isNull(value))  { 
            // Null yields as many blanks as the format pattern has characters.
            return Str.spaces(format.length());
        }
        else {
            return Str.format(Short.toString(value), format);
        }
    }
    
    public static boolean equals(short op1, short op2) {
        // Any null operand makes every comparison false, notEquals included, so notEquals is not
        // the negation of equals when a null is involved.
        if (op1 == NULL || op2 == NULL )
            return false;
        return op1==op2;
    }
    
    public static boolean notEquals(short op1, short op2) {
        if (op1 == NULL || op2 == NULL )
            return false;
        return op1 != op2;
    }
    
    public static boolean greater(short op1, short op2) {
        if (op1 == NULL || op2 == NULL )
            return false;
        return op1 > op2;
    }
    
    public static boolean greaterOrEqual(short op1, short op2) {
        if (op1 == NULL || op2 == NULL )
            return false;
        return op1 >= op2;
    }
    
    public static boolean less(short op1, short op2) {
        if (op1 == NULL || op2 == NULL )
            return false;
        return op1 < op2;
    }
    
    public static boolean lessOrEqual(short op1, short op2) {
        if (op1 == NULL || op2 == NULL )
            return false;
        return op1 <= op2;
    }

    /**
     * sets every element of the given <tt>short</tt> array to null.
     *
     * @param matrix the array to be initialized
     */
    public static void initialize(short ... matrix)
    {
        // Elements become the null marker, not zero.
        for (int i=0, len=matrix.length; i < len; i++ ) {
            matrix[i] = NULL;
        }
    }

    /**
     * initializes the given objects array, which may be a multidimensional array.
     *
     * @param matrix the objects array to be initialized
     */
    public static void initialize(Object ... matrix)
    {
        for (int i=0, len=matrix.length; i<len; i++) {
            Object obj = matrix[i];
            // Short arrays at any nesting depth are filled with the marker, and Object arrays are
            // walked recursively. Other elements, such as int arrays or Shrt objects, are skipped.
            if (obj instanceof short[])
                initialize((short[])obj);
            else if (obj instanceof Object[])
                initialize((Object[])obj);
        }
    }
}
