/*
 * Drives an input array and a display array over TestForm's screen array "sa" with keys sent by
 * KeyDriver, then checks what the array callbacks saw and the rows left behind. The first test
 * logs every row, insert and delete callback with the 1-based index, screen line and count. Its
 * listener refuses an insert when the count is already 5 and a delete of a row whose n is 1. The
 * second test fills four of five rows, moves through them, and uses an F5 action to log the chosen
 * row and the top screen line before stopping.
 */
package com.zaltefen.fc.ix.swing.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltefen.fc.ix.input.event.InputArrayAdapter;
import com.zaltefen.fc.ix.input.event.InputArrayEvent;
import com.zaltefen.fc.ix.swing.ui.FieldGroup;
import com.zaltefen.fc.ix.swing.ui.TextBox;
import com.zaltefen.fc.ix.ui.KeyImpl;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

class ArrayTest {

    /**
     * Each row is a fresh TestForm.Row, so the tests never share row state.
     */
    static TestForm.Row[] rows(int count) {
        TestForm.Row[] rows = new TestForm.Row[count];
        for (int i = 0; i < count; i++)
            rows[i] = new TestForm.Row();
        return rows;
    }

    /**
     * Writes n then s for the first count rows, each followed by a space, for example "1a 2b ".
     */
    static String dump(TestForm.Row[] rows, int count) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < count; i++)
            b.append(rows[i].n).append(rows[i].s).append(' ');
        return b.toString();
    }

    @Test
    void inputArrayTypesInsertsDeletesAndScrollsRows() throws Throwable {
        StringBuilder log = new StringBuilder();
        TestForm.Row[] rows = rows(5);
        KeyDriver d = new KeyDriver(wm -> {
            InputTest.displayForm(wm);
            InputArray ia = new InputArray(wm, rows, wm.getArrRef("sa"), false);
            ia.addInputListener(new InputArrayAdapter() {
                String at(String what) {
                    // Index and line are 0-based, so 1 is added to each: the first row on the
                    // first line logs "1/1".
                    return what + (wm.getArrayIndex() + 1) + "/" + (wm.getArrayLine() + 1) + "/" + wm.getArrayCount() + ";";
                }
                public void beforeRow(InputArrayEvent e) { log.append(at("br")); }
                public void afterRow(InputArrayEvent e) { log.append(at("ar")); }
                public void beforeInsert(InputArrayEvent e) {
                    log.append(at("bi"));
                    // Only five rows exist, so an insert that would make a fifth row is refused,
                    // as "bi3/2/5;ar3/2/4" shows with no "ai" and a count of 4.
                    if (wm.getArrayCount() == 5)
                        ia.cancelInsert();
                }
                public void afterInsert(InputArrayEvent e) { log.append(at("ai")); }
                public void beforeDelete(InputArrayEvent e) {
                    log.append(at("bd"));
                    // A row whose n is 1 cannot be deleted: "bd1/1/4" is followed by "ar1/1/4"
                    // with the count still 4.
                    if (rows[wm.getArrayIndex()].n == 1)
                        ia.cancelDelete();
                }
                public void afterDelete(InputArrayEvent e) { log.append(at("ad")); }
            });
            ia.start();
            log.append("end " + (wm.getArrayIndex() + 1) + "/" + (wm.getArrayLine() + 1) + "/" + wm.getArrayCount());
        });
        // Four rows are filled; on row 4 the line stays 3, so the screen has scrolled. Up then F2
        // deletes row 3, F1 inserts a row there that gets "z" and then "9", a second F1 is
        // refused, and F2 on row 1 is refused too.
        d.ready().type("1", KeyEvent.VK_TAB, "a", KeyEvent.VK_TAB, "2", KeyEvent.VK_TAB, "b", KeyEvent.VK_TAB,
                "3", KeyEvent.VK_TAB, "c", KeyEvent.VK_TAB, "4", KeyEvent.VK_TAB, "d",
                KeyEvent.VK_UP, KeyEvent.VK_F2, KeyEvent.VK_F1, "z", KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_DOWN_MASK), "9", KeyEvent.VK_F1,
                KeyEvent.VK_UP, KeyEvent.VK_UP, KeyEvent.VK_F2, KeyEvent.VK_ESCAPE);
        d.finish();
        assertEquals("br1/1/0;bi1/1/1;ai1/1/1;ar1/1/1;br2/2/1;bi2/2/2;ai2/2/2;ar2/2/2;br3/3/2;bi3/3/3;ai3/3/3;ar3/3/3;"
                + "br4/3/3;bi4/3/4;ai4/3/4;ar4/3/4;br3/2/4;bd3/2/4;ad3/2/3;ar3/2/3;br3/2/3;ar3/2/3;bi3/2/4;ai3/2/4;ar3/2/4;"
                + "bi3/2/5;ar3/2/4;br2/1/4;ar2/1/4;br1/1/4;bd1/1/4;ar1/1/4;end 1/1/4", log.toString());
        // After the delete and the insert, the rows read 1a 2b 9z 4d.
        assertEquals("1a 2b 9z 4d ", dump(rows, 4));
    }

    @Test
    void displayArrayMovesThroughTheRowsAndGivesTheChosenOne() throws Throwable {
        StringBuilder log = new StringBuilder();
        TestForm.Row[] rows = rows(5);
        for (int i = 0; i < 4; i++) {
            rows[i].n = i + 1;
            rows[i].s = "abcd".substring(i, i + 1);
        }
        KeyDriver d = new KeyDriver(wm -> {
            TestForm form = InputTest.displayForm(wm);
            // Only four of the five rows count, so the array shows 1a to 4d.
            wm.setArrayCount(4);
            com.zaltefen.fc.ix.input.DisplayArray da = wm.createDisplayArray(rows, wm.getArrRef("sa"));
            // F5 logs the 1-based row and line and the top c2 text, then stops the array.
            da.addKeyAction(e -> {
                log.append("chosen ").append(wm.getArrayIndex() + 1).append('/').append(wm.getArrayLine() + 1)
                        .append(" top ").append(((TextBox)((FieldGroup)form.getField("c2")).get(0)).getText());
                da.stop();
            }, KeyImpl.getKey(KeyEvent.VK_F5));
            da.start();
        });
        d.ready().type(KeyEvent.VK_DOWN, KeyEvent.VK_ENTER, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_F5).finish();
        assertEquals("chosen 3/2 top b", log.toString());
    }
}
