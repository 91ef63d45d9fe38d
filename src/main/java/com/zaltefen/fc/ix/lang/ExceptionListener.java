package com.zaltefen.fc.ix.lang;

import java.io.Serializable;

/**
 * Listener to do custom handling when an exception occurs.
 */
public interface ExceptionListener extends Serializable {
    
  /**
   * Implementations must be serializable, because this interface extends Serializable.
   */
  public void onException(Exception e);
  
}
