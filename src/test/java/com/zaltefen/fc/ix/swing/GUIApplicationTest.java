/*
 * Starts GUI programs named "screentest" through AppFactory and Programs.run, and checks what they
 * see. This covers arguments, environment, system, file and -var settings, the exit code, and the
 * statuses StartProgram records. It also checks that each container factory puts the screen inside
 * a showing JFrame, and that number and date formats from -var options reach the lang types. The
 * SDI and MDI check runs main in child JVMs, one per factory. Tests that change global formats
 * restore them in finally.
 */
package com.zaltefen.fc.ix.swing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltefen.fc.ix.application.AppFactory;
import com.zaltefen.fc.ix.application.Application;
import com.zaltefen.fc.ix.lang.Date;
import com.zaltefen.fc.ix.lang.Decimal;
import com.zaltefen.fc.ix.lang.Money;
import com.zaltefen.fc.ix.lang.Str;
import com.zaltefen.fc.ix.swing.application.ContainerFactory;
import com.zaltefen.fc.ix.swing.ui.AbstractWindow;
import com.zaltefen.fc.ix.swing.ui.Desktop;
import com.zaltefen.fc.ix.swing.ui.container.MDIContainerFactory;
import com.zaltefen.fc.ix.swing.ui.container.SDIContainerFactory;
import com.zaltefen.fc.ix.swing.ui.container.TabContainerFactory;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class GUIApplicationTest {

    @Test
    void programStartsReadsItsSettingsRunsCommandsAndExits() throws Exception {
        // Set before execute, so StartProgram can read it into p.system.
        System.setProperty("screentest.sys", "from system");
        // execute runs StartProgram to its end and returns its exit code, 3 here; "-var shout hey
        // you" sets shout to "hey you", "-arguments one two" gives the arguments, and
        // StartProgram.last holds the instance for the checks.
        int code = AppFactory.execute("screentest", StartProgram.class.getName(),
                                      "-var shout hey you -arguments one two");
        StartProgram p = StartProgram.last;
        assertEquals(3, code);
        assertArrayEquals(new String[] {"one", "two"}, p.arguments);
        assertEquals(System.getenv("PATH"), p.path);
        assertEquals("from system", p.system);
        assertEquals("hello there", p.file);
        assertEquals("hey you", p.var);
        // These are the statuses StartProgram stored for its commands.
        assertArrayEquals(new int[] {0, 256, 32512, 0}, p.status);
        assertTrue(p.screenShowing);
        // dispose took the screen away and closed the frame
        Programs.onEdt(() -> {});
        Programs.onEdt(() -> {});
        assertFalse(p.frame.isDisplayable());
    }

    @Test
    void eachContainerFactoryOpensAFrameHoldingTheScreen() throws Exception {
        // null keeps the default container; each of the other factories installs its container
        // before the screen is displayed.
        ContainerFactory[] factories = {null, new SDIContainerFactory(), new MDIContainerFactory(),
                                        new TabContainerFactory()};
        for (ContainerFactory factory : factories) {
            Programs.run("-arguments x", (app, wm) -> {
                // The globals map is already present when the body runs.
                assertNotNull((Map)app.getValue(Application.GLOBALS_KEY));
                if (factory != null)
                    wm.setContainer(factory.createContainer());
                wm.displayAt(0, 0, "screen");
                Window frame = wm.getParentWindow();
                // Whatever the container, the parent window is a showing JFrame and the screen's
                // component lies inside it.
                assertTrue(frame instanceof JFrame && frame.isShowing());
                AbstractWindow screen = (AbstractWindow)wm.getScreen();
                assertTrue(screen.getComponent().isShowing());
                assertTrue(SwingUtilities.isDescendingFrom(screen.getComponent(), frame));
            });
        }
    }

    /**
     * The SDI and MDI containers show the whole screen (25 rows of 84 columns), also to a second
     * program started after the first has ended. The first container factory chosen is kept for
     * the JVM, so each factory runs in a JVM of its own: main below.
     */
    @Test
    void sdiAndMdiContainersShowTheWholeScreenToEachProgram() throws Exception {
        for (String factory : new String[] {"SDI", "MDI"}) {
            // Each factory runs in a new JVM on the same class path; a nonzero exit from main
            // fails the test with the factory name as message.
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), GUIApplicationTest.class.getName(),
                "com.zaltefen.fc.ix.swing.ui.container." + factory + "ContainerFactory").inheritIO().start();
            assertEquals(0, p.waitFor(), factory);
        }
    }

    /**
     * Runs two programs back to back with args[0] as container.factory.class, each checking that
     * the desktop has the size of a 25-by-84 Desktop; exit 0 means both passed, and any failure
     * prints its trace and exits 1.
     */
    public static void main(String[] args) {
        try {
            for (int i = 0; i < 2; i++) {
                Programs.run("-var container.factory.class " + args[0], (app, wm) -> {
                    wm.displayAt(0, 0, "screen");
                    Desktop whole = new Desktop(25, 84);
                    whole.initialize();
                    assertEquals(whole.getSize(), wm.getDesktop().getSize());
                    assertTrue(wm.getDesktop().isShowing());
                });
            }
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    @Test
    void numberAndDateFormatsOfThePropertiesReachTheTypes() throws Exception {
        // The program's properties overwrite these global separators, currencies and date format,
        // so they are saved here and restored in finally.
        char thousands = Decimal.getThousandSeparator(), decimal = Decimal.getDecimalSeparator();
        String lead = Money.getLeadingCurrency(), trail = Money.getTrailingCurrency();
        String dates = Date.getDateFormat();
        try {
            Programs.run("-var application.numberformat EUR:.:,: -var application.dateformat dd.mm.yyyy",
                         (app, wm) -> {
                // With "." for thousands and "," for decimals, 1234.5 under #,###.## becomes
                // 1.234,50.
                assertEquals("1.234,50", Str.format(new BigDecimal("1234.5"), "#,###.##"));
                // The leading currency EUR and the decimal comma appear in the Money string.
                assertEquals("EUR1234,50", Money.valueOf(1234.5).toString().trim());
                // Year 2024, month 3 and day 5 print as 05.03.2024 under dd.mm.yyyy.
                assertEquals("05.03.2024", Date.getDate(2024, 3, 5).toString());
            });
        } finally {
            Decimal.setThousandSeparator(thousands);
            Decimal.setDecimalSeparator(decimal);
            Money.setLeadingCurrency(lead);
            Money.setTrailingCurrency(trail);
            Date.setDateFormat(dates);
        }
    }
}
