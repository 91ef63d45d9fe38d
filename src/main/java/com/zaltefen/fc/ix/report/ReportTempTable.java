/*
 * Row store: rows go in through addRow, closeOutput ends writing, getRow reads them back, and
 * closeInput ends reading.
 */
package com.zaltefen.fc.ix.report;

interface ReportTempTable {
	void addRow(Object[] row);

	Object[] getRow();

	void closeInput();

	void closeOutput();
}
