package com.zaltefen.fc.ix.input;

/**
 * This {@code Input} is to handle the {@link Form}s that have a LISTBOX like {@link Field}.
 * 
 * @see Dataset
 * @see InformixSQL
 */

public interface InputArray extends Input {

}
