/*
 * Tests screen statements of the window manager, using SampleForm and two example forms, inside
 * Programs.run, which hands each test an application and a window manager. Field values are read
 * back through their adapters with value(), and displayed text is read from the window's text pane
 * with line(). Statements that block, such as an input or the modal help window, run on the test
 * thread. A second thread waits for them, presses keys or clicks, and is then joined. Tests that
 * change global number formats or UI defaults put them back in a finally block.
 */
package com.zaltefen.fc.ix.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltefen.fc.ix.addon.swing.ui.DateBox;
import com.zaltefen.fc.ix.addon.swing.ui.DateChooser;
import com.zaltefen.fc.ix.addon.swing.ui.FramedWindow;
import com.zaltefen.fc.ix.lang.Char;
import com.zaltefen.fc.ix.lang.CodedException;
import com.zaltefen.fc.ix.lang.Date;
import com.zaltefen.fc.ix.lang.Decimal;
import com.zaltefen.fc.ix.lang.Money;
import com.zaltefen.fc.ix.swing.ui.AbstractWindow;
import com.zaltefen.fc.ix.swing.ui.ClobEditor;
import com.zaltefen.fc.ix.swing.ui.FieldGroup;
import com.zaltefen.fc.ix.swing.ui.Form;
import com.zaltefen.fc.ix.swing.ui.FormFieldAdapter;
import com.zaltefen.fc.ix.swing.ui.GridBagLayoutHelper;
import com.zaltefen.fc.ix.swing.ui.HelpWindow;
import com.zaltefen.fc.ix.swing.ui.TextBox;
import com.zaltefen.fc.ix.swing.ui.TextFieldAdapter;
import com.zaltefen.fc.ix.ui.Window;

import example.orders.OrdersForm;
import example.perform.CustomerForm;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * JUnit runs each test on its own thread and fails it after 60 seconds, so a blocking input or
 * modal window that is never closed ends the test instead of hanging the run.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ScreenJobsTest {

    static Object value(Window w, String field) {
        // The window's current form must be a Form; the named component is turned back into its
        // form field, and the adapter gives the typed value.
        return FormFieldAdapter.getFormField(((Form)w.getCurrentForm()).getField(field)).getAdapter().getValue();
    }

    /** Line y of the text a window shows with DISPLAY AT, ERROR and MESSAGE. */
    static String line(Window w, int y) throws Exception {
        // A one-element array lets the lambda hand the text back, since a local it captures must
        // be effectively final.
        String[] text = new String[1];
        Programs.onEdt(() -> {
            JTextPane pane = Programs.find(((AbstractWindow)w).getComponent(), JTextPane.class);
            // A window with no text pane yet reads as empty, so every line of it is "".
            text[0] = pane == null ? "" : pane.getText();
        });
        // The -1 limit keeps trailing empty lines, so a cleared last line still counts, and any y
        // past the end gives "".
        String[] lines = text[0].split("\n", -1);
        return y < lines.length ? lines[y] : "";
    }

    @Test
    void windowsOpenTakeFormsBecomeCurrentClearAndClose() throws Exception {
        Programs.run("", (app, wm) -> {
            // OPEN WINDOW w1 AT 2,3 WITH FORM sample
            Window w1 = wm.createWindow("w1", wm.getForm(SampleForm.class.getName()));
            // Opening a window makes it current, and it can then be found by its name.
            wm.add(w1, 2, 3);
            assertSame(w1, wm.getCurrentWindow());
            assertSame(w1, wm.getWindow("w1"));
            assertTrue(w1.getCurrentForm() instanceof SampleForm);
            assertTrue(((AbstractWindow)w1).getComponent().isShowing());
            // OPEN WINDOW w2 AT 5,10 WITH 8 ROWS, 30 COLUMNS, then DISPLAY FORM sample in it
            Window w2 = wm.createWindow("w2");
            // AT 5,10 with 8 rows and 30 columns is passed as 10, 5, 30, 8: column, then row, then
            // width, then height.
            wm.add(w2, 10, 5, 30, 8);
            assertSame(w2, wm.getCurrentWindow());
            // w2 was opened without a form, so one is added afterwards by its class name.
            w2.add(SampleForm.class.getName(), Window.FORM_CONSTRAINT);
            assertTrue(w2.getCurrentForm() instanceof SampleForm);
            // CURRENT WINDOW IS w1; DISPLAY to it; CLEAR FORM and CLEAR field
            wm.setCurrent(wm.getWindow("w1"));
            assertSame(w1, wm.getCurrentWindow());
            // Values pair with references in order; title is reached through its record "rec", and
            // name directly.
            wm.displayTo(new Object[] {"Smith", "Jones"}, wm.getFldRef("name"), wm.getFldRef("rec", "title"));
            assertEquals("Smith", value(w1, "name"));
            // Clearing one field leaves the others, so title still holds "Jones".
            wm.clearField(wm.getFldRef("name"));
            assertEquals("", value(w1, "name"));
            assertEquals("Jones", value(w1, "title"));
            // Clearing the form empties every field, title included.
            w1.getCurrentForm().clear();
            assertEquals("", value(w1, "title"));
            // CLOSE WINDOW w2: w1 is current again; CLEAR WINDOW takes w1's form away
            wm.remove(wm.getWindow("w2"));
            assertNull(wm.getWindow("w2"));
            assertSame(w1, wm.getCurrentWindow());
            // Clearing a window removes its form entirely, not just the field values.
            w1.clear();
            assertNull(w1.getCurrentForm());
            // a framed window takes its form's size and its border back
            FramedWindow f = new FramedWindow("f", new SampleForm());
            // The window is added with an explicit rectangle at 1,1, 40 wide and 12 high.
            wm.add(f, new Rectangle(1, 1, 40, 12));
            assertSame(f, wm.getCurrentWindow());
            // DISPLAY AT and CLEAR of the message and comment lines while it is current have no
            // line to work on, and the program goes on
            wm.displayAt(0, 0, "x");
            wm.clearMessage();
            wm.clearComment();
            // A framed window's preferred size equals its content pane's.
            assertEquals(f.getContentPane().getPreferredSize(), f.getPreferredSize());
            // Turning the border off and on again must leave a border in place.
            f.setBorder(false);
            f.setBorder(true);
            assertNotNull(f.getBorder());
        });
    }

    @Test
    void windowWithFormHoldsTheLinesAboveItAndTheWholeForm() throws Exception {
        Programs.run("", (app, wm) -> {
            // OPEN WINDOW w AT 2,2 WITH FORM sample: the form starts on the window's line 2
            Window w = wm.createWindow("w", wm.getForm(SampleForm.class.getName()));
            wm.add(w, 2, 2);
            Form f = (Form)w.getCurrentForm();
            // The window gives the form its full preferred size, so no rows or columns are cut
            // off.
            assertEquals(f.getPreferredSize(), f.getSize());
        });
    }

    @Test
    void exampleFormsShowTheirFieldsAtTheirLength() throws Exception {
        Programs.run("", (app, wm) -> {
            // Each example form is opened in its own window, named after the class.
            for (Class<?> c : new Class<?>[] {OrdersForm.class, CustomerForm.class}) {
                Window w = wm.createWindow(c.getSimpleName(), wm.getForm(c.getName()));
                wm.add(w, 2, 2);
                // A visible text box of 10 columns must be 12 cells wide, one bracket cell on each
                // side, times the form's cell width.
                Form f = (Form)w.getCurrentForm();
                // Each field stands over its brackets, one cell before and one after its length
                for (Component field : f.getComponents())
                    if (field instanceof TextBox && field.isVisible())
                        assertEquals((((TextBox)field).getColumns() + 2) * GridBagLayoutHelper.getCellWidth(f),
                                     field.getWidth(), c.getSimpleName() + "." + field.getName());
            }
        });
    }

    @Test
    void decimalAndMoneyFieldsFollowTheNumberFormat() throws Exception {
        // The number-format option below changes these globals, so they are saved first and
        // restored in finally.
        char thousands = Decimal.getThousandSeparator(), decimal = Decimal.getDecimalSeparator();
        String lead = Money.getLeadingCurrency(), trail = Money.getTrailingCurrency();
        try {
            // The asserts below expect a leading "EUR" and a comma as the decimal separator under
            // this option.
            Programs.run("-var application.numberformat EUR:.:,:", (app, wm) -> {
                Window w = wm.createWindow("w", wm.getForm(SampleForm.class.getName()));
                wm.add(w, 0, 0);
                // The Decimal is parsed with the comma separator the option set.
                Decimal dec = new Decimal(8, 2).set("1234,50"), money = Money.valueOf(765.4);
                // name and title are Char fields, so the numbers show as text in the current
                // format.
                wm.displayTo(new Object[] {dec, money}, wm.getFldRef("name"), wm.getFldRef("title"));
                assertEquals("1234,50", value(w, "name"));
                assertEquals("EUR765,40", value(w, "title"));
                // INPUT WITHOUT DEFAULTS, accepted with Esc as shown, keeps the value
                Thread user = new Thread(() -> {
                    try {
                        Programs.awaitInput(wm);
                        Programs.press(((Form)w.getCurrentForm()).getField("name"), 0, KeyEvent.VK_ESCAPE);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
                user.start();
                // The input blocks this thread until Esc ends it, and only then is the helper
                // joined.
                wm.createInput(true, new Object[] {dec, money}, wm.getFldRef("name"), wm.getFldRef("title")).start();
                user.join();
                // Accepting the shown text unchanged must give back the same numbers.
                assertEquals(1234.5, dec.doubleValue());
                assertEquals(765.4, money.doubleValue());
            });
        } finally {
            Decimal.setThousandSeparator(thousands);
            Decimal.setDecimalSeparator(decimal);
            Money.setLeadingCurrency(lead);
            Money.setTrailingCurrency(trail);
        }
    }

    @Test
    void displayToFieldsAndAtPositionsReadsBack() throws Exception {
        Programs.run("", (app, wm) -> {
            Window w = wm.createWindow("w", wm.getForm(SampleForm.class.getName()));
            wm.add(w, 0, 0);
            // DISPLAY ... TO each kind of field, BY NAME to the record
            wm.displayTo(new Object[] {"Smith", "1234", "pw", "line one\nline two", "B", "Y", "03/10/2024"},
                         wm.getFldRef("name"), wm.getFldRef("code"), wm.getFldRef("secret"),
                         wm.getFldRef("notes"), wm.getFldRef("kind"), wm.getFldRef("flag"), wm.getFldRef("day"));
            assertEquals("Smith", value(w, "name"));
            // The name field's adapter is a TextFieldAdapter, used here to test include on its
            // own.
            TextFieldAdapter name = (TextFieldAdapter)FormFieldAdapter.getFormField(
                ((Form)w.getCurrentForm()).getField("name")).getAdapter();
            // Including values of two different types is refused, and the message names both
            // types.
            CodedException mixed = assertThrows(CodedException.class, () -> name.include(new Char(1), Decimal.valueOf(1)));
            assertTrue(mixed.getMessage().contains("Char and com.zaltefen.fc.ix.lang.Decimal"), mixed.getMessage());
            // The mask "##-##" turns the displayed "1234" into "12-34".
            assertEquals("12-34", value(w, "code"));
            assertEquals("pw", value(w, "secret"));
            assertEquals("line one\nline two", value(w, "notes"));
            assertEquals("B", value(w, "kind"));
            assertEquals("Y", value(w, "flag"));
            assertEquals("03/10/2024", value(w, "day"));
            // A record reference fills its fields in order: title gets "Head", and the first item
            // row gets "first".
            wm.displayTo(new Object[] {"Head", "first"}, wm.getRecRef("rec"));
            assertEquals("Head", value(w, "title"));
            // a row past the first of a record that joins a plain field with a column
            wm.displayTo(new Object[] {"second"}, wm.getFldRef("rec", "item", 1));
            FieldGroup items = (FieldGroup)((Form)w.getCurrentForm()).getField("item");
            assertEquals("first", FormFieldAdapter.getFormField(items.get(0)).getAdapter().getValue());
            assertEquals("second", FormFieldAdapter.getFormField(items.get(1)).getAdapter().getValue());
            // DISPLAY ... AT: side by side, a trailing "" clears the rest of the line
            wm.displayAt(2, 14, "Total", ":", "42");
            assertEquals("  Total:42", line(w, 14));
            // "AB" at column 4 overwrites "ta", and the trailing "" clears the rest, so the line
            // reads "  To" plus "AB".
            wm.displayAt(4, 14, "AB", "");
            assertEquals("  ToAB", line(w, 14));
        });
    }

    @Test
    void errorMessageAndCommentGoToTheirOptionLines() throws Exception {
        // ERROR and MESSAGE as the program's first screen statements go to the screen
        Programs.run("", (app, wm) -> {
            wm.error("First error");
            assertEquals("First error", line(wm.getScreen(), 24));
        });
        Programs.run("", (app, wm) -> {
            wm.message("First message");
            assertEquals("First message", line(wm.getScreen(), 1));
            // OPTIONS ERROR LINE 3, MESSAGE LINE 4, COMMENT LINE 5 reach a window opened later
            wm.setErrorLine(3);
            wm.setMessageLine(4);
            wm.setCommentLine(5);
            Window w = wm.createWindow("w", wm.getForm(SampleForm.class.getName()));
            wm.add(w, 0, 0);
            // The message pieces are joined without a separator: "Saved" plus " 2 rows".
            wm.message("Saved", " 2 rows");
            assertEquals("Saved 2 rows", line(w, 4));
            ((AbstractWindow)w).getCommentManager().display("Type a name", null, null, null);
            assertEquals("Type a name", line(w, 5));
            wm.error("Bad value");
            assertEquals("Bad value", line(wm.getScreen(), 3));
            // Each clear empties its own line, on the window or on the screen.
            wm.clearMessage();
            wm.clearComment();
            wm.clearError();
            assertEquals("", line(w, 4));
            assertEquals("", line(w, 5));
            assertEquals("", line(wm.getScreen(), 3));
        });
    }

    @Test
    void helpFileGivesTheTextOfItsNumberInTheHelpWindow() throws Exception {
        // The help text is kept in an array so it can be checked after Programs.run returns.
        String[] shown = new String[1];
        Programs.run("", (app, wm) -> {
            // Help texts are looked up by number from the named help resource.
            wm.setHelpFile(getClass(), "com.zaltefen.fc.ix.swing.help");
            Thread closer = new Thread(() -> {
                try {
                    // The helper waits for the help window, reads its text and clicks its button
                    // to close it.
                    java.awt.Window help = Programs.waitForWindow(w -> w instanceof HelpWindow);
                    Programs.onEdt(() -> {
                        shown[0] = Programs.find(help, JTextArea.class).getText();
                        Programs.find(help, JButton.class).doClick();
                    });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            closer.start();
            // the help window is modal: showHelp returns when it is closed
            wm.showHelp(2);
            closer.join();
        });
        // Help number 2 must give this text.
        assertEquals("Help for the name field.", shown[0]);
    }

    @Test
    void dateChooserPutsTheChosenDayInTheDateField() throws Exception {
        Programs.run("", (app, wm) -> {
            Window w = wm.createWindow("w", wm.getForm(SampleForm.class.getName()));
            wm.add(w, 0, 0);
            // The date field starts in March 2024, so the chooser opens on that month.
            wm.displayTo(new Object[] {"03/10/2024"}, wm.getFldRef("day"));
            DateBox box = (DateBox)((Form)w.getCurrentForm()).getField("day");
            DateChooser chooser = box.getDateChooser();
            Programs.onEdt(() -> {
                // the Down key of the date field opens the chooser on the field's month
                TextBox text = Programs.find(box, TextBox.class);
                // The Down key's action is looked up and invoked directly, without a real key
                // press.
                Object name = text.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
                text.getActionMap().get(name).actionPerformed(new ActionEvent(text, 0, null));
            });
            assertTrue(chooser.isShowing());
            Programs.onEdt(() -> {
                JLabel day = null;
                // The chooser's second child is its center panel, and that panel's first child
                // holds the day cells.
                Container center = (Container)chooser.getComponent(1);
                for (Component c : ((Container)center.getComponent(0)).getComponents()) {
                    JLabel l = Programs.find(c, JLabel.class);
                    // Disabled labels with the text "15" are skipped, so only the enabled day 15
                    // is clicked.
                    if (l != null && l.isEnabled() && "15".equals(l.getText()))
                        day = l;
                }
                // The click goes to the cell that holds the label, with a click count of 1.
                day.getParent().dispatchEvent(new MouseEvent(day.getParent(), MouseEvent.MOUSE_CLICKED,
                                                             0, 0, 2, 2, 1, false));
            });
            // Choosing a day writes it to the field and closes the chooser.
            assertEquals(Date.getDate(2024, 3, 15).toString(), value(w, "day"));
            assertFalse(chooser.isShowing());
        });
    }

    @Test
    void textEditorOfAnInputEditsAMultiLineFieldAndGivesTheTextBack() throws Exception {
        // Keeps the text the editor opened with, for the check after the run.
        String[] opened = new String[1];
        Programs.run("", (app, wm) -> {
            Window w = wm.createWindow("w", wm.getForm(SampleForm.class.getName()));
            wm.add(w, 0, 0);
            // The input edits this Char(40), which starts as "first draft".
            Char notes = new Char(40);
            notes.set("first draft");
            JTextComponent field = (JTextComponent)((Form)w.getCurrentForm()).getField("notes");
            Thread user = new Thread(() -> {
                try {
                    // Alt+1 in the TEXT field runs the input's "Editor" action
                    Programs.awaitInput(wm);
                    // Alt+1 opens the editor, whose text area shows the field's current text.
                    Programs.press(field, KeyEvent.ALT_MASK, KeyEvent.VK_1);
                    java.awt.Window editor = Programs.waitForWindow(x -> x instanceof ClobEditor);
                    Programs.onEdt(() -> {
                        JTextArea area = Programs.find(editor, JTextArea.class);
                        opened[0] = area.getText();
                        area.setText("second draft");
                    });
                    // Replace All in the find dialog, which takes a click while the modal editor
                    // shows, replaces every match even with Backwards chosen
                    Programs.onEdt(() -> Programs.find(editor, JMenuBar.class).getMenu(2).getItem(1).doClick());
                    java.awt.Window search = Programs.waitForWindow(x -> x instanceof JDialog && "Search".equals(((JDialog)x).getTitle()));
                    Container fields = Programs.find(search, JTextField.class).getParent();
                    // Child 6 is the Backwards radio button; a Robot clicks it at its screen
                    // position, and the Robot waits for the event queue to go idle.
                    Point back = fields.getComponent(6).getLocationOnScreen();
                    Robot robot = new Robot();
                    robot.mouseMove(back.x + 5, back.y + 5);
                    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
                    robot.waitForIdle();
                    Programs.onEdt(() -> {
                        // Children 1 and 3 are the find and replace fields: each "d" becomes "D".
                        assertTrue(((JRadioButton)fields.getComponent(6)).isSelected());
                        ((JTextField)fields.getComponent(1)).setText("d");
                        ((JTextField)fields.getComponent(3)).setText("D");
                        for (Component b : ((Container)((JDialog)search).getContentPane().getComponent(0)).getComponents())
                            if ("Replace all".equals(((JButton)b).getText()))
                                ((JButton)b).doClick();
                        // The dialog is hidden by hand after the replace.
                        search.setVisible(false);
                    });
                    // closing the editor asks whether to keep the changes: Yes
                    EventQueue.invokeLater(() -> editor.dispatchEvent(new WindowEvent(editor, WindowEvent.WINDOW_CLOSING)));
                    java.awt.Window ask = Programs.waitForWindow(x -> Programs.find(x, JOptionPane.class) != null);
                    Programs.onEdt(() -> {
                        // The option pane's second child holds its buttons.
                        for (Component b : ((Container)Programs.find(ask, JOptionPane.class).getComponent(1)).getComponents())
                            if ("Yes".equals(((JButton)b).getText()))
                                ((JButton)b).doClick();
                    });
                    // Once the editor closes, the input is waiting again, and Esc accepts the
                    // field.
                    Programs.awaitInput(wm);
                    Programs.press(field, 0, KeyEvent.VK_ESCAPE);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            user.start();
            wm.createInput(true, new Object[] {notes}, wm.getFldRef("notes")).start();
            user.join();
            // Both "d"s in "second draft" were replaced, giving "seconD Draft".
            assertEquals("seconD Draft", value(w, "notes"));
            // The Char(40) is padded with spaces, so it is trimmed before comparing.
            assertEquals("seconD Draft", notes.toString().trim());
        });
        assertEquals("first draft", opened[0]);
    }

    @Test
    void copyScreenKeyCopiesTheFormAndEnableFieldsKeyOpensReadOnlyFields() throws Exception {
        try {
            // The two options turn on the copy-screen and enable-fields keys.
            Programs.run("-var laf.screencopy.enabled true -var laf.enablefields.enabled true", (app, wm) -> {
                Window w = wm.createWindow("w", wm.getForm(SampleForm.class.getName()));
                wm.add(w, 0, 0);
                wm.displayTo(new Object[] {"Smith"}, wm.getFldRef("name"));
                // Ctrl+Shift+C of the frame puts the form's text on the clipboard
                JRootPane root = ((JFrame)wm.getParentWindow()).getRootPane();
                KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK);
                // The copy key is bound on the frame's root pane for the whole window.
                Object name = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(copy);
                Programs.onEdt(() -> root.getActionMap().get(name).actionPerformed(new ActionEvent(root, 0, null)));
                String text = (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
                // name is a Char(10), so "Smith" is padded to 10 inside its brackets, and the
                // empty masked code shows only its "-".
                assertTrue(text.startsWith("Name:[Smith     ]\nCode:[  -  ]"), text);
                // Ctrl+Shift+E opens the display-only fields read-only until it is pressed again
                JTextComponent field = (JTextComponent)((Form)w.getCurrentForm()).getField("name");
                // The field starts disabled, as a display-only field would.
                field.setEnabled(false);
                boolean[] during = new boolean[2];
                Thread user = new Thread(() -> {
                    try {
                        Programs.awaitInput(wm);
                        // Records the field's state while the enable-fields action is waiting for
                        // input.
                        during[0] = field.isEnabled();
                        during[1] = field.isEditable();
                        Programs.press(field, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK, KeyEvent.VK_E);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
                user.start();
                // The action blocks on this thread until Ctrl+Shift+E is pressed again.
                wm.getEnableFieldsAction().actionPerformed(new ActionEvent(field, 0, null));
                user.join();
                // While open, the field was enabled but not editable.
                assertTrue(during[0] && !during[1]);
                // Pressing the key again made the field disabled, as it was before.
                assertFalse(field.isEnabled());
            });
        } finally {
            // Removes the UI defaults the options set, so later tests start without them.
            UIManager.put("screencopy.enabled", null);
            UIManager.put("enablefields.enabled", null);
        }
    }
}
