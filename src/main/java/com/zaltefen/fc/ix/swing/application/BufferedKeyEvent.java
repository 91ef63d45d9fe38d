/*
 * Wraps an already generated KeyEvent as an ActiveEvent. On dispatch it retargets the key to the
 * current focus owner of the source's window, or keeps the original source, and then notifies the
 * KeyboardBuffer.
 */
package com.zaltefen.fc.ix.swing.application;

import com.zaltefen.fc.ix.swing.utils.GUIUtilities;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;

/** 
 * Does not generate a KeyEvent, but serves as a wrapper around one already generated
 *
 */
class BufferedKeyEvent extends AWTEvent implements ActiveEvent {
    static final Class CLASS = BufferedKeyEvent.class;
    private Window root;
    private KeyboardBuffer buffer;

    KeyEvent event;

    public BufferedKeyEvent(KeyboardBuffer buffer, KeyEvent event) {
        super(event.getSource(), event.getID());
        this.event = event;
        root = GUIUtilities.getParentWindow((Component) event.getSource());
        this.buffer = buffer;
    }

    public void dispatch() {
        if (root == null) {
            root = GUIUtilities.getParentWindow((Component) event.getSource());
        }

        Component c = (root == null) ? null : root.getFocusOwner();
        if (c != null) {
            // Retargeting sends the key to whichever component holds focus at dispatch time, not
            // to the one where it was typed.
            event.setSource(c);
        }
        c = (Component) event.getSource();
        // The finally block reports completion to the buffer even if dispatch throws.
        try {
            if (c != null)
                c.dispatchEvent(event);
        } finally {
            // tell the buffer that this event has been dispatched.
            buffer.dispatchFinished();
        }
    }
}
