/*
 * Builds Reference objects that read and write one variable through reflection: either a public
 * field of an object or an element of a possibly nested array. The create entry points find the
 * field or walk the array. If the slot already holds a Reference, that one is returned; otherwise
 * a factory is picked by the slot's declared type (string, int, short, long, double, float or
 * boolean). Each factory returns an anonymous subclass of ClassFieldRef or ArrayItemRef, which
 * supply retrieve and keep the owner plus the field or index. Numeric and boolean slots accept
 * only Str.CLASS values, which are validated and then converted by the matching wrapper class.
 */
package com.zaltefen.fc.ix.lang;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

/**
 * this class is a helper class of class <tt>Reference</tt>
 */
public class Ref
{
    /** 
     * creates a <tt>Reference</tt> object
     *
     * @param owner the owner of the variable whose value is referred
     * @param name the name of the variable whose value is referred
     * @return the desired <tt>Reference</tt> object
     */
    public static Reference create(Object owner, String name) {
        // getField finds only public fields, inherited ones included, so a non-public field of
        // that name lands in the catch. owner must not be null, since its class is read first.
        try {
            return create(owner, owner.getClass().getField(name));
        } 
        catch (NoSuchFieldException e) {
            // A failed lookup is reported as code -100020, carrying the field name and the owner's
            // class name, instead of as a checked exception.
            throw new CodedException(-100020, name,
                                     owner.getClass().getName());
        }
    }
    
    /**
     * Each wrapper overload targets the wrapper's public field named value, so the kind of
     * reference follows that field's declared type. For example, Shrt declares short value, so
     * create(new Shrt(5)) ends in createShortRef, and stores through it write back into that Shrt
     * object.
     */
    public static Reference create(Str owner) {
        return create(owner, "value");
    }
    
    public static Reference create(Shrt owner) {
        return create(owner, "value");
    }
    
    public static Reference create(Int owner) {
        return create(owner, "value");
    }
    
    public static Reference create(Flt owner) {
        return create(owner, "value");
    }
    
    public static Reference create(Dbl owner) {
        return create(owner, "value");
    }
    
    /**
     * creates a <tt>Reference</tt> object that accepts a value of any type
     * and keeps it as it is.
     *
     * @return the desired <tt>Reference</tt> object
     */
    public static Reference create()
    {
        // Unlike the reflective references, this one holds its own value instead of pointing into
        // another object, and it accepts anything, strings or not.
        return new Reference() {
            
            // Starts true, so a fresh reference with nothing stored reports null.
            boolean isnull = true;
            Object value;
            
            public Object retrieve() {
                return value;
            }
            
            public boolean isValidValue(Object value) {
                return true;
            }

            public boolean store(Object value) {
                // The null flag is recomputed from each stored value by Obj.isNull, and the value
                // is kept even when it counts as null.
                isnull = Obj.isNull(value);
                this.value = value;
                return true;
            }
            
            // Only the flag changes; retrieve still returns the last stored value after this call.
            public void setNull() {
                isnull = true;
            }
            
            public boolean isNull() {
                return isnull;
            }
        };
    }

    protected static Reference 
    create(Object owner, Field field)
    {
        Object value;
        
        try {
            // Reading the current value first lets a field that already holds a Reference be
            // returned as is, so no second reference is layered over it.
            value = field.get(owner);
            if (value instanceof Reference) {
                return (Reference)value;
            }

            // Types are compared by identity, so only the exact declared type matches. For
            // example, a field declared as the boxed Integer class is not Integer.TYPE and falls
            // through to null.
            Class fieldClass = field.getType();
            if ( fieldClass == Str.CLASS ) {
                return createStringRef(owner, field);
            } 
            else if ( fieldClass == Integer.TYPE ) {
                return createIntegerRef(owner, field);
            }
            else if ( fieldClass == Short.TYPE ) {
                return createShortRef(owner, field);
            }
            else if ( fieldClass == Long.TYPE ) {
                return createLongRef(owner, field);
            }
            else if ( fieldClass == Double.TYPE ) {
                return createDoubleRef(owner, field);
            }
            else if ( fieldClass == Float.TYPE ) {
                return createFloatRef(owner, field);
            }
            else if ( fieldClass == Boolean.TYPE ) {
                return createBooleanRef(owner, field);
            }
            else {
                // Any other field type yields null rather than an exception, so callers must check
                // the result.
                return null;
            }
        }
        catch (IllegalAccessException e) {
            // Raised when reflection refuses access to the field; the reflective exception's
            // message is carried along.
            throw new CodedException(-100009,
                                     e.getMessage());
        }
    }

    public static Reference create(Object owner, int... indexes)
    {
        Object theArray = owner;
        Object value;
        // All indexes but the last select nested arrays, and the last one selects the element.
        // indexes must hold at least one value: with none, len is -1, the loop is skipped and
        // indexes[0] below is out of bounds.
        final int len = indexes.length-1;
        int i;

        // Example: on an int[][] owner with indexes {2, 5}, len is 1. One step sets theArray to
        // owner[2], an int[], and i ends at 1.
        for (i=0; i<len; i++) {
            theArray = Array.get(theArray, indexes[i]);
        }

        // Array.get boxes primitive elements, so the Reference check below can only succeed for
        // object arrays.
        value = Array.get(theArray, indexes[i]);
        if (value instanceof Reference) {
            return (Reference)value;
        }
            
        // The component type of the innermost array decides the factory. Continuing the example,
        // owner[2] is an int[], so createIntegerRef(owner[2], 5) is returned, bound to the inner
        // array itself.
        Class componentType = theArray.getClass().getComponentType();
        if ( componentType == Str.CLASS ) {
            return createStringRef(theArray, indexes[i]);
        } 
        else if ( componentType == Integer.TYPE ) {
            return createIntegerRef(theArray, indexes[i]);
        }
        else if ( componentType == Short.TYPE ) {
            return createShortRef(theArray, indexes[i]);
        }
        else if ( componentType == Long.TYPE ) {
            return createLongRef(theArray, indexes[i]);
        }
        else if ( componentType == Double.TYPE ) {
            return createDoubleRef(theArray, indexes[i]);
        }
        else if ( componentType == Float.TYPE ) {
            return createFloatRef(theArray, indexes[i]);
        }
        else if ( componentType == Boolean.TYPE ) {
            return createBooleanRef(theArray, indexes[i]);
        }
        else {
            return null;
        }
    }
    
    protected static Reference createStringRef(Object owner, Field field)
    {
        return new ClassFieldRef(owner, field) {
            
            // Writes only when isValidValue accepts the value; otherwise the field is left as it
            // was and false is returned.
            public boolean store(Object value) {
                boolean ret;
                
                if (ret = isValidValue(value)) {
                    try {
                        field.set(owner, value);
                    }
                    catch (IllegalAccessException e) {
                        throw new CodedException(-100009,
                                                 e.getMessage());
                    }
                }
                
                return ret;
            }
            
            public boolean isValidValue(Object value) {
                // value must not be null, since its class is read, and only an object whose class
                // is exactly Str.CLASS is accepted.
                return (value.getClass() == Str.CLASS ? true : false);
            }
            
            public void setNull() {
                // Null is stored as the Str null value and passes through the same validation as
                // any other store.
                store(Str.getNull());
            }
            
            public boolean isNull() {
                try {
                    // The field content is cast to String before Str.isNull tests it.
                    return Str.isNull((String)field.get(owner));
                }
                catch (IllegalAccessException e) {
                    throw new CodedException(-100009,
                                             e.getMessage());
                }
            }
        };
    }
    
    protected static Reference createStringRef(Object owner, int index)
    {
        // Same rules as the field version, except that Array.set and Array.get throw only
        // unchecked exceptions, so there is no access failure to translate into a CodedException.
        return new ArrayItemRef(owner, index) {
            
            public boolean store(Object value) {
                boolean ret;
                
                if (ret = isValidValue(value)) {
                    Array.set(owner, index, value);
                }
                
                return ret;
            }
            
            public boolean isValidValue(Object value) {
                return (value.getClass() == Str.CLASS ? true : false);
            }
            
            public void setNull() {
                store(Str.getNull());
            }
            
            public boolean isNull() {
                return Str.isNull((String)Array.get(owner, index));
            }
        };
    }
    
    protected static Reference createIntegerRef(Object owner, Field field)
    {
        return new ClassFieldRef(owner, field) {
            
            // The value arrives as text and is parsed by Int.valueOf before setInt. Text that
            // fails Int.isValidValue never reaches the parser, and the field keeps its old value.
            public boolean store(Object value) {
                boolean ret;
                
                if (ret = isValidValue(value)) {
                    try {
                        field.setInt(owner, Int.valueOf((String)value));
                    }
                    catch (IllegalAccessException e) {
                        throw new CodedException(-100009,
                                                 e.getMessage());
                    }
                }
                
                return ret;
            }
            
            // Two checks run in order: the class must be exactly Str.CLASS, and then
            // Int.isValidValue must accept the text. The String cast is reached only after the
            // class test passes.
            public boolean isValidValue(Object value) {
                return (value.getClass() == Str.CLASS 
                        && Int.isValidValue((String)value) ? true : false);
            }
            
            public void setNull() {
                try {
                    // Null for a numeric slot is not a Java null but the sentinel from
                    // Int.getNull, written into the int field.
                    field.setInt(owner, Int.getNull());
                }
                catch (IllegalAccessException e) {
                    throw new CodedException(-100009,
                                             e.getMessage());
                }
            }
            
            public boolean isNull() {
                try {
                    // Null is detected by comparing the stored int with that sentinel, so any
                    // value equal to it reads as null.
                    return Int.isNull(field.getInt(owner));
                }
                catch (IllegalAccessException e) {
                    throw new CodedException(-100009,
                                             e.getMessage());
                }
            }
        };
    }

    protected static Reference createIntegerRef(Object owner, int index)
    {
        return new ArrayItemRef(owner, index) {
            
            public boolean store(Object value) {
                boolean ret;
                
                if (ret = isValidValue(value)) {
                    Array.setInt(owner, index, Int.valueOf((String)value));
                }
                
                return ret;
            }
            
            public boolean isValidValue(Object value) {
                return (value.getClass() == Str.CLASS 
                        && Int.isValidValue((String)value) ? true : false);
            }
            
            public void setNull() {
                Array.setInt(owner, index, Int.getNull());
            }
            
            public boolean isNull() {
                return Int.isNull(Array.getInt(owner, index));
            }
        };
    }
    
    protected static Reference createShortRef(Object owner, Field field)
    {
        return new ClassFieldRef(owner, field) {
            
            public boolean store(Object value) {
                boolean ret;
                
                if (ret = isValidValue(value)) {
                    try {
                        // A Str null value passes Shrt.isValidValue without being parsed, and
                        // Shrt.valueOf then turns it into Short.MIN_VALUE. Storing it therefore
                        // has the same effect as setNull.
                        field.setShort(owner, Shrt.valueOf((String)value));
                    }
                    catch (IllegalAccessException e) {
                        throw new CodedException(-100009,
                                                 e.getMessage());
                    }
                }
                
                return ret;
            }
            
            public boolean isValidValue(Object value) {
                return (value.getClass() == Str.CLASS 
                        && Shrt.isValidValue((String)value) ? true : false);
            }
            
            public void setNull() {
                try {
                    // Writes Short.MIN_VALUE, the Shrt null marker obtained from Shrt.getNull.
                    field.setShort(owner, Shrt.getNull());
                }
                catch (IllegalAccessException e) {
                    throw new CodedException(-100009,
                                             e.getMessage());
                }
            }
            
            public boolean isNull() {
                try {
                    return Shrt.isNull(field.getShort(owner));
                }
                catch (IllegalAccessException e) {
                    throw new CodedException(-100009,
                                             e.getMessage());
                }
            }
        };
    }

    protected static Reference createShortRef(Object owner, int index)
    {
        return new ArrayItemRef(owner, index) {
            
            public boolean store(Object value) {
                boolean ret;
                
                if (ret = isValidValue(value)) {
                    Array.setShort(owner, index, Shrt.valueOf((String)value));
                }
                
                return ret;
            }
            
            public boolean isValidValue(Object value) {
                return (value.getClass() == Str.CLASS 
                        && Shrt.isValidValue((String)value) ? true : false);
            }
            
            public void setNull() {
                Array.setShort(owner, index, Shrt.getNull());
            }
            
           public boolean isNull() {
                return Shrt.isNull(Array.getShort(owner, index));
            }
        };
    }
    
    protected static Reference createLongRef(Object owner, Field field)
    {
        return new ClassFieldRef(owner, field) {
            
            public boolean store(Object value) {
                boolean ret;
                
                if (ret = isValidValue(value)) {
                    try {
                        // Lng.valueOf receives the already validated text, so conversion details
                        // are those of Lng, not of this class.
                        field.setLong(owner, Lng.valueOf((String)value));
                    }
                    catch (IllegalAccessException e) {
                        throw new CodedException(-100009,
                                                 e.getMessage());
                    }
                }
                
                return ret;
            }
            
            public boolean isValidValue(Object value) {
                return (value.getClass() == Str.CLASS 
                        && Lng.isValidValue((String)value) ? true : false);
            }
            
            public void setNull() {
                try {
                    field.setLong(owner, Lng.getNull());
                }
                catch (IllegalAccessException e) {
                    throw new CodedException(-100009,
                                             e.getMessage());
                }
            }
            
            public boolean isNull() {
                try {
                    return Lng.isNull(field.getLong(owner));
                }
                catch (IllegalAccessException e) {
                    throw new CodedException(-100009,
                                             e.getMessage());
                }
            }
        };
    }

    protected static Reference createLongRef(Object owner, int index)
    {
        return new ArrayItemRef(owner, index) {
            
            public boolean store(Object value) {
                boolean ret;
                
                if (ret = isValidValue(value)) {
                    // Array.setLong writes into the innermost array, which was picked only because
                    // its component type is long.
                    Array.setLong(owner, index, Lng.valueOf((String)value));
                }
                
                return ret;
            }
            
            public boolean isValidValue(Object value) {
                return (value.getClass() == Str.CLASS 
                        && Lng.isValidValue((String)value) ? true : false);
            }
            
            public void setNull() {
                Array.setLong(owner, index, Lng.getNull());
            }
            
            public boolean isNull() {
                return Lng.isNull(Array.getLong(owner, index));
            }
        };
    }
    
    protected static Reference createDoubleRef(Object owner, Field field)
    {
        return new ClassFieldRef(owner, field) {
            
            public boolean store(Object value) {
                boolean ret;
                
                if (ret = isValidValue(value)) {
                    try {
                        field.setDouble(owner, Dbl.valueOf((String)value));
                    }
                    catch (IllegalAccessException e) {
                        throw new CodedException(-100009,
                                                 e.getMessage());
                    }
                }
                
                return ret;
            }
            
            public boolean isValidValue(Object value) {
                // The double and float factories differ from the int and short ones only in the
                // wrapper used for validation, conversion and the null sentinel.
                return (value.getClass() == Str.CLASS 
                        && Dbl.isValidValue((String)value) ? true : false);
            }
            
            public void setNull() {
                try {
                    field.setDouble(owner, Dbl.getNull());
                }
                catch (IllegalAccessException e) {
                    throw new CodedException(-100009,
                                             e.getMessage());
                }
            }
            
            public boolean isNull() {
                try {
                    return Dbl.isNull(field.getDouble(owner));
                }
                catch (IllegalAccessException e) {
                    throw new CodedException(-100009,
                                             e.getMessage());
                }
            }
        };
    }

    protected static Reference createDoubleRef(Object owner, int index)
    {
        return new ArrayItemRef(owner, index) {
            
            public boolean store(Object value) {
                boolean ret;
                
                if (ret = isValidValue(value)) {
                    Array.setDouble(owner, index, Dbl.valueOf((String)value));
                }
                
                return ret;
            }
            
            public boolean isValidValue(Object value) {
                return (value.getClass() == Str.CLASS 
                        && Dbl.isValidValue((String)value) ? true : false);
            }
            
            public void setNull() {
                Array.setDouble(owner, index, Dbl.getNull());
            }
            
            public boolean isNull() {
                return Dbl.isNull(Array.getDouble(owner, index));
            }
        };
    }
    
    protected static Reference createFloatRef(Object owner, Field field)
    {
        return new ClassFieldRef(owner, field) {
            
            public boolean store(Object value) {
                boolean ret;
                
                if (ret = isValidValue(value)) {
                    try {
                        field.setFloat(owner, Flt.valueOf((String)value));
                    }
                    catch (IllegalAccessException e) {
                        throw new CodedException(-100009,
                                                 e.getMessage());
                    }
                }
                
                return ret;
            }
            
            public boolean isValidValue(Object value) {
                return (value.getClass() == Str.CLASS 
                        && Flt.isValidValue((String)value) ? true : false);
            }
            
            public void setNull() {
                try {
                    field.setFloat(owner, Flt.getNull());
                }
                catch (IllegalAccessException e) {
                    throw new CodedException(-100009,
                                             e.getMessage());
                }
            }
            
            public boolean isNull() {
                try {
                    return Flt.isNull(field.getFloat(owner));
                }
                catch (IllegalAccessException e) {
                    throw new CodedException(-100009,
                                             e.getMessage());
                }
            }
        };
    }

    protected static Reference createFloatRef(Object owner, int index)
    {
        return new ArrayItemRef(owner, index) {
            
            public boolean store(Object value) {
                boolean ret;
                
                if (ret = isValidValue(value)) {
                    Array.setFloat(owner, index, Flt.valueOf((String)value));
                }
                
                return ret;
            }
            
            public boolean isValidValue(Object value) {
                return (value.getClass() == Str.CLASS 
                        && Flt.isValidValue((String)value) ? true : false);
            }
            
            public void setNull() {
                Array.setFloat(owner, index, Flt.getNull());
            }
            
            public boolean isNull() {
                return Flt.isNull(Array.getFloat(owner, index));
            }
        };
    }
    
    protected static Reference createBooleanRef(Object owner, Field field)
    {
        return new ClassFieldRef(owner, field) {
            
            public boolean store(Object value) {
                boolean ret;
                
                if (ret = isValidValue(value)) {
                    try {
                        // Bool.valueOf receives the original object rather than a String cast,
                        // since validation has already limited it to a one-character string.
                        field.setBoolean(owner, Bool.valueOf(value));
                    }
                    catch (IllegalAccessException e) {
                        throw new CodedException(-100009,
                                                 e.getMessage());
                    }
                }
                
                return ret;
            }
            
            public boolean isValidValue(Object value) {
                // Only one-character strings are accepted. The character itself is not checked
                // here, so its meaning is left to Bool.valueOf.
                if (value.getClass() == Str.CLASS) {
                    return 
                        Str.length((String)value)==1 ? true : false;
                }
                else {
                    return false;
                }
            }
            
            public void setNull() {
                try {
                    // A boolean slot has no null sentinel: setNull writes false and isNull always
                    // answers false, so null and false cannot be told apart.
                    field.setBoolean(owner, false);
                }
                catch (IllegalAccessException e) {
                    throw new CodedException(-100009,
                                             e.getMessage());
                }
            }
            
            public boolean isNull() {
                return false;
            }
        };
    }

    protected static Reference createBooleanRef(Object owner, int index)
    {
        return new ArrayItemRef(owner, index) {
            
            public boolean store(Object value) {
                boolean ret;
                
                if (ret = isValidValue(value)) {
                    Array.setBoolean(owner, index, Bool.valueOf(value));
                }
                
                return ret;
            }
            
            public boolean isValidValue(Object value) {
                if (value.getClass() == Str.CLASS) {
                    return 
                        Str.length((String)value)==1 ? true : false;
                }
                else {
                    return false;
                }
            }
            
            public void setNull() {
                // As in the field form, false is written for null.
                Array.setBoolean(owner, index, false);
            }
            
            public boolean isNull() {
                return false;
            }
        };
    }

    /**
     * Shared base for field references: it keeps the target object and its Field and supplies
     * retrieve, while each factory's anonymous subclass adds store, isValidValue, setNull and
     * isNull.
     */
    private static abstract class 
    ClassFieldRef implements Reference
    {
        protected Object owner;
        protected Field field;
        
        public ClassFieldRef(Object owner, Field field)
        {
            this.owner = owner;
            this.field = field;
        }
        
        public Object retrieve() {
            try {
                // Field.get boxes primitive fields, so an int field comes back as an Integer even
                // though store takes its input as a string.
                return this.field.get(this.owner);
            }
            catch (IllegalAccessException e) {
                throw new CodedException(-100009,
                                         e.getMessage());
            }
        }
    }
    
    /**
     * Array counterpart of ClassFieldRef: owner is the innermost array reached by create, not the
     * outer array passed in, and index is the position within it.
     */
    private static abstract class 
    ArrayItemRef implements Reference
    {
        protected Object owner;
        protected int index;
        
        public ArrayItemRef(Object owner, int index)
        {
            this.owner = owner;
            this.index = index;
        }
        
        public Object retrieve() {
            // Array.get boxes primitive elements in the same way Field.get does.
            return Array.get(this.owner, this.index);
        }
    }
}
