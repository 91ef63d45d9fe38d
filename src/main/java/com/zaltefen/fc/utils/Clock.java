package com.zaltefen.fc.utils;

/**
 * The single source of the current time for TODAY and CURRENT.
 */
public final class Clock
{
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
