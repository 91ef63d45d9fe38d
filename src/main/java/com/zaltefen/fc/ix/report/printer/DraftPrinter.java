/*
 * Prints a report by first writing it as text to a file and then submitting the file's bytes to a
 * print service. Each startReport installs a fresh non-appending FileOutput as the first compound
 * output, so the file is emptied and rewritten. The constructor without a file uses a temporary
 * file deleted when the JVM exits. execute wraps the file in a Doc with the AUTOSENSE flavor, so
 * the print service determines the format.
 */
package com.zaltefen.fc.ix.report.printer;

import com.zaltefen.fc.ix.report.output.FileOutput;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

public class DraftPrinter extends DocumentPrinter {

	protected File outputFile;
	protected String charsetName;

	public DraftPrinter(final String charsetName, final boolean printOnReportEnd) throws IOException {
		// Creates an empty temporary file named with the draft prefix and txt suffix.
		this(File.createTempFile("draft", ".txt"), charsetName, printOnReportEnd);

		this.outputFile.deleteOnExit();
	}

	public DraftPrinter(final File outputFile, final String charsetName, final boolean printOnReportEnd) {
		super(printOnReportEnd);
		this.outputFile = outputFile;
		this.charsetName = charsetName;
	}

	public void startReport(final int leftMargin, final int topMargin, final int bottomMargin, final int pageLength, final char topOfPageCharacter) {
		// Must come before super.startReport, which checks that the first output is set.
		this.set1stOutput(this.createFileOutput());
		super.startReport(leftMargin, topMargin, bottomMargin, pageLength, topOfPageCharacter);
	}

	protected FileOutput createFileOutput() {
		return new FileOutput(this.outputFile, this.charsetName, false);
	}

	public DocFlavor getDocFlavor() {
		return DocFlavor.INPUT_STREAM.AUTOSENSE;
	}

	/**
	 * Not used by DocumentPrinter.execute, which looks up services with the attributes given to
	 * setup.
	 */
	public AttributeSet getLookupAttributes() {
		return null;
	}

	protected InputStream getStream() throws IOException {
		return new FileInputStream(this.outputFile);
	}

	/**
	 * Builds a byte-based Doc over the draft file and submits it as one print job; a
	 * PrintException is rethrown unchecked.
	 */
	protected void execute(final PrintService printService, final DocAttributeSet docAttrs, final PrintRequestAttributeSet printAttrs) {
		Doc doc;
		DocPrintJob job;

		try {
			doc = new Doc() {
				public DocAttributeSet getAttributes() {
					return docAttrs;
				}

				public DocFlavor getDocFlavor() {
					return DraftPrinter.this.getDocFlavor();
				}

				public Object getPrintData() throws IOException {
					return getStreamForBytes();
				}

				// Null because the data is offered as bytes, not characters.
				public Reader getReaderForText() {
					return null;
				}

				// Opened lazily so the file is read only when the service requests data.
				private InputStream stream;

				// Opens the stream on the first call and returns that same stream on later calls.
				public synchronized InputStream getStreamForBytes() throws IOException {
					if (this.stream == null) {
						this.stream = new BufferedInputStream(DraftPrinter.this.getStream());
					}
					return this.stream;
				}
			};
			job = printService.createPrintJob();
			job.print(doc, printAttrs);
		} catch (PrintException e) {
			throw new RuntimeException(e);
		}
	}

}
