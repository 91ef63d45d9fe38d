package com.zaltefen.fc.ix;

/**
 * Displays the current version of the compiled JFCLIX library
 */

public class JfclixVersion
{
    public static final String jfclixVersion = "@jfclix.version@";
    public static final String jfclixBuild = "@build.number@";
    public static final String jfclixYear = "@year@";

    /**
     * Prints the library banner; any arguments are ignored.
     */
    public static void main (String ... args)
    {
        System.out.println("Freedom Informix 4GL to Java Translation");
        // The version and build strings are joined with no separator between them.
        System.out.println("Freedom Compatibility Library, Version " + jfclixVersion + jfclixBuild);
        System.out.println("Northwind Labs, (c) " + jfclixYear);
    }    
}
