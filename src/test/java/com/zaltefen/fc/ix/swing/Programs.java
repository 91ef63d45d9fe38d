package com.zaltefen.fc.ix.swing;

import com.zaltefen.fc.ix.application.AppFactory;
import com.zaltefen.fc.ix.application.ApplicationExitException;
import com.zaltefen.fc.ix.swing.application.GUIApplication;
import com.zaltefen.fc.ix.swing.application.WindowManager;
import com.zaltefen.fc.ix.swing.input.EventProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.function.Predicate;

/**
 * Runs a test body as a translated program: built by AppFactory, started with start(runnable).
 * The application swallows what its program throws, so the body's failure is kept and thrown
 * again once start has returned.
 */
public class Programs {
    public interface Body {
        void run(GUIApplication app, WindowManager wm) throws Exception;
    }

    public static void run(String args, Body body) {
        GUIApplication app = (GUIApplication)AppFactory.create("screentest", args);
        Throwable[] failure = new Throwable[1];
        app.start(() -> {
            try {
                body.run(app, app.getWindowManager());
            } catch (ApplicationExitException e) {
                throw e;
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        if (failure[0] instanceof Error)
            throw (Error)failure[0];
        if (failure[0] != null)
            throw new AssertionError(failure[0]);
    }

    /** Runs r on the event dispatch thread and waits for it. */
    public static void onEdt(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }

    /** Waits up to ten seconds for a showing window that matches. */
    public static Window waitForWindow(Predicate<Window> p) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && p.test(w))
                    return w;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("window not shown");
    }

    /** The first component of the class found depth-first under c. */
    public static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c))
            return type.cast(c);
        if (c instanceof Container) {
            for (Component child : ((Container)c).getComponents()) {
                T found = find(child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Waits up to ten seconds until the program's input waits for a key in a focused field. */
    public static void awaitInput(WindowManager wm) throws Exception {
        for (int i = 0, ready = 0; ready < 3; i++) {
            if (i == 200)
                throw new AssertionError("no input waits for a key");
            Thread.sleep(50);
            onEdt(() -> {});
            Object input = wm.getCurrentInput();
            boolean waits = input instanceof EventProcessor && !((EventProcessor)input).isDispatching()
                && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != null;
            ready = waits ? ready + 1 : 0;
        }
    }

    /** Presses a key in c as the user would: through the AWT event queue. */
    public static void press(Component c, int modifiers, int key) {
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(
            c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, key, KeyEvent.CHAR_UNDEFINED));
    }
}
