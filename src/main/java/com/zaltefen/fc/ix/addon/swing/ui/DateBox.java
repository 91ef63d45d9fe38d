/*
 * Pairs a text box with a pop-up DateChooser and swaps the text box's key bindings depending on
 * whether that chooser is shown. The constructor registers every navigation action in the text
 * box's ActionMap once, but binds only Down in its InputMap. togglePopup adds the Enter, Escape,
 * arrow and Ctrl+arrow bindings when the chooser becomes visible and takes them away again when it
 * closes, as hidePopup also does. On opening, the chooser is seeded from the text parsed as
 * MM/dd/yyyy, falling back to the current date, and the anonymous actions only forward to the
 * chooser or to the pop-up methods.
 */
package com.zaltefen.fc.ix.addon.swing.ui;

import com.zaltefen.fc.ix.swing.utils.GUIUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.KeyStroke;

public class DateBox extends PopupBox {

    private DateChooser dateChooser = new DateChooser();
    /**
     * Down opens the chooser here, and with the same key code and no modifiers it is also
     * ksNextWeek, so the two bindings are never active together; the show and hide paths each
     * remove one before putting the other.
     */
    private static KeyStroke ksShowDateChooser = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
    private static KeyStroke ksHideDateChooser = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    private static KeyStroke ksSelectDate = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
    private static KeyStroke ksPreviousDay = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0);
    private static KeyStroke ksPreviousWeek = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
    private static KeyStroke ksPreviousMonth = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.CTRL_MASK);
    private static KeyStroke ksNextDay = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0);
    private static KeyStroke ksNextWeek = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
    private static KeyStroke ksNextMonth = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_MASK);
    private InputMap im = null;
    private ActionMap am = null;
    /**
     * Static, so one formatter is shared by every DateBox. SimpleDateFormat is lenient by default,
     * so text such as 13/01/2020 parses as January 2021 instead of failing.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

    /** Creates a new instance of DateBox */
    public DateBox() {
        super();
        //register keystrokes
        im = textBox.getInputMap();
        am = textBox.getActionMap();
        am.put("show-date-chooser-action", aaShowDateChooser);
        am.put("hide-date-chooser-action", aaHideDateChooser);
        am.put("select-date-action", aaSelectDate);
        am.put("next-day-action", aaNextDay);
        am.put("next-week-action", aaNextWeek);
        am.put("next-month-action", aaNextMonth);
        am.put("previous-day-action", aaPreviousDay);
        am.put("previous-week-action", aaPreviousWeek);
        am.put("previous-month-action", aaPreviousMonth);
        im.put(ksShowDateChooser, "show-date-chooser-action");
    }

    /**
     * Gets the dateChooser 
     * @return the dateChooser component
     */
    public DateChooser getDateChooser() {
        return dateChooser;
    }

    /**
     * @see com.zaltefen.fc.ix.addon.swing.ui.ActionBox#createClone
     * @return a clone of the dateBox
     */
    @Override
    protected ActionBox createClone() {
        // Returns a fresh box; nothing from this instance, such as its text or chosen date, is
        // passed to it.
        return new DateBox();
    }

    /**
     * @see com.zaltefen.fc.ix.addon.swing.ui.PopupBox#getPopup
     * @return the dateChooser component
     */
    @Override
    protected Popup getPopup() {
        return dateChooser;
    }

    /**
     * @see com.zaltefen.fc.ix.addon.swing.ui.ActionBox#getActionIcon
     * @return the calendar icon
     */
    @Override
    protected ImageIcon getActionIcon() {
        // The icon is read from the classpath again on each call.
        return GUIUtilities.createImageIcon(getClass().getResourceAsStream("/com/zaltefen/fc/ix/swing/ui/resources/DateBoxIcon.gif"));
    }

    /**
     * Notifies the dateBox to hide its dateChooser component
     * Deregister/Register keystrokes
     */
    @Override
    protected void hidePopup() {
        super.hidePopup();
        // InputMap.remove only clears this map, so any parent bindings for these keys, such as the
        // text field's caret movement on Left and Right, take effect again once the chooser is
        // closed.
        im.remove(ksSelectDate);
        im.remove(ksHideDateChooser);
        im.remove(ksNextDay);
        im.remove(ksNextWeek);
        im.remove(ksNextMonth);
        im.remove(ksPreviousDay);
        im.remove(ksPreviousWeek);
        im.remove(ksPreviousMonth);
        im.put(ksShowDateChooser, "show-date-chooser-action");
    }

    /**
     * Notifies the dateBox to show (or hide) its dateChooser component
     * Deregister/Register keystrokes
     */
    @Override
    protected void togglePopup() {
        super.togglePopup();
        // Checked after super.togglePopup, so this sees the new state: visible means the chooser
        // has just been opened.
        if (dateChooser.isVisible()) {
            String date = textBox.getText().trim();
            try {
                // Empty or unparseable text throws ParseException, and the chooser then starts at
                // today.
                dateChooser.setDate(sdf.parse(date));
            } catch (ParseException pe) {
                dateChooser.setDate(new Date());
            }
            // Removing before putting matters: the two keystrokes are equal, so removing
            // ksShowDateChooser after the put below would leave Down unbound while the chooser is
            // open.
            im.remove(ksShowDateChooser);
            im.put(ksSelectDate, "select-date-action");
            im.put(ksHideDateChooser, "hide-date-chooser-action");
            im.put(ksNextDay, "next-day-action");
            im.put(ksNextWeek, "next-week-action");
            im.put(ksNextMonth, "next-month-action");
            im.put(ksPreviousDay, "previous-day-action");
            im.put(ksPreviousWeek, "previous-week-action");
            im.put(ksPreviousMonth, "previous-month-action");
        } else {
            // Same steps as hidePopup, so closing by toggle or by Escape leaves the same single
            // binding: Down, mapped to showing the chooser.
            im.remove(ksSelectDate);
            im.remove(ksHideDateChooser);
            im.remove(ksNextDay);
            im.remove(ksNextWeek);
            im.remove(ksNextMonth);
            im.remove(ksPreviousDay);
            im.remove(ksPreviousWeek);
            im.remove(ksPreviousMonth);
            im.put(ksShowDateChooser, "show-date-chooser-action");
        }
    }
    @SuppressWarnings("unused")
    private AbstractAction aaShowDateChooser = new AbstractAction() {

        public void actionPerformed(ActionEvent ae) {
            // Bound to Down only while the chooser is hidden, so this toggle always opens it.
            togglePopup();
        }
    };
    @SuppressWarnings("unused")
    private AbstractAction aaHideDateChooser = new AbstractAction() {

        public void actionPerformed(ActionEvent ae) {
            hidePopup();
        }
    };
    @SuppressWarnings("unused")
    private AbstractAction aaSelectDate = new AbstractAction() {

        public void actionPerformed(ActionEvent ae) {
            // The chooser acts on its current date before hidePopup closes it and restores the
            // closed-state bindings.
            dateChooser.selectDate();
            hidePopup();
        }
    };
    @SuppressWarnings("unused")
    private AbstractAction aaPreviousDay = new AbstractAction() {

        public void actionPerformed(ActionEvent ae) {
            // Bound to Left only while the chooser is open; Up, Ctrl+Left, Right, Down and
            // Ctrl+Right drive the other five step actions the same way.
            dateChooser.previousDay();
        }
    };
    @SuppressWarnings("unused")
    private AbstractAction aaPreviousWeek = new AbstractAction() {

        public void actionPerformed(ActionEvent ae) {
            dateChooser.previousWeek();
        }
    };
    @SuppressWarnings("unused")
    private AbstractAction aaPreviousMonth = new AbstractAction() {

        public void actionPerformed(ActionEvent ae) {
            dateChooser.previousMonth();
        }
    };
    @SuppressWarnings("unused")
    private AbstractAction aaNextDay = new AbstractAction() {

        public void actionPerformed(ActionEvent ae) {
            dateChooser.nextDay();
        }
    };
    @SuppressWarnings("unused")
    private AbstractAction aaNextWeek = new AbstractAction() {

        public void actionPerformed(ActionEvent ae) {
            dateChooser.nextWeek();
        }
    };
    @SuppressWarnings("unused")
    private AbstractAction aaNextMonth = new AbstractAction() {

        public void actionPerformed(ActionEvent ae) {
            dateChooser.nextMonth();
        }
    };
}
