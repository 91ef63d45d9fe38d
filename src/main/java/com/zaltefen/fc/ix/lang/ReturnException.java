/*
 * Carries a result value out of a block by being thrown. Each primitive constructor boxes its
 * argument and the typed getters cast it back, so the getter used must match what was stored.
 */
package com.zaltefen.fc.ix.lang;

import com.zaltefen.fc.ix.lang.blob.Blob;

import java.math.BigDecimal;

public class ReturnException extends ExitBlockException 
{
    /**
     * Stays null when the no-argument constructor is used; then the primitive getters fail on
     * unboxing, while the object getters return null.
     */
    Object value = null;

    public ReturnException() 
    {
    }
    
    public ReturnException(boolean value) 
    {
        this.value = new Boolean(value);
    }
    
    public ReturnException(short value) 
    {
        this.value = new Short(value);
    }
    
    public ReturnException(int value) 
    {
        this.value = new Integer(value);
    }
    
    public ReturnException(long value) 
    {
        this.value = new Long(value);
    }
    
    public ReturnException(float value) 
    {
        this.value = new Float(value);
    }
    
    public ReturnException(double value) 
    {
        this.value = new Double(value);
    }
    
    public ReturnException(Object value)
    {
        this.value = value;
    }
    
    public boolean getBoolean() {
        // A mismatched getter throws ClassCastException. For example, new ReturnException(5)
        // stores an Integer, so getInt returns 5 but getLong fails.
        return ((Boolean)value).booleanValue();
    }
    
    public short getShort() {
        return ((Short)value).shortValue();
    }
    
    public int getInt() {
        return ((Integer)value).intValue();
    }
    
    public long getLong() {
        return ((Long)value).longValue();
    }
    
    public float getFloat() {
        return ((Float)value).floatValue();
    }
    
    public double getDouble() {
        return ((Double)value).doubleValue();
    }
    
    public String getString() {
        // Like the other object getters, this performs no conversion; any non-String value fails
        // the cast.
        return ((String)value);
    }

    public Char getChar() {
        return (Char)value;
    }

    public BigDecimal getBigDecimal() {
        return (BigDecimal)value;
    }

    public Decimal getDecimal() {
        return (Decimal)value;
    }
    
    public Date getDate() {
        return (Date)value;
    }

    public Datetime getDatetime() {
        return (Datetime)value;
    }

    public Time getTime() {
        return (Time)value;
    }

    public Interval getInterval() {
        return (Interval)value;
    }

    public Blob getBlob() {
        return (Blob)value;
    }

    public Record getRecord() {
        return (Record)value;
    }

    public Object getObject() {
        return this.value;
    }
}
