package com.zaltefen.fc.ix.swing.input.event;

import com.zaltefen.fc.ix.input.event.CommandListener;

import javax.swing.AbstractButton;

/**
  *
  * MenuCommandListener extends the CommandListener interface.
  *
**/

public interface MenuCommandListener extends CommandListener {
    /**
      * Sets the associated button.
    **/

    public void setButton(AbstractButton b);

    /**
      * Returns the associated button.
    **/

    public AbstractButton getButton();
}
