package com.zaltefen.fc.utils;

import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * Reads key=value pairs from a Reader, with the syntax of java.util.Properties.
 */
public class PropertyReader
{
    protected Reader reader;

    public PropertyReader(final Reader reader) {
        this.reader = reader;
    }

    public Properties readProperties() throws IOException {
        final Properties props = new Properties();
        props.load(this.reader);
        return props;
    }
}
