/*
 * Starts Perform from its main() on its own thread and drives it only through synthetic key events
 * posted to the component that has keyboard focus. It then checks the message lines, the form's
 * fields and the rows in the H2 database. A replaced AppFactory captures the GUIApplication the
 * program creates and keeps Exit from ending the JVM. Every key is followed by ready(), which
 * returns only when the event queue is drained and the program again waits for input, so each
 * assertion sees a settled screen. Without a display every test is skipped.
 */
package com.zaltefen.ix.addon.perform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltefen.fc.ix.application.AppFactory;
import com.zaltefen.fc.ix.application.Application;
import com.zaltefen.fc.ix.swing.application.GUIApplication;
import com.zaltefen.fc.ix.swing.application.WindowManager;
import com.zaltefen.fc.ix.swing.input.EventProcessor;
import com.zaltefen.fc.ix.swing.ui.Form;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Perform from its main() on the example form (examples/example/perform) and types its menu
 * commands into the window: each key is posted to the focused component.
 */
class PerformTest {
    /**
     * KeyStrokes are posted as a press and a release only, with no KEY_TYPED event; text is typed
     * through Strings instead.
     */
    private static final KeyStroke ESCAPE = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    private static final KeyStroke TAB = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
    private static final KeyStroke ENTER = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
    /**
     * Ctrl+C; the join test uses it to abandon an add whose customer number is rejected, after
     * which no order row exists.
     */
    private static final KeyStroke INTERRUPT = KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK);
    private static final KeyStroke DELETE_TO_END = KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.CTRL_DOWN_MASK);
    private static final KeyStroke SELECT_ALL = KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK);

    /**
     * Volatile because create() writes it on the program thread while await() polls it on the test
     * thread.
     */
    private volatile GUIApplication app;
    private WindowManager wm;
    /**
     * The thread running Perform.main; once it ends, waiting() reports true, so ready() stops
     * waiting on a program that has exited.
     */
    private Thread program;

    @TempDir
    File dir;

    @BeforeEach
    void start() throws Exception {
        // The keys go to real focused Swing components, which need a display.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // Keeps the application Perform starts, and keeps Exit from ending the test JVM
        AppFactory.setFactory(new AppFactory.DefaultFactory() {
            // Whatever the factory creates is cast to GUIApplication, so Perform must create a
            // Swing application here.
            protected Application create(String name, String[] args, Class c) {
                Application a = super.create(name, args, c);
                app = (GUIApplication)a;
                app.setTerminateJVM(false);
                return a;
            }
        });
        // The arguments are the form class and the connection alias; main keeps running until
        // Exit, so it cannot run on the test thread.
        program = new Thread(() -> Perform.main("example.perform.CustomerForm", "stores"), "perform");
        program.start();
        // wm can only be read after create() has stored the application.
        await(() -> app != null);
        wm = app.getWindowManager();
        // Waits until the menu takes keys, so the first typed key is not lost.
        ready();
    }

    @AfterEach
    void stop() throws Exception {
        AppFactory.setFactory(null);
        // The exit test has already ended the program; otherwise "e" chooses Exit and the join
        // gives it up to 20 s.
        if (program != null && program.isAlive()) {
            type("e");
            program.join(20000);
        }
    }

    @Test
    void queryNextAndPrevious() throws Exception {
        // q starts a query, ">=101" is the condition in the first field, and ESCAPE runs it.
        type("q", ">=101", ESCAPE);
        assertScreen("3 row(s) found");
        // perform.properties reaches the form: it leaves uncovered the menu's description, which
        // reaches into the form's first line
        assertFalse(form().isOpaque());
        assertEquals("101", field("customer", "customer_num"));
        type("n");
        assertEquals("102", field("customer", "customer_num"));
        type("n");
        assertEquals("Currie", field("customer", "lname"));
        type("n");
        assertScreen("There are no more rows in the direction you are going");
        type("p", "p");
        assertEquals("Pauli", field("customer", "lname"));
        type("p");
        assertScreen("There are no more rows in the direction you are going");

        // TAB moves to the second field, which gets the condition "Nobody"; no row matches, so the
        // list is empty for the later n.
        type("q", TAB, "Nobody", ESCAPE);
        assertScreen("There are no rows satisfying the conditions");
        type("n");
        assertScreen("There are no rows in the current list");
    }

    @Test
    void addedRowIsFoundByQuery() throws Exception {
        // The tab order is customer_num, lname, city, which the query below reads back.
        type("a", "104", TAB, "Kim", TAB, "Denver", ESCAPE);
        assertScreen("Row added");
        type("q", "104", ESCAPE);
        assertScreen("1 row(s) found");
        assertEquals("Kim", field("customer", "lname"));
        assertEquals("Denver", field("customer", "city"));
    }

    @Test
    void updateChangesTheCurrentRow() throws Exception {
        // DELETE_TO_END clears the old last name, so the field holds only "Paulsen" when ESCAPE
        // saves it.
        type("q", "101", ESCAPE, "u", TAB, DELETE_TO_END, "Paulsen", ESCAPE);
        assertScreen("This row has been changed");
        assertEquals(List.of("Paulsen"), select("SELECT lname FROM customer WHERE customer_num = 101"));
    }

    @Test
    void removeDeletesTheCurrentRowAfterYes() throws Exception {
        // Answering n to the remove question keeps row 103, as the select proves before the second
        // try answers y.
        type("q", "103", ESCAPE, "r", "n");
        assertEquals(List.of("103"), select("SELECT customer_num FROM customer WHERE customer_num = 103"));
        type("r", "y");
        assertScreen("Row deleted");
        assertEquals(List.of(), select("SELECT customer_num FROM customer WHERE customer_num = 103"));
        assertEquals("", field("customer", "lname"));
        type("c");
        assertScreen("The current row position contains a deleted row");
    }

    @Test
    void tableMasterAndDetail() throws Exception {
        // The same component objects are kept, so their visibility can be compared as the table
        // changes.
        Component customerNum = form().getField("customer_num", "customer");
        Component orderCustomerNum = form().getField("customer_num", "orders");
        type("m");
        assertScreen("No master table has been specified for this table");
        type("q", "101", ESCAPE, "d");
        // Detail queries the orders of customer 101 and shows the orders side of the join
        assertScreen("2 row(s) found");
        assertEquals("1001", field("orders", "order_num"));
        assertTrue(orderCustomerNum.isVisible());
        assertFalse(customerNum.isVisible());
        type("n");
        assertEquals("1002", field("orders", "order_num"));
        type("d");
        assertScreen("No detail table has been specified for this table");
        type("m");
        assertTrue(customerNum.isVisible());
        assertFalse(orderCustomerNum.isVisible());
        type("t");
        assertTrue(orderCustomerNum.isVisible());
        type("t");
        assertTrue(customerNum.isVisible());
    }

    @Test
    void joinAndLookupFillTheOtherTablesFields() throws Exception {
        // t makes orders the current table; order 1004 gets customer 102, and the TAB out of that
        // field triggers the join and the lookup.
        type("t", "a", "1004", TAB, "102", TAB);
        // The join shows customer 102 in the customer fields, the lookup its name in the formonly field
        assertEquals("Sadler", field("customer", "lname"));
        assertEquals("San Francisco", field("customer", "city"));
        assertEquals("Sadler", field("formonly", "lname"));
        type("9.5", ESCAPE);
        assertScreen("Row added");
        assertEquals(List.of("102"), select("SELECT customer_num FROM orders WHERE order_num = 1004"));

        // Customer 999 is rejected. INTERRUPT then abandons the add, so order 1005 is never
        // stored.
        type("a", "1005", TAB, "999", TAB);
        assertScreen("This is an invalid value -- it does not exist in 'customer' table");
        type(INTERRUPT);
        assertEquals(List.of(), select("SELECT customer_num FROM orders WHERE order_num = 1005"));
    }

    @Test
    void outputWritesTheListOrTheCurrentRow() throws Exception {
        // The file sits in JUnit's temporary directory, which is removed after the test.
        File out = new File(dir, "customers.out");
        // The query has no condition, so all three customers are listed before Output is chosen.
        type("q", ESCAPE, "o");
        saveAs(out);
        type("c");
        assertEquals(List.of("101|Pauli|Sunnyvale|1001|250.00|Pauli|",
                "102|Sadler|San Francisco|1003|960.00|Sadler|",
                "103|Currie|Palo Alto|0|||"), Files.readAllLines(out.toPath()));

        // The list of a file that exists is written anew after Create, without the removed row
        type("r", "y", "o");
        saveAs(out);
        type("c", "c");
        assertEquals(List.of("102|Sadler|San Francisco|1003|960.00|Sadler|",
                "103|Currie|Palo Alto|0|||"), Files.readAllLines(out.toPath()));

        // After the removal, n moves to customer 102. The answers a and o then append a single
        // row, so the file grows from two lines to three.
        type("n", "o");
        saveAs(out);
        type("a", "o");
        assertEquals(3, Files.readAllLines(out.toPath()).size());
        assertTrue(Files.readAllLines(out.toPath()).get(2).startsWith("102|Sadler|"));
    }

    @Test
    void exitEndsTheProgramAndWrongArgumentsPrintTheUsage() throws Exception {
        type("e");
        program.join(20000);
        assertFalse(program.isAlive());

        // System.out is captured to read the usage text, and restored in finally even if main
        // throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // With one argument main prints the usage; with an unknown class it prints the classes
            // it tried. Both calls return, since no window opens.
            Perform.main("example.perform.CustomerForm");
            Perform.main("example.perform.NoForm", "stores");
        } finally {
            System.setOut(stdout);
        }
        String text = printed.toString();
        assertTrue(text.contains("Params: \n  <form class name> <connection-alias>"), text);
        assertTrue(text.contains("Cannot instantiate form 'example.perform.NoForm'\nClasses tried: \nexample.perform.NoForm"), text);
    }

    /** Types the name of the file into the file chooser of Output and approves it. */
    private void saveAs(File file) throws Exception {
        // The focus lands inside a JDialog only once the file chooser is shown.
        await(() -> focusOwner() != null && SwingUtilities.getAncestorOfClass(JDialog.class, focusOwner()) != null);
        // SELECT_ALL makes the typed path replace any name already in the chooser's text field.
        type(SELECT_ALL, file.getPath(), ENTER);
    }

    /**
     * Types the keys: a String character by character, a KeyStroke pressed and released. After
     * each key it waits until the program waits for the next one.
     */
    private void type(Object... keys) throws Exception {
        for (Object k : keys) {
            if (k instanceof String) {
                for (char c : ((String)k).toCharArray())
                    key(KeyEvent.getExtendedKeyCodeForChar(c), Character.isUpperCase(c) ? KeyEvent.SHIFT_DOWN_MASK : 0, c);
            } else {
                KeyStroke ks = (KeyStroke)k;
                key(ks.getKeyCode(), ks.getModifiers(), KeyEvent.CHAR_UNDEFINED);
            }
        }
    }

    private void key(int code, int modifiers, char c) throws Exception {
        Component[] target = new Component[1];
        // A one-element array lets the lambda hand the focus owner back, because a lambda cannot
        // assign a local variable.
        await(() -> (target[0] = focusOwner()) != null);
        EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
        long when = System.currentTimeMillis();
        // Posting to the system queue dispatches the events on the event thread as real input
        // would be; all three events share one timestamp.
        q.postEvent(new KeyEvent(target[0], KeyEvent.KEY_PRESSED, when, modifiers, code, c));
        // KEY_TYPED carries only the character, and AWT requires VK_UNDEFINED as its key code.
        if (c != KeyEvent.CHAR_UNDEFINED)
            q.postEvent(new KeyEvent(target[0], KeyEvent.KEY_TYPED, when, modifiers, KeyEvent.VK_UNDEFINED, c));
        q.postEvent(new KeyEvent(target[0], KeyEvent.KEY_RELEASED, when, modifiers, code, c));
        ready();
    }

    /** Waits until the program has ended, or waits for a key with the AWT events handled. */
    private void ready() throws Exception {
        // Needs three passes in a row in which the program waits; any pass where it does not
        // resets the count. invokeAndWait flushes the events queued so far, and the sleep gives
        // the program thread time to react.
        for (int stable = 0; stable < 3; ) {
            SwingUtilities.invokeAndWait(() -> { });
            Thread.sleep(20);
            stable = waiting() ? stable + 1 : 0;
            await(this::waiting);
        }
    }

    private boolean waiting() {
        if (!program.isAlive())
            return true;
        Component owner = focusOwner();
        // A dialog, such as the file chooser, takes keys even when the window manager's current
        // input is not an EventProcessor.
        if (owner != null && SwingUtilities.getAncestorOfClass(JDialog.class, owner) != null)
            return true;
        Object input = wm.getCurrentInput();
        // The program counts as waiting when its current input is an EventProcessor that is not
        // dispatching and some component has focus.
        return input instanceof EventProcessor && !((EventProcessor)input).isDispatching() && owner != null;
    }

    private Component focusOwner() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    }

    /** Waits (10 s at most) for the condition. */
    private void await(BooleanSupplier condition) throws Exception {
        // Polls every 20 ms and fails the test with an AssertionError after 10 s.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
    }

    private Form form() {
        return (Form)wm.getCurrentWindow().getCurrentForm();
    }

    private String field(String record, String name) throws Exception {
        String[] text = new String[1];
        // Read on the event thread; note that getField takes the name first, in the reverse order
        // from field(). Trimming removes the padding around the value.
        SwingUtilities.invokeAndWait(() -> text[0] = ((JTextComponent)form().getField(name, record)).getText().trim());
        return text[0];
    }

    /** Checks the text of the message and error lines of the program's windows. */
    private void assertScreen(String expected) throws Exception {
        StringBuilder text = new StringBuilder();
        // Gathers the text of every JTextPane under the desktop, one per line, so a message is
        // found whichever window shows it.
        SwingUtilities.invokeAndWait(() -> collectText(wm.getDesktop(), text));
        assertTrue(text.indexOf(expected) >= 0, text.toString());
    }

    private static void collectText(Component c, StringBuilder text) {
        if (c instanceof JTextPane)
            text.append(((JTextPane)c).getText()).append('\n');
        if (c instanceof Container)
            for (Component child : ((Container)c).getComponents())
                collectText(child, text);
    }

    /** The first column of the rows that the query selects from the program's database. */
    private static List<String> select(String sql) throws Exception {
        // Opens a separate connection to the in-memory database named stores to read the rows the
        // program wrote.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:stores");
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            List<String> values = new ArrayList<>();
            while (rs.next())
                values.add(rs.getString(1).trim());
            return values;
        }
    }
}
