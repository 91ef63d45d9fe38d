/*
 * Shows a pop-up month grid of 42 day cells, plus a header with previous/next arrows and a "Today
 * is" footer, and hands the picked date to a PopupBox. The one GregorianCalendar field holds the
 * selected date. Each navigation method changes it, calls displayCalendar to refill the grid, and
 * then calls fireEvent to notify the registered DateListeners. Clicking an enabled cell sets the
 * day and calls selectCurrentDate, which writes the date into the source's adapter and hides the
 * popup. A right-button press on the header opens a menu of nearby months and years. setSource
 * must be called before any day is picked.
 */
package com.zaltefen.fc.ix.addon.swing.ui;

import com.zaltefen.fc.ix.swing.utils.GUIUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

/**
 * Popup panel for picking a date from a month grid.
 */
public class DateChooser extends JPanel implements Popup{
	/**
	 * Target that receives the chosen date. It stays null until setSource is called, and
	 * selectCurrentDate dereferences it.
	 */
	PopupBox source = null;

    //My Controls
    JPanel monthPanel = new JPanel() {
        // monthPanel uses a null layout (see jbInit), so this fixed size and the setBounds calls
        // on its children decide the header's geometry.
        public Dimension getPreferredSize() {return new Dimension(115,18);}
    };

    JPanel centerPanel = new JPanel();
    JPanel todayPanel = new JPanel();
    JPanel gridPanel = new JPanel();
    JPanel daysPanel = new JPanel();

    JLabel dateLabel = new JLabel();
    JLabel todayLabel = new JLabel();

    JLabel sunday = new JLabel();
    JLabel monday = new JLabel();
    JLabel tuesday = new JLabel();
    JLabel wednesday = new JLabel();
    JLabel thursday = new JLabel();
    JLabel friday = new JLabel();
    JLabel saturday = new JLabel();

    JLabel spaceLabel02 = new JLabel();
    JLabel spaceLabel03 = new JLabel();

    JButton previousButton = new JButton() { public boolean isFocusTraversable(){return false;}};
    JButton nextButton = new JButton() { public boolean isFocusTraversable(){return false;}};

    FlowLayout flow02 = new FlowLayout(); //FlowLayout.CENTER
    FlowLayout flow03 = new FlowLayout(); //FlowLayout.CENTER
    /**
     * Six rows of seven columns with a 10 px horizontal gap give the 42 cells that match the
     * labels array, one cell per slot.
     */
    GridLayout gridLayout = new GridLayout(6,7,10,0);

    /**
     * The cell drawn as selected, paired with the panel below it. Both stay null until dateChanged
     * first runs.
     */
    JLabel currentDayLabel = null;
    JPanel currentDayPanel = null;

    FlowLayout flowLayout1 = new FlowLayout(); //FlowLayout.CENTER

    /**
     * Shared mutable state: the navigation methods, displayCalendar, dateChanged and every
     * DateChangeAction built by buildMonthPopup all read and change this same instance.
     */
    private GregorianCalendar calendar;
    /**
     * Slot i is row i/7 and column i%7. Column 0 is Sunday, because displayCalendar derives the
     * column as DAY_OF_WEEK minus 1.
     */
    private JLabel[] labels = new JLabel[42];
    private Vector listeners;
    /**
     * With 7 entries, 7/2 = 3, so the menu lists the current month with three months before it and
     * three after.
     */
    private final static int MONTH_COUNT_ON_POPUP = 7;
    /**
     * With 5 entries the pivot is 2, so for 2024 the year submenu lists 2022 to 2026.
     */
    private final static int YEAR_COUNT_ON_POPUP = 5;

    /**
     *  Creates a new date chooser. 
     */
    public DateChooser() {
        // jbInit must run first because initGrid adds the day cells into gridPanel, which jbInit
        // lays out. If jbInit throws, the exception is only printed and initGrid does not run.
        try {
            jbInit();
            initGrid();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public void setSource(PopupBox s) {
        source = s;
    }
    
    public void setPopupVisible(boolean v) {
        setVisible(v);
    }
    
    public boolean isPopupModal() {
        return false;
    }
    
    public boolean isPopupVisible() {
        return isVisible();
    }
    
    public void setPopupOrigin(Point p) {
        // The size is always the fixed 175x160 from getPreferredSize, whatever the content needs.
        setBounds(new Rectangle(p, getPreferredSize()));
    }
    
    public int getPositioningMode() {
        return AUTOMATIC_POSITIONING;
    }
    
    public Dimension getPreferredSize() {
        return new Dimension(175, 160);
    }

    void previousButton_actionPerformed(ActionEvent e) {
        // The calendar is lenient by default, so month overflow changes the year. A day past the
        // new month's end is clamped: January 31 plus one month becomes February 28 in a non-leap
        // year.
        addMonthsToCalendar(-1);
        displayCalendar();
        // This repeats previousMonth step for step: move the calendar, redraw, notify.
        fireEvent(new DateEvent(this, DateEvent.DATE_CHANGED, calendar.getTime()));
    }

    void nextButton_actionPerformed(ActionEvent e) {
        addMonthsToCalendar(1);
        displayCalendar();
        fireEvent(new DateEvent(this, DateEvent.DATE_CHANGED, calendar.getTime()));
    }

    /**
     *  Adds a DateListener to list.
     */
    public void addDateListener(DateListener listener) {
        // The Vector allows duplicates, so a listener added twice is called twice per event.
        // remove drops only the first matching entry.
        listeners.add(listener);
    }

    /**
     *  Removes a DateListener from list.
     */
    public void removeDateListener(DateListener listener) {
        listeners.remove(listener);
    }

    /**
     *  Returns selected date. 
     */
    public Date getDate() {
        // Returns a new Date built from the calendar on each call, so changing it does not move
        // the chooser.
        return calendar.getTime();
    }

    public void setDate(Date date) {
        calendar.setTime(date);
        // There is no explicit fireEvent here, but displayCalendar still notifies listeners,
        // because it highlights the current day through dateChanged.
        displayCalendar();
    }
    
    public void selectDate() {
        // Commits the current date to the source and hides the popup before listeners hear of it.
        selectCurrentDate();
        fireEvent(new DateEvent(this, DateEvent.DATE_CHANGED, calendar.getTime()));
    }

    /**
     *  Selects the next day. 
     */
    public void nextDay() {
        // Day steps go through addDaysToCalendar, whose lenient set carries into the next month or
        // year; week steps only change the amount to 7.
        addDaysToCalendar(1);
        displayCalendar();
        fireEvent(new DateEvent(this, DateEvent.DATE_CHANGED, calendar.getTime()));
    }

    /**
     *  Selects the next week. 
     */
    public void nextWeek() {
        addDaysToCalendar(7);
        displayCalendar();
        fireEvent(new DateEvent(this, DateEvent.DATE_CHANGED, calendar.getTime()));
    }

    /**
     *  Selects the next month. 
     */
    public void nextMonth() {
        addMonthsToCalendar(1);
        displayCalendar();
        fireEvent(new DateEvent(this, DateEvent.DATE_CHANGED, calendar.getTime()));
    }

    /**
     *  Selects the next year. 
     */
    public void nextYear() {
        // Year steps use a plain set of YEAR, so their day handling differs from month steps (see
        // addYearsToCalendar).
        addYearsToCalendar(1);
        displayCalendar();
        fireEvent(new DateEvent(this, DateEvent.DATE_CHANGED, calendar.getTime()));
    }

    /**
     *  Selects the previous day. 
     */
    public void previousDay() {
        addDaysToCalendar(-1);
        displayCalendar();
        fireEvent(new DateEvent(this, DateEvent.DATE_CHANGED, calendar.getTime()));
    }

    /**
     *  Selects the previous week. 
     */
    public void previousWeek() {
        addDaysToCalendar(-7);
        displayCalendar();
        fireEvent(new DateEvent(this, DateEvent.DATE_CHANGED, calendar.getTime()));
    }

    /**
     *  Selects the previous month. 
     */
    public void previousMonth() {
        addMonthsToCalendar(-1);
        displayCalendar();
        fireEvent(new DateEvent(this, DateEvent.DATE_CHANGED, calendar.getTime()));
    }

    /**
     *  Selects the previous year. 
     */
    public void previousYear() {
        addYearsToCalendar(-1);
        displayCalendar();
        fireEvent(new DateEvent(this, DateEvent.DATE_CHANGED, calendar.getTime()));
    }

    /**
     * Field initializers run before the constructor body wherever they appear in the class, so
     * these fonts are ready when jbInit uses them.
     */
    private Font monthYearFont = new Font("SansSerif", Font.BOLD, 11);
    private Font dayNameFont = new Font("SansSerif", Font.PLAIN, 9);
    private Font dayFont = new Font("SansSerif", Font.PLAIN, 10);
    private Font todayFont = new Font("SansSerif", Font.BOLD, 11);

    private void jbInit() throws Exception {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED, Color.white, Color.lightGray, Color.black, Color.lightGray));
        // With a null layout, the children appear only where their setBounds places them: the
        // previous arrow at x 1, the label from 21 to 151, and the next arrow at 154 to 170,
        // within the 175 px width.
        monthPanel.setLayout(null);
        monthPanel.setBackground(new Color(102, 135, 255));
        monthPanel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Only a press that includes the right button opens the month/year menu, which
                // appears at the pointer.
                if((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
                    JPopupMenu m = buildMonthPopup();
                    m.show(monthPanel, e.getX(), e.getY());
                }
            }
        });

        // This, together with the isFocusTraversable override on the field, keeps the arrow from
        // taking focus by click or by traversal.
        previousButton.setRequestFocusEnabled(false);
        previousButton.setIcon(GUIUtilities.createImageIcon(getClass().getResourceAsStream("/com/zaltefen/fc/ix/swing/ui/resources/SpinLeftEnabled.gif")));
        previousButton.setPressedIcon(GUIUtilities.createImageIcon(getClass().getResourceAsStream("/com/zaltefen/fc/ix/swing/ui/resources/SpinLeftPressed.gif")));
        previousButton.setRolloverIcon(GUIUtilities.createImageIcon(getClass().getResourceAsStream("/com/zaltefen/fc/ix/swing/ui/resources/SpinLeftHover.gif")));
        previousButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                previousButton_actionPerformed(e);
            }
        });
        previousButton.setBounds(1, 1, 16, 16);
        previousButton.setOpaque(false);
        previousButton.setBorder(BorderFactory.createEmptyBorder());
        previousButton.setToolTipText("Previous Month");

        nextButton.setRequestFocusEnabled(false);
        nextButton.setIcon(GUIUtilities.createImageIcon(getClass().getResourceAsStream("/com/zaltefen/fc/ix/swing/ui/resources/SpinRightEnabled.gif")));
        nextButton.setPressedIcon(GUIUtilities.createImageIcon(getClass().getResourceAsStream("/com/zaltefen/fc/ix/swing/ui/resources/SpinRightPressed.gif")));
        nextButton.setRolloverIcon(GUIUtilities.createImageIcon(getClass().getResourceAsStream("/com/zaltefen/fc/ix/swing/ui/resources/SpinRightHover.gif")));
        nextButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                nextButton_actionPerformed(e);
            }
        });
        nextButton.setBounds(154, 1, 16, 16);
        nextButton.setOpaque(false);
        nextButton.setBorder(BorderFactory.createEmptyBorder());
        nextButton.setToolTipText("Next Month");

        dateLabel.setFont(monthYearFont);
        dateLabel.setForeground(Color.white);
        dateLabel.setBounds(21, 1, 130, 15);
        dateLabel.setHorizontalAlignment(JLabel.CENTER);

        spaceLabel02.setFont(dayNameFont);
        // Four spaces in an opaque, tinted label act as a side margin beside the grid;
        // spaceLabel03 does the same on the other side.
        spaceLabel02.setText("    ");
        spaceLabel02.setBackground(new Color(238, 243, 255));
        spaceLabel02.setOpaque(true);

        spaceLabel03.setFont(dayNameFont);
        spaceLabel03.setText("    ");
        spaceLabel03.setBackground(new Color(238, 243, 255));
        spaceLabel03.setOpaque(true);

        gridPanel.setLayout(gridLayout);
        gridPanel.setBackground(Color.white);
        gridPanel.setBorder(BorderFactory.createLineBorder(Color.gray));

        sunday.setText("Su");
        monday.setText("Mo");
        tuesday.setText("Tu");
        wednesday.setText("We");
        thursday.setText("Th");
        friday.setText("Fr");
        saturday.setText("Sa");

        sunday.setFont(dayNameFont);
        monday.setFont(dayNameFont);
        tuesday.setFont(dayNameFont);
        wednesday.setFont(dayNameFont);
        thursday.setFont(dayNameFont);
        friday.setFont(dayNameFont);
        saturday.setFont(dayNameFont);

        flow03.setAlignment(FlowLayout.CENTER);
        // Same 10 px gap as gridLayout, so the day-name row uses the grid's column spacing.
        flow03.setHgap(10);
        daysPanel.setLayout(flow03);
        daysPanel.setBackground(new Color(238, 243, 255));

        todayLabel.setHorizontalTextPosition(SwingConstants.CENTER);

        daysPanel.add(sunday);
        daysPanel.add(monday);
        daysPanel.add(tuesday);
        daysPanel.add(wednesday);
        daysPanel.add(thursday);
        daysPanel.add(friday);
        daysPanel.add(saturday);

        centerPanel.setLayout(new BorderLayout());
        centerPanel.setBackground(Color.white);
        centerPanel.add(gridPanel, BorderLayout.CENTER);
        centerPanel.add(spaceLabel02, BorderLayout.EAST);
        centerPanel.add(spaceLabel03, BorderLayout.WEST);
        centerPanel.add(daysPanel, BorderLayout.NORTH);

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        // The text is set once here, so it shows the date on which the chooser was built and is
        // not refreshed later.
        todayLabel.setText("Today is: " + sdf.format(new Date()));
        todayLabel.setFont(todayFont);

        flow02.setAlignment(FlowLayout.CENTER);
        todayPanel.setLayout(flow02);
        todayPanel.setBackground(new Color(238, 243, 255));
        todayPanel.add(todayLabel);

        monthPanel.add(previousButton);
        monthPanel.add(dateLabel);
        monthPanel.add(nextButton);

        add(monthPanel, BorderLayout.NORTH);
        add(centerPanel, BorderLayout.CENTER);
        add(todayPanel, BorderLayout.SOUTH);
    }

    private JPopupMenu buildMonthPopup() {
        // The month loop below moves the calendar and may clamp its day (May 31 minus three months
        // gives Feb 29, 2024), so all three fields are saved and restored at the end.
        int dayBackup = calendar.get(GregorianCalendar.DAY_OF_MONTH);
        int monthBackup = calendar.get(GregorianCalendar.MONTH);
        int yearBackup = calendar.get(GregorianCalendar.YEAR);
        int rolldownCount = -(MONTH_COUNT_ON_POPUP/2);
        addMonthsToCalendar(rolldownCount);
        String itemString = null;
        // The no-op requestFocus and the disabled request-focus flag keep the menu from taking
        // focus when it is shown.
        JPopupMenu m = new JPopupMenu() {public void requestFocus(){}};
        m.setRequestFocusEnabled(false);
        JMenuItem item = null;
        for(int i = 0;i < MONTH_COUNT_ON_POPUP;i++) {
            itemString = getCurrentMonthName() + " / " + Integer.toString(calendar.get(GregorianCalendar.YEAR));
            // Slot 3 (the negated rolldownCount) is the month the calendar held before the
            // rolldown. For May 2024 the items run from February to August, and May is checked.
            if(i == -rolldownCount) {
                // Each action keeps the month and year read at this step but shares the live
                // calendar, which is restored before any item can be chosen.
                item = new JCheckBoxMenuItem( new DateChangeAction(itemString, calendar, calendar.get(GregorianCalendar.MONTH), calendar.get(GregorianCalendar.YEAR))) { public boolean isFocusTraversable(){return false;}};
                item.setRequestFocusEnabled(false);
                ((JCheckBoxMenuItem)item).setState(true);
                m.add(item);
            } else {
                item = new JMenuItem( new DateChangeAction(itemString, calendar, calendar.get(GregorianCalendar.MONTH), calendar.get(GregorianCalendar.YEAR))) { public boolean isFocusTraversable(){return false;}};
                item.setRequestFocusEnabled(false);
                m.add(item);
            }
            addMonthsToCalendar(1);
        }
        JMenu yearMenu = new JMenu("Years") { public boolean isFocusTraversable(){return false;}
                                                public void requestFocus(){}};
        yearMenu.setRequestFocusEnabled(false);
        yearMenu.getPopupMenu().setRequestFocusEnabled(false);
        final int pivot = YEAR_COUNT_ON_POPUP/2;
        for(int i = 0;i < YEAR_COUNT_ON_POPUP ;i++){
            // The year-only constructor passes month -1, so picking one of these items changes
            // only the year.
            item = new JMenuItem( new DateChangeAction(Integer.toString(yearBackup - pivot + i), calendar, (yearBackup - pivot + i) )) { public boolean isFocusTraversable(){return false;}};
            item.setRequestFocusEnabled(false);
            yearMenu.add(item);
        }
        m.add(yearMenu);
        // set only records the fields, so setting day, month and year together yields the original
        // date, even when the saved day was out of range for an intermediate month.
        calendar.set(GregorianCalendar.DAY_OF_MONTH, dayBackup);
        calendar.set(GregorianCalendar.MONTH, monthBackup);
        calendar.set(GregorianCalendar.YEAR, yearBackup);
        return m;
    }

    private void initGrid() {
        // listeners must exist before displayCalendar below, because it calls dateChanged, which
        // fires an event through fireEvent.
        listeners = new Vector();
        calendar = new GregorianCalendar();
        for(int i = 0; i < 42; i++) {
            final JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());
            panel.setOpaque(true);
            panel.setBackground(Color.white);
            labels[i] = new JLabel();
            labels[i].setFont(dayFont);
            labels[i].setForeground(Color.black);
            labels[i].setHorizontalAlignment(JLabel.CENTER);
            final JLabel label = labels[i];
            panel.add(label, BorderLayout.CENTER);
            // Clicks on disabled cells (days of the neighbouring months) are ignored. An enabled
            // click highlights the cell, sets the day and commits it to the source at once.
            panel.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent me) {
                    if(label.isEnabled()) {
                        dateChanged(label, panel);
                        selectCurrentDate();
                    }
                }
            });
            // The explicit index keeps each panel's grid position equal to its label's slot, which
            // displayCalendar relies on when it takes labels[i].getParent().
            gridPanel.add(panel, i);
        }
        displayCalendar();
    }

    /**
     * Select the current date and send to the source
     */
    private void selectCurrentDate()
    {
       // Calendar months are zero-based, so 1 is added before building the value: March has MONTH
       // 2 and becomes 3. The date is then passed on as a string, marked modified, and the popup
       // closes.
       com.zaltefen.fc.ix.lang.Date d = com.zaltefen.fc.ix.lang.Date.getDate(calendar.get(GregorianCalendar.YEAR),calendar.get(GregorianCalendar.MONTH) + 1 , calendar.get(GregorianCalendar.DAY_OF_MONTH));
       source.getAdapter().setValue(d.toString());
       source.getAdapter().setModified(true);
       source.hidePopup();
    }

    /**
     *  Returns the English name of the calendar's current month.
     */
    private String getCurrentMonthName() {
        String monthName = null;
        // The names are fixed English strings and do not follow the locale. A value outside the
        // twelve cases leaves the result null.
        switch(calendar.get(GregorianCalendar.MONTH)) {
            case GregorianCalendar.JANUARY: monthName = "January"; break;
            case GregorianCalendar.FEBRUARY: monthName = "February"; break;
            case GregorianCalendar.MARCH: monthName = "March"; break;
            case GregorianCalendar.APRIL: monthName = "April"; break;
            case GregorianCalendar.MAY: monthName = "May"; break;
            case GregorianCalendar.JUNE: monthName = "June"; break;
            case GregorianCalendar.JULY: monthName = "July"; break;
            case GregorianCalendar.AUGUST: monthName = "August"; break;
            case GregorianCalendar.SEPTEMBER: monthName = "September"; break;
            case GregorianCalendar.OCTOBER: monthName = "October"; break;
            case GregorianCalendar.NOVEMBER: monthName = "November"; break;
            case GregorianCalendar.DECEMBER: monthName = "December"; break;
        }
        return monthName;
    }

    /**
     *  Fills the day grid for the calendar's current month, greying out
     *  days of the neighbouring months.
     */
    private void displayCalendar() {
        String monthName = getCurrentMonthName();
        dateLabel.setText(monthName + " / " + String.valueOf(calendar.get(GregorianCalendar.YEAR)));
        // Sets the day to 1 to find which weekday the month starts on; the saved day is put back
        // before the grid is filled.
        int dayBackup = calendar.get(GregorianCalendar.DAY_OF_MONTH);
        calendar.set(GregorianCalendar.DAY_OF_MONTH, 1);
        int column = calendar.get(GregorianCalendar.DAY_OF_WEEK) - 1;
        // Rolling with the day at 1 avoids any clamping. roll keeps the year, so January reads
        // December of the same year, which has 31 days either way.
        calendar.roll(GregorianCalendar.MONTH, -1);
        int lastDay = calendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
        calendar.roll(GregorianCalendar.MONTH, 1);
        calendar.set(GregorianCalendar.DAY_OF_MONTH, dayBackup);
        // Example, June 2024: June 1 is a Saturday, so column is 6. May's 31 days fill slots 5 to
        // 0 with 31 down to 26, June fills slots 6 to 35, and slots 36 to 41 get 1 to 6.
        if(column > 0) {
            for(int i = column - 1; i >= 0; i--, lastDay--) {
                labels[i].setEnabled(false);
                labels[i].setForeground(Color.lightGray);
                labels[i].setText(Integer.toString(lastDay));
            }
        }
        for(int cx = 1, i = column; cx <= calendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH); cx++,i++) {
            labels[i].setEnabled(true);
            labels[i].setForeground(Color.black);
            labels[i].setText(Integer.toString(cx));
            if(cx == calendar.get(GregorianCalendar.DAY_OF_MONTH)) {
                // Highlights the selected day. dateChanged also sets DAY_OF_MONTH to this same
                // value and fires a DATE_CHANGED event.
                dateChanged(labels[i], (JPanel)labels[i].getParent());
            }
        }
        for(int remainingDay = 1, i = calendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH) + column; i < 42; i++, remainingDay++) {
            labels[i].setEnabled(false);
            labels[i].setForeground(Color.lightGray);
            labels[i].setText(Integer.toString(remainingDay));
        }
    }

    private void dateChanged(JLabel label, JPanel panel) {
        // The day comes from the label's text, so a blank label skips the highlight. The event
        // below is still fired.
        if(!label.getText().equals("")) {
            if(currentDayLabel != null) {
                // Resets the previous cell to the unselected look before the new one is painted
                // white on blue.
                currentDayLabel.setForeground(Color.black);
                currentDayPanel.setBackground(Color.white);
                currentDayPanel.setBorder(null);
            }
            currentDayLabel = label;
            currentDayPanel = panel;
            currentDayLabel.setForeground(Color.white);
            currentDayPanel.setBackground(Color.blue);
            calendar.set(GregorianCalendar.DAY_OF_MONTH, Integer.parseInt(label.getText()));
        }
        fireEvent(new DateEvent(this, DateEvent.DATE_CHANGED, calendar.getTime()));
    }

    private void addMonthsToCalendar(int months) {
        // add keeps the result within the target month and carries into the year: March 31, 2024
        // minus one month gives February 29, 2024.
        calendar.add(GregorianCalendar.MONTH, months);
    }

    private void addDaysToCalendar(int days) {
        // The lenient set normalizes an out-of-range day: January 31 plus 1 gives day 32, which
        // becomes February 1, and day 1 minus 1 gives day 0, the last day of the previous month.
        calendar.set(GregorianCalendar.DAY_OF_MONTH, calendar.get(GregorianCalendar.DAY_OF_MONTH)+days);
    }

    private void addYearsToCalendar(int years) {
        // Unlike add, a plain set does not clamp: February 29, 2024 plus one year resolves to
        // March 1, 2025.
        calendar.set(GregorianCalendar.YEAR, calendar.get(GregorianCalendar.YEAR)+years);
    }

    private void fireEvent(DateEvent de) {
        // Only DATE_CHANGED events reach listeners, in the order they were added; other ids are
        // dropped.
        if(de.getID() == DateEvent.DATE_CHANGED) {
            for(Enumeration e = listeners.elements(); e.hasMoreElements();) {
                DateListener lis = (DateListener)e.nextElement();
                lis.dateChanged(de);
            }
            return;
        }
    }

    private class DateChangeAction extends AbstractAction {

        /**
         * This is the chooser's own calendar, passed in by buildMonthPopup, so the action changes
         * the shared selection directly. A month of -1 means the year is the only change.
         */
        private final Calendar calendar;
        private final int month;
        private final int year;

        public DateChangeAction(String itemText, Calendar c, int month, int year) {
            putValue(Action.NAME, itemText);
            this.calendar = c;
            this.month = month;
            this.year = year;
        }

        public DateChangeAction(String itemText, Calendar c, int year) {
            this(itemText, c, -1, year);
        }

        public void actionPerformed(ActionEvent e) {
            int day = calendar.get(GregorianCalendar.DAY_OF_MONTH);
            // Moving to day 1 first makes getActualMaximum resolve inside the target month. For
            // example, day 31 with February 2023 chosen resolves to February, whose maximum of 28
            // becomes the day; leaving the day at 31 would have resolved to March.
            calendar.set(GregorianCalendar.DAY_OF_MONTH, 1);
            if(month != -1) {
                calendar.set(GregorianCalendar.MONTH, month);
            }
            // The day is restored afterwards, clamped to the target month's length.
            calendar.set(GregorianCalendar.YEAR, year);
            calendar.set(GregorianCalendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH)));
            displayCalendar();
            fireEvent(new DateEvent(this, DateEvent.DATE_CHANGED, calendar.getTime()));
        }
    }
}
