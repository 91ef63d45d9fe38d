/*
 * Checks the fixed-length Char type, the static string helpers in Str and two pattern matchers.
 * matches uses *, ? and [] classes with backslash escapes; like uses SQL-style % and _. A Char is
 * padded with blanks to its declared length and truncated when the text is longer, while length
 * and rTrim ignore trailing blanks. A null string matches no pattern, yet notMatches is false for
 * it as well.
 */
package com.zaltefen.fc.ix.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class StringsTest
{
    @Test
    public void charAndVarcharOperations() {
        final Char c = new Char(10);
        c.set("Hello");
        assertEquals("Hello     ", c.toString());
        assertEquals("Hello", c.rTrim());
        assertEquals(5, c.length());
        // The end index is excluded: 1 to 4 gives "ell".
        assertEquals("ell", c.substring(1, 4).toString());
        assertEquals("HELLO     ", c.toUpperCase().toString());
        assertEquals("hello", c.toLowerCase().rTrim());
        // setSubstring(0, 2, ..) replaces positions 0 and 1; setChar(7, ..) writes a single
        // character between blanks.
        c.setSubstring(0, 2, "YY");
        c.setChar(7, "Z");
        assertEquals("YYllo  Z  ", c.toString());
        final Char small = new Char(3);
        small.set("abcdef");
        assertEquals("abc", small.toString());
        assertEquals("    ", new Char(4).toString());
        assertEquals("el", Str.substring("Hello", 1, 3));
        // The replacement is padded to the span: positions 1 to 4 become "XY" and two blanks,
        // giving five characters.
        assertEquals("aXY  ", Str.setSubstring("abc", 1, 5, "XY"));
        assertEquals(2, Str.length("ab  "));
        // A Column moves output to that 1-based column with blanks. Column(2) is already passed
        // after "ab  cd", so it adds nothing.
        assertEquals("ab  cde", Str.concat("ab", new Str.Column(5), "cd", new Str.Column(2), "e"));
    }

    @Test
    public void matchesAndLike() {
        assertTrue(Str.matches("Hello", "H*o"));
        assertTrue(Str.matches("Hello", "H?llo"));
        assertTrue(Str.matches("Hello", "[A-H]ello"));
        // [^H] negates the class, so a string starting with H fails.
        assertFalse(Str.matches("Hello", "[^H]*"));
        assertTrue(Str.matches("a*b", "a\\*b"));
        assertTrue(Str.like("Hello", "H%o"));
        assertTrue(Str.like("Hello", "_ello"));
        assertTrue(Str.like("50%", "50\\%"));
        // like is case sensitive: lowercase h does not match "Hello".
        assertFalse(Str.like("Hello", "h%"));
        assertFalse(Str.matches(Str.getNull(), "*"));
        assertFalse(Str.notMatches(Str.getNull(), "x*"));
        assertTrue(Char.valueOf("abc").matches("a*"));
        assertTrue(Char.valueOf("abc").like("a_c"));
        assertTrue(WildcardStringMatcher.strcmp("abc", "a?c"));
    }
}
