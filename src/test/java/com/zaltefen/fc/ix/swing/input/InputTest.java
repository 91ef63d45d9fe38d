/*
 * Checks the field input statement on TestForm: how typed text reaches program variables, the
 * order of before/after events, the checks made on accept, and the interrupt key. displayForm is
 * the shared helper the tests in this package call on the program thread before building a
 * statement from the form's fields. logField builds listeners that write bf-/af- entries, so one
 * expected string fixes both the order of events and their count.
 */
package com.zaltefen.fc.ix.swing.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltefen.fc.ix.input.FieldInput;
import com.zaltefen.fc.ix.input.event.FieldAdapter;
import com.zaltefen.fc.ix.input.event.InputAdapter;
import com.zaltefen.fc.ix.input.event.InputEvent;
import com.zaltefen.fc.ix.lang.Char;
import com.zaltefen.fc.ix.lang.Ref;
import com.zaltefen.fc.ix.swing.application.WindowManager;
import com.zaltefen.fc.ix.swing.ui.AbstractWindow;
import com.zaltefen.fc.ix.swing.ui.TextBox;
import com.zaltefen.fc.ix.ui.Field;
import com.zaltefen.fc.ix.ui.KeyImpl;
import com.zaltefen.fc.ix.ui.Window;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.util.EventObject;

import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

class InputTest {

    /** DISPLAY FORM TestForm. */
    static TestForm displayForm(WindowManager wm) {
        // The form is opened from its class name; the cast below relies on TestForm then being the
        // current form of the current window.
        wm.getScreen().add(TestForm.class.getName(), Window.FORM_CONSTRAINT);
        return (TestForm)wm.getCurrentWindow().getCurrentForm();
    }

    static FieldAdapter logField(StringBuilder log, String name) {
        return new FieldAdapter() {
            public void beforeField(EventObject e) {
                log.append("bf-").append(name).append(';');
            }

            public void afterField(EventObject e) {
                log.append("af-").append(name).append(';');
            }
        };
    }

    @Test
    void inputFillsVariablesThroughFieldsAndChecksOnAccept() throws Throwable {
        StringBuilder log = new StringBuilder();
        Char name = new Char(8).set("bob");
        TestForm.Row row = new TestForm.Row();
        KeyDriver d = new KeyDriver(wm -> {
            TestForm form = displayForm(wm);
            ((TextBox)form.getField("f2")).setType(Integer.valueOf(0));
            ((TextBox)form.getField("f3")).setRequired(true);
            Field f1 = wm.getFldRef("f1"), f2 = wm.getFldRef("f2"), f3 = wm.getFldRef("f3");
            // f1 takes name, and f2 and f3 take row's two members n and s, as the asserts at the
            // end show.
            com.zaltefen.fc.ix.input.Input in = wm.createInput(true, new Object[] { name, row }, f1, f2, f3);
            in.addInputListener(new InputAdapter() {
                public void beforeInput(InputEvent e) {
                    log.append("bi;");
                }

                public void afterInput(InputEvent e) {
                    log.append("ai;");
                }
            });
            in.addFieldListener(logField(log, "f1"), f1);
            // The two listeners on f2 run in the order added, so af-f2=42 precedes af-f2, and
            // getFieldValue already holds the accepted number.
            in.addFieldListener(new FieldAdapter() {
                public void afterField(EventObject e) {
                    log.append("af-f2=").append(wm.getFieldValue(f2)).append(';');
                }
            }, f2);
            in.addFieldListener(logField(log, "f2"), f2);
            in.addFieldListener(logField(log, "f3"), f3);
            // At F5 only f2 has been changed, giving "truefalse". Moving with nextField logs bf-
            // for the field reached but no af- for the field left, as the expected string shows.
            in.addKeyAction(e -> {
                log.append("f5 touched ").append(wm.isFieldModified(f2)).append(wm.isFieldModified(f3)).append(';');
                in.nextField(FieldInput.PREVIOUS_FIELD);
            }, KeyImpl.getKey(KeyEvent.VK_F5));
            in.addKeyAction(e -> in.nextField(FieldInput.NEXT_FIELD), KeyImpl.getKey(KeyEvent.VK_F6));
            in.start();
        });
        // A bad number keeps the cursor at the start of f2; accept with the required f3 untouched
        // stays in the input
        d.ready().type(KeyEvent.VK_TAB, "x", KeyEvent.VK_TAB, KeyEvent.VK_DELETE, "42", KeyEvent.VK_TAB,
                KeyEvent.VK_F5, KeyEvent.VK_F6, KeyEvent.VK_ESCAPE, "ok", KeyEvent.VK_ESCAPE);
        d.finish();
        assertEquals("bi;bf-f1;af-f1;bf-f2;af-f2=42;af-f2;bf-f3;f5 touched truefalse;bf-f2;bf-f3;af-f3;af-f3;ai;", log.toString());
        // trim drops any padding of the eight-character Char; bob is kept because f1 was passed
        // with Tab, not edited.
        assertEquals("bob", name.toString().trim());
        assertEquals(42, row.n);
        assertEquals("ok", row.s);
    }

    @Test
    void acceptChecksIncludeAndNotNullAndInterruptEndsInput() throws Throwable {
        StringBuilder log = new StringBuilder();
        Char name = new Char(8);
        TestForm.Row row = new TestForm.Row();
        KeyDriver d = new KeyDriver(wm -> {
            TestForm form = displayForm(wm);
            ((TextBox)form.getField("f1")).include("a", "m");
            ((TextBox)form.getField("f2")).setNotNull(true);
            // Each failed check shows a message through this manager, so the two "error;" entries
            // count them: z outside a..m on f1, and the empty NOT NULL f2 on accept.
            wm.setErrorManager(new AbstractWindow.MessageManager() {
                public void display(String s, Color textColor, Color bkColor, Font font) {
                    log.append("error;");
                }

                public void clear() {
                }
            });
            // With interrupts deferred, Ctrl-C ends this input, runs afterInput and sets the
            // interrupt flag, and start returns to the program.
            wm.setDeferInterrupt(true);
            com.zaltefen.fc.ix.input.Input in = wm.createInput(false, new Object[] { name, Ref.create(row, "s") },
                    wm.getFldRef("f1"), wm.getFldRef("f2"));
            in.addInputListener(new InputAdapter() {
                public void afterInput(InputEvent e) {
                    log.append("ai;");
                }
            });
            in.start();
            log.append("interrupted ").append(wm.isInterruptFlag()).append(' ').append(name.toString().trim()).append(';');
            wm.setDeferInterrupt(false);
            // With deferral off, this input's Ctrl-C ends the whole program, so the next line
            // never runs and the exit code is expected to be 0.
            wm.createInput(false, new Object[] { name }, wm.getFldRef("f1")).start();
            log.append("not reached;");
        });
        // "z" is out of the included range; the empty NOT NULL f2 fails on accept
        d.ready().type("z", KeyEvent.VK_TAB, KeyEvent.VK_DELETE, "b", KeyEvent.VK_TAB, KeyEvent.VK_ESCAPE,
                KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK));
        // Without DEFER INTERRUPT the interrupt key ends the program
        d.type(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK)).finish();
        assertEquals("error;error;ai;interrupted true b;", log.toString());
        assertEquals(0, d.app.getExitCode());
    }

    @Test
    void inputKeepsItsVariablesWhenTheFormChanges() throws Throwable {
        Char name = new Char(8).set("bob");
        KeyDriver d = new KeyDriver(wm -> {
            displayForm(wm);
            com.zaltefen.fc.ix.input.Input in = wm.createInput(true, new Object[] { name }, wm.getFldRef("f1"));
            in.addKeyAction(e -> {
                // Showing the form again gives new fields, so nextField gets a fresh reference to
                // f1. The input still writes into name, and the typed "by" lands after "bob".
                displayForm(wm);
                in.nextField(wm.getFldRef("f1"));
            }, KeyImpl.getKey(KeyEvent.VK_F5));
            in.start();
        });
        d.ready().type(KeyEvent.VK_F5, KeyEvent.VK_END, "by", KeyEvent.VK_ESCAPE).finish();
        assertEquals("bobby", name.toString().trim());
    }
}
