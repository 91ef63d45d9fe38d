package com.zaltefen.fc.ix.report;

import com.zaltefen.fc.ix.lang.Decimal;

public class PercentFunction extends ReportFunction {
	private int count; // Rows count satisfying the condition
	private int total; // Total rows count
	
	@Override
	public Decimal getValue() {
		return null;
	}

	@Override
	public void compute() {
		// Every row counts toward total; only rows passing whereCondition count toward count.
		++total;
		if (whereCondition()) {
			++count;
		}
	}

	@Override
	public void reset() {
		count = 0;
		total = 0;
	}
	
	// Percentage of the rows satisfying the condition in the total rows count
	public Decimal getPercent() {
		if (total == 0) {
			return new Decimal().set(Decimal.ZERO);
		} else {
			// Example: 3 of 8 rows gives 300 / 8 = 37.5. count * 100 is int arithmetic.
			return Decimal.valueOf(count * 100).divide(Decimal.valueOf(total));
		}
	}
}
