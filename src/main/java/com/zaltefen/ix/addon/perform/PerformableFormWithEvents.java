/*
 * Adds event hooks to a performable form: implementers set up the Input for add and update modes
 * and receive onPerformEvent calls carrying one of these kind codes.
 */
package com.zaltefen.ix.addon.perform;

import com.zaltefen.fc.ix.swing.input.Input;

public interface PerformableFormWithEvents extends PerformableForm {

    int BEFORE_REMOVE = 101;
    int AFTER_ADD = 102;
    int AFTER_UPDATE = 103;
    int AFTER_QUERY = 104;
    int AFTER_REMOVE = 105;
    int AFTER_DISPLAY = 106;
            
    public void setupAddEvents(Input addMode);
    public void setupUpdateEvents(Input updateMode);
    public void onPerformEvent(int eventKind, String value);
}
