package com.zaltefen.fc.ix.report;

import com.zaltefen.fc.ix.lang.Decimal;

public abstract class MaximumFunction extends ReportFunction {
	// Maximum value function
	private Decimal max;

	@Override
	public void compute() {
		// Starts as a null Decimal so that the first row passing whereCondition is always taken.
		if (max == null) {
			max = getValue().newInstance();
			max.setNull();
		}
		if (whereCondition()) {
			Decimal value = getValue();

			if (max.isNull() || value.greater(max)) {
				max.set(value);
			}
		}
	}

	@Override
	public void reset() {
		max = null;
	}

	// Maximum of the set of values (return zero if null is maximum)
	public Decimal getMax() {
		// A null maximum becomes zero in max itself.
		if (max == null) {
			return new Decimal();
		} else {
			if (max.isNull()) {
				max.set(Decimal.ZERO);
			}
			return max;
		}
	}

}
