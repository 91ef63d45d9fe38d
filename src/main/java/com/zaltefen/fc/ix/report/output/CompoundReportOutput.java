/*
 * Fans each report operation out to a required first output and then to an optional second one,
 * always calling the first before the second. The first output must exist before the second is
 * set, and startReport checks it again, so subclasses built with the no-argument constructor can
 * install it late but must do so before rendering starts. A null second output means calls reach
 * only the first.
 */
package com.zaltefen.fc.ix.report.output;

/**
 * A main output can forward the render operations to another report output.
 */
public class CompoundReportOutput implements ReportOutput {

	/**
	 * Every forwarding method dereferences this without a check, so it must be set before any call
	 * other than startReport.
	 */
	private ReportOutput output1;
	private ReportOutput output2;

	/**
	 * Leaves both outputs null; a subclass must call set1stOutput before startReport, or
	 * startReport throws.
	 */
	protected CompoundReportOutput() {
		// do nothing
	}

	public CompoundReportOutput(final ReportOutput output1, final ReportOutput output2) {
		this.set1stOutput(output1);
		this.set2ndOutput(output2);
	}

	protected void set1stOutput(final ReportOutput output1) {
		this.output1 = output1;
		this.check1stOutput();
	}

	/**
	 * Checks the first output before storing, so the constructor order of first then second is
	 * required.
	 */
	protected void set2ndOutput(final ReportOutput output2) {
		this.check1stOutput();
		this.output2 = output2;
	}

	void check1stOutput() {
		if (this.output1 == null) {
			throw new IllegalArgumentException("First output can not be null");
		}
	}

	/**
	 * Forwards in the same first-then-second order as every other operation.
	 */
	public void cancelReport() {
		this.output1.cancelReport();
		if (this.output2 != null) {
			this.output2.cancelReport();
		}
	}

	public void endReport() {
		this.output1.endReport();
		if (this.output2 != null) {
			this.output2.endReport();
		}
	}

	public void newPage(final int pageNumber) {
		this.output1.newPage(pageNumber);
		if (this.output2 != null) {
			this.output2.newPage(pageNumber);
		}
	}

	public void print(final String text) {
		this.output1.print(text);
		if (this.output2 != null) {
			this.output2.print(text);
		}
	}

	public void print(final int column, final int line, final Object data) {
		this.output1.print(column, line, data);
		if (this.output2 != null) {
			this.output2.print(column, line, data);
		}
	}

	public void printBottomMargin(final int remainingLines, final boolean ejectingLastPage) {
		this.output1.printBottomMargin(remainingLines, ejectingLastPage);
		if (this.output2 != null) {
			this.output2.printBottomMargin(remainingLines, ejectingLastPage);
		}
	}

	public void printLeftMargin() {
		this.output1.printLeftMargin();
		if (this.output2 != null) {
			this.output2.printLeftMargin();
		}
	}

	public void printTopMargin() {
		this.output1.printTopMargin();
		if (this.output2 != null) {
			this.output2.printTopMargin();
		}
	}

	public void skipLines(final int lines) {
		this.output1.skipLines(lines);
		if (this.output2 != null) {
			this.output2.skipLines(lines);
		}
	}

	/**
	 * Unlike the other operations, this one checks the first output before forwarding, so a
	 * late-built subclass fails with a clear message.
	 */
	public void startReport(final int leftMargin, final int topMargin, final int bottomMargin, final int pageLength, final char topOfPageCharacter) {
		this.check1stOutput();
		this.output1.startReport(leftMargin, topMargin, bottomMargin, pageLength, topOfPageCharacter);
		if (this.output2 != null) {
			this.output2.startReport(leftMargin, topMargin, bottomMargin, pageLength, topOfPageCharacter);
		}
	}

}
