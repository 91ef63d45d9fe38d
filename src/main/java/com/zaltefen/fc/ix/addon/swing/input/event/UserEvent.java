/*
 * Wraps a source object in an AWT event with id -1 whose dispatch does nothing.
 */
package com.zaltefen.fc.ix.addon.swing.input.event;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;

public class UserEvent extends AWTEvent implements ActiveEvent {

    public UserEvent(Object source) {
        super(source, -1);
    }

    public void dispatch() {
    }
}
