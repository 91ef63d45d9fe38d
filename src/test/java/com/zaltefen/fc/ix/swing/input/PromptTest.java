/*
 * Runs a text prompt and then a one-character prompt and checks what each returns. The first ends
 * on Enter, and its F5 action runs without adding to the text, giving abc. The second, created
 * with true, returns after the single key y with no Enter.
 */
package com.zaltefen.fc.ix.swing.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltefen.fc.ix.ui.KeyImpl;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

class PromptTest {

    @Test
    void promptGivesTypedTextAndOneCharacterForChar() throws Throwable {
        StringBuilder log = new StringBuilder();
        KeyDriver d = new KeyDriver(wm -> {
            wm.message("Prompting");
            Prompt p = new Prompt(wm, "Name: ", false);
            p.addKeyAction(e -> log.append("f5;"), KeyImpl.getKey(KeyEvent.VK_F5));
            p.start();
            log.append(p.getPrompt()).append(';');
            com.zaltefen.fc.ix.input.Prompt c = wm.createPrompt("Sure? ", true);
            c.start();
            log.append(c.getPrompt()).append(';');
        });
        d.ready().type("ab", KeyEvent.VK_F5, "c", KeyEvent.VK_ENTER, "y");
        d.finish();
        assertEquals("f5;abc;y;", log.toString());
    }
}
