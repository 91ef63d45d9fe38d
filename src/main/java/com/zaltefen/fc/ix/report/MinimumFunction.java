package com.zaltefen.fc.ix.report;

import com.zaltefen.fc.ix.lang.Decimal;

public abstract class MinimumFunction extends ReportFunction {
	// Minimum value function
	private Decimal min;

	@Override
	public void compute() {
		// Starts as a null Decimal so that the first row passing whereCondition is always taken.
		if (min == null) {
			min = getValue().newInstance();
			min.setNull();
		}
		if (whereCondition()) {
			Decimal value = getValue();

			if (min.isNull() || value.less(min)) {
				min.set(value);
			}
		}
	}

	@Override
	public void reset() {
		min = null;
	}

	// Minimum of the set of values (return zero if null is minimum)
	public Decimal getMin() {
		// A null minimum becomes zero in min itself.
		if (min == null) {
			return new Decimal();
		} else {
			if (min.isNull()) {
				min.set(Decimal.ZERO);
			}
			return min;
		}
	}

}
