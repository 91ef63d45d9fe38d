package com.zaltefen.fc.ix.swing.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltefen.fc.ix.ui.KeyImpl;

import java.awt.event.KeyEvent;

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
            log.append("end " + (wm.getArrayIndex() + 1) + "/" + wm.getArrayCount());
        });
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
                log.append("chosen ").append(wm.getArrayIndex() + 1);
                da.stop();
            }, KeyImpl.getKey(KeyEvent.VK_F5));
            da.start();
        });
        d.ready().type(KeyEvent.VK_DOWN, KeyEvent.VK_ENTER, KeyEvent.VK_RIGHT, KeyEvent.VK_LEFT, KeyEvent.VK_F5).finish();
        assertEquals("chosen 3", log.toString());
    }
}
