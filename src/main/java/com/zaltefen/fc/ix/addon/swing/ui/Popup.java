/*
 * Defines a popup window that a PopupBox can show, hide and place, either at an origin it is given
 * (automatic mode) or by the popup itself (manual mode).
 */
package com.zaltefen.fc.ix.addon.swing.ui;

import java.awt.Point;

/**
 * Implementación de una ventana de popup
 */
public interface Popup {

    public static final int AUTOMATIC_POSITIONING = 0;
    public static final int MANUAL_POSITIONING = 1;

    public void setSource(PopupBox comp);

    public void setPopupVisible(boolean b);

    public boolean isPopupVisible();

    public boolean isPopupModal();

    public void setPopupOrigin(Point p);

    public int getPositioningMode();
}
