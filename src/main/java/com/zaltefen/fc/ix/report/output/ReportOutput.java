package com.zaltefen.fc.ix.report.output;

/**
 * Required services for report
 */
public interface ReportOutput {

	void print(String text);

	void print(int currentColumn, int currentLine, Object data);

	void newPage(int page);

	void skipLines(int n);

	/**
	 * Comes before the other render calls. File-backed outputs open their file here.
	 */
	void startReport(int leftMargin, int topMargin, int bottomMargin, int pageLength, char topOfPageCharacter);

	void endReport();

	/**
	 * Ends the report without completing it. File outputs discard the text written for this
	 * report.
	 */
	void cancelReport();

	void printTopMargin();

	void printLeftMargin();

	/**
	 * @param remainingLines - when no top of page character, specifies the number of lines to force a page ejection on a file or printer.
	 * @param flag - set to true when the following newPage(int pageNumber) is the last page in the report and no carriage control characters are issued.
	 */
	void printBottomMargin(int remainingLines, boolean flag);

}
