package com.zaltefen.fc.ix.ui;

/**
 * The Field interface. This interface makes one think of a Map.Entry class in
 * the Collections API. This interface represents the fields that were or will
 * be bound to a <code>Construct</code>, an <code>Input</code>, or other
 * methods.
 *
 */
public interface Field
{
   /**
    * Get the type of this field object.
    */
   public Object getType();

   /**
    * Returns the value of this field.
    */
   public Object getValue();

   /**
    * Returns the name of this field.
    */
   public String getName();

   /**
    * Returns the record for this field.
    */
   public String getRecord();

   /**
    * Returns the index for this field.
    */
   public int getIndex();
}
