/*
 * Holds key and input method events in a FIFO queue and reposts them to an EventQueue one at a
 * time from the thread that runs run(). An event is posted only while posting is allowed and the
 * previously posted event has been reported through dispatchFinished. Callers can also drop queued
 * events belonging to the same keystroke. All queue state is guarded by this object's monitor, and
 * every change calls notify to wake run().
 */
package com.zaltefen.fc.ix.swing.application;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.InputMethodEvent;
import java.awt.event.KeyEvent;
import java.util.LinkedList;

public class KeyboardBuffer implements Runnable {

	/**
	 * While false, events pile up in the buffer and nothing is posted.
	 */
	boolean allowEventPosting;

	private LinkedList keyboardBuffer;

	private EventQueue eq;
	/**
	 * The wrapper posted last and not yet reported finished; while it is non-null, no further
	 * event is posted, so at most one is in flight.
	 */
	private AWTEvent lastEvent;

	public KeyboardBuffer(EventQueue queue) {
		keyboardBuffer = new LinkedList();
		eq = queue;
		allowEventPosting = false;
		
	}

	public static final Class KEY_EVENT_CLASS = KeyEvent.class;

	public static final Class INPUT_METHOD_EVENT_CLASS = InputMethodEvent.class;

	/**
	 * Matches exact classes, so subclasses of KeyEvent or InputMethodEvent are not buffered,
	 * although notify still fires.
	 */
	public synchronized void bufferEvent(AWTEvent awte) {
		Class eventClass = awte.getClass();
		if (eventClass == KEY_EVENT_CLASS) {
			keyboardBuffer.add(new BufferedKeyEvent(this, (KeyEvent) awte));
		} else if (eventClass == INPUT_METHOD_EVENT_CLASS) {
			keyboardBuffer.add(new BufferedInputMethodEvent(this,
					(InputMethodEvent) awte));
		}
		notify();
	}

	private volatile boolean stop = false;

	public synchronized void stop() {
		stop = true;
		notify();
	}

	static final boolean flag = false;

	/**
	 * Each wake-up posts at most one event and then waits again. Stopping takes effect only after
	 * the current wait returns.
	 */
	public void run() {
		while (!stop) {
			synchronized (this) {
				if (allowEventPosting && lastEvent == null && !keyboardBuffer.isEmpty()) {
					// dispatch the first node
					AWTEvent event = (AWTEvent) keyboardBuffer.removeFirst();
					eq.postEvent(lastEvent = event);
				}
				try {
					wait();
				} catch (InterruptedException ie) {
				}
			}
		}
	}

	public synchronized void setAllowEventPosting(boolean on) {
		allowEventPosting = on;
		notify();
	}

	/**
	 * Removes from the head only, and stops at the first unrelated event. For example, after a
	 * dispatched KEY_PRESSED 'a', a queue of KEY_TYPED 'a', KEY_RELEASED 'a', KEY_PRESSED 'b'
	 * loses its first two entries.
	 */
	public synchronized void discardRelatedEvents(AWTEvent e) {
		e = getEvent(e);
		while (!keyboardBuffer.isEmpty()
				&& areRelated(e, getEvent((AWTEvent) keyboardBuffer
						.getFirst()))) {
			keyboardBuffer.removeFirst();
		}
	}

	/**
	 * Unwraps buffered wrappers by exact class so comparisons see the original AWT event.
	 */
	static AWTEvent getEvent(AWTEvent e) {
		Class c = e.getClass();
		if (c == BufferedKeyEvent.CLASS) {
			return ((BufferedKeyEvent) e).event;
		} else if (c == BufferedInputMethodEvent.CLASS) {
			return ((BufferedInputMethodEvent) e).event;
		} else {
			return e;
		}
	}

	/**
	 * Key events are related when their key code or key char matches and their modifiers are
	 * equal. A KEY_PRESSED absorbs TYPED and RELEASED, a KEY_TYPED absorbs RELEASED, and a
	 * KEY_RELEASED absorbs nothing. An InputMethodEvent absorbs queued TYPED and RELEASED events.
	 */
	protected boolean areRelated(AWTEvent dispatchingEvent, AWTEvent queuedEvent) {
		if (dispatchingEvent instanceof KeyEvent) {
			KeyEvent d = (KeyEvent) dispatchingEvent;
			if (queuedEvent instanceof KeyEvent) {
				KeyEvent q = (KeyEvent) queuedEvent;
				if ((d.getKeyCode() == q.getKeyCode() || d.getKeyChar() == q.getKeyChar())
						&& d.getModifiers() == q.getModifiers()) {
					int qId = q.getID();
					switch (d.getID()) {
					case KeyEvent.KEY_TYPED:
						return (qId == KeyEvent.KEY_RELEASED ? true : false);
					case KeyEvent.KEY_PRESSED:
						return (qId == KeyEvent.KEY_TYPED
								|| qId == KeyEvent.KEY_RELEASED ? true : false);
					}
				}
			} else if (queuedEvent instanceof InputMethodEvent) {
				// KeyPressed always precede InputMethodEvent
				return (d.getID() == KeyEvent.KEY_PRESSED ? true : false);
			}
		} else if (dispatchingEvent instanceof InputMethodEvent
				&& queuedEvent instanceof KeyEvent) {
			int queuedID = ((KeyEvent) queuedEvent).getID();
			return (queuedID == KeyEvent.KEY_TYPED
					|| queuedID == KeyEvent.KEY_RELEASED ? true : false);
		}
		return false;
	}

	public AWTEvent getLastEvent() {
		return lastEvent;
	}

	public synchronized void dispatchFinished() {
		lastEvent = null;
		notify();
	}

	static void print(InputMethodEvent event, String mess) {
	}

	static void print(KeyEvent event, String mess) {
	}

}
