/*
 * Writes report text as characters into a stream or writer through a 128-character BufferedWriter,
 * turning margins into line breaks and spaces. The stream or writer must be set before
 * startReport, which stores the margins that the print-margin methods use later. A page ends with
 * a single top-of-page character, or, when that character is zero, with line breaks. Each
 * IOException surfaces as CodedException -100025.
 */
package com.zaltefen.fc.ix.report.output;

import com.zaltefen.fc.ix.lang.CodedException;
import com.zaltefen.fc.ix.lang.Str;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class StreamOutput implements ReportOutput {

	/**
	 * Null until a constructor or setter supplies a target.
	 */
	private BufferedWriter output;
	protected int leftMargin, topMargin, bottomMargin;
	protected String leftMarginStr;
	protected char topOfPageCharacter;

	/**
	 * For subclasses that set the stream later, before startReport.
	 */
	protected StreamOutput() {
		// do nothing
	}

	public StreamOutput(final OutputStream out, final String charsetName) {
		setOutputStream(out, charsetName);
	}

	public StreamOutput(final Writer out) {
		setOutputWriter(out);
	}

	/**
	 * A null charset name uses the platform default encoding.
	 */
	protected void setOutputStream(final OutputStream out, final String charsetName) {
		try {
			this.output = new BufferedWriter(charsetName == null ? new OutputStreamWriter(out) : new OutputStreamWriter(out, charsetName), 128);
		} catch (final UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}

	protected void setOutputWriter(final Writer out) {
		// Reuses an existing BufferedWriter instead of buffering it twice.
		if (out instanceof BufferedWriter) {
			this.output = (BufferedWriter) out;
		} else {
			this.output = new BufferedWriter(out, 128);
		}
	}

	/**
	 * Zero or negative counts write nothing.
	 */
	public void skipLines(final int lines) {
		int i = 0;
		try {
			while (i < lines) {
				this.output.newLine();
				i++;
			}
		} catch (final IOException e) {
			throw new CodedException(-100025, e.getMessage());
		}
	}

	/**
	 * Writes nothing: page breaks come only from printBottomMargin.
	 */
	public void newPage(final int pageNumber) {
	}

	public void print(final String text) {
		try {
			this.output.write(text);
		} catch (final IOException e) {
			throw new CodedException(-100025, e.getMessage());
		}
	}

	public void startReport(final int leftMargin, final int topMargin, final int bottomMargin, final int pageLength, final char topOfPageCharacter) {
		if (this.output == null) {
			throw new IllegalStateException("The underlying output stream has not been set");
		}
		this.leftMargin = leftMargin;
		this.topMargin = topMargin;
		this.bottomMargin = bottomMargin;
		this.topOfPageCharacter = topOfPageCharacter;
		// For a zero or negative margin the string stays unset, so printLeftMargin prints nothing.
		if (leftMargin > 0) {
			this.leftMarginStr = Str.spaces(leftMargin);
		}
	}

	/**
	 * Flushes before closing so buffered text reaches the stream.
	 */
	public void endReport() {
		try {
			this.output.flush();
			this.output.close();
		} catch (final IOException e) {
			throw new CodedException(-100025, e.getMessage());
		}
	}

	public void cancelReport() {
		try {
			this.output.close();
		} catch (final IOException e) {
			throw new CodedException(-100025, e.getMessage());
		}
	}

	public void printTopMargin() {
		this.skipLines(this.topMargin);
	}

	public void printLeftMargin() {
		if (this.leftMarginStr != null) {
			this.print(this.leftMarginStr);
		}
	}

	/**
	 * With no top-of-page character, bottomMargin 3 and remainingLines 5 give 8 line breaks; with
	 * one, only that character is written and both counts are ignored.
	 */
	public void printBottomMargin(final int remainingLines, final boolean flag) {
		if (this.topOfPageCharacter == 0) {
			this.skipLines(this.bottomMargin + remainingLines);
		} else {
			try {
				this.output.write(this.topOfPageCharacter);
			} catch (final IOException ex) {
				throw new CodedException(-100025, ex.getMessage());
			}
		}
	}

	/**
	 * Only String data is printed; other types and the position arguments are ignored.
	 */
	public void print(final int currentColumn, final int currentLine, final Object data) {
		if (data instanceof String) {
			this.print(data.toString());
		}
	}

}
