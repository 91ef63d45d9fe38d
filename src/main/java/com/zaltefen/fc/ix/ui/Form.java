package com.zaltefen.fc.ix.ui;

/**
 * Implemented by the form objects a Window reports through getCurrentForm and that createWindow
 * can take.
 */
public interface Form {

   /**
    * Resets the form to default initial states and initial data.
    */
   void clear(); 

   /**
    * Returns the form's name.
    */
   String getName();
}
