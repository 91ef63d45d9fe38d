package com.zaltefen.fc.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * The characters of a Reader as bytes in a charset. The reader is read bufferSize chars at a time
 * and each chunk is encoded as it is needed.
 */
public class ReaderInputStream extends InputStream
{
    protected Reader reader;
    protected char[] chars;
    // The encoder writes into bytes; it is closed and set to null at the end of the reader.
    protected ByteArrayOutputStream bytes;
    protected Writer encoder;
    protected byte[] buffer;
    protected int bufferPos;

    /**
     * A null charsetName means the platform's charset. An unknown one throws
     * UnsupportedEncodingException.
     */
    public ReaderInputStream(final Reader reader, final String charsetName, final int bufferSize) throws IOException {
        this.reader = reader;
        this.chars = new char[bufferSize];
        this.bytes = new ByteArrayOutputStream(bufferSize);
        this.encoder = (charsetName == null) ? new OutputStreamWriter(this.bytes) : new OutputStreamWriter(this.bytes, charsetName);
        this.buffer = new byte[0];
    }

    /**
     * Encodes chunks until there are bytes to return, and returns false at the end of the reader.
     * A chunk can encode to no bytes, for example a high surrogate waiting for its low half.
     */
    private boolean fill() throws IOException {
        while (this.bufferPos >= this.buffer.length) {
            if (this.encoder == null) {
                return false;
            }
            final int charsRead = this.reader.read(this.chars);
            if (charsRead == -1) {
                this.encoder.close();
                this.encoder = null;
            }
            else {
                this.encoder.write(this.chars, 0, charsRead);
                this.encoder.flush();
            }
            this.buffer = this.bytes.toByteArray();
            this.bytes.reset();
            this.bufferPos = 0;
        }
        return true;
    }

    public int read() throws IOException {
        if (!this.fill()) {
            return -1;
        }
        return this.buffer[this.bufferPos++] & 0xFF;
    }

    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!this.fill()) {
            return -1;
        }
        final int n = Math.min(len, this.buffer.length - this.bufferPos);
        System.arraycopy(this.buffer, this.bufferPos, b, off, n);
        this.bufferPos += n;
        return n;
    }

    public void close() throws IOException {
        this.reader.close();
    }
}
