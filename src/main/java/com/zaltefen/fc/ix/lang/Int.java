/*
 * Static helpers for int values in which Integer.MIN_VALUE serves as the empty marker. Conversions
 * from other primitives, strings and boxed objects map each source type's empty marker to it, and
 * turn values outside the int range into empty rather than wrapping. String input is passed
 * through Str.adjustSeparators and Str.normalize, and its fractional part is dropped. Comparisons
 * test for the marker explicitly, because it is an ordinary int. Display right-aligns in 11
 * characters, and an empty value becomes blanks.
 */
package com.zaltefen.fc.ix.lang;

/**
 * Wrapper of the java class Integer. It has all NIL semantics for the empty value.
 */
public final class Int {

  // Fields
  public static final Class CLASS = Integer.class;
  public static final int DISPLAY_SIZE = 11;

  /**
   * Reserving MIN_VALUE means -2147483648 can't be held as an ordinary number; the methods here
   * treat it as empty.
   */
  private static final int NULL = Integer.MIN_VALUE;

  // Attributes
  public int value;

  /**
   * Creates a wrapper holding the given value.
   */
  public Int(int value) {
    this.value = value;
  }

  /**
   * See {@link Object#toString()}
   */
  public String toString() {
    return String.valueOf(this.value);
  }

  public static int getNull() {
    return NULL;
  }

  public static boolean isNull(int value) {
    if(value == NULL) {
      return true;
    }
    return false;
  }

  public static boolean isNull(Integer value) {
    if(value.intValue() == NULL) {
      return true;
    }
    return false;
  }

  public static boolean isNull(Object value) {
    // Only an object whose class is exactly Integer is checked; a null argument throws
    // NullPointerException from getClass.
    if(value.getClass() == CLASS) {
      return isNull((Integer)value);
    }
    return false;
  }
  /**
   * It will return true if the String value parammeter is a valid value to be parsed to a Integer.
   */
  public static boolean isValidValue(String value) {
    try {
      if(!Str.isNull(value)) {
        // No fractional part is dropped here, unlike in valueOf(String), so 12.5 is reported
        // invalid even though valueOf(String) turns it into 12.
        value = Str.normalize(Str.adjustSeparators(value));
        Integer.parseInt(value);
      }
    } catch(NumberFormatException e) {
      return false;
    }
    return true;
  }

  public static int valueOf(boolean value) {
    return (value ? 1 : 0);
  }

  public static int valueOf(short value) {
    if(Shrt.isNull(value)) {
      return NULL;
    }
    return value;
  }

  public static int valueOf(int value) {
    return value;
  }

  public static int valueOf(long value) {
    if(Lng.isNull(value)) {
      return NULL;
    }

    // Values outside the int range give empty instead of wrapping. For example, 3000000000L and
    // -3000000000L become empty.
    if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) {
        return NULL;
    }

    // A long equal to Integer.MIN_VALUE passes the range check and comes back as the empty marker.
    return (int)value;
  }

  public static int valueOf(float value) {
    if(Flt.isNull(value)) {
      return NULL;
    }

    // Out-of-range floats give empty. Otherwise the cast truncates toward zero, so 2.9f becomes 2
    // and -2.9f becomes -2.
    if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) {
        return NULL;
    }

    return (int)value;
  }

  public static int valueOf(double value) {
    if(Dbl.isNull(value)) {
      return NULL;
    }

    // Out-of-range doubles give empty. Otherwise the cast truncates toward zero, so 7.99 becomes 7.
    if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) {
        return NULL;
    }

    return (int)value;
  }

  public static int valueOf(String value) {
    if(value == null || Str.isNull(value)) {
      return NULL;
    }
    try {
      value = Str.normalize(Str.adjustSeparators(value));

      // drop any fractional part
      int dot = value.indexOf('.');
      if(dot != -1) {
        value = value.substring(0, dot);
      }

      // Cutting at '.' truncates: 12.9 gives 12, -0.5 gives -0, which parses to 0, and .5 leaves
      // an empty string that fails to parse, so the result is empty.
      return Integer.parseInt(value);
    } catch(NumberFormatException e) {
      return NULL;
    }
  }

  public static int valueOf(I4GLType value) {
    if(value == null) {
      return getNull();
    }
    return value.intValue();
  }

  public static int valueOf(Object value) {
    if(value == null) {
      return getNull();
    }

    Class type = value.getClass();
    if(type == Str.CLASS) {
      return valueOf((String)value);
    } else if(type == CLASS) {
      return ((Integer)value).intValue();
    } else if(type == Shrt.CLASS) {
      return valueOf(((Short)value).shortValue());
    } else if(type == Bool.CLASS) {
      return (((Boolean)value) == true ? 1 : 0);
    } else if(type == Dbl.CLASS) {
      return valueOf(((Double)value).doubleValue());
    } else if(type == Lng.CLASS) {
      return valueOf(((Long)value).longValue());
    } else if(type == Flt.CLASS) {
      return valueOf(((Float)value).floatValue());
    }

    if(value instanceof I4GLType) {
      return ((I4GLType)value).intValue();
    } else if(value instanceof Number) {
      // Other Number types go through valueOf(double), so the range check applies and a value too
      // big for int becomes empty.
      return valueOf(((Number)value).doubleValue());
    }

    return NULL;
  }

  public static String toString(int value) {
    if(isNull(value)) {
      return (Str.spaces(DISPLAY_SIZE));
    } else {
      // Any int with its sign fits in 11 characters, so 42 gets 9 leading spaces and -2147483647
      // already fills the width.
      String temp = String.valueOf(value);
      int lenTemp = temp.length();
      if(lenTemp < DISPLAY_SIZE) {
        return ((Str.spaces(DISPLAY_SIZE - lenTemp)+temp));
      } else {
        return temp;
      }
    }
  }

  public static String format(int value, String formating) {
    if(isNull(value)) {
      return Str.spaces(formating.length());
    } else {
      return Str.format(Integer.toString(value), formating);
    }
  }

  public static boolean equals(int value1, int value2) {
    // MIN_VALUE is an ordinary int, so this comparison and the ones below check for the marker
    // explicitly; less(Integer.MIN_VALUE, 5) is false.
    if((value1 != Int.NULL && value2 != Int.NULL) && value1 == value2) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean notEquals(int value1, int value2) {
    if((value1 != Int.NULL && value2 != Int.NULL) && value1 != value2) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean greater(int value1, int value2) {
    if((value1 != Int.NULL && value2 != Int.NULL) && value1 > value2) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean greaterOrEqual(int value1, int value2) {
    if((value1 != Int.NULL && value2 != Int.NULL) && value1 >= value2) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean less(int value1, int value2) {
    if((value1 != Int.NULL && value2 != Int.NULL) && value1 < value2) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean lessOrEqual(int value1, int value2) {
    if((value1 != Int.NULL && value2 != Int.NULL) && value1 <= value2) {
      return true;
    } else {
      return false;
    }
  }

  public static void initialize(int... args) {
    for(int i=0, j=args.length; i<j; i++) {
      args[i] = NULL;
    }
  }

  /**
   * Walks nested arrays of any depth and fills every int[] found with the empty marker; other
   * elements are skipped.
   */
  public static void initialize(Object... matrix) {
    for(int i=0, j=matrix.length; i<j; i++) {
      Object temp = matrix[i];
      if(temp instanceof int[]) {
        initialize((int[])temp);
      } else if(temp instanceof Object[]) {
        initialize((Object[])temp);
      }
    }
  }

}
