package com.zaltefen.fc.ix.addon.swing.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zaltefen.fc.ix.input.Construct;
import com.zaltefen.fc.ix.input.DisplayArray;
import com.zaltefen.fc.ix.input.Input;
import com.zaltefen.fc.ix.input.Menu;
import com.zaltefen.fc.ix.swing.application.WindowManager;
import com.zaltefen.fc.ix.swing.ui.Desktop;
import com.zaltefen.fc.ix.swing.ui.FieldGroup;
import com.zaltefen.fc.ix.swing.ui.Form;

import example.orders.Orders;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the example program example.orders.Orders (under examples/) inside ApplicationLoader and as
 * its own program, typing its keys into its window.
 */
class ApplicationLoaderTest {

    static final String TITLE = "JFCLIX Application Runner";

    @TempDir
    Path dir;

    @Test
    void loaderRunsTheExampleInItsFrameWithItsArguments() throws Exception {
        Path out = dir.resolve("loader.out");
        ApplicationLoader.main(Orders.class.getName(), "-prop", "orders", "-arguments", out.toString(), "b");
        JFrame frame = (JFrame)waitForWindow(w -> w instanceof JFrame && TITLE.equals(((JFrame)w).getTitle()));
        WindowManager wm = windowManager(frame);
        assertEquals("Orders", wm.getApplication().getName());
        assertArrayEquals(new String[] {out.toString(), "b"}, wm.getApplication().getArguments());
        assertEquals("Orders report", wm.getApplication().getProperty("orders.title"));
        runOrders(wm);
        await(() -> !frame.isDisplayable());
        assertReport(out);
    }

    @Test
    void exampleRunsAsItsOwnProgram() throws Exception {
        Path out = dir.resolve("own.out");
        Thread program = new Thread(() -> Orders.main(new String[] {"-arguments", out.toString()}));
        program.start();
        Window frame = waitForWindow(w -> find(w, Desktop.class) != null);
        WindowManager wm = windowManager(frame);
        assertEquals("orders", wm.getApplication().getName());
        runOrders(wm);
        program.join(20000);
        assertFalse(program.isAlive());
        await(() -> !frame.isDisplayable());
        assertReport(out);
    }

    @Test
    void loaderWithoutAProgramStartsNothing() throws Exception {
        // a class without getInstance(Application) and main(), and no class at all: no
        // application, no thread, no frame, and nothing thrown
        ApplicationLoader.main(String.class.getName(), "-arguments", "x");
        ApplicationLoader.main("example.orders.NoSuchProgram");
        // no arguments: nothing at all
        ApplicationLoader.main();
        for (Thread t : Thread.getAllStackTraces().keySet())
            assertFalse(t.getName().equals("String") || t.getName().equals("NoSuchProgram"), t.getName());
        for (Window w : Window.getWindows())
            assertFalse(w.isShowing() && w instanceof JFrame && TITLE.equals(((JFrame)w).getTitle()));
    }

    /**
     * Adds order 3 (INPUT), finds the orders numbered above 1 (CONSTRUCT, DISPLAY ARRAY), writes
     * the report and exits. Keys are typed when the focus is where they go, since a key is
     * dispatched to the focus owner of that moment.
     */
    static void runOrders(WindowManager wm) throws Exception {
        ready(wm, Menu.class, BUTTON);
        type("a");
        ready(wm, Input.class, field("num"));
        type("3", KeyEvent.VK_TAB);
        ready(wm, Input.class, field("item"));
        type("ink", KeyEvent.VK_TAB);
        ready(wm, Input.class, field("qty"));
        type("7", KeyEvent.VK_ESCAPE);
        ready(wm, Menu.class, BUTTON);
        type("f");
        ready(wm, Construct.class, field("num"));
        type(">1", KeyEvent.VK_ESCAPE);
        ready(wm, DisplayArray.class, ROW);
        Form form = (Form)wm.getCurrentWindow().getCurrentForm();
        String[] items = new String[4];
        EventQueue.invokeAndWait(() -> {
            for (int i = 0; i < 4; i++)
                items[i] = ((JTextField)form.getField("item", "sa", i)).getText().trim();
        });
        assertArrayEquals(new String[] {"paper", "ink", "", ""}, items);
        type(KeyEvent.VK_ESCAPE);
        ready(wm, Menu.class, BUTTON);
        type("r", "e");
    }

    /** The report of the three orders, headed by the title from orders.properties. */
    static void assertReport(Path out) throws Exception {
        String[] words = Files.readString(out).trim().split("\\s+");
        assertEquals("Orders report 1 pencil 10 2 paper 500 3 ink 7", String.join(" ", words));
    }

    /** The window manager of the program, found through a window it shows on its desktop. */
    static WindowManager windowManager(Window frame) throws Exception {
        WindowManager[] wm = new WindowManager[1];
        await(() -> {
            Desktop desktop = find(frame, Desktop.class);
            for (Component c : desktop == null ? new Component[0] : desktop.getComponents())
                wm[0] = WindowManager.getWindowManager(c);
            return wm[0] != null;
        });
        return wm[0];
    }

    /** Focus on a menu button, a field of the form, a row of the screen array. */
    static final Predicate<Component> BUTTON = c -> c instanceof AbstractButton,
        ROW = c -> c.getParent() instanceof FieldGroup;

    static Predicate<Component> field(String name) {
        return c -> c.getParent() instanceof Form && name.equals(c.getName());
    }

    /**
     * Waits until a dialogue of the type runs and the focus is where its keys go (keys typed to
     * the desktop or to the last dialogue's component are lost).
     */
    static void ready(WindowManager wm, Class type, Predicate<Component> focus) throws Exception {
        await(() -> {
            Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            return type.isInstance(wm.getCurrentInput()) && c != null
                && SwingUtilities.isDescendingFrom(c, wm.getDesktop()) && focus.test(c);
        });
    }

    /** Types the keys into the focus owner: a String character by character, an Integer as a key code. */
    static void type(Object... keys) throws Exception {
        for (Object k : keys) {
            if (k instanceof String) {
                for (char c : ((String)k).toCharArray())
                    key(KeyEvent.getExtendedKeyCodeForChar(c), c);
            } else {
                key(((Integer)k).intValue(), KeyEvent.CHAR_UNDEFINED);
            }
        }
    }

    static void key(int code, char c) throws Exception {
        Component target = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        long when = System.currentTimeMillis();
        EventQueue q = target.getToolkit().getSystemEventQueue();
        q.postEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, when, 0, code, c));
        if (c != KeyEvent.CHAR_UNDEFINED)
            q.postEvent(new KeyEvent(target, KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, c));
        q.postEvent(new KeyEvent(target, KeyEvent.KEY_RELEASED, when, 0, code, c));
        EventQueue.invokeAndWait(() -> { });
    }

    static void await(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
    }

    static Window waitForWindow(Predicate<Window> p) throws Exception {
        Window[] found = new Window[1];
        await(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && p.test(w))
                    found[0] = w;
            return found[0] != null;
        });
        return found[0];
    }

    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c))
            return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container)c).getComponents()) {
                T found = find(child, type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
