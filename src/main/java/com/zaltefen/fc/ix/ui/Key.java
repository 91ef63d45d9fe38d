package com.zaltefen.fc.ix.ui;

import javax.swing.KeyStroke;

/**
 * The Key interface.
 *
 */
public interface Key
{
   /**
    * Get the <code>KeyStroke</code> object.
    */
   public KeyStroke getKeyStroke();
}
