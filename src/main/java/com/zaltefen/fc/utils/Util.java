package com.zaltefen.fc.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class Util
{
    /**
     * Splits a command line on white space. Text within single or double quotes stays in one
     * argument, spaces included, and the quotes are dropped, so a "b c"'d e' gives "a" and
     * "b cd e". No shell is involved: the result can go straight to Runtime.exec. A null or blank
     * line gives an empty array.
     */
    public static String[] tokenizeCommandLine(final String commandLine) {
        final ArrayList args = new ArrayList();
        if (commandLine != null) {
            final StringBuffer arg = new StringBuffer();
            // inArg also covers an argument made only of a pair of quotes, which is empty.
            boolean inArg = false;
            char quote = 0;
            for (int len = commandLine.length(), i = 0; i < len; ++i) {
                final char c = commandLine.charAt(i);
                if (quote != 0) {
                    if (c == quote) {
                        quote = 0;
                    }
                    else {
                        arg.append(c);
                    }
                }
                else if (c == '\'' || c == '"') {
                    quote = c;
                    inArg = true;
                }
                else if (Character.isWhitespace(c)) {
                    if (inArg) {
                        args.add(arg.toString());
                        arg.setLength(0);
                        inArg = false;
                    }
                }
                else {
                    arg.append(c);
                    inArg = true;
                }
            }
            // An unclosed quote runs to the end of the line.
            if (inArg) {
                args.add(arg.toString());
            }
        }
        return (String[])args.toArray(new String[args.size()]);
    }

    /**
     * Reads a child process's output stream to its end on a daemon thread and then closes it, so
     * the child never blocks on a full pipe. What it reads is dropped.
     */
    public static void drain(final InputStream stream) {
        Thread t = new Thread() {
            public void run() {
                byte[] buf = new byte[4096];
                try {
                    while (stream.read(buf) != -1) {}
                } catch (IOException e) {
                } finally {
                    try { stream.close(); } catch (IOException e) {}
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }
}
