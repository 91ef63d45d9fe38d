package com.zaltefen.fc.ix.lang;

import java.math.BigDecimal;

/**
 *
 * class: Interval
 * summary: represents an interval of time.
 * description:
 *	 Instances of Interval are meant to represent
 * an interval of time. Internally they have a long value.
 * For day-second intervals it is the number of thousandths of a second
 * that are represented by them. For year-month intervals it is the
 * number of months involved. Do not manipulate this value directly.
 *
 * Qualifiers are handled by their integer codes:
 * 1000 year, 1001 month, 1002 day, 1003 hour, 1004 minute,
 * 1005 second, 1006 - 1010 fraction(1) - fraction(5).
 **/

public final class Interval
implements I4GLType {

	public static final Class CLASS = Interval.class;

	// constants for multiplying the various qualifiers
	// of a Day-Second interval
	static final long MILLIS_PER_HOUR = 3600000L;
	static final long MILLIS_PER_MINUTE = 60000L;
	static final byte MAX_QUALIFIER_SIZE = 9;

	//*******************
	// private data fields
	//*******************
	private int firstQualifier;
	private int secondQualifier;
	private short firstQualifierSize;
	/**
	 * Holds months or milliseconds, or the Lng null when unset.
	 */
	private long serialValue;

	public Interval() {
		// YEAR TO MONTH is the default shape, and getNull returns the same shape.
		this( Qualifiers.YEAR,
			  Qualifiers.MONTH );
	}
	//********************************
	// constructor
	//********************************
	public Interval ( int firstQualifier,
					  int firstQualifierSize,
					  int secondQualifier ) {
		// both qualifiers must lie between year and fraction(5), and a
		// year-month interval cannot reach into the day-second range
		if ( ( firstQualifier < 1000 ) ||
			 ( firstQualifier > 1010 ) ||
			 ( secondQualifier < 1000 ) ||
			 ( secondQualifier > 1010 ) ||
			 ( secondQualifier < firstQualifier ) ||
			 ( ( firstQualifier <= 1001 ) &&
			   ( secondQualifier > 1001 ) ))
			throw new CodedException( -100052,
					Str.valueOf( firstQualifier ),
					Str.valueOf( secondQualifier ));

		this.firstQualifier = firstQualifier;
		this.secondQualifier = secondQualifier;
		this.firstQualifierSize = (byte) firstQualifierSize;
		// A new interval holds no value until one is set.
		setNull();
	}

	//********************************
	// Get the qualifier for a qualifier code
	//********************************
	Qualifiers.SizedQualifier getQualifier( int qualifier ) {
		switch( qualifier ) {
		case( 1000 ):
			return Qualifiers.YEAR;
		case( 1001 ):
			return Qualifiers.MONTH;
		case( 1002 ):
			return Qualifiers.DAY;
		case( 1003 ):
			return Qualifiers.HOUR;
		case( 1004 ):
			return Qualifiers.MINUTE;
		case( 1005 ):
			return Qualifiers.SECOND;
		case( 1006 ):
			return Qualifiers.FRACTION1;
		case( 1007 ):
			return Qualifiers.FRACTION2;
		case( 1008 ):
			return Qualifiers.FRACTION3;
		case( 1009 ):
			return Qualifiers.FRACTION4;
		case( 1010 ):
			return Qualifiers.FRACTION5;
		}
		// Any code outside 1000 to 1010 is rejected.
		throw new CodedException( -100051, null );
	}

	public Interval(Qualifiers.SizedQualifier firstQual,
						 Qualifiers.SizedQualifier secondQual) {
		this(firstQual.getIntEquivalent(), firstQual.getSize(), secondQual.getIntEquivalent());
	}

	public long getSerial() {
		if (isNull())
			return Lng.getNull();
		else
			return serialValue;
	}

    /**
     * Boxes the raw serial, which is months or milliseconds depending on kind.
     */
    public Object toObject() {
        if ( isNull() )
            return null;
        else
            return new Long(getSerial());
    }
	//********************************
	// get an interval of a single qualifier
	// (year up to second)
	//********************************
	public static Interval getInterval( Qualifiers.SizedQualifier qualifier, int value ) {
        int intQualifier = qualifier.getIntEquivalent();
        // A fraction cannot be built from a single integer value.
        if (intQualifier >= 1006)
			throw new CodedException( -100051, null );

		Interval temp = new Interval( qualifier, qualifier );
		boolean negative = (value < 0);


		switch ( intQualifier ) {
		case( 1000 ):
			temp.setSerialYearMonthInterval( negative, Math.abs( value ), 0 );
			break;

		case( 1001 ):
			temp.setSerialYearMonthInterval( negative, 0, Math.abs( value ));
			break;

		case( 1002 ):
			temp.setSerialDaySecondInterval( negative , Math.abs( value ), 0, 0, 0, 0 );
			break;

		case( 1003 ):
			temp.setSerialDaySecondInterval( negative , 0, Math.abs( value ), 0, 0, 0 );
			break;

		case( 1004 ):
			temp.setSerialDaySecondInterval( negative , 0, 0, Math.abs( value ), 0, 0 );
			break;

		case( 1005 ):
			temp.setSerialDaySecondInterval( negative , 0, 0, 0, Math.abs( value ), 0 );
			break;
		}

		return temp;
	}

	//********************************
	// get an interval of a year-month value
	//********************************
	public static Interval getInterval( Qualifiers.SizedQualifier firstQual,
								  Qualifiers.SizedQualifier secondQual,
								  int year,
								  int month ) {
        int fQualifier = firstQual.getIntEquivalent();
        int sQualifier = secondQual.getIntEquivalent();

        // Both qualifiers must be YEAR or MONTH, with the first not after the second.
        if ((fQualifier < 1000) ||
            (sQualifier < fQualifier) ||
            (sQualifier > 1001))
			throw new CodedException( -100052,
					Str.valueOf( fQualifier ),
					Str.valueOf( sQualifier ));

        Interval temp = new Interval( firstQual, secondQual);
		// A negative year or month negates the total, so year -1 with month 6 gives -18 months.
		temp.setSerialYearMonthInterval( (year < 0 || month < 0), Math.abs( year ), Math.abs( month ));
		return temp;
	}

	//********************************
	// get an interval of a day-second value
	//********************************
	public static Interval getInterval( Qualifiers.SizedQualifier firstQual,
								  Qualifiers.SizedQualifier secondQual,
								  int day, int hour, int minute, double second ) {
        int fQualifier = firstQual.getIntEquivalent();
        int sQualifier = secondQual.getIntEquivalent();

        // The first qualifier must be DAY or finer.
        if ((fQualifier < 1002) ||
            (sQualifier < fQualifier) ||
            (sQualifier > 1010))
			throw new CodedException( -100052,
					Str.valueOf( fQualifier ),
					Str.valueOf( sQualifier ));

        Interval temp = new Interval( firstQual, secondQual);
		// One negative part makes the whole interval negative, and the magnitudes of all parts are
		// then summed.
		boolean negative = ( day < 0 ) || ( hour < 0 ) ||
			( minute < 0 ) || ( second < 0 );

		second = Math.abs( second );
        // Keeps five fraction digits as an integer, so 1.5 s gives 50000 here and 1 whole second
        // is passed separately.
        int frac = (int) (Math.round( second * 100000.0 ) % 100000L);

		temp.setSerialDaySecondInterval( negative,
						 Math.abs( day ),
						 Math.abs( hour ),
						 Math.abs( minute ),
						 (int) (Math.round( second * 100000.0 ) / 100000L),
						 frac );
		return temp;
	}

	//********************************
	// set the value of this interval
	// from another interval
	//********************************
	private void setInterval( Interval interval ) {
		if ( isCompatibleInterval( interval )) {

			// A target ending at YEAR cannot hold a source that starts at MONTH, so it becomes
			// null.
			if ( isMonthInterval() &&
				 ( secondQualifier < interval.getFirstQualifier())) {
				setNull();
				return;
			}

			// Verification is skipped only when qualifiers and precision match exactly. Otherwise
			// the value is truncated to this interval's resolution and range-checked, and may
			// become null.
			setSerial( interval.serialValue,
						( ( firstQualifier != interval.firstQualifier ) ||
						  ( secondQualifier != interval.secondQualifier ) ||
						  ( firstQualifierSize != interval.firstQualifierSize )
						));
		}
		else
			setNull();
	}
	void setSerial( long serialValue, boolean validate ) {
		// Passing false stores the value as given, with no truncation or range check.
		this.serialValue = validate ? verifyInterval( serialValue ) : serialValue;
	}
	//********************************
	// set the serial value from years
	// and months
	//********************************
	private void setSerialYearMonthInterval( boolean negative, int years, int months ) {
		// The sign is applied after combining, so both parts count in the same direction: a
		// negative year plus 6 months is -18.
		long temp = ( years * 12L ) + months;
		temp *= (negative ? -1 : 1 );
		setSerial( temp, true );
	}

	//********************************
	// verify an interval
	//********************************
	private long verifyInterval( long serial ) {

		// The maximum for the given first qualifier
		long max = (long) Math.pow(10.0, (double) firstQualifierSize) - 1;

		// Adjust the max value based on the precision
		// of the first qualifier and add in the maximum
		// of each lower qualifier
		switch ( firstQualifier ) {

		// Worked ranges: YEAR(4) TO MONTH allows 9999 * 12 + 11 = 119999 months, and DAY(2) TO
		// SECOND allows 99 days plus 23 h 59 min 59 s in milliseconds. A month first qualifier
		// gets no multiplier, so MONTH(3) allows 999 months.
		case( 1000 ): // year
			max *= 12;
			break;

		case( 1002 ): // day
			max *= ( 24 * MILLIS_PER_HOUR );
			break;

		case( 1003 ): // hour
			max *= MILLIS_PER_HOUR;
			break;

		case( 1004 ): // minute
			max *= MILLIS_PER_MINUTE;
			break;

		case( 1005 ): // second
			max *= 1000;
		}
		// Fractions add only 900 + 90 + 9 = 999 ms, because storage holds whole milliseconds.
		// Fraction(4) and fraction(5) add nothing.
		for ( int occ = firstQualifier + 1; occ <= secondQualifier; occ++ )
			switch ( occ ) {

			case( 1006 ): // fraction(1)
				max += 900;
				break;
			case( 1007 ): // fraction(2)
				max += 90;
				break;
			case( 1008 ): // fraction(3)
				max += 9;
				break;
			case( 1001 ): // month
				max += 11;
				break;
			case( 1003 ): // hour
				max += ( 23 * MILLIS_PER_HOUR );
				break;
			case( 1004 ): // minute
				max += (MILLIS_PER_HOUR - MILLIS_PER_MINUTE);
				break;
			case( 1005 ): // second
				max += (MILLIS_PER_MINUTE - 1000);
				break;
			}

		// Determine the minimum resolution based
		// on the second qualifier -- Everything
		// below it must be zero.
		long minRes = 1;
		// Everything finer than the last qualifier is cut off, so DAY TO HOUR drops minutes and
		// seconds. Month and fraction(3) to fraction(5) keep the default resolution of 1.
		switch ( secondQualifier ) {

		case( 1000 ): // year
			minRes = 12;
			break;

		case( 1002 ): // day
			minRes = 24 * MILLIS_PER_HOUR;
			break;

		case( 1003 ): // hour
			minRes = MILLIS_PER_HOUR;
			break;

		case( 1004 ): // minute
			minRes = MILLIS_PER_MINUTE;
			break;

		case( 1005 ): // second
			minRes = 1000;
			break;

		case( 1006 ): // fraction(1)
			minRes = 100;
			break;
		case( 1007 ): // fraction(2)
			minRes = 10;
			break;
		}

		// Now adjust value to get rid of values less
		// than minimum resolution
		boolean negative = false;
		// Truncation works on the magnitude, so the value moves toward zero whatever its sign. At
		// fraction(1), -150 ms becomes -100 ms. The bounds check is symmetric, and a value past it
		// becomes the null serial with no error.
		if ( serial < 0 ) {
			negative = true;
			serial = -serial;
		}
		serial -= ( serial % minRes );
		if ( negative )
			serial = -serial;

		// is value out of bounds?
		if (( max >= serial ) && ( serial >= -max ))
			return serial;
		else
			return Lng.getNull();
	}

	//********************************
	// set the serial value from days, hours,
	// minutes, seconds, etc.
	//********************************
	private void setSerialDaySecondInterval( boolean negative,
											 int day, int hour,
											 int minute, int second,
											 int frac ) {
		// frac arrives in hundred-thousandths of a second, and dividing by 100 leaves
		// milliseconds, so 50000 becomes 500 ms. Digits below a millisecond are dropped.
		frac /= 100;
		long temp = ( day * ( 24 * MILLIS_PER_HOUR )) +
			( hour * MILLIS_PER_HOUR ) + ( minute * MILLIS_PER_MINUTE ) +
			( second * 1000L ) + frac;
		setSerial( negative ? -temp : temp, true );
	}

	//********************************
	// are two intervals of the same kind
	// (both year-month or both day-second)?
	//********************************
	private boolean isCompatibleInterval( Interval interval ) {
		if ( isMonthInterval() && interval.isMonthInterval() ||
			 isDayInterval() && interval.isDayInterval() )
			return true;

		return false;
	}

	//********************************
	// return the kind of this interval
	//********************************
	public boolean isMonthInterval() {
		// Only the second qualifier decides the kind. The constructor keeps both qualifiers on the
		// same side of the month/day boundary.
		if ( secondQualifier <= 1001 )
			return true;
		else
			return false;
	}
	public boolean isDayInterval() {
		if ( secondQualifier >= 1002 )
			return true;
		else return false;

	}
	public boolean isNull() {
		if ( serialValue == Lng.getNull() )
			return true;
		else
			return false;
	}
	public void setNull() {
		serialValue = Lng.getNull();
	}

	public int getQualifierSize() {
		return firstQualifierSize;
	}
	public int getFirstQualifier() {
		return firstQualifier;
	}
	public int getSecondQualifier() {
		return secondQualifier;
	}

	/**
	 * The int cast keeps only the low 32 bits, so a millisecond serial above about 24.8 days does
	 * not survive it.
	 */
	int getTime() {
		if (isNull())
			return Int.getNull();
		else
			return (int) serialValue;
	}

	public Interval set(String value){
		if (Str.isNull(value))
			setNull();
		else
			this.setString( value );
		return this;
	}

	public Interval set(Char value){
		if (value == null || value.isNull())
			setNull();
		else
			this.setString( value.toString() );
		return this;
	}

	public Interval set(Interval value){

		if (value == null || value.isNull())
			setNull();
		else
			setInterval(value);
		return this;
	}

	/**
	 * A raw serial is still truncated and range-checked against this interval's shape.
	 */
	public Interval set(long value) {

		if (Lng.isNull(value))
			setNull();
		else
			this.setSerial( value, true );
		return this;
	}

	/**
	 * Dispatch is by exact class, and any other type clears the value.
	 */
	public I4GLType set(Object value) {
		if (value == null) {
			setNull();
		} else {
			Class valueClass = value.getClass();
			if (valueClass == CLASS)
				set((Interval)value);
			else if (valueClass == Str.CLASS)
				set((String)value);
			else if (valueClass == Char.CLASS)
				set((Char)value);
			else if (valueClass == Lng.CLASS)
				set(((Long)value).longValue());
			else
				setNull();
		}
		return this;
	}


	//**********************************
	// Create a new Interval instance with the same qualifiers as
	// this one and the same value.
	//**********************************
	public Interval newInstance() {
		// The constructor already leaves temp null, so a null source needs no copy.
		Interval temp = new Interval( firstQualifier, firstQualifierSize, secondQualifier);
		if ( !isNull())
			temp.serialValue = serialValue;

		return temp;
	}

	//********************************
	// return a copy of this interval
	//********************************
	public Object clone() {
		return newInstance();
	}

	//********************************
	// return a string representation
	// of this interval given its qualifiers
	//********************************
	public String toString() {

		// A null interval prints as blanks of its display width.
		if ( isNull())
			return Str.spaces( getDisplaySize());

		StringBuffer result = new StringBuffer( 26 );
		long value = Math.abs( serialValue );

		// keep track of whether or not we are printing the first
		// number in the interval
		String sign = ( serialValue < 0L ) ? "-" : "";
		boolean first = true;
		// The leading field gets one extra column for a minus sign, and later fields are two
		// zero-padded digits.
		int padSize = firstQualifierSize + 1;
		char padChar = ' ';

		for ( int occ = firstQualifier; occ <= secondQualifier; occ++ ) {

			switch ( occ ) {

			case( 1000 ): // year
				result.append( Str.lPad(sign + (int)(value / 12),
										padSize, padChar ));

				// update the value
				value = Math.abs( value ) % 12;
				break;

			case( 1001 ): // month
				if ( !first )
					result.append( '-' );
				result.append( Str.lPad(sign + (int) value,
										padSize, padChar ));
				break;

			case( 1002 ): // day
				result.append(Str.lPad(sign + (int)(value / ( 24 * MILLIS_PER_HOUR )),
										padSize, padChar));

				// update the value
				value = Math.abs( value ) % ( 24 * MILLIS_PER_HOUR );
				break;

			case( 1003 ): // hour
				if ( !first )
					result.append( ' ');
				result.append( Str.lPad(sign + (int)(value / MILLIS_PER_HOUR),
										padSize, padChar ));

				// update the value
				value = Math.abs( value ) % MILLIS_PER_HOUR;
				break;

			case( 1004 ): // minute
				if ( !first )
					result.append( ':');
				result.append( Str.lPad(sign + (int)(value / MILLIS_PER_MINUTE ),
										padSize, padChar ));

				// update the value
				value = Math.abs( value ) % MILLIS_PER_MINUTE;
				break;

			case( 1005 ): // second
				if ( !first )
					result.append( ':');
				result.append( Str.lPad(sign + (int)(value / 1000),
										padSize, padChar ));

				// update the value
				value = Math.abs( value ) % 1000;
				break;

			case( 1006 ): // fraction(1) - fraction(5)
			case( 1007 ):
			case( 1008 ):
			case( 1009 ):
			case( 1010 ):
				// Fraction digits come from the remaining milliseconds and are printed once, at
				// the last qualifier.
				if ( occ == secondQualifier ) {
                    int j = (occ > 1008) ? 1008 : occ;
					// fill in the number of characters needed to pad
					padSize = (j - 1005 + 1);
					//If the first qualifier is a fraction,
					//then you have to take the '.' into account.
					if (firstQualifier > 1005)
						padSize += 1;

					//For fraction(4) and fraction(5) pad the millisecond
					//value with zeroes to fill the extra digits
                    String paddedValue = Str.lPad( "." + Time.formatMillis( value, j ), padSize, padChar);

                    // Storage holds only milliseconds, so fraction(4) and fraction(5) get trailing
                    // zeros: ".345" becomes ".3450" or ".34500".
                    if (occ > 1008) {
                        padSize += (occ - 1008);
                        paddedValue = Str.rPad( paddedValue, padSize, '0');
                    }

					result.append(paddedValue);
				}
				break;
			}

			if ( first ) {
				first = false;
				padSize = 2;
				padChar = '0';
				sign = "";
			}
		}

		return new String( result );
	}

	/**
	 * Intervals have no boolean or numeric conversion, so these return false or each type's null.
	 */
	public boolean booleanValue() {
		return false;
	}

	public short shortValue() {
		return Shrt.getNull();
	}
	public int intValue() {
		return Int.getNull();
	}
	public double doubleValue() {
		return Dbl.getNull();
	}
	public long longValue() {
		return Lng.getNull();
	}
	public float floatValue() {
		return Flt.getNull();
	}

	//********************************
	// Return a string representation of this
	// interval. The format argument is not currently
	// used.
	//********************************
	public String format( String format ) {
		return toString();
	}

	//********************************
	// Get the display size of this
	// interval.
	//********************************
	public int getDisplaySize() {
		// Worked size: DAY(2) TO SECOND is 3 + 3 + 3 + 3 = 12 characters, as in " 12 23:59:59".
		int result = firstQualifierSize + 1;
		for( int occ = firstQualifier + 1; occ <= secondQualifier; occ ++ ) {
			if ( occ == 1006 ) {
				// the fraction's digits and its '.'
				result += secondQualifier - 1005 + 1;
				break;
			}
			// A simple assumption: 2 characters for the number plus '-',
			// ' ', ':', or '.'
			result += 3;
		}

		return result;
	}

	//**********************************
	// Return whether or not this interval
	// equals another.
	//**********************************
	public boolean equals(Interval v2) {
		// False when either side is null or the kinds differ, so equals and notEquals can both be
		// false for the same pair.
		return (!isNull() &&
				!v2.isNull() &&
				isCompatibleInterval( v2 ) &&
				( compareTo( v2 ) == 0 ));
	}

	public boolean equals(Object v2) {
		return equals(valueOf( v2 ));
	}

	//**********************************
	// Return whether or not this interval
	// differs from another.
	//**********************************
	public boolean notEquals (Interval v2) {
		return (!isNull() &&
				!v2.isNull() &&
				isCompatibleInterval( v2 ) &&
				( compareTo( v2 ) != 0 ));
	}

	public boolean notEquals(Object v2) {
		return notEquals( valueOf(v2));
	}

	//**********************************
	// Return if this interval is greater than
	// the given interval
	//**********************************
	public boolean greater(Interval v2) {
		return (!isNull() &&
				!v2.isNull() &&
				isCompatibleInterval( v2 ) &&
				( compareTo( v2 ) > 0 ));
	}
	public boolean greater(Object v2) {
		return greater( valueOf(v2));
	}

	//**********************************
	// Return whether this interval is greater than
	// or equal to the given interval.
	//**********************************
	public boolean greaterOrEqual(Interval v2) {
		return (!isNull() &&
				!v2.isNull() &&
				isCompatibleInterval( v2 ) &&
				( compareTo( v2 ) >= 0 ));
	}
	public boolean greaterOrEqual(Object v2) {
		return greaterOrEqual( valueOf(v2));
	}

	//**********************************
	// Return whether this interval is less than
	// the given interval.
	//**********************************
	public boolean less(Interval v2) {
		return (!isNull() &&
				!v2.isNull() &&
				isCompatibleInterval( v2 ) &&
				( compareTo( v2 ) < 0 ));
	}
	public boolean less(Object v2) {
		return less( valueOf(v2));
	}

	//**********************************
	// Return whether this interval is less than
	// or equal to the given interval.
	//**********************************
	public boolean lessOrEqual(Interval v2) {
		return (!isNull() &&
				!v2.isNull() &&
				isCompatibleInterval( v2 ) &&
				( compareTo( v2 ) <= 0 ));
	}
	public boolean lessOrEqual(Object v2) {
		return lessOrEqual( valueOf(v2));
	}
	//**********************************
	// convert an object to an Interval object
	//**********************************
	public static Interval valueOf(Object value) {
		// Returns the same instance, not a copy. Null or any other type gives a fresh null
		// interval.
		if (value == null || value.getClass() != CLASS)
			return Interval.getNull();
		else
			return (Interval)value;
	}
	//**********************************
	// compare this interval
	// to another
	//**********************************
	public int compareTo(Object value) {
		return compareTo(valueOf( value ));
	}
	/**
	 * Compares raw serials with no null or kind check. The comparison methods above guard before
	 * calling it, since months and milliseconds are not comparable.
	 */
	public int compareTo(Interval v2) {
		if (serialValue > v2.serialValue)
			return 1;
		else
			if (serialValue < v2.serialValue)
				return -1;
			else
				return 0;
	}

	//**********************************
	// Initialize one or more Interval
	// variables.
	//**********************************
	public static void initialize(Interval... array) {
		Obj.initI4GLType( array );
	}
	public static void initialize( Object... matrix) {
		Obj.initI4GLType( matrix );
	}

	//**********************************
	// Allocate an array of Interval value.
	//**********************************
	public static Interval[] allocate(Interval[] array, Qualifiers.SizedQualifier firstQual, Qualifiers.SizedQualifier secondQual) {
		int len = array.length;
		for ( int occ = 0; occ < len; occ++ ) {
			array[occ] = new Interval(firstQual, secondQual);
		}

		return array;
	}
	//**********************************
	// Allocate an array of Interval
	// objects.
	//**********************************
	public static Object[] allocate(Object[] matrix, Qualifiers.SizedQualifier firstQual, Qualifiers.SizedQualifier secondQual) {
		// Nested arrays are filled recursively, and other elements are left as they are.
		int len = matrix.length;
		for ( int occ = 0; occ < len; occ ++ ) {
			Object o = matrix[occ];
			if (o instanceof Interval[])
				Interval.allocate((Interval[]) o, firstQual, secondQual);
			else if (o instanceof Object[])
				Interval.allocate((Object[]) o, firstQual, secondQual);
		}
		return matrix;
	}

	//**********************************
	// Multiplication
	//**********************************
	public Interval multiply (float v) {
		return multiply( Dbl.valueOf( v ));
	}

	public Interval multiply(double value) {
		// Products take the widest first-qualifier precision, so they may exceed this interval's
		// own range. Add, subtract and divide keep the operand's precision, and an overflowing
		// result becomes null.
		Interval tmp = new Interval( firstQualifier, MAX_QUALIFIER_SIZE, secondQualifier );
		// The cast truncates the product toward zero before verification.
		if ( !isNull() && !Dbl.isNull( value ))
			tmp.setSerial((long) ( serialValue * value ), true );

		return tmp;
	}

	public Interval multiply(Decimal value) {
		Interval tmp = new Interval( firstQualifier, MAX_QUALIFIER_SIZE, secondQualifier );
		if ( !isNull() && !value.isNull() )
			tmp.setSerial(new BigDecimal( serialValue ).
							multiply(value.toBigDecimal()).longValue(), true );
		return tmp;
	}

    public Interval multiply(short v) {
        Interval tmp = new Interval( firstQualifier, MAX_QUALIFIER_SIZE, secondQualifier );
		if ( !isNull() && !Shrt.isNull( v ))
			tmp.setSerial( serialValue * v, true );

		return tmp;
    }

    public Interval multiply(int v) {
        Interval tmp = new Interval( firstQualifier, MAX_QUALIFIER_SIZE, secondQualifier );
		if ( !isNull() && !Int.isNull( v ))
			tmp.setSerial( serialValue * v, true );

		return tmp;
    }

    public Interval multiply(long v) {
        Interval tmp = new Interval( firstQualifier, MAX_QUALIFIER_SIZE, secondQualifier );
		if ( !isNull() && !Lng.isNull( v ))
			tmp.setSerial( serialValue * v, true );

		return tmp;
    }

	//****************************
	// set this interval value from the string value
	// in the form yyyy-mm, dd hh:mm:ss.fffff
	//****************************
	private void setString( String strvalue ) {
		String value = strvalue.trim();

		boolean negative = false;
		// A leading minus applies to the whole interval, and the parser sees only the magnitude.
		if ( value.charAt(0) == '-' ) {
			value = value.substring( 1 );
			negative = true;
		}
		if ( firstQualifier == 1000 ) {
			int i = value.indexOf("-");
			// Left-pads the year with zeros so it has 9 digits before the dash, so "5-03" becomes
			// "000000005-03".
			value = Str.lPad(value, value.length() + (9 - i), '0');
		}
        int[] components = Datetime.parseTimeExpressionLiteral(value, firstQualifier , secondQualifier);
        if (components != null) {
		    int len = components.length;
		    // Fields missing from the literal come back as the Int null and count as zero.
		    for ( int occ = 0; occ < len; occ++ ) {
			    if ( Int.isNull( components[occ] ))
				    components[occ] = 0;
		    }

		    if ( this.isMonthInterval() )
			    setSerialYearMonthInterval( negative, components[0], components[1] );
		    else
			    setSerialDaySecondInterval( negative, components[2], components[3],
					    				components[4], components[5], components[6] );
        } else {
             this.setNull();
        }
	}

	//**********************************
	// Addition
	//**********************************
	public Interval add (Interval v2) {
		Interval tmp = new Interval( firstQualifier, firstQualifierSize, secondQualifier );
		if ( !isNull() && !v2.isNull() && isCompatibleInterval( v2 ))
			tmp.setSerial( serialValue + v2.serialValue, true );

		return tmp;
	}
	public Interval add (String v2) {
		// The string is parsed with this interval's qualifiers. An unparsable string leaves temp
		// null, so the sum is null.
		Interval temp = new Interval( firstQualifier, firstQualifierSize, secondQualifier );
		temp.set( v2 );
		return add( temp );
	}
	/**
	 * v2 must not be null. A non-Interval argument gives a null result with this interval's shape.
	 */
	public Interval add (Object v2) {
		if ( v2.getClass() == CLASS )
			return add((Interval)v2);
		else
			return new Interval( firstQualifier, firstQualifierSize, secondQualifier );
	}

	//**********************************
	// Subtraction
	//**********************************
	public Interval subtract (Interval v2) {
		Interval tmp = new Interval( firstQualifier, firstQualifierSize, secondQualifier );
		if ( !isNull() && !v2.isNull() && isCompatibleInterval( v2 ))
			tmp.setSerial( serialValue - v2.serialValue, true );

		return tmp;
	}
	public Interval subtract(Object v2) {
		// A null or non-Interval argument yields a null result with this interval's shape.
		if ( v2 instanceof Interval )
			return subtract((Interval)v2);
		else
			return new Interval( firstQualifier, firstQualifierSize, secondQualifier );
	}

	//**********************************
	// Division
	//**********************************
	public Interval divide (Decimal v) {
		Interval tmp = new Interval( firstQualifier, firstQualifierSize, secondQualifier );
		// The quotient is computed to 30 places, then longValue drops the fraction and truncates
		// toward zero. A zero divisor throws ArithmeticException.
		if ( !isNull() && !v.isNull() )
			tmp.setSerial(new BigDecimal( serialValue ).
							divide( v.toBigDecimal(), 30, BigDecimal.ROUND_HALF_UP ).
							longValue(), true );
		return tmp;
	}
    public Interval divide (double v) {
        Interval tmp = new Interval( firstQualifier, firstQualifierSize, secondQualifier );
		if ( !isNull() && !Dbl.isNull( v ))
			tmp.setSerial((long) ( serialValue / v ), true );

		return tmp;
    }
    public Interval divide (float v) {
        return divide( Dbl.valueOf( v ));
    }

    public Interval divide (short v) {
        return divide( Lng.valueOf( v ));

    }

    public Interval divide (int v) {
        return divide( Lng.valueOf( v ));
    }

    public Interval divide (long v) {
        Interval tmp = new Interval( firstQualifier, firstQualifierSize, secondQualifier );
		// Integer division truncates toward zero, and a zero divisor throws ArithmeticException.
		if ( !isNull() && !Lng.isNull( v ))
			tmp.setSerial( serialValue / v, true );

		return tmp;
    }
	public boolean store(Object value) {
		String str;

		// Only strings that validate are stored. Otherwise this returns false and the value is
		// untouched.
		if ( value.getClass() == Str.CLASS && (isValidValue( str = (String)value ))) {
			this.set(str);
			return true;
		} else
			return false;
	}

	public Object retrieve() {
		return this;
	}

	/**
	 * Returns a fresh instance on every call, so callers may modify it.
	 */
	public static Interval getNull() {
		return new Interval();
	}
	/**
	 * Copies pairwise up to the shorter length, and target elements must already exist.
	 */
	public static void copy(Interval[] target, Interval... source) {
		// get length
		int len = Math.min(target.length, source.length);

		// loop and set
		for ( int occ = 0; occ < len; occ++ )
			target[occ].set( source[occ] );
	}

	//**********************************
	// Tell whether or not the given value
	// can be stored in this variable.
	//**********************************
	public boolean isValidValue(Object value) {
		if ( value.getClass() == Str.CLASS && isValidValue((String)value ) )
			return true;
		else
			return false;
	}

	//**********************************
	// Tell whether or not we can store
	// the given value in this variable.
	//**********************************
	boolean isValidValue(String str) {

		str = str.trim();
		// The sign can be ignored because the allowed range is symmetric around zero.
		if ( str.length() > 0 && str.charAt(0) == '-' )
			str = str.substring( 1 );

		int[] components = Datetime.parseTimeExpressionLiteral( str, firstQualifier, secondQualifier );
		if ( components != null ) {
			// check for nulls and set them to zero
			for ( int occ = 0; occ < components.length; occ++ ) {
				if ( Int.isNull( components[occ] ) )
					components[occ] = 0;
			}

			// ta-da!  We got values.  Now just set the
			// serial value to verify the values for us
			long savedValue = this.serialValue;
			try {
				if ( isMonthInterval() )
					setSerialYearMonthInterval( false, components[0], components[1] );
				else
					setSerialDaySecondInterval( false, components[2], components[3],
												components[4], components[5], components[6] );
				// if the value is still not null, then
				// it must be valid.
				return (isNull() == false);
			} finally {
				serialValue = savedValue;
			}
		} else
			return false;
	}

	//********************************
	// InvalidInterval exception
	// to take care of bad intervals
	//********************************
	static final class InvalidIntervalException extends Exception {
		public InvalidIntervalException( String message ) {
			super( message );
		}
	}

	/**
	 * Any non-Interval, including null, gives the Lng null.
	 */
	public static long getSerial(Object v) {
		if (v instanceof Interval)
			return ((Interval) v).getSerial();
		else
			return Lng.getNull();
	}
}
