/*
 * ExitBlockException carrying a label string that is set once at construction and returned by
 * getLabel.
 */
package com.zaltefen.fc.ix.lang;

public class LabeledBreakException extends ExitBlockException {
    private String label;

    public LabeledBreakException(String label){
        this.label = label;
    }

    public String getLabel(){
        return this.label;
    }
}
