package com.zaltefen.fc.ix.lang;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Implements 4GL String operations. The String is represented
 * by native java.lang.String.
 */
public final class Str {
	
	public final static Class CLASS = String.class;
	
	/**
	 * New Strings are represented by this instance.
	 */
	public static final String NON_NULL_EMPTY_STRING = new String("");
	private static final char[] SPACES = new char[100];
	static {
		int len = SPACES.length;
		for (int i=0; i<len;i++) SPACES[i]=' ';
	}
	private static final char[] ZEROS = new char[32];
	static {
		int len = ZEROS.length;
		for (int i=0; i<len;i++) ZEROS[i]='0';
	}
		
	public String value;
	
	/**
	 * Wraps the given string value.
	 */
	public Str(String value){
		this.value = value;
	}
	
	/**
	 * Returns the wrapped native java.lang.String value
	 * preserving white spaces at the end.
	 */
	@Override
	public String toString(){
		return value;
	}
	
	/**
	 * Returns one-character string. Returns empty string if value is null
	 * or its length <= pos
	 */
	public static String charAt(String s, int pos) {
		if (isNull(s)) return NULL;
		if (s.length() > pos) {
			StringBuffer tmp = new StringBuffer(1);
			tmp.append(s.charAt(pos));
			return new String(tmp);
		}
		return NULL;
	}

	/**
	 * Returns substring of argument string from "start" (inclusive) to "end" (exclusive). 
	 * Returns empty string if value is null 
	 */
	public static String substring(String s, int start, int end){
		if (isNull(s)) return NULL;
		int len = s.length();
		// An end past the string is clamped to its length, and a start at or past the length gives
		// a null value.
		if (end <= len) { 
			return s.substring(start, end);
		}
		if (start < len) {
			return s.substring(start); 
		} else {  
			return NULL;
		}
	}

	/**
	 * Gives a string with the one character the code of which
	 * equals to the supplied integer parameter
	 */
	public static String ascii(int code) {
		StringBuffer tmp = new StringBuffer(1);
		// The cast keeps only the low 16 bits of code.
		tmp.append((char) code);
		return new String(tmp);
	}

	/**
	 * Returns the string without its trailing white spaces,
	 * or an empty string for null.
	 */
	public static String rTrim(String s) {
		if (s == null) return NULL;
		int length = length(s);
		// Returns the same instance when there is nothing to trim. An all-space string becomes a
		// null value.
		if (length == s.length()) return s;
		return s.substring(0, length);
	}
	
	/**
	 * Left-pads the string with fillChar up to length,
	 * or truncates it if it is longer.
	 */
	public static String lPad(String string, int length, char fillChar) {
		if(isNull(string))
			string = NULL;
		// A longer string keeps its leftmost length chars, the same as rPad.
		int difference = string.length() - length;
		if (difference > 0) 
			return string.substring(0, length);
		if (difference == 0) 
			return string;
		difference = -difference;
		StringBuffer tmp = new StringBuffer(length);
		for (int i=0; i<difference; i++) 
			tmp.append(fillChar);
		return new String(tmp.append(string));
	}

	/**
	 * Right-pads the string with fillChar up to length,
	 * or truncates it if it is longer.
	 */
	public static String rPad(String string, int length, char fillChar) {
		if(isNull(string))
			string = NULL;
		int difference = string.length() - length;
		if (difference > 0) 
			return string.substring(0, length);
		if (difference == 0) 
			return string;
		difference = -difference;
		StringBuffer tmp = new StringBuffer(length);
		tmp.append(string);
		// From 15 spaces up, the padding is copied in chunks from SPACES instead of appended one
		// char at a time.
		if(fillChar == ' ' && difference >= 15) {
			int spacesLen = SPACES.length;
			while(difference != 0) {
				int copySize = Math.min(difference, spacesLen);
				tmp.append(SPACES, 0, copySize);
				difference -= copySize;
			}
		} else {
			for(int i = 0; i < difference; i++)
				tmp.append(fillChar);
		}
		return new String(tmp);
	}

	/**
	 * Returns the string length ignoring trailing white spaces,
	 * 0 for null.
	 */
	public static int length(String s) {
		if (isNull(s)) 
			return 0;
		return lengthNoNull(s);
	}
	
	static int lengthNoNull(String s) {
		int i = s.length() - 1;
		// Only ' ' counts as trailing white space here; tabs and other white space are kept.
		for ( ; i>=0 && s.charAt(i)==' ' ; i--);
		return i+1;
	}

	/**
	 * Returns the code of the first character, 0 for null or empty.
	 */
	public static int ord(String s) {
		if (isNull(s) || s.length() == 0) 
			return 0;
		else 
			return (int) s.charAt(0);
	}

	/**
	 * Returns a string of size repetitions of c.
	 */
	public static String fill(int size, char c) {
		StringBuffer tmp = new StringBuffer(size);
		for (int i=0; i<size; i++)
			tmp.append(c);
		return new String(tmp);
	}

	/**
	 * Fast method for getting spaces string
	 */
	public static String spaces(int size) {
		StringBuffer tmp = new StringBuffer(size);
		int spacesLen = SPACES.length;
		while(size != 0) {
			int copySize = Math.min(spacesLen, size);
			tmp.append(SPACES, 0, copySize);
			size -=  copySize;
		}
		return new String(tmp);
	}

	/**
	 * Fast method for getting zeros string
	 */
	public static String zeros(int size) {
		StringBuffer tmp = new StringBuffer(size);
		int zerosLen = ZEROS.length;
		while(size != 0) {
			int copySize = Math.min(zerosLen, size);
			tmp.append(ZEROS, 0, copySize);
			size -=  copySize;
		}
		return new String(tmp);
	}

	/**
	 * Fast method for setting spaces in programmatically 
	 * allocated char[]
	 */
	public static void spaces(int start, int size, char ... buffer) {
		int len = SPACES.length;
		while(size > 0) {
			int copySize = Math.min(size, len);
			System.arraycopy(SPACES, 0, buffer, start, copySize);
			start +=  copySize;
			size -=  copySize;
		}
	}

	/**
	 * transforms numbers presented in the exponential form to 
	 * the dot decimals form to prevent using an exponent inserted
	 * by the JVM per default. Converts -1.5E-2 to -0.015.
	 */
	public static String normalize(String s) {
		int len;
		if ((len = s.length()) == 0) return s;
		if (s.charAt(len - 1) == '.') {
			return s + '0';
		} else {
			int ePos; 
			// Both 'e' and 'E' are accepted; a string without an exponent is returned unchanged.
			if (((ePos = s.indexOf('e')) == -1) && ((ePos = s.indexOf('E')) == -1)) return s;
			boolean sign = false;
			if (s.charAt(0) == '-') {
				sign = true;
				s = s.substring(1);
				ePos--;
			}
			int dotPos = s.indexOf('.');
			// Example: "-1.5E-2" has its sign stripped to give "1.5E-2", so ePos is 3, dotPos is 1
			// and eValue is -2.
			int eValue = Integer.valueOf(s.substring(ePos + 1));
			String zeros = zeros(Math.abs(eValue));
			StringBuffer tmp = new StringBuffer(ePos + Math.abs(eValue) + 2);
			if (eValue > 0) {
				if (sign) tmp.append('-');
				tmp.append(s.substring(0, dotPos)).
				append(s.substring(dotPos + 1, ePos)).
				append(zeros).append('0');
				// Example: "1.5E3" builds "150000", and the dot goes in at 3 + 1, giving
				// "1500.00".
				tmp.insert(eValue + dotPos + (sign ? 1 : 0), '.');
				return new String(tmp);
			} else {
				if (sign) tmp.append('-');
				tmp.append(zeros).
				append(s.substring(0, dotPos)).
				append(s.substring(dotPos + 1, ePos));
				// Example: for "-1.5E-2" the buffer holds "-0015", and the dot goes in at 1 + 1,
				// giving "-0.015".
				tmp.insert(dotPos + (sign ? 1 : 0), '.');
				return new String(tmp);
			}
		}
	}

	/**
	 * Transforms mm/dd/yyyy style date format to Java-style
	 */
	public static String parseDateFormat(String format) {
		int size = format.length();
		StringBuffer newFormat = new StringBuffer(size * 2);
		char ch;
		int ptr, reps;
		// Runs of the same letter are mapped case-insensitively. Example: "mm/dd/yyyy" becomes
		// "MM/dd/yyyy"; three or more d's become 'E', and any y run other than two becomes "yyyy".
		for(ptr = 0; ptr < size;){
			ch = format.charAt(ptr++);
			reps = 1;
			while(ptr < size && format.charAt(ptr) == ch){
				reps++;
				ptr++;
			}
			switch(ch){
			case 'D':
			case 'd':
				switch(reps){
				case 1:
					newFormat.append('d');
					break;
				case 2:
					newFormat.append("dd");
					break;
				default:
					newFormat.append('E');
					break;
				}
				break;
			case 'M':
			case 'm':
				switch(reps){
				case 1:
					newFormat.append('M');
					break;
				case 2:
					newFormat.append("MM");
					break;
				default:
					newFormat.append("MMM");
					break;
				}
				break;
			case 'Y':
			case 'y':
				switch(reps){
				case 2:
					newFormat.append("yy");
					break;
				default:
					newFormat.append("yyyy");
					break;
				}
				break;
			default:
				for(int i=0; i<reps; i++){
					newFormat.append(ch);
				}
				break;
			}					
		}
		return new String(newFormat);
	}
		
	/**
	 * Returns the string representing null String value.
	 */
	public static String getNull(){
		return NULL;
	}
		
	/**
	 * Returns boolean indicating whether the given string is a null 4GL String.
	 * NON_NULL_EMPTY_STRING is treated as non-null.
	 */
	public static boolean isNull(String value) {
		// Compares by identity first, so a string that is the NULL constant returns early; any
		// other instance equal to NULL is caught by the equals test below.
		if(value == "" || null == value) return true;
		// NON_NULL_EMPTY_STRING is a separate instance made with new String, so only this identity
		// test keeps it from being treated as null by the equals test below.
		if(value == NON_NULL_EMPTY_STRING) return false;
		return value.equals(NULL);
	}
	public static boolean isNull(Object value) {
		if(value instanceof String){
			return isNull((String)value);
		}else{
			return false;
		}
	}	

	/**
	 * Returns String representation of boolean parameter
	 * as "1" or "0".
	 */
	public static String valueOf(boolean value){
		return value ? "1" : "0";
	}

	/**
	 * Returns String representation of short value.
	 */
	public static String valueOf(short value){
		return Shrt.isNull(value) ? NULL : String.valueOf(value);
	}

	/**
	 * Returns String representation of int value.
	 */
	public static String valueOf(int value){
		return Int.isNull(value) ? NULL : String.valueOf(value);
	}

	/**
	 * Returns String representation of long value.
	 */
	public static String valueOf(long value){
		return Lng.isNull(value) ? NULL : String.valueOf(value);
	}

	/**
	 * Returns String representation of float value without exponent.
	 */
	public static String valueOf(float value){
		if(Flt.isNull(value)){
			return NULL;
		}
		return normalize(String.valueOf(value));
	}

	/**
	 * Returns String representation of double value without exponent.
	 */
	public static String valueOf(double value){
		if(Dbl.isNull(value)){
			return NULL;
		}
		return normalize(String.valueOf(value));
	}

	/**
	 * Returns plain String representation of BigDecimal.
	 */
	public static String valueOf(BigDecimal bd){
		if(bd == null) return NULL;

		String intString = bd.unscaledValue().toString();
		int scale;
		if((scale = bd.scale()) <= 0)
			return scale == 0 ? intString : bd.toBigInteger().toString();

		StringBuffer buf;
		boolean negative;
		if(negative = (intString.charAt(0) == '-'))
			intString = intString.substring(1);

		int len;

		// Example: unscaled value 12345 with scale 2 gives an insertion point of 3, so the result
		// is "123.45"; unscaled 5 with scale 3 gives -2, so the result is "0.005".
		int insertionPoint = (len = intString.length()) - scale;

		if(insertionPoint <= 0){
			insertionPoint = -insertionPoint;
			if(negative)
				buf = new StringBuffer(insertionPoint + len + 3).append('-');
			else
				buf = new StringBuffer(insertionPoint + len + 2);

			buf.append('0').append('.');
			while(insertionPoint-- > 0)
				buf.append('0');

			buf.append(intString);

		}else{
			if(negative){
				buf = new StringBuffer(len+2).append('-');
				// Moves the insertion point past the '-' that was already written.
				insertionPoint ++;
			}else{
				buf = new StringBuffer(len+1);
			}
			buf.append(intString);
			buf.insert(insertionPoint, '.');
		}
		return buf.toString();
	}

	/**
	 * For passing 4GL String parameters.
	 */
	public static String valueOf(String value){
		// Warning: this method returns a reference to original String object, i.e. NOT a new copy. 
		return (null == value || isNull(value))?NULL:value;
	}

	/**
	 * For passing 4GL CHAR parameters.
	 */
	public static String valueOf(Char value){
		return (null == value || value.isNull())?NULL:value.toString();
	}

	/**
	 * For passing 4GL Decimal and Money parameters.
	 */
	public static String valueOf(Decimal value){
		if(null == value || value.isNull())
			return NULL;
		String s = valueOf(value.toBigDecimal());
		if (value.getClass() == Money.CLASS){
			s = Money.pasteSymbols(s);
		}
		return s;
	}
	
	public static String fmtFloat(float value){
		return fmtFloat(Dbl.valueOf(value));
	}

	/**
	 * Float formatting rounded to two decimal places
	 */
	public static String fmtFloat(double value) {
		// Rounds half up to two places. Example: 1.234 gives floor(123.9) / 100, which is 1.23.
		return Dbl.isNull(value)?NULL:valueOf(Math.floor(value*100 + 0.5)/100);
	}
	
	public static String fmtFloat(Decimal value){
		if(null == value || value.isNull())
			return NULL;
		String s = valueOf(value.normalize());
		if (value.getClass() == Money.CLASS){
			s = Money.pasteSymbols(s);
		}
		return s;
	}

	/**
	 * For passing 4GL CHAR/SHRT/INT/FLOAT/DECIMAL/MONEY parameters.
	 */
	public static String valueOf(I4GLType value){
		if(null == value || value.isNull())
			return NULL;
		if(value instanceof Decimal)
			return valueOf((Decimal)value);
		else
			return value.toString();
	}

	public static String valueOf(Object value){
		if(null == value){
			return getNull();
		}else{
			Class c = value.getClass();
			if (c == Int.CLASS) {
				return valueOf(((Integer)value).intValue());
			} else if (c == Decimal.CLASS || c == Money.CLASS){
				return valueOf((Decimal)value);
			} else if (c == Char.CLASS){
				return valueOf((Char)value);
			} else if (c == Str.CLASS){
				return valueOf((String)value);
			} else if (c == Shrt.CLASS){
				return valueOf(((Short)value).shortValue());
			} else if (value instanceof I4GLType){
				return valueOf((I4GLType)value);
			} else if (c == Lng.CLASS){
				return valueOf(((Long)value).longValue());
			} else if (c == Dbl.CLASS){
				return valueOf(((Double)value).doubleValue());
			} else if (c == Flt.CLASS){
				return valueOf(((Float)value).floatValue());
			} else if (value instanceof BigDecimal){
				return valueOf((BigDecimal) value);
			} else if (value instanceof java.sql.Date){
				return valueOf(Date.valueOf(((java.sql.Date)value).getTime()));
			} else if (value instanceof Timestamp){
				return valueOf((new Datetime()).set(((Timestamp)value).getTime()));
			} else if (value instanceof java.sql.Time){
				return valueOf(Time.valueOf((int)((java.sql.Time)value).getTime()));
			} else {
				// default
				try {
					// Any exception from toString yields a null value instead of propagating.
					return value.toString();
				} catch (Exception e){
					return getNull();
				}
			}
		}
	}

	/**
	 * Returns formatted string based on mask.
	 */
	public static String format(String number, String mask, char groupSeparator, char decimalSeparator, String currency) {
		// The picture is read from right to left and the result is built reversed, then reversed
		// once at the end.
		if (number == null) return NULL;
		number = number.trim();
		boolean negative;
		// A ';' splits the picture: the part before it is used for non-negative numbers and the
		// part after it for negative ones.
		if (number.length() == 0 || number.charAt(0) != '-'){
			negative = false;
			// cuts off trailing part
			// of the picture beginning with ';'
			int idx = mask.indexOf(';');
			if (idx >= 0){
				mask = mask.substring(0, idx);
			}
		}else {
			negative = true;
			number = number.substring(1);
			// cuts off leading part
			// of the picture ending with ';'
			int idx = mask.indexOf(';');
			if (idx >= 0){
				mask = mask.substring(idx+1);
			}
		}

		int maskDecimalPlace = mask.lastIndexOf('.');
		int numberDecimalPlace = number.indexOf('.');

		// Decimals are aligned by truncating or zero-padding the digit string, without rounding.
		// Example: "1234.5" with "#,###.##" becomes "1234.50" and is formatted as "1,234.50".
		if(maskDecimalPlace == -1 && numberDecimalPlace != -1){
			number = number.substring(0, numberDecimalPlace);
		}else if(maskDecimalPlace != -1 && numberDecimalPlace == -1){
			int decimalPlaces = countDecimalPlaces(mask, maskDecimalPlace);
			number = appendZeros(number, decimalPlaces, true);
		}else if(maskDecimalPlace != -1 && numberDecimalPlace != -1){
			int dp = countDecimalPlaces(mask, maskDecimalPlace);
			int dn = number.length() - numberDecimalPlace - 1;
			if(dp > dn)
				number = appendZeros(number, dp - dn, false);
			else if (dp < dn)
				number = number.substring(0, number.length() - dn + dp);
		}
		int i;
		// A '$' placeholder is replaced by the whole currency string, which changes the width by
		// the currency's length less one.
		int resultLength = mask.length() + (currency!=null && mask.indexOf('$') >= 0 ? currency.length()-1 : 0);
		StringBuffer result = new StringBuffer(resultLength);
		int numberIterator = number.length() - 1;
		int appendedChars = 0; // currency and sign chars prepended to the number
		int maskIterator = mask.length() - 1;
		boolean signWritten = false;
		boolean dollarWritten = false;
		char lastMaskChar = ' ';
		char signChar = '-';
		// position in the result where a pending negative sign
		// has to be inserted if no sign placeholder writes it
		int pendingSignPosition = -1;
		for(; maskIterator >= 0; maskIterator--){
			char rchar = ' ';
			char maskChar = mask.charAt(maskIterator);
			boolean itsLiteral = false;
			
			// Once the integral digits are used up, a ',' repeats the last non-comma placeholder,
			// so a fill such as '*' continues instead of showing a separator.
			if(maskChar != ','){
				lastMaskChar = maskChar;
			}else if((numberIterator - appendedChars) < 0){
				// if the integral part has been already written
				// to the result then simply rewrite left commas
				// to the last one written
				maskChar = lastMaskChar;
			}
			switch(maskChar){
				case '<':
					// Char 0 is a marker meaning "append nothing", so '<' positions left over
					// after the digits just disappear.
					rchar = (char)0;
					break;
				case '.':
					maskChar = decimalSeparator;
					itsLiteral = true;
					// skip the number's own decimal point
					if(numberIterator >= 0 && 
							number.charAt(numberIterator) == '.')
						numberIterator--;
					break;
				case ',':
					maskChar = groupSeparator;
					itsLiteral = true;
					break;
				case '-':
				case '(':
					if(!signWritten && negative){
						if(numberIterator >= 0){
							// The sign is prepended to the digit string so that it is emitted at
							// the next free placeholder, making it float left of the digits.
							// appendedChars keeps it from being counted as a digit.
							number = new StringBuffer(number.length() + 1).
							append(signChar).
							append(number).toString();
							numberIterator ++;
							appendedChars ++;
						}else{
							rchar = maskChar;
						}
						signWritten = true;
					}
					break;
				case '+':
					maskChar = negative ? '-' : '+';
					if(!signWritten){
						if(numberIterator >= 0){
							number = new StringBuffer(number.length() + 1).
							append(maskChar).
							append(number).toString();
							numberIterator ++;
							appendedChars ++;
						}else{
							rchar = maskChar;
						}
						signWritten = true;
					}
					break;
				case '$':
					if(!dollarWritten){
						if(numberIterator >= 0){
							number = new StringBuffer(number.length() + 1).
							append(maskChar).
							append(number).toString();
							numberIterator ++;
							appendedChars ++;
						}else{
							rchar = maskChar;
						}
						dollarWritten = true;
					}
					break;
				case ')':
					// Because the scan runs right to left, ')' is seen before any '-' or '(' to
					// its left, so those placeholders then write '(' instead of '-'.
					signChar = '(';
					if(negative){
						rchar = ')';
					}else{
						maskChar = ' ';
					}
					itsLiteral = true;
					break;
				case '*':
					// floating blocked placeholder (*) occurred before
					// sign placeholder (-) while still in integral 
					// part - remember where the sign goes
					if(negative && !signWritten && pendingSignPosition < 0 && numberIterator < 0){
						// Remembers where a '-' belongs when '*' fill is reached before any sign
						// placeholder.
						pendingSignPosition = result.length();
					}
					rchar = maskChar;
					break;
				case '#':
					rchar = ' ';
					break;
				case '&':
					rchar = '0';
					break;
				default:
					itsLiteral = true;
					break;
			}
			if(itsLiteral){
				result.append(maskChar);
				continue;
			}
			if(numberIterator >= 0){
				char c = number.charAt(numberIterator);
				if(c == '$' && currency!=null){
					// sign not yet written when reaching the currency
					// - remember where the sign goes
					if(negative && !signWritten && pendingSignPosition < 0){
						pendingSignPosition = result.length();
					}
					// The buffer holds reversed text, so it is reversed, the currency is put at
					// its front, and it is reversed back. After the final reverse the currency
					// reads correctly.
					result.reverse().insert(0, currency).reverse();
				}else{
					result.append(c);
				}
			}else if(rchar != (char)0){
				result.append(rchar);
			}
			numberIterator --;
		}
		// Drops the last, leftmost, fill char so the width stays the same, then places the sign at
		// the remembered position.
		if(!signWritten && pendingSignPosition >= 0){
			result.setLength(result.length()-1);
			result.insert(pendingSignPosition, '-');
		}
		// Digits were left over, so the whole field becomes '*'. Example: "12345" with "###" gives
		// "***".
		if(numberIterator > maskIterator){
			// if digits don't have enough room to display, then
			// replace the digits with the '*' character
			result.setLength(0);
			for(i = 0; i < resultLength; i++)
				result.append('*');
			return result.toString();
		}
		return new String(result.reverse());
	}

	static String appendZeros(String number, int count, boolean appendDot){
		StringBuffer sb = new StringBuffer(number.length() + 1 + count).
		append(number);
		if(appendDot)
			sb.append('.');
		for( ;count-- > 0; ){
			sb.append('0');
		}
		return sb.toString();
	}

	static int countDecimalPlaces(String formatMask, int decimalPos){
		int decimalPlaces = 0;
		int i;
		// Counts only digit placeholders after the decimal point; literal chars there do not
		// count.
		for( i = decimalPos + 1, decimalPos = formatMask.length(); i < decimalPos; ){
			switch(formatMask.charAt(i ++)){
				case '#':
				case '$':
				case '&':
				case '(':
				case '*':
				case '+':
				case '-':
				case '<':
					decimalPlaces ++;
					break;
			}
		}
		return decimalPlaces;
	}

	public static String format(BigDecimal number, String format){
		int decimalPos = format.indexOf('.');
		int decimalPlaces = decimalPos == -1? 0 : countDecimalPlaces(format, decimalPos);
		// These numeric overloads round to the picture's number of decimals first, because the
		// string form truncates. Example: 3.14159 with "###.##" becomes 3.14.
		return format(valueOf(number.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP)), 
				format, 
				Decimal.getThousandSeparator(), 
				Decimal.getDecimalSeparator(), 
				Money.getLeadingCurrency());
	}
	
	public static String format(String number, String format){
		return format(number, format, 
				Decimal.getThousandSeparator(), 
				Decimal.getDecimalSeparator(), 
				Money.getLeadingCurrency());
	}

	public static String format(float number, String format){
		int decimalPos = format.indexOf('.');
		int decimalPlaces = decimalPos == -1? 0 : countDecimalPlaces(format, decimalPos);
		number = (float) Math.round(number * Math.pow(10, decimalPlaces)) 
				/ (float) Math.pow(10, decimalPlaces);
		return format(normalize(Float.toString(number)), format);
	}

	public static String format(double number, String format){
		int decimalPos = format.indexOf('.');
		int decimalPlaces = decimalPos == -1? 0 : countDecimalPlaces(format, decimalPos);
		number = Math.round(number * Math.pow(10, decimalPlaces)) 
				/ Math.pow(10, decimalPlaces);
		return format(normalize(Double.toString(number)), format);
	}
	
	/**
	 * Transforms entered by user decimal number to standard (US style)
	 * number format. Strips thousands separator and replaces decimal
	 * separator with dot.
	 */
	public static String adjustSeparators(String number) {
		char decimalSeparator = Decimal.getDecimalSeparator();
		char thousandsSeparator = Decimal.getThousandSeparator();
		boolean decimalSeparatorWritten = false;
		number = number.trim();
		int len = number.length();
		StringBuffer result = null;
		boolean spacesAllowed = true;
		boolean signParsed = false;
		// j indexes result, which shrinks on every deleteCharAt, so j is decremented after each
		// deletion to stay aligned with i.
		for(int i=0,j=0; i < len; i ++, j++){
			char rchar = number.charAt(i);
			switch(rchar){
				case '+':
				case '-':
					if(!signParsed){
						signParsed = true;
						break;
					}
					// a second sign is handled like any other character
				case '(':
					// "(123.45)" becomes "-123.45". The ')' is cut from number so that the loop
					// stops before it, and '(' at 0 lines up with '-' at 0 in result.
					if(result == null && i == 0 && len > 2 && number.charAt(len-1) == ')'){
						// adjust expressions like (123456.45)
						result = new StringBuffer(len);
						result.append('-');
						result.append(number.substring(1, len - 1));
						number = number.substring(0, len - 1);
						len --;
						break;
					}
					// fall through
				default:
					if(result == null)
						result = new StringBuffer(number);
					if(rchar == thousandsSeparator){
						result.deleteCharAt(j--);
					}else if(rchar == decimalSeparator && !decimalSeparatorWritten){
						result.setCharAt(j, '.');
						decimalSeparatorWritten = true;
					}else{
						// permit only single decimal separator
						// and leading spaces
						if(!spacesAllowed || rchar != ' ')
							return getNull();
						result.deleteCharAt(j--);
					}
					break;
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
				case 'E':
				case 'e':
					spacesAllowed = false;
					break;
			}
		}
		// A null result means nothing needed rewriting, so the trimmed input is returned.
		return result == null?
				number : new String(result);
	}
	
	/**
	 * Redirects to compareTo method. Returns false if one or both
	 * arguments are null.
	 */
	public static boolean equals(String a, String b){
		// Either side null gives false here and in every comparison below, so notEquals is not the
		// negation of equals.
		if(isNull(a) || isNull(b))
			return false;
		if(compareTo(a, b) == 0)
			return true;
		return false;
	}
	
	/**
	 * Redirects to compareTo method. Returns false if one or both
	 * arguments are null.
	 */
	public static boolean notEquals(String a, String b){
		if(isNull(a) || isNull(b))
			return false;
		if(compareTo(a, b) != 0)
			return true;
		return false;
	}

	/**
	 * Redirects to compareTo method. Returns false if one or both
	 * arguments are null.
	 */
	public static boolean greater(String a, String b){
		if(isNull(a) || isNull(b))
			return false;
		if(compareTo(a, b) > 0)
			return true;
		return false;
	}

	/**
	 * Redirects to compareTo method. Returns false if one or both
	 * arguments are null.
	 */
	public static boolean greaterOrEqual(String a, String b){
		if(isNull(a) || isNull(b))
			return false;
		if(compareTo(a, b) >= 0)
			return true;
		return false;
	}

	/**
	 * Redirects to compareTo method. Returns false if one or both
	 * arguments are null.
	 */
	public static boolean less(String a, String b){
		if(isNull(a) || isNull(b))
			return false;
		if(compareTo(a, b) < 0)
			return true;
		return false;
	}

	/**
	 * Redirects to compareTo method. Returns false if one or both
	 * arguments are null.
	 */
	public static boolean lessOrEqual(String a, String b){
		if(isNull(a) || isNull(b))
			return false;
		if(compareTo(a, b) <= 0)
			return true;
		return false;
	}

	/**
	 * Initializes 4GLstring array.
	 */
	public static void initialize(String ... array){
		int len = array.length;
		for(int i = 0; i<len; i++){
			array[i] = NULL;
		}
	}
	
	/**
	 * Initializes 4GLstring matrix.
	 */
	public static void initialize(Object ... matrix){
		int len = matrix.length;
		for(int i=0; i<len; i++){
			Object o = matrix[i];
			// String[] is checked before Object[], because a String[] is also an Object[] and
			// would otherwise recurse into its String elements without resetting them.
			if(o instanceof String[]){
				initialize((String[])o);
			}else if(o instanceof Object[]){
				initialize((Object[])o);
			}
		}
	}
	
	/**
	 * Initializes and returns 4GLstring array
	 */
	public static String[] allocate(String ... array){
		initialize(array);
		return array;
	}

	/**
	 * Initializes and returns 4GLstring matrix
	 */
	public static Object[] allocate(Object ... matrix){
		initialize(matrix);
		return matrix;
	}
	
	public static boolean matches(String str, String pattern, char escape){
		if(isNull(str))
			return false;
		// MATCHES uses '?' and '*' as wildcards; LIKE below uses '_' and '%' instead.
		return WildcardStringMatcher.strcmp(str, pattern, '?', '*', escape, true);
	}
	
	public static boolean matches(String str, String pattern){
		return matches(str, pattern, '\\'); 
	}

	public static boolean notMatches(String str, String pattern, char escape){
		// A null string gives false from both matches and notMatches, so this is not simply the
		// negation of matches.
		if(isNull(str))
			return false;
		return !matches(str, pattern, escape);
	}
	
	public static boolean notMatches(String str, String pattern){
		return notMatches(str, pattern, '\\');
	}
	

	public static boolean like(String str, String pattern, char escape){
		if(isNull(str))
			return false;
		return WildcardStringMatcher.strcmp(str, pattern, '_', '%', escape, false);
	}
	
	public static boolean like(String str, String pattern){
		return like(str, pattern, '\\');
	}

	public static boolean notLike(String str, String pattern, char escape){
		if(isNull(str))
			return false;
		return !like(str, pattern, escape);
	}
	
	public static boolean notLike(String str, String pattern){
		return notLike(str, pattern, '\\');
	}
	
	
	/**
	 * Implements the instruction:
	 * set(str,start,end) = sub
	 */
	public static String setSubstring(String source, int start, int end, String sub) {
		if (isNull(source)) source = NULL;
		if(source.length() < end) {
			if(isNull(sub)) {
				// With a null sub, the source is only padded up to start and is not replaced.
				// Otherwise sub is padded or truncated to exactly end - start chars.
				source = rPad(source, start, ' ');
			} else 
				source = rPad(source, end, ' ');
		}
		if(!isNull(sub)) {
			sub = rPad(sub, end - start, ' '); 
			StringBuffer tmp = new StringBuffer(source.length());
			tmp.append(source);
			tmp.replace(start, end, sub);
			source = new String(tmp);
		}
		return source;
	}
	
	/**
	 * Implements the instruction:
	 * set (str[i]) = sub
	 */
	public static String setChar(String source, int index, String sub) {
		if (isNull(source)) source = NULL;
		if(source.length() <= index) {
			if(isNull(sub)) {
				source = rPad(source, index, ' ');
			} else 
				source = rPad(source, index + 1, ' ');
		}
		if(!isNull(sub)) {
			StringBuffer tmp = new StringBuffer(source.length());
			tmp.append(source);
			tmp.setCharAt(index, sub.charAt(0));
			source = new String(tmp);
		}
		return source;
	}

	/**
	 * Concatenates the values; a Column element pads
	 * with spaces up to the given column.
	 */
	public static String concat(Object ... values){
		StringBuffer result = new StringBuffer();
		int currentColumn = 1;
		for(int i = 0, len = values.length; i < len; i ++){
			String value;
			if(values[i].getClass() == COLUMN_CLASS){
				// Columns are 1-based. Example: after "ab" the current column is 3, so Column(5)
				// adds 2 spaces. A column already reached adds nothing.
				value = currentColumn < ((Column)values[i]).value ? 
						spaces(((Column)values[i]).value - currentColumn) : NULL;
			}else{
				value = values[i].toString();
			}
			currentColumn += value.length();
			result.append(value);
		}
		return new String(result);
	}
	
	private static final Class COLUMN_CLASS = Column.class;
	
	public static final class Column {
		private int value;
		public Column(int value){
			this.value = value;
		}
	}

	// Constants from picture definition
	public static final char PH_DIGIT_FLOATING_CURRENCY='$'; 
	public static final char PH_DIGIT_ZERO_AS_SPACE='#'; 
	public static final char PH_DIGIT='&'; 
	public static final char PH_DIGIT_FLOATING_POSITIVE='+'; 
	public static final char PH_DIGIT_FLOATING_NEGATIVE='-'; 
	public static final char PH_DIGIT_FLOATING_PARENTHESIS='('; 
	public static final char PH_DIGIT_FLOATING_BLOCKED='*'; 
	public static final char PH_DIGIT_LEFT_JUSTIFIED='<'; 
	public static final char PH_GROUP_SEPARATOR=','; 
	public static final char PH_DECIMAL_SEPARATOR='.'; 

	/**
	 * Every 4GL null check compares against this value, and every method that yields a null result
	 * returns it.
	 */
	private static final String NULL = "";

	private static int compareTo(String a, String b){
		// Trailing spaces are ignored on both sides, so "ab" and "ab   " compare equal.
		int len1 = lengthNoNull(a), len2 = lengthNoNull(b);
		return a.substring(0, len1).compareTo(b.substring(0, len2));
	}
	
}
