package com.zaltefen.fc.ix.report;

import com.zaltefen.fc.ix.lang.Decimal;

/**
 * Adds up the non-null values of rows that pass whereCondition. The sum is made on the first
 * compute from the value's own newInstance set to zero. getSum returns a new Decimal before any
 * compute or after reset.
 */
public abstract class SumFunction extends ReportFunction {
	private Decimal sum;
	
	@Override
	public void compute() {
		if (sum == null) {
			sum = getValue().newInstance();
			sum.set(Decimal.ZERO);
		}
		if (whereCondition()) {
			Decimal value = getValue();

			if (value.isNull() == false) {
				sum = sum.add(value);
			}
		}
	}

	@Override
	public void reset() {
		sum = null;
	}

	// Returns sum of the values
	public Decimal getSum() {
		return sum == null ? new Decimal() : sum; 
	}
}
