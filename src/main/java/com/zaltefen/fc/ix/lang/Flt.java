/*
 * Static helpers for float values in which NaN serves as the empty marker. Conversions map each
 * source type's empty marker, as reported by the Shrt, Int, Lng and Dbl checks, to NaN, and string
 * input is adjusted by Str.adjustSeparators before parsing. Comparisons give false when an operand
 * is empty, and display delegates to Dbl so floats share the double layout. An instance only holds
 * a public mutable value.
 */
package com.zaltefen.fc.ix.lang;

/**
 * Wrapper of the java class Float. It has all NIL semantics for the empty value.
 */
public final class Flt {

  // Fields
  public static final Class CLASS = Float.class;
  public static final int DISPLAY_SIZE = 14;

  private static final float NULL = Float.NaN;

  // Attributes
  public float value;

  /**
   * Creates a wrapper holding the given value.
   */
  public Flt(float value) {
    this.value = value;
  }

  /**
   * See {@link Object#toString()}
   */
  public String toString() {
    return String.valueOf(this.value);
  }

  public static float getNull() {
    return NULL;
  }

  public static boolean isNull(float value) {
    return (Float.isNaN(value) ? true : false);
  }

  public static boolean isNull(Float value) {
    return isNull(value.floatValue());
  }

  public static boolean isNull(Object value) {
    // Only an object whose class is exactly Float is checked, so a Double holding NaN counts as
    // not empty; a null argument throws NullPointerException from getClass.
    if(value.getClass() == CLASS) {
      return isNull((Float)value);
    }
    return false;
  }

  /**
   * It will return true if the String value parammeter is a valid value to be parsed to a Flt.
   */
  public static boolean isValidValue(String value) {
    try {
      if(!Str.isNull(value)) {
        value = Str.adjustSeparators(value);
        Float.parseFloat(value);
      }
    } catch(NumberFormatException e) {
      return false;
    }
    return true;
  }

  public static float valueOf(boolean value) {
    return (value ? 1.0f : 0.0f);
  }

  public static float valueOf(short value) {
    if(Shrt.isNull(value)) {
      return NULL;
    }
    return value;
  }

  public static float valueOf(int value) {
    if(Int.isNull(value)) {
      return NULL;
    }
    return value;
  }

  public static float valueOf(long value) {
    if(Lng.isNull(value)) {
      return NULL;
    }
    return value;
  }

  public static float valueOf(float value) {
    return value;
  }

  public static float valueOf(double value) {
    if(Dbl.isNull(value)) {
      return NULL;
    }
    // Narrowing rounds to the nearest float, and magnitudes beyond the float range become
    // infinity, not empty.
    return (float)value;
  }

  public static float valueOf(String value) {
    if(value == null || Str.isNull(value)) {
      return NULL;
    }
    try {
      value = Str.adjustSeparators(value);
      return Float.parseFloat(value);
    } catch(NumberFormatException e) {
      return NULL;
    }
  }

  public static float valueOf(I4GLType value) {
    if(value == null) {
      return getNull();
    }
    return value.floatValue();
  }

  public static float valueOf(Object value) {
    if(value == null) {
      return getNull();
    }

    Class type = value.getClass();
    if(type == Str.CLASS) {
      return valueOf((String)value);
    } else if(type == CLASS) {
      return ((Float)value).floatValue();
    } else if(type == Int.CLASS) {
      // Int and Long values convert through float, so integers above 2^24 can lose precision, e.g.
      // 16777217 becomes 16777216.
      return valueOf(((Integer)value).intValue());
    } else if(type == Shrt.CLASS) {
      return valueOf(((Short)value).shortValue());
    } else if(type == Bool.CLASS) {
      return (((Boolean)value) == true ? 1.0f : 0.0f);
    } else if(type == Dbl.CLASS) {
      return valueOf(((Double)value).doubleValue());
    } else if(type == Lng.CLASS) {
      return valueOf(((Long)value).longValue());
    }

    if(value instanceof I4GLType) {
      return ((I4GLType)value).floatValue();
    } else if(value instanceof Number) {
      return ((Number)value).floatValue();
    }

    return NULL;
  }

  public static String toString(float value) {
    if(isNull(value)) {
      return Str.spaces(DISPLAY_SIZE);
    } else {
      // Widening to double can show binary noise, e.g. 0.1f becomes about 0.10000000149, which the
      // two-decimal rounding in Dbl.toString brings back to 0.1.
      return Dbl.toString(value);
    }
  }

  public static String format(float value, String formating) {
    if(isNull(value)) {
      return Str.spaces(formating.length());
    } else {
      return Str.format(value, formating);
    }
  }

  public static boolean equals(float value1, float value2) {
    // Any comparison with NaN is false, so an empty operand makes this and the ordering tests
    // below return false.
    if((value1 != Flt.NULL && value2 != Flt.NULL) && value1 == value2) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean notEquals(float value1, float value2) {
    // The isNull checks matter here because NaN != x is true; with them an empty operand gives
    // false.
    if((!isNull(value1) && !isNull(value2)) && value1 != value2) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean greater(float value1, float value2) {
    if((value1 != Flt.NULL && value2 != Flt.NULL) && value1 > value2) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean greaterOrEqual(float value1, float value2) {
    if((value1 != Flt.NULL && value2 != Flt.NULL) && value1 >= value2) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean less(float value1, float value2) {
    if((value1 != Flt.NULL && value2 != Flt.NULL) && value1 < value2) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean lessOrEqual(float value1, float value2) {
    if((value1 != Flt.NULL && value2 != Flt.NULL) && value1 <= value2) {
      return true;
    } else {
      return false;
    }
  }

  public static void initialize(float... args) {
    for(int i=0, j=args.length; i<j; i++) {
      args[i] = NULL;
    }
  }

  /**
   * Walks nested arrays of any depth and fills every float[] found with NaN; other elements are
   * skipped.
   */
  public static void initialize(Object... matrix) {
    for(int i=0, j=matrix.length; i<j; i++) {
      Object temp = matrix[i];
      if(temp instanceof float[]) {
        initialize((float[])temp);
      } else if(temp instanceof Object[]) {
        initialize((Object[])temp);
      }
    }
  }

}
