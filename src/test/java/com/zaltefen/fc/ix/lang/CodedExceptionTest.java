/*
 * Checks that library error codes resolve to texts. Two codes are checked with their arguments
 * filled in, and every key of the error resource bundle must give a text that does not start with
 * "Error ".
 */
package com.zaltefen.fc.ix.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Enumeration;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

public class CodedExceptionTest
{
    @Test
    public void libraryCodesHaveTheirTexts() {
        assertEquals("Invalid qualifiers 1003 TO 1000.", CodedException.getErrorText(-100052, "1003", "1000"));
        assertEquals("Invalid DECIMAL precision 0 and scale 2.", assertThrows(CodedException.class, () -> new Decimal(0, 2)).getMessage());
        final ResourceBundle bundle = ResourceBundle.getBundle(CodedException.ERROR_RESOURCE);
        for (Enumeration keys = bundle.getKeys(); keys.hasMoreElements();) {
            final String key = (String)keys.nextElement();
            // Each key is parsed as an int, so a non-numeric key in the bundle fails the test with
            // a NumberFormatException.
            assertFalse(CodedException.getErrorText(Integer.parseInt(key), "a", "b", "c").startsWith("Error "), key);
        }
    }
}
