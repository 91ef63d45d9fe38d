/*
 * Runs a query-by-example construct over the fields f1 to f3 four times and checks the WHERE text
 * that each set of typed conditions yields. Each construct blocks in start until the Escape that
 * ends one type call, and its query is stored in order. The four type calls therefore map one to
 * one onto the four expected strings.
 */
package com.zaltefen.fc.ix.swing.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltefen.fc.ix.lang.Time;
import com.zaltefen.fc.ix.swing.ui.TextBox;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConstructTest {

    @Test
    void constructBuildsTheWhereTextFromTheTypedConditions() throws Throwable {
        List queries = new ArrayList();
        KeyDriver d = new KeyDriver(wm -> {
            TestForm form = InputTest.displayForm(wm);
            ((TextBox)form.getField("f2")).setType(Integer.valueOf(0));
            ((TextBox)form.getField("f3")).setType(new Time());
            // One round per type call below; the loop ends after the fourth Escape, and with it
            // the program.
            for (int i = 0; i < 4; i++) {
                com.zaltefen.fc.ix.input.Construct c = wm.createConstruct(new String[] { "name", "num", "tm" },
                        wm.getFldRef("f1"), wm.getFldRef("f2"), wm.getFldRef("f3"));
                c.start();
                queries.add(c.getQuery());
            }
        });
        d.ready().type("=", KeyEvent.VK_TAB, "!=3", KeyEvent.VK_TAB, "10:00..11:00", KeyEvent.VK_ESCAPE);
        d.ready().type("a?c", KeyEvent.VK_TAB, "1:9", KeyEvent.VK_TAB, ">12:30:00", KeyEvent.VK_ESCAPE);
        // A TIME value is not an a:b range
        d.ready().type("x|y", KeyEvent.VK_TAB, "<=7", KeyEvent.VK_TAB, "12:30:00", KeyEvent.VK_ESCAPE);
        // Escape with no condition typed gives the always-true " 1=1".
        d.ready().type(KeyEvent.VK_ESCAPE).finish();
        assertEquals(List.of(
                "name is null  and num<>3 and tm between '10:00' and '11:00'",
                "name  matches 'a?c' and num between 1 and 9 and tm>'12:30:00'",
                "name in ('x', 'y') and num<=7 and tm='12:30:00'",
                " 1=1"), queries);
    }
}
