/*
 * Keeps a running sum and count of the non-null values from rows that pass whereCondition, and
 * getAvg divides one by the other. The sum is created on the first compute from
 * getValue().newInstance() set to zero, so it keeps the form of the value. reset clears both.
 */
package com.zaltefen.fc.ix.report;

import com.zaltefen.fc.ix.lang.Decimal;

public abstract class AverageFunction extends ReportFunction {
	private Decimal sum;
	private int count;
	
	@Override
	public void compute() {
		if (sum == null) {
			sum = getValue().newInstance();
			sum.set(Decimal.ZERO);
		}
		if (whereCondition()) {
			Decimal value = getValue();
			if (value.isNull() == false) {
				++count;
				
				sum = sum.add(value);
			}
		}
	}

	@Override
	public void reset(){
		sum = null;
		count = 0;
	}
	
	// Average (mean) of the set of values
	public Decimal getAvg() {
		Decimal avg;
		if (sum != null) {
			// count is still zero when no non-null value has passed, so the zero sum is returned
			// instead of dividing by zero.
			if (count == 0) {
				avg = sum;
			} else {
				avg = sum.divide(Decimal.valueOf(count));
			}
		} else {
			avg = new Decimal();
		}
		return avg;
	}
}
