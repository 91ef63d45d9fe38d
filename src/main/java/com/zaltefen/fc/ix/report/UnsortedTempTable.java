/*
 * Spills rows in insertion order to one temp file through an object stream and replays them in the
 * same order. addRow writes and counts, closeOutput closes the writer and opens a reader on the
 * same file, getRow reads until rowCount rows are returned, and closeInput closes and deletes the
 * file. Both streams use the one byte array given to the constructor as their buffer.
 */
package com.zaltefen.fc.ix.report;

import com.zaltefen.fc.ix.lang.CodedException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

class UnsortedTempTable implements ReportTempTable {
	private File file;
	private ObjectInputStream input;
	private ObjectOutputStream output;
	/**
	 * Shared buffer: the writer is closed before the reader opens, so the two never use it at the
	 * same time.
	 */
	private byte[] buffer;
	private int rowCount;

	public UnsortedTempTable(int bufferSize) {
		buffer = new byte[bufferSize];
		try {
			file = File.createTempFile("rutt", ".tmp");
			file.deleteOnExit();
			output = new ObjectOutputStream(new ShareableBufferedOutputStream(new FileOutputStream(file), buffer));
		} catch (IOException e) {
			throw new CodedException(-100025, e.getMessage());
		}
	}

	@Override
	public void addRow(Object... row) {
		try {
			output.writeObject(row);
			rowCount++;
			if (rowCount % 1000 == 0) {
				// Reset the stream to avoid leak of the memory used in the buffers of HashTable for saving the references of written objects.
				output.reset();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Object[] getRow() {
		try {
			// Post-decrement: with 2 rows, calls return a row, a row, then null as the count goes
			// 1, 0, -1.
			if (rowCount-- <= 0)
				return null;
			return (Object[])input.readObject();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void closeOutput() {
		try {
			// Closing flushes the rows still held in the shared buffer to the file before the
			// reader reuses that buffer.
			output.close();
			input = new ObjectInputStream(new ShareableBufferedInputStream(new FileInputStream(file), buffer));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void closeInput() {
		try {
			input.close();
			file.delete();
		} catch (IOException e) {
		}
	}

	/**
	 * The superclass sizes its buffer by buf.length, so after the one-byte buffer is replaced, the
	 * shared array's length sets the capacity.
	 */
	class ShareableBufferedOutputStream extends BufferedOutputStream {

		ShareableBufferedOutputStream(OutputStream out, byte... buffer) {
			super(out, 1);
			this.buf = buffer;
		}
	}

	class ShareableBufferedInputStream extends BufferedInputStream {
		ShareableBufferedInputStream(InputStream in, byte... buffer) {
			super(in, 1);
			this.buf = buffer;
		}
	}
}
