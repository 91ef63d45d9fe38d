/*
 * Counts the rows for which whereCondition holds between resets. No value is read, so getValue
 * returns null.
 */
package com.zaltefen.fc.ix.report;

import com.zaltefen.fc.ix.lang.Decimal;

public class CountFunction extends ReportFunction {
	private int count;
	
	@Override
	public Decimal getValue() {
		return null;
	}

	@Override
	public void compute() {
		if (whereCondition()) {
			++count;
		}
	}

	@Override
	public void reset() {
		count = 0;
	}
	
	public int getCount() {
		return count;
	}
}
