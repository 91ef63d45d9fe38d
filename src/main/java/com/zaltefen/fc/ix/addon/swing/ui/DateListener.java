package com.zaltefen.fc.ix.addon.swing.ui;

/**
 *  <P>Interface listener for DateChooser class.
 *  @see DateChooser
 */
public interface DateListener {

    /**
     *  Date changed event handler. 
     */
    public void dateChanged(DateEvent e);
}
