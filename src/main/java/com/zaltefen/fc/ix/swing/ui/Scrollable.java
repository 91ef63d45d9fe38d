package com.zaltefen.fc.ix.swing.ui;

public interface Scrollable {
  /**
   * Implement optional, hardware-supported scrolling.
   * @param lines Number of lines to scroll.
   * @param forward Direction to scroll.
   */
  public void scroll(int lines, boolean forward);
}
