package com.zaltefen.fc.ix.lang;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Encoded exceptions here are translated to messages.
 */
public class CodedException extends RuntimeException {

    /**
     * The encoded exception.
     */
    protected int code = 0;

    /**
     * The message associated to the encoded exception.
     */
    protected String message = "";

    /**
     * Default error message in case the error code cannot be translated.
     */
    final static String DEFAULT_ERROR_MESSAGE = "Error {0}. The error description cannot be found. Please contact your system administrator.";

    /**
     * Name of the error resource. The referred resource must contain the messages keyed by
     * their error codes.
     */
    final static String ERROR_RESOURCE = "com.zaltefen.fc.ix.lang.resources.errorMessages";

    public CodedException(int code) {
        // The cast selects the varargs constructor with no arguments for the pattern.
        this(code, (String[]) null);
    }

    /**
     * Creates an instance of <code>CodedException</code>.
     * 
     * @param code
     *        an integer identifier corresponding to an error message (from the default error
     *        resource), which may containing the place-holders like <code>{0}</code>, <code>{1}</code>,
     *        ...
     */
    public CodedException(int code, String... args) {
        this.code = code;
        this.message = getErrorText(code, args);
    }

    /**
     * Returns the detail message string of this <code>CodedException</code>.
     * 
     * @return the detail message string of this <code>CodedException</code> instance.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Returns the error code of this <code>CodedException</code>.
     * 
     * @return the error code of this <code>CodedException</code> instance.
     */
    public int getCode() {
        return code;
    }

    /**
     * Responsible for building properly error messages.
     */
    public static String getErrorText(int code, String... args) {
        try {
            // If the bundle is missing, the default message is used.
            return getErrorText(ResourceBundle.getBundle(ERROR_RESOURCE), code, args);
        }
        catch (MissingResourceException ee) {
            return getErrorText(null, code, args);
        }
    }

    static String getErrorText(ResourceBundle bb, int code, String... args) {
        String result = null;
        if (null != bb) {
            try {
                // The key is the decimal code; code 1234 looks up "1234". A missing key or a bad
                // pattern leaves result null and falls through to the default message.
                result = MessageFormat.format(bb.getString(String.valueOf(code)), args);
            }
            catch (RuntimeException e) {
            }
        }
        if (null == result) {
            // The code is passed as a String so no number grouping is applied: the text reads
            // "Error 1234", not "Error 1,234".
            result = new MessageFormat(DEFAULT_ERROR_MESSAGE).format(new Object[] { String.valueOf(code) });
        }
        return result;
    }
}
