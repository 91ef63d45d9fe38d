/*
 * Runs a four-command menu and checks that commands fire both by their keys and by arrow
 * selection, and that a hidden option is unavailable to both. beforeInput hides Find before any
 * key is read; Show brings it back and moves to it with nextOption. Exit reads the menu's message
 * line, which holds the selected command's description, then stops the menu so start returns.
 */
package com.zaltefen.fc.ix.swing.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltefen.fc.ix.input.Menu;
import com.zaltefen.fc.ix.input.event.InputAdapter;
import com.zaltefen.fc.ix.input.event.InputEvent;
import com.zaltefen.fc.ix.swing.input.event.CommandAdapter;
import com.zaltefen.fc.ix.ui.KeyImpl;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

class MenuTest {

    @Test
    void menuRunsCommandsByKeyAndByArrows() throws Throwable {
        StringBuilder log = new StringBuilder();
        KeyDriver d = new KeyDriver(wm -> {
            Menu m = wm.createMenu("Main");
            m.addInputListener(new InputAdapter() {
                public void beforeInput(InputEvent e) {
                    log.append("before;");
                    m.hideOption("Find");
                }
            });
            m.addCommandListener(new CommandAdapter("Add", "Adds a row", 1), e -> log.append("add;"), KeyImpl.getKey(KeyEvent.VK_A));
            m.addCommandListener(new CommandAdapter("Find", "Finds rows", 2), e -> log.append("find;"), KeyImpl.getKey(KeyEvent.VK_F));
            m.addCommandListener(new CommandAdapter("Show", "Shows Find", 3), e -> {
                log.append("show;");
                m.showOption("Find");
                m.nextOption("Find");
            }, KeyImpl.getKey(KeyEvent.VK_S));
            m.addCommandListener(new CommandAdapter("Exit", "Leaves", 4), e -> {
                log.append("exit ").append(((com.zaltefen.fc.ix.swing.input.Menu)m).message.getText()).append(';');
                m.stop();
            }, KeyImpl.getKey(KeyEvent.VK_E), KeyImpl.getKey(KeyEvent.VK_Q));
            m.start();
        });
        // A hidden option's key does nothing; the arrows skip it until it is shown again
        d.ready().type("f", KeyEvent.VK_RIGHT, KeyEvent.VK_ENTER, KeyEvent.VK_ENTER,
                KeyEvent.VK_LEFT, KeyEvent.VK_ENTER, "q");
        // By here f was ignored, Right passed the hidden Find to reach Show, and the first Enter
        // ran Show, leaving Find selected for the second Enter. Left then reached Add, and q,
        // Exit's second key, ended the menu.
        d.finish();
        assertEquals("before;show;find;add;exit Leaves;", log.toString());
    }
}
