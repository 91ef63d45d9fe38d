/*
 * Static helpers for double values in which NaN serves as the empty marker. Conversions from other
 * primitives, strings and boxed objects map each source type's own empty marker to NaN through the
 * Shrt, Int, Lng and Flt isNull checks, so emptiness survives a change of type. String input goes
 * through Str.adjustSeparators before parsing. Comparisons give false when an operand is empty,
 * and display methods turn empty into a blank field of fixed width. An instance only holds a
 * public mutable value.
 */
package com.zaltefen.fc.ix.lang;

/**
 * Wrapper of the java class Double. It has all NIL semantics for the empty value.
 */
public final class Dbl {

  // Fields
  public static final Class CLASS = Double.class;
  /**
   * Width of the blank field for an empty value and the target width of toString(double); it
   * equals the length of the mask used there.
   */
  public static final int DISPLAY_SIZE = 14;

  /**
   * Since NaN never equals itself, isNull tests it with Double.isNaN rather than ==.
   */
  private static final double NULL = Double.NaN;

  // Attributes
  public double value;

  /**
   * Creates a wrapper holding the given value.
   */
  public Dbl(double value) {
    this.value = value;
  }

  /**
   * See {@link Object#toString()}
   */
  public String toString() {
    return String.valueOf(this.value);
  }

  public static double getNull() {
    return NULL;
  }

  public static boolean isNull(double value) {
    return (Double.isNaN(value) ? true : false);
  }

  public static boolean isNull(Double value) {
    return isNull(value.doubleValue());
  }

  /**
   * Only an object whose class is exactly Double is checked; anything else, even a Float holding
   * NaN, counts as not empty, and a null argument throws NullPointerException from getClass.
   */
  public static boolean isNull(Object value) {
    if(value.getClass() == CLASS) {
      return isNull((Double)value);
    }
    return false;
  }

  /**
   * It will return true if the String value parammeter is a valid value to be parsed to a Double.
   */
  public static boolean isValidValue(String value) {
    // Text that Str.isNull accepts is reported valid without parsing; other text has its
    // separators adjusted first, matching what valueOf(String) parses.
    try {
      if(!Str.isNull(value)) {
        value = Str.adjustSeparators(value);
        Double.parseDouble(value);
      }
    } catch(NumberFormatException e) {
      return false;
    }
    return true;
  }

  public static double valueOf(boolean value) {
    return (value ? 1.0f : 0.0f);
  }

  public static double valueOf(short value) {
    if(Shrt.isNull(value)) {
      return NULL;
    }
    return value;
  }

  public static double valueOf(int value) {
    if(Int.isNull(value)) {
      return NULL;
    }
    return value;
  }

  public static double valueOf(long value) {
    if(Lng.isNull(value)) {
      return NULL;
    }
    return value;
  }

  public static double valueOf(float value) {
    if(Flt.isNull(value)) {
      return NULL;
    }
    return value;
  }

  public static double valueOf(double value) {
    return value;
  }

  public static double valueOf(String value) {
    if(value == null || Str.isNull(value)) {
      return NULL;
    }
    try {
      value = Str.adjustSeparators(value);
      return Double.parseDouble(value);
    } catch(NumberFormatException e) {
      return NULL;
    }
  }

  public static double valueOf(I4GLType value) {
    if(value == null) {
      return getNull();
    }
    return value.doubleValue();
  }

  /**
   * Exact class matches come first so each boxed type's empty marker becomes NaN; other I4GLType
   * or Number instances fall back to doubleValue, and any other type yields empty.
   */
  public static double valueOf(Object value) {
    if(value == null) {
      return getNull();
    }

    Class type = value.getClass();
    if(type == Str.CLASS) {
      return valueOf((String)value);
    } else if(type == CLASS) {
      return ((Double)value).doubleValue();
    } else if(type == Int.CLASS) {
      return valueOf(((Integer)value).intValue());
    } else if(type == Shrt.CLASS) {
      return valueOf(((Short)value).shortValue());
    } else if(type == Bool.CLASS) {
      return (((Boolean)value) == true ? 1.0 : 0.0);
    } else if(type == Flt.CLASS) {
      return valueOf(((Float)value).floatValue());
    } else if(type == Lng.CLASS) {
      return valueOf(((Long)value).longValue());
    }

    if(value instanceof I4GLType) {
      return ((I4GLType)value).doubleValue();
    } else if(value instanceof Number) {
      return ((Number)value).doubleValue();
    }

    return NULL;
  }

  public static String toString(double value) {
    if(isNull(value)) {
      return Str.spaces(DISPLAY_SIZE);
    } else {
      final String mask = "----------&.&&";
      // Rounds half up to two decimals, e.g. 3.14159 gives floor(314.159 + 0.5) / 100 = 3.14.
      value = Math.floor(value*100 + 0.5) / 100;
      String temp = String.valueOf(value);

      int position;
      // Exponent text from String.valueOf is padded or cut to 14 characters: 12345678901.0 prints
      // as 1.2345678901E10, 15 characters with E at index 12, so the mantissa is cut to 14 - 3 =
      // 11 characters, giving 1.234567890E10.
      if((position = temp.indexOf('E')) != -1) {
        int lenTemp = temp.length();
        if(lenTemp == DISPLAY_SIZE) {
          return temp;
        } else if(lenTemp > DISPLAY_SIZE) {
          return (temp.substring(0, (DISPLAY_SIZE - (lenTemp - position)))+temp.substring(position));
        } else {
          return Str.spaces(DISPLAY_SIZE - lenTemp)+temp;
        }
      } else {
        return Str.format(temp, mask);
      }
    }
  }

  public static String format(double value, String formating) {
    if(isNull(value)) {
      // An empty value still fills the pattern's width with spaces, keeping columns aligned.
      return Str.spaces(formating.length());
    } else {
      return Str.format(value, formating);
    }
  }

  public static boolean equals(double value1, double value2) {
    // Any comparison with NaN is false, so an empty operand makes this and the ordering tests
    // below return false.
    if((value1 != Dbl.NULL && value2 != Dbl.NULL) && value1 == value2) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean notEquals(double value1, double value2) {
    // The isNull checks matter here because NaN != x is true; with them an empty operand gives
    // false.
    if((!isNull(value1) && !isNull(value2)) && value1 != value2) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean greater(double value1, double value2) {
    if((value1 != Dbl.NULL && value2 != Dbl.NULL) && value1 > value2) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean greaterOrEqual(double value1, double value2) {
    if((value1 != Dbl.NULL && value2 != Dbl.NULL) && value1 >= value2) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean less(double value1, double value2) {
    if((value1 != Dbl.NULL && value2 != Dbl.NULL) && value1 < value2) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean lessOrEqual(double value1, double value2) {
    if((value1 != Dbl.NULL && value2 != Dbl.NULL) && value1 <= value2) {
      return true;
    } else {
      return false;
    }
  }

  public static void initialize(double... args) {
    for(int i=0, j=args.length; i<j; i++) {
      args[i] = NULL;
    }
  }

  /**
   * Walks nested arrays of any depth and fills every double[] found with NaN; elements that are
   * neither double[] nor Object[] are skipped.
   */
  public static void initialize(Object... matrix) {
    for(int i=0, j=matrix.length; i<j; i++) {
      Object temp = matrix[i];
      if(temp instanceof double[]) {
        initialize((double[])temp);
      } else if(temp instanceof Object[]) {
        initialize((Object[])temp);
      }
    }
  }

}
