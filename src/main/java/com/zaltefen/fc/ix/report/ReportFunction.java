/*
 * Base for report aggregates: compute is called for each row, reset starts over, and
 * whereCondition, true by default, filters rows.
 */
package com.zaltefen.fc.ix.report;

import com.zaltefen.fc.ix.lang.Decimal;

public abstract class ReportFunction {
	public boolean whereCondition() {
		return true;
	}
	
	public abstract Decimal getValue();

	public abstract void compute();
	
	public abstract void reset();
	
}
