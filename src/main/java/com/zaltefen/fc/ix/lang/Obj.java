package com.zaltefen.fc.ix.lang;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Provides a set of static utility methods for Object values, dealing with
 * conversions, type checking and operations.
 */
public final class Obj {
	/**
	 * Inner class holding math helper methods, dispatched through reflection
	 */
	private static final Class INTERNAL_MATH_CLASS = InternalMath.class;

	/**
	 * Method to verify if this is a numeric class we understand
	 */
	private static boolean isNumeric(Class c) {
		boolean ret;

		// Lng.CLASS is not in this list, so arithmetic and comparison on a Long operand take the
		// unsupported path. Classes are matched exactly.
		if ((c == Int.CLASS) || (c == Flt.CLASS) || (c == Dbl.CLASS) || (c == Shrt.CLASS) || (c == Decimal.CLASS)
				|| (c == Money.CLASS)) {
			ret = true;
		} else {
			ret = false;
		}

		return ret;
	}

	/**
	 * Method to retrieve weight of these classes
	 */
	private static int getWeight(Class c) {
		int ret;
		// Weights decide the result type: Shrt.CLASS 0, Int.CLASS 1, Flt.CLASS 2, Dbl.CLASS 3,
		// Decimal and Money 4; -1 marks anything else. Decimal and Money tie, so the first
		// operand's class wins.
		if (c == Shrt.CLASS) {
			ret = 0;
		} else {
			if (c == Int.CLASS) {
				ret = 1;
			} else {
				if (c == Flt.CLASS) {
					ret = 2;
				} else {
					if (c == Dbl.CLASS) {
						ret = 3;
					} else {
						if ((c == Decimal.CLASS) || (c == Money.CLASS)) {
							ret = 4;
						} else {
							ret = -1;
						}
					}
				}
			}
		}
		return ret;
	}

	//
	// 4GL wrapper classes used for reflective dispatch
	//

	static final Class SHRT_CLASS = Shrt.class;
	static final Class INT_CLASS = Int.class;
	static final Class FLT_CLASS = Flt.class;
	static final Class DBL_CLASS = Dbl.class;
	static final Class STR_CLASS = Str.class;

	/**
	 * Method to retrieve class wrapper of 4GL classes
	 */
	private static Class getWrapper(Class c) {
		// Maps a value class to the class whose static valueOf, format and comparison methods are
		// called by reflection; Decimal and Money serve as their own. Any other class maps to
		// null.
		Class ret;
		if (c == Shrt.CLASS) {
			ret = SHRT_CLASS;
		} else {
			if (c == Int.CLASS) {
				ret = INT_CLASS;
			} else {
				if (c == Flt.CLASS) {
					ret = FLT_CLASS;
				} else {
					if (c == Dbl.CLASS) {
						ret = DBL_CLASS;
					} else {
						if (c == Decimal.CLASS) {
							ret = c;
						} else {
							if (c == Money.CLASS) {
								ret = c;
							} else {
								if (c == Str.CLASS) {
									ret = STR_CLASS;
								} else {
									ret = null;
								}
							}
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Method retrieving return type for arithmetic operations
	 */
	private static Class chooseNumericClass(Class c1, Class c2) {
		// The class with the higher weight wins; ties go to the 1st operand
		return ((getWeight(c1) >= getWeight(c2)) ? (c1) : (c2));

	}

	/**
	 * Method checking whether a class is a decimal type
	 */
	private static boolean isDecimal(Class c) {
		boolean ret;
		if ((c == Decimal.CLASS) || (c == Money.CLASS)) {
			ret = true;
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Performs basic arithmetic calculations on objects. Allowed operator
	 * names: subtract add multiply divide
	 */
	private static Object performArithmetic(final String methodName, Object op1, Object op2, Class c1, Class c2) {
		Object newOperand1;
		Object newOperand2;

		Object ret;
		try {
			// First assign proper class to variables
			Class returnClass = chooseNumericClass(c1, c2);
			// Then get class wrapper
			Class wrapper = getWrapper(returnClass);
			// Convert parameters to proper Object type through the wrapper's valueOf(Object)
			Method valueOf = wrapper.getMethod("valueOf", Object.class);
			newOperand1 = valueOf.invoke(null, op1);
			newOperand2 = valueOf.invoke(null, op2);
			if (!isDecimal(returnClass)) {
				// InternalMath overloads are chosen by the converted operands' runtime classes, so
				// both valueOf results must be the same boxed type. The methods are instance
				// methods, hence the new InternalMath for the call.
				ret = INTERNAL_MATH_CLASS.getMethod(methodName, newOperand1.getClass(), newOperand2.getClass()).invoke(
						new InternalMath(), newOperand1, newOperand2);
			} else {
				// Decimal and Money do their own arithmetic through the first operand's instance
				// method that takes a Decimal.
				ret = newOperand1.getClass().getMethod(methodName, Decimal.CLASS).invoke(newOperand1,
						newOperand2);
			}
		} catch (Exception e) {
			// Reflection failures and exceptions thrown inside the operation, such as integer
			// division by zero, surface unchecked with the original as cause.
			throw new RuntimeException(e);
		}
		return ret;
	}

	/**
	 * Inner class holding arithmetic helper methods, dispatched through
	 * reflection.
	 */
	private final static class InternalMath {

		public Object add(Float f1, Float f2) {
			return new Float(f1.floatValue() + f2.floatValue());
		}

		public Object add(Double f1, Double f2) {
			return new Double(f1.doubleValue() + f2.doubleValue());
		}

		public Object add(Integer i1, Integer i2) {
			return new Integer(i1.intValue() + i2.intValue());
		}

		public Object add(Short o1, Short o2) {
			// The sum is narrowed back to short and wraps: 30000 + 30000 gives -5536.
			return new Short((short) (o1.shortValue() + o2.shortValue()));
		}

		public Object subtract(Float f1, Float f2) {
			return new Float(f1.floatValue() - f2.floatValue());
		}

		public Object subtract(Double f1, Double f2) {
			return new Double(f1.doubleValue() - f2.doubleValue());
		}

		public Object subtract(Integer i1, Integer i2) {
			return new Integer(i1.intValue() - i2.intValue());
		}

		public Object subtract(Short o1, Short o2) {
			return new Short((short) (o1.shortValue() - o2.shortValue()));
		}

		public Object multiply(Float f1, Float f2) {
			return new Float(f1.floatValue() * f2.floatValue());
		}

		public Object multiply(Double f1, Double f2) {
			return new Double(f1.doubleValue() * f2.doubleValue());
		}

		public Object multiply(Integer i1, Integer i2) {
			return new Integer(i1.intValue() * i2.intValue());
		}

		public Object multiply(Short o1, Short o2) {
			return new Short((short) (o1.shortValue() * o2.shortValue()));
		}

		public Object divide(Float f1, Float f2) {
			// Float and double division by zero yield infinity or NaN instead of throwing.
			return new Float(f1.floatValue() / f2.floatValue());
		}

		public Object divide(Double f1, Double f2) {
			return new Double(f1.doubleValue() / f2.doubleValue());
		}

		public Object divide(Integer i1, Integer i2) {
			// Truncates toward zero, so -7 / 2 is -3; a zero divisor throws ArithmeticException.
			return new Integer(i1.intValue() / i2.intValue());
		}

		public Object divide(Short o1, Short o2) {
			return new Short((short) (o1.shortValue() / o2.shortValue()));
		}
	}

	/**
	 * Subtracts the second operand from the first. Returns null if either
	 * operand is not of a supported numeric type.
	 * 
	 * @param op1
	 *            the allowed numeric (first subtraction element)
	 * @param op2
	 *            the allowed numeric (second subtraction element)
	 * 
	 * @return the difference
	 */
	public static Object subtract(Object op1, Object op2) {
		// Both operands must be non-null, since getClass is called on each. An unsupported type
		// gives null, not an exception; add, multiply and divide follow the same rules.
		Class c1 = op1.getClass();
		Class c2 = op2.getClass();
		Object ret = null;

		if (isNumeric(c1) && isNumeric(c2)) {
			ret = performArithmetic("subtract", op1, op2, c1, c2);
		}
		return ret;
	}

	/**
	 * Adds the second operand to the first. Returns null if either operand is
	 * not of a supported numeric type.
	 * 
	 * @param op1
	 *            the allowed numeric (first addition element)
	 * @param op2
	 *            the allowed numeric (second addition element)
	 * 
	 * @return the sum
	 */
	public static Object add(Object op1, Object op2) {
		Class c1 = op1.getClass();
		Class c2 = op2.getClass();
		Object ret = null;

		if (isNumeric(c1) && isNumeric(c2)) {
			ret = performArithmetic("add", op1, op2, c1, c2);
		}
		return ret;
	}

	/**
	 * Multiplies two allowed numeric types. Returns null if either operand is
	 * not of a supported numeric type.
	 * 
	 * @param op1
	 *            the allowed numeric (first type)
	 * @param op2
	 *            the allowed numeric (second type)
	 * 
	 * @return the multiplication result
	 */
	public static Object multiply(Object op1, Object op2) {
		Class c1 = op1.getClass();
		Class c2 = op2.getClass();
		Object ret = null;

		if (isNumeric(c1) && isNumeric(c2)) {
			ret = performArithmetic("multiply", op1, op2, c1, c2);
		}
		return ret;
	}

	/**
	 * Divides two allowed numeric types. Returns null if either operand is
	 * not of a supported numeric type.
	 * 
	 * @param op1
	 *            the allowed numeric (first type)
	 * @param op2
	 *            the allowed numeric (second type)
	 * 
	 * @return the division result
	 */
	public static Object divide(Object op1, Object op2) {
		Class c1 = op1.getClass();
		Class c2 = op2.getClass();
		Object ret = null;

		if (isNumeric(c1) && isNumeric(c2)) {
			ret = performArithmetic("divide", op1, op2, c1, c2);
		}
		return ret;
	}

	/**
	 * Helper method returning result of logical operator execution
	 */
	private static Object performLogical(final String methodName, Object op1, Object op2, Class c1, Class c2) {

		Object newOperand1;
		Object newOperand2;

		Object ret;
		try {
			// First assign proper class to variables
			Class returnClass = chooseNumericClass(c1, c2);
			// Then get class wrapper
			Class wrapper = getWrapper(returnClass);
			// Convert parameters to proper Object type through the wrapper's valueOf(Object)
			Method valueOf = wrapper.getMethod("valueOf", Object.class);
			newOperand1 = valueOf.invoke(null, op1);
			newOperand2 = valueOf.invoke(null, op2);
			if (!isDecimal(returnClass)) {
				// For non-decimal types the comparison is the wrapper's static method on both
				// converted operands, declared for the primitive type valueOf returns, so that
				// method's NULL rules apply.
				ret = wrapper.getMethod(methodName, valueOf.getReturnType(), valueOf.getReturnType()).invoke(null,
						newOperand1, newOperand2);
			} else {
				ret = newOperand1.getClass().getMethod(methodName, Decimal.CLASS).invoke(newOperand1,
						newOperand2);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return ret;
	}

	/**
	 * Checks two operands allowed types for equality. Returns false if either
	 * operand is NULL.
	 * 
	 * @param op1
	 *            the first operand
	 * @param op2
	 *            the second operand
	 * 
	 * @return true if equal
	 */
	public static boolean equals(Object op1, Object op2) {
		Class c1 = op1.getClass();
		Class c2 = op2.getClass();
		boolean ret = false;

		if (isNumeric(c1) && isNumeric(c2)) {
			// An unsupported type returns false, as a NULL operand does; false does not tell the
			// two apart.
			ret = ((Boolean) performLogical("equals", op1, op2, c1, c2)).booleanValue();
		}
		return ret;
	}

	/**
	 * Checks two operands allowed types for inequality. Returns false if either
	 * operand is NULL.
	 * 
	 * @param op1
	 *            the first operand
	 * @param op2
	 *            the second operand
	 * 
	 * @return true if different
	 */
	public static boolean notEquals(Object op1, Object op2) {
		Class c1 = op1.getClass();
		Class c2 = op2.getClass();
		boolean ret = false;

		if (isNumeric(c1) && isNumeric(c2)) {
			// As with equals, false for unsupported types, so notEquals is not the negation of
			// equals.
			ret = ((Boolean) performLogical("notEquals", op1, op2, c1, c2)).booleanValue();
		}
		return ret;
	}

	/**
	 * Checks two operands allowed types for less than. Returns false if either
	 * operand is NULL.
	 * 
	 * @param op1
	 *            the first operand
	 * @param op2
	 *            the second operand
	 * 
	 * @return true if op1 is less than op2
	 */
	public static boolean less(Object op1, Object op2) {
		Class c1 = op1.getClass();
		Class c2 = op2.getClass();
		boolean ret = false;

		if (isNumeric(c1) && isNumeric(c2)) {
			ret = ((Boolean) performLogical("less", op1, op2, c1, c2)).booleanValue();
		}
		return ret;
	}

	/**
	 * Checks two operands allowed types for less than or equal. Returns false
	 * if either operand is NULL.
	 * 
	 * @param op1
	 *            the first operand
	 * @param op2
	 *            the second operand
	 * 
	 * @return true if op1 is less than or equal op2
	 */
	public static boolean lessOrEqual(Object op1, Object op2) {
		Class c1 = op1.getClass();
		Class c2 = op2.getClass();
		boolean ret = false;

		if (isNumeric(c1) && isNumeric(c2)) {
			ret = ((Boolean) performLogical("lessOrEqual", op1, op2, c1, c2)).booleanValue();
		}
		return ret;
	}

	/**
	 * Checks two operands allowed types for greater than. Returns false if
	 * either operand is NULL.
	 * 
	 * @param op1
	 *            the first operand
	 * @param op2
	 *            the second operand
	 * 
	 * @return true if op1 is greater than op2
	 */
	public static boolean greater(Object op1, Object op2) {
		Class c1 = op1.getClass();
		Class c2 = op2.getClass();
		boolean ret = false;

		if (isNumeric(c1) && isNumeric(c2)) {
			ret = ((Boolean) performLogical("greater", op1, op2, c1, c2)).booleanValue();
		}
		return ret;
	}

	/**
	 * Checks two operands allowed types for greater than or equal. Returns
	 * false if either operand is NULL.
	 * 
	 * @param op1
	 *            the first operand
	 * @param op2
	 *            the second operand
	 * 
	 * @return true if op1 is greater than or equal op2
	 */
	public static boolean greaterOrEqual(Object op1, Object op2) {
		Class c1 = op1.getClass();
		Class c2 = op2.getClass();
		boolean ret = false;

		if (isNumeric(c1) && isNumeric(c2)) {
			ret = ((Boolean) performLogical("greaterOrEqual", op1, op2, c1, c2)).booleanValue();
		}

		return ret;
	}

	/**
	 * Formats an Object to a String. If no format method is found, or it
	 * fails, the plain toString() is returned.
	 * 
	 * @param obj
	 *            the type to use
	 * @param format
	 *            the format picture
	 */
	public static String format(Object obj, String format) {
		String ret;

		try {
			// I4GLType objects format themselves
			if (obj instanceof I4GLType) {
				// An I4GLType formats itself, so its own format wins over any wrapper.
				ret = ((I4GLType) obj).format(format);
			} else {
				// Otherwise use the static format method of the 4GL wrapper class, declared for the
				// primitive type the wrapper's valueOf returns
				Class wrapper = getWrapper(obj.getClass());
				if (wrapper == null) {
					// No 4GL wrapper for this class, so fall back to plain toString
					ret = obj.toString();
				} else {
					Class type = wrapper.getMethod("valueOf", Object.class).getReturnType();
					// Return formatted object
					ret = (String) wrapper.getMethod("format", type, format.getClass()).invoke(null, obj, format);
				}
			}
		} catch (NoSuchMethodException e) {
			// A wrapper with no format overload for its value type, or one that throws, falls
			// back to plain toString.
			ret = obj.toString();
		} catch (InvocationTargetException e) {
			ret = obj.toString();
		} catch (Exception e) {
			// Other reflection failures propagate unchecked.
			throw new RuntimeException(e);
		}

		return ret;
	}

	/**
	 * Checks if an object is a NULL. User must specify the objects class to be
	 * used.
	 * 
	 * @param value
	 *            the object to use
	 * @param valueClass
	 *            the type to adopt
	 */
	public static boolean isNull(Object value, Class valueClass) {
		// String is tested before I4GLType, and the value is cast to valueClass, so it must really
		// be of that class or the cast throws ClassCastException.
		if (valueClass == Str.CLASS) {
			return Str.isNull((String) value);
		}

		// An I4GLType answers for itself, whatever valueClass says.
		if (value instanceof I4GLType) {
			return ((I4GLType) value).isNull();
		}

		if (valueClass == Int.CLASS) {
			return Int.isNull((Integer) value);
		} else {
			if (valueClass == Shrt.CLASS) {
				return Shrt.isNull((Short) value);
			} else {
				if (valueClass == Lng.CLASS) {
					return Lng.isNull((Long) value);
				} else {
					if (valueClass == Flt.CLASS) {
						return Flt.isNull((Float) value);
					} else {
						if (valueClass == Dbl.CLASS) {
							return Dbl.isNull((Double) value);
						}
					}
				}
			}
		}
		// Any other class is never NULL here.
		return false;
	}

	/**
	 * Checks if an object is a NULL. Uses dynamic dispatching, determines type
	 * based on type of object specified.
	 * 
	 * @param value
	 *            object to check
	 */
	public static boolean isNull(Object value) {
		if (value == null) {
			// A Java null counts as NULL.
			return true;
		}
		return isNull(value, value.getClass());
	}

	/**
	 * Sets every element of an array of I4GLType to NULL.
	 */
	public static void initI4GLType(I4GLType... array) {
		final int len = array.length;
		for (int i = 0; i < len; i++) {
			// Every element must be non-null, since setNull is called on it.
			array[i].setNull();
		}
	}

	/**
	 * Sets every I4GLType in a nested array to NULL, recursing into sub-arrays.
	 */
	public static void initI4GLType(Object... matrix) {
		final int len = matrix.length;
		for (int i = 0; i < len; i++) {
			Object o = matrix[i];
			// I4GLType[] is tested first because it is also an Object[]; recursing as Object[]
			// would skip its non-array elements.
			if (o instanceof I4GLType[]) {
				initI4GLType((I4GLType[]) o);
			} else {
				if (o instanceof Object[]) {
					initI4GLType((Object[]) o);
				}
			}
		}
	}

	/**
	 * Initializes an array of generic Objects. Uses reflection to automatically
	 * determine the new object creation.
	 */
	public static void allocate(Object... array) {
		// Uses the runtime component type, so that type needs an accessible no-argument
		// constructor; a plain Object[] is filled with bare Objects.
		Class c = array.getClass().getComponentType();
		try {
			int len = array.length;
			for (int i = 0; i < len; i++) {
				array[i] = c.newInstance();
			}
		} catch (IllegalAccessException e) {
			// Only the message is kept; the original exception is not attached as cause.
			throw new RuntimeException("Exception initializing array: " + e.getMessage());
		} catch (InstantiationException e) {
			throw new RuntimeException("Exception initializing array: " + e.getMessage());
		}
	}

}
