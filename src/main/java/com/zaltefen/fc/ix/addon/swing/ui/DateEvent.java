package com.zaltefen.fc.ix.addon.swing.ui;

import java.util.Date;

/**
 *  Defines an event encapsulating changes to a picker.
 */
public class DateEvent {
    ////////////////////   Private Instance Variables   ////////////////////
    private int id;
    private Date date;

    ////////////////////   Constants   ////////////////////
    public static final int DATE_CHANGED = -44;

    ////////////////////   Constructors   ////////////////////

    /**
     *  Constructs a DateEvent object.
     *  @param source  The object on which the DateEvent initially occurred.
     *  @param id   An integer indicating the type of event.
     *  @param date   The date.
     */
    public DateEvent(Object source, int id, Date date) {
        // The source is not stored, so the event carries only its id and date.
        this.id = id;
        this.date = date;
    }

    /**
     * Returns the Date Event ID.
     * @return The ID.
     */
    public int getID() {
        return id;
    }

    /**
     * Returns the Date Event Date.
     * @return The Date.
     */
    public Date getDate() {
        // DateChooser passes a fresh calendar.getTime() for each event.
        return date;
    }
}
