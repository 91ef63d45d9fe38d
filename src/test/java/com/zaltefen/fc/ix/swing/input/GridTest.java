/*
 * Drives the screen-array statements over the form's JTable grid. It covers an input array that
 * fills, deletes and inserts rows, a display array whose key action reads the current row, and a
 * check that scrolling leaves the screen matching a fresh paint. Each case runs the statement on
 * the program thread through KeyDriver while the keys come from the calling thread. The rows are
 * TestForm.Row records that the grid shows and writes back.
 */
package com.zaltefen.fc.ix.swing.input;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltefen.fc.ix.swing.Programs;
import com.zaltefen.fc.ix.ui.KeyImpl;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.JTable;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

class GridTest {

    @Test
    void gridInputArrayTypesInsertsAndDeletesRows() throws Throwable {
        TestForm.Row[] rows = ArrayTest.rows(4);
        StringBuilder log = new StringBuilder();
        KeyDriver d = new KeyDriver(wm -> {
            InputTest.displayForm(wm);
            GridInputArray ia = new GridInputArray(wm, rows, wm.getFldRef("grid"), false);
            ia.start();
            // getArrayIndex counts from 0, so "end 2/3" means the cursor finished on the second of
            // three rows in use.
            log.append("end " + (wm.getArrayIndex() + 1) + "/" + wm.getArrayCount());
        });
        // After 1a, 2b and 3c are typed and Up moves back a row, F2 and F1 between them leave
        // three rows with the second to refill. z goes into its second column and, after
        // Shift-Tab, 9 into its first.
        d.ready().type("1", KeyEvent.VK_TAB, "a", KeyEvent.VK_TAB, "2", KeyEvent.VK_TAB, "b", KeyEvent.VK_TAB,
                "3", KeyEvent.VK_TAB, "c", KeyEvent.VK_UP, KeyEvent.VK_F2, KeyEvent.VK_F1, "z",
                KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK), "9", KeyEvent.VK_ESCAPE).finish();
        assertEquals("end 2/3", log.toString());
        assertEquals("1a 9z 3c ", ArrayTest.dump(rows, 3));
    }

    @Test
    void gridDisplayArrayGivesTheChosenRow() throws Throwable {
        TestForm.Row[] rows = ArrayTest.rows(5);
        for (int i = 0; i < 4; i++)
            rows[i].n = i + 1;
        StringBuilder log = new StringBuilder();
        KeyDriver d = new KeyDriver(wm -> {
            InputTest.displayForm(wm);
            wm.setArrayCount(4);
            GridDisplayArray da = new GridDisplayArray(wm, rows, wm.getFldRef("grid"));
            da.addKeyAction(e -> {
                // Index 2 is reported as "chosen 3"; stop makes start return so the program can
                // end.
                log.append("chosen ").append(wm.getArrayIndex() + 1);
                da.stop();
            }, KeyImpl.getKey(KeyEvent.VK_F5));
            da.start();
        });
        d.ready().type(KeyEvent.VK_DOWN, KeyEvent.VK_ENTER, KeyEvent.VK_RIGHT, KeyEvent.VK_LEFT, KeyEvent.VK_F5).finish();
        assertEquals("chosen 3", log.toString());
    }

    /**
     * After quick Up and Down presses, each grid on the screen is what a repaint of it draws: the
     * rows the program holds. A wide screen lets the form show the grid.
     */
    @Test
    void gridArraysShowTheProgramsRowsAfterScrolling() throws Throwable {
        TestForm.Row[] rows = ArrayTest.rows(30);
        for (int i = 0; i < 30; i++) {
            rows[i].n = i + 1;
            rows[i].s = "row" + (i + 1);
        }
        // Set before any KeyDriver of this case is built and cleared in finally, so later cases
        // keep the default width.
        System.setProperty("application.desktop.columns", "160");
        try {
            for (boolean input : new boolean[] {false, true}) {
                KeyDriver d = new KeyDriver(wm -> {
                    InputTest.displayForm(wm);
                    wm.setArrayCount(30);
                    (input ? new GridInputArray(wm, rows, wm.getFldRef("grid"), true)
                           : new GridDisplayArray(wm, rows, wm.getFldRef("grid"))).start();
                });
                JTable table = Programs.find(d.ready().wm.getDesktop(), JTable.class);
                // The grid sits in a JScrollPane, so its parent is the viewport: the capture
                // covers just the visible rows, in screen coordinates.
                Rectangle r = new Rectangle(table.getParent().getLocationOnScreen(), table.getParent().getSize());
                Robot robot = new Robot();
                // Under Xvfb the new window's first paint now and then does not come: one key and a
                // paint first, as the scrolling below is what is checked
                Programs.press(table, 0, KeyEvent.VK_UP);
                d.ready();
                Programs.onEdt(() -> table.paintImmediately(table.getVisibleRect()));
                for (int i = 0; i < 30; i++) {
                    // Each round makes i % 4 + 1 presses, down for four rounds and then up for
                    // four. Rounds 0 to 3 move 1+2+3+4 = 10 rows down and rounds 4 to 7 move 10
                    // back up, so the view scrolls both ways over the 30 rows.
                    for (int k = 0; k <= i % 4; k++)
                        Programs.press(table, 0, i % 8 < 4 ? KeyEvent.VK_DOWN : KeyEvent.VK_UP);
                    d.ready();
                    // The capture may read the screen over another connection to the X server:
                    // sync lets the server draw what the program sent it first
                    Toolkit.getDefaultToolkit().sync();
                    // This first capture is what the scrolling drew. The second, taken after a
                    // repaint of the visible rect, is what the rows should look like, so equal
                    // pixel arrays mean no stale row was left on screen.
                    int[] shown = robot.createScreenCapture(r).getRGB(0, 0, r.width, r.height, null, 0, r.width);
                    Programs.onEdt(() -> table.paintImmediately(table.getVisibleRect()));
                    Toolkit.getDefaultToolkit().sync();
                    assertArrayEquals(robot.createScreenCapture(r).getRGB(0, 0, r.width, r.height, null, 0, r.width),
                            shown, (input ? "input" : "display") + " array, check " + i);
                }
                // Escape ends the statement so that finish can join the program thread before the
                // other kind of array starts.
                d.type(KeyEvent.VK_ESCAPE).finish();
            }
        } finally {
            System.clearProperty("application.desktop.columns");
        }
    }
}
