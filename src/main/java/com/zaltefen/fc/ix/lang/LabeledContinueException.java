/*
 * ExitBlockException holding the label string given to its constructor, which getLabel returns
 * unchanged, null included.
 */
package com.zaltefen.fc.ix.lang;

public class LabeledContinueException extends ExitBlockException {
    private String label;

    public LabeledContinueException(String label){
        this.label = label;
    }

    public String getLabel(){
        return this.label;
    }
}
