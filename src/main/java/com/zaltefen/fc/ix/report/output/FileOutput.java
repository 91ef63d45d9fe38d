/*
 * Writes report text to a file through StreamOutput, opening the file only when startReport runs.
 * init opens it read/write, keeps its current length when appending or uses zero otherwise, and
 * positions writing at that length. The RandomAccessFile is wrapped in a buffered byte stream that
 * StreamOutput encodes characters into. cancelReport cuts the file back to its starting length.
 */
package com.zaltefen.fc.ix.report.output;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * This output uses RandomAccessFile to write data at the end of a file,
 * optionally keeping its previous content.
 */
public class FileOutput extends StreamOutput {

	private RandomAccessFile outputFile;
	/**
	 * Length restored by cancelReport: the pre-existing size when appending, otherwise zero.
	 */
	private long originalLength;
	private File file;
	private String charsetName;
	private boolean append;
	private int bufferSize;

	public FileOutput(final File file, final String charsetName, final boolean append) {
		// Default byte buffer of 4096 for the stream wrapped around the file.
		this(file, charsetName, append, 4096);
	}

	public FileOutput(final File file, final String charsetName, final boolean append, final int bufferSize) {
		this.file = file;
		this.charsetName = charsetName;
		this.append = append;
		this.bufferSize = bufferSize;
	}

	protected void init() {
		try {
			this.outputFile = new RandomAccessFile(this.file, "rw");
			if (append) {
				this.originalLength = outputFile.length();
			} else {
				this.originalLength = 0;
			}
			// With append false this truncates the file to empty; with append true setLength
			// equals the current length and changes nothing.
			outputFile.seek(this.originalLength);
			outputFile.setLength(this.originalLength);
		} catch (final IOException ex) {
			throw new RuntimeException(ex);
		}
		// Adapter that sends bytes straight to the RandomAccessFile; closing it closes the file.
		OutputStream os = new OutputStream() {
			public void close() throws IOException {
				outputFile.close();
			}

			public void write(byte[] b) throws IOException {
				outputFile.write(b);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				outputFile.write(b, off, len);
			}

			public void write(int b) throws IOException {
				outputFile.write(b);
			}
		};
		this.setOutputStream(new BufferedOutputStream(os, this.bufferSize), this.charsetName);
	}

	/**
	 * The file is opened here, not in the constructor, so StreamOutput.startReport finds its
	 * stream already set.
	 */
	public void startReport(final int leftMargin, final int topMargin, final int bottomMargin, final int pageLength, final char topOfPageCharacter) {
		this.init();
		super.startReport(leftMargin, topMargin, bottomMargin, pageLength, topOfPageCharacter);
	}

	/**
	 * Closes the file directly instead of the writer, so text still held in the writer's buffers
	 * is discarded rather than written after truncation.
	 */
	public void cancelReport() {
		if (outputFile != null) {
			try {
				outputFile.setLength(this.originalLength);
				outputFile.close();
			} catch (final IOException ex) {
				// ignores
			}
		}
	}

}
