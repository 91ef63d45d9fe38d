package com.zaltefen.fc.ix.input;

/**
 * Interface for an Input Handler that collaborates with a Table component
 * 
 */
public interface DisplayArray extends FieldInput {

}
