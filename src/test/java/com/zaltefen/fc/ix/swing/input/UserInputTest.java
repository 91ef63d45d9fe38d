/*
 * Checks the bare key-driven input statement and the event processor under the input statements.
 * The first case types keys into a UserInput on the program thread. The second runs an
 * EventProcessor directly on its own thread to see how it reacts to a thread interrupt.
 */
package com.zaltefen.fc.ix.swing.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltefen.fc.ix.input.event.InputAdapter;
import com.zaltefen.fc.ix.input.event.InputEvent;
import com.zaltefen.fc.ix.ui.KeyImpl;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

class UserInputTest {

    @Test
    void userInputRunsKeyActionsUntilTheAcceptKey() throws Throwable {
        StringBuilder log = new StringBuilder();
        KeyDriver d = new KeyDriver(wm -> {
            TestForm form = InputTest.displayForm(wm);
            // The window's first activation may come after beforeInput; the input then puts the
            // focus back where this hook says.
            UserInput in = new UserInput(wm) {
                protected void restoreApplicationFocus() {
                    form.getField("f1").requestFocus();
                }
            };
            // a key added while the input runs works at once
            in.addKeyAction(e -> {
                log.append("f5;");
                // This action takes effect during the run; the second F5 adds it again, yet F6
                // still logs only once.
                in.addKeyAction(f6 -> log.append("f6;"), KeyImpl.getKey(KeyEvent.VK_F6));
            }, KeyImpl.getKey(KeyEvent.VK_F5));
            in.addInputListener(new InputAdapter() {
                public void beforeInput(InputEvent e) {
                    log.append("before;");
                    form.getField("f1").requestFocus();
                }

                public void afterInput(InputEvent e) {
                    log.append("after;");
                }
            });
            in.start();
        });
        // x has no key action and logs nothing; Escape ends the input and runs afterInput.
        d.ready().type(KeyEvent.VK_F5, "x", KeyEvent.VK_F5, KeyEvent.VK_F6, KeyEvent.VK_ESCAPE).finish();
        assertEquals("before;f5;f5;f6;after;", log.toString());
    }

    @Test
    void anInterruptedProcessorStopsAndKeepsTheInterrupt() throws Exception {
        EventProcessor p = new EventProcessor();
        boolean[] interrupted = new boolean[1];
        Thread t = new Thread(() -> {
            p.start();
            interrupted[0] = Thread.currentThread().isInterrupted();
        });
        t.start();
        // The sleep gives start time to begin waiting before the interrupt arrives.
        Thread.sleep(200);
        t.interrupt();
        t.join(5000);
        // stop after join ends the processor in case the thread still runs. The asserts require
        // that start returned on the interrupt and left the thread's interrupted flag set.
        p.stop();
        assertFalse(t.isAlive());
        assertTrue(interrupted[0]);
    }
}
