package com.zaltefen.fc.ix.lang;

/**
 * Interface for all basic classes which define classes of conversion whith the 4GL language like String.
 * It have support for the use of NIL = null.
 */
public interface I4GLType extends Reference, Comparable, Cloneable {

  /**
   * Dbl, Flt and Int valueOf call these conversions directly on any implementation, so each must
   * handle the empty state itself.
   */
  public boolean booleanValue();

  public short shortValue();

  public int intValue();

  public long longValue();

  public float floatValue();

  public double doubleValue();

  /**
   * See {@link Object#toString()}
   */
  public String toString();

  public Object toObject();

  public int getDisplaySize();

  public String format(String formating);

  public I4GLType set(Object value);

  public boolean equals(Object o);

  public Object clone();

}
