package com.zaltefen.fc.ix.ui;

/**
 * The DefaultField implements Field.
 */

public class DefaultField implements Field
{
   String                  name;
   String                  record;
   String                  fieldName;
   String                  extra;
   int                     index;
   Object                  type;
   Object                  value;

   /**
    * Only record, index, fieldName and extra are set here. type and value stay null until other
    * code in this package assigns them.
    */
   public DefaultField(String record, int index, String fieldName, String extra)
   {
      this.record    = record;
      this.index     = index;
      this.fieldName = fieldName;
      this.extra     = extra;
   }

   /**
    * Returns the type of this field.
    */
   public Object getType()
   {
      return type;
   }

   /**
    * Returns the value of this field.
    */
   public Object getValue()
   {
      return value;
   }


   /**
    * Returns the name of this field.
    */
   public String getName()
   {
      return fieldName;
   }

   /**
    * Returns the record for this field.
    */
   public String getRecord()
   {
      return record;
   }

   public int getIndex() {
      return index;
   }
}
