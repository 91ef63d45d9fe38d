package com.zaltefen.fc.ix.swing.application;

import com.zaltefen.fc.ix.swing.utils.GUIUtilities;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputMethodEvent;

/** 
 * Does not generate an InputMethodEvent, but serves as a wrapper around one already generated
 *
 */
class BufferedInputMethodEvent extends AWTEvent implements ActiveEvent {
    static final Class CLASS = BufferedInputMethodEvent.class;
    private Window root;
    private KeyboardBuffer buffer;

    InputMethodEvent event;

    public BufferedInputMethodEvent(KeyboardBuffer buffer, InputMethodEvent event) {
        // Carries the wrapped event's source and ID, so queue filters see this wrapper with the
        // same source and type. The source must be a Component or the casts below throw.
        super(event.getSource(), event.getID());
        root = GUIUtilities.getParentWindow((Component) event.getSource());
        this.event = event;
        this.buffer = buffer;
    }

    public void dispatch() {
        if (root == null) { // if not set before (at construction time)
            root = GUIUtilities.getParentWindow((Component) event.getSource());
        }

        // The target is looked up at dispatch time so the event reaches whatever component owns
        // focus then. The original source is the fallback.
        Component c = (root == null) ? null : root.getFocusOwner();
        try {
            if (c != null) {
                c.dispatchEvent(event);
            }
            else {
                c = (Component) getSource();
                if (c != null)
                    c.dispatchEvent(event);
            }
        } finally {
            // tell the buffer that this event has been dispatched.
            buffer.dispatchFinished();
        }
    }
}
