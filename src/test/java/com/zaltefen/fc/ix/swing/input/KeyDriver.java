package com.zaltefen.fc.ix.swing.input;

import com.zaltefen.fc.ix.application.AppFactory;
import com.zaltefen.fc.ix.application.ApplicationExitException;
import com.zaltefen.fc.ix.swing.application.GUIApplication;
import com.zaltefen.fc.ix.swing.application.WindowManager;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.function.BooleanSupplier;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Starts a program through AppFactory on the application's own thread and types keys into its
 * window: each key is posted to the focused component through the AWT event queue.
 */
class KeyDriver {
    final GUIApplication app;
    final WindowManager wm;
    private final Thread thread;
    private volatile Throwable failure;

    interface Program {
        void run(WindowManager wm) throws Exception;
    }

    KeyDriver(Program program) {
        app = (GUIApplication)AppFactory.create("dialogue", new String[0]);
        app.setTerminateJVM(false);
        wm = app.getWindowManager();
        thread = new Thread(() -> app.start(() -> {
            try {
                program.run(wm);
            } catch (ApplicationExitException e) {
                throw e;
            } catch (Throwable e) {
                failure = e;
            }
        }), "program");
        thread.start();
    }

    /** Waits (10 s at most) for the condition; a program that ends meanwhile may meet it. */
    KeyDriver await(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end || !thread.isAlive() && !condition.getAsBoolean()) {
                finish();
                throw new AssertionError("timed out waiting");
            }
        return this;
    }

    /**
     * Waits until the program has ended, or a statement waits for a key with a component of the
     * window focused and the AWT events handled.
     */
    KeyDriver ready() throws Exception {
        for (int stable = 0; stable < 3; ) {
            Thread.sleep(10);
            SwingUtilities.invokeAndWait(() -> { });
            stable = !thread.isAlive() || waiting() ? stable + 1 : 0;
            await(() -> !thread.isAlive() || waiting());
        }
        return this;
    }

    /** True while the statement's thread waits in its event loop for a key. */
    private boolean waiting() {
        EventProcessor input = (EventProcessor)wm.getCurrentInput();
        if (input == null || !input.isEventQueueEmpty() || focusOwner() == null)
            return false;
        for (StackTraceElement e : thread.getStackTrace())
            if (e.getMethodName().equals("removeEvent"))
                return thread.getState() == Thread.State.WAITING;
        return false;
    }

    /**
     * Types the keys, each once the statement waits for it: a String is typed character by
     * character (lower case and signs), a KeyStroke or an Integer key code is pressed and released.
     */
    KeyDriver type(Object... keys) throws Exception {
        for (Object k : keys) {
            if (k instanceof String) {
                for (char c : ((String)k).toCharArray())
                    key(KeyEvent.getExtendedKeyCodeForChar(c), 0, c);
            } else if (k instanceof KeyStroke) {
                KeyStroke ks = (KeyStroke)k;
                key(ks.getKeyCode(), ks.getModifiers(), KeyEvent.CHAR_UNDEFINED);
            } else {
                key(((Integer)k).intValue(), 0, KeyEvent.CHAR_UNDEFINED);
            }
        }
        return this;
    }

    private void key(int code, int modifiers, char c) throws Exception {
        Component[] target = new Component[1];
        await(() -> (target[0] = focusOwner()) != null);
        EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
        long when = System.currentTimeMillis();
        q.postEvent(new KeyEvent(target[0], KeyEvent.KEY_PRESSED, when, modifiers, code, c));
        if (c != KeyEvent.CHAR_UNDEFINED)
            q.postEvent(new KeyEvent(target[0], KeyEvent.KEY_TYPED, when, modifiers, KeyEvent.VK_UNDEFINED, c));
        q.postEvent(new KeyEvent(target[0], KeyEvent.KEY_RELEASED, when, modifiers, code, c));
        ready();
    }

    private Component focusOwner() {
        Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        return c != null && SwingUtilities.isDescendingFrom(c, wm.getDesktop()) ? c : null;
    }

    /** Waits (10 s at most) for the program to end and passes on what it threw. */
    void finish() throws Exception {
        thread.join(10000);
        if (thread.isAlive()) {
            AssertionError e = new AssertionError("the statement did not end; focus on " + focusOwner());
            e.setStackTrace(thread.getStackTrace());
            throw e;
        }
        if (failure instanceof Exception)
            throw (Exception)failure;
        if (failure != null)
            throw (Error)failure;
    }
}

