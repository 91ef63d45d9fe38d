package com.zaltefen.fc.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;

/**
 * A random-access file that can also be read and written as text. Text is ISO-8859-1, one byte
 * per char, so the file pointer always equals the number of chars read or written through
 * asReader and asWriter, and callers may turn char counts into byte offsets.
 */
public class IOFile extends RandomAccessFile
{
    protected Reader reader;
    // Subclasses may replace it, for example with a buffered writer over super.asWriter().
    protected Writer writer;

    public IOFile(final String name, final String mode) throws FileNotFoundException {
        super(name, mode);
    }

    /**
     * Reads from the file pointer on, with no read-ahead: after a read the pointer sits just past
     * the last char returned.
     */
    public Reader asReader() {
        if (this.reader == null) {
            this.reader = new Reader() {
                private byte[] bytes = new byte[0];

                public int read(final char[] cbuf, final int off, final int len) throws IOException {
                    if (this.bytes.length < len) {
                        this.bytes = new byte[len];
                    }
                    final int n = IOFile.this.read(this.bytes, 0, len);
                    for (int i = 0; i < n; ++i) {
                        cbuf[off + i] = (char)(this.bytes[i] & 0xFF);
                    }
                    return n;
                }

                public void close() throws IOException {
                    IOFile.this.close();
                }
            };
        }
        return this.reader;
    }

    /**
     * Writes at the file pointer, unbuffered. A char outside ISO-8859-1 is written as '?', so
     * every char still takes one byte.
     */
    public Writer asWriter() {
        if (this.writer == null) {
            this.writer = new Writer() {
                public void write(final char[] cbuf, final int off, final int len) throws IOException {
                    final byte[] bytes = new byte[len];
                    for (int i = 0; i < len; ++i) {
                        final char c = cbuf[off + i];
                        bytes[i] = (byte)((c <= 0xFF) ? c : '?');
                    }
                    IOFile.this.write(bytes, 0, len);
                }

                public void flush() {
                }

                public void close() throws IOException {
                    IOFile.this.close();
                }
            };
        }
        return this.writer;
    }

    /**
     * The bytes from start to start + length, or to the end of the file if that comes first.
     * Reads are positional, so the file pointer does not move and asReader can go on reading
     * while the stream is consumed.
     */
    public InputStream asInputStream(final long start, final long length) {
        return new InputStream() {
            private long position = start;
            private final long end = start + length;

            public int read() throws IOException {
                final byte[] b = new byte[1];
                return (this.read(b, 0, 1) == -1) ? -1 : (b[0] & 0xFF);
            }

            public int read(final byte[] b, final int off, final int len) throws IOException {
                if (this.position >= this.end) {
                    return -1;
                }
                final int n = IOFile.this.getChannel().read(ByteBuffer.wrap(b, off, (int)Math.min(len, this.end - this.position)), this.position);
                if (n > 0) {
                    this.position += n;
                }
                return n;
            }
        };
    }
}
