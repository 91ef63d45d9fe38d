package com.zaltefen.fc.ix.lang;

import java.io.Serializable;

/**
 * represents a simple reference of variable, which is used to protect variables
 * from being assigned a value of wrong type
 */
public interface Reference extends Serializable
{
    /**
     * retrieves the value from the variable 
     *
     * @return the value to be retrieved
     */
    public Object retrieve();
    
    /**
     * stores a value into the variable
     *
     * @param value the value to be stored
     * @return true if the value has been successfully stored, false otherwise
     */
    public boolean store(Object value);

    /**
     * Tells whether store would accept the value. In the implementations built by Ref, store
     * returns false exactly when this returns false.
     */
    public boolean isValidValue(Object value);

    /**
     * sets null to the refered variable
     */
    public void setNull();

    /**
     * test if the value of the refered variable is null
     *
     * @return true if the variable is excactly null, false otherwise
     */
    public boolean isNull();
}
