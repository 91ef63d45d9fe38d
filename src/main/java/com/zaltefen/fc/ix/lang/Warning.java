package com.zaltefen.fc.ix.lang;

/**
 * These are non-errors, enlightenment messages.  At this time, there is one
 * that warns about a translator that cannot handle the 4GL goto statement
 * properly.
 */
public final class Warning {

    /**
     * Throws for the W0142 warning (untranslated goto statement); other
     * warnings are ignored.
     */
    public static final void warning(String message) {
        // Throws only when "W0142" occurs past the first character; the message must then contain
        // "GOTO ".
        if(message.indexOf("W0142") > 0) {
            throw new RuntimeException("** W0142 **: "
               + "Untranslated goto statement: "
               + message.substring(message.indexOf("GOTO ")));
        }
    }


}
