/*
 * Matches a string against a wildcard pattern by cutting the pattern into segments, one matcher
 * instance per segment, and then walking the segments over the subject with backtracking. init
 * reads one segment from the front of the pattern, sets type, byteSet and neg, and returns the
 * rest of the pattern. It must run before getType, getLength or indexOf give meaningful answers.
 * The static strcmp overloads right-trim both texts, build the segment list, and keep a stack of
 * match start positions, so a segment after a '*' can be retried further along the subject.
 */
package com.zaltefen.fc.ix.lang;

import java.util.ArrayList;
import java.util.Stack;

/**
 * This class provides a wildcard string matching functionality, supporting
 * following:
 * - any character: ?
 * - exact match: A, ??DEF?
 * - any string: '*'
 * - escape character \ to '\?' and '\*' to include those
 * - character sets: [ABC], [^A-D]
 */
class WildcardStringMatcher
{
	/**
	 * The pattern symbols for one character, for any run of characters and for escaping; strcmp
	 * passes them to every segment it builds.
	 */
	private char oneCharWildcard;
	private char manyCharsWildcard;
	private char escapeChar;
	/**
	 * When false, '[' is an ordinary character.
	 */
	private boolean setsAllowed;

	// types of RWildcardStringMatcher
	protected final static int MATCH_ANY = 1;
	protected final static int MATCH_ONE = 2;
	protected final static int MATCH_STRING = 3;

	/**
	 * The segment kind set by init, one of the MATCH_ constants.
	 */
	protected int type;
	/**
	 * For MATCH_STRING the literal text, for MATCH_ONE the characters of the set.
	 */
	protected String byteSet;
	/**
	 * For MATCH_ONE, inverts the set: true for '[^...]' and for the one-character wildcard, whose
	 * set is empty, so any character matches.
	 */
	protected boolean neg;
		
	public WildcardStringMatcher(char oneCharWildcard, char manyCharsWildcard,
		char escapeChar, boolean setsAllowed)
	{
		this.oneCharWildcard = oneCharWildcard;
		this.manyCharsWildcard = manyCharsWildcard;
		this.escapeChar = escapeChar;
		this.setsAllowed = setsAllowed;
	}
	
	/**
	 * RWildcardStringMatcher-based strcmp()
	 * Int Info:
	 * - Compare the first string to the second one, which is a pattern
	 *   using wildcards.
	 * Return Value:
	 * - true: If the strings match using the pattern and wildcards based 
	 *   comparison. 
	 * - false: If the strings don't match.
	 */
	public static boolean strcmp(String str1, String str2)
	{
		// Defaults: '?' for one character, '*' for many, backslash as escape, sets allowed.
		return strcmp(str1, str2, '?', '*', '\\', true);
	}

	/**
	 * Non-ICU, RWildcardStringMatcher-based strcmp()
	 */
	public static boolean strcmp(String referent, String pattern,
		char oneCharWildcard, char manyCharsWildcard, char escapeChar,
		boolean setsAllowed)
	{
		ArrayList v = new ArrayList();
		String str1 = referent, str2 = pattern;

		// right trimming processing
		str1 = Str.rTrim(str1);
		// Trailing spaces on either side never affect a match.
		str2 = Str.rTrim(str2);

		// initializing RWildcardStringMatcher
		try {
			// Each pass takes one segment off the front, e.g. 'A*D' gives 'A', '*' and 'D'; a
			// malformed pattern makes the whole comparison false.
			while(str2.length() != 0) {
				WildcardStringMatcher wsm = new WildcardStringMatcher(
					oneCharWildcard, manyCharsWildcard, escapeChar, setsAllowed);
				str2 = wsm.init(str2);
				v.add(wsm);
			}
		} catch (IllegalArgumentException e) {
			return false;
		}

		// checking
		int size = v.size();
		if(size == 0) {
			// A pattern that is empty after trimming falls back to plain equality of the untrimmed
			// inputs.
			return Str.equals(referent, pattern);
		}

		// pos is the next subject index to match, i is the current segment, and the stack holds
		// the start position of each matched segment.
		int pos = 0, i = 0;
		Stack s = new Stack();
		boolean backTrack = false;
		// Example, 'ABCD' against 'A*D': 'A' matches at 0, so pos becomes 1; '*' pushes 1; 'D' is
		// found 2 characters into 'BCD' and is allowed because a '*' comes before it, so pos
		// becomes 4 and the subject is used up.
		while(true) {
			if(i < 0 && backTrack == true) {
				return false;
			}
			// Past the last segment, the match succeeds if the subject is used up or the last
			// segment is '*'; otherwise the last segment is retried.
			if(i >= size) {
				if(pos == str1.length()) {
					return true;
				} else if(((WildcardStringMatcher) v.get(i - 1)).getType() == MATCH_ANY) {
					return true;
				} else {
					i--;
					backTrack = true;
				}
			}

			WildcardStringMatcher wsm = (WildcardStringMatcher) v.get(i);
			if(backTrack) {
				switch(wsm.getType()) {
					case MATCH_ANY:
						// Undoing a '*' only drops its stack entry and steps back further.
						s.pop();
						i--;
						break;
					default:
						// A segment after '*' is searched again from one character past its
						// previous match; if nothing is found, backtracking goes on to the '*' and
						// before it.
						if(i > 0 && ((WildcardStringMatcher) v.get(i - 1)).getType() == MATCH_ANY) {
							pos = ((Integer)s.pop()).intValue();
							String substring = str1.substring(pos+1);
							int tmpPos = wsm.indexOf(substring);
							if (tmpPos == -1) {
								i--;
							} else {
								s.push(new Integer(pos+1+tmpPos));
								pos += (1+tmpPos+wsm.getLength());
								backTrack = false;
								i++;
							}
						} else {
							// A segment that does not follow '*' has no other place to match, so
							// it is undone.
							s.pop();
							i--;
						}
				}
			} else {
				switch(wsm.getType()) {
					case MATCH_ANY:
						s.push(new Integer(pos));
						i++;
						break;
					default:
						String substring = str1.substring(pos);
						int tmpPos = wsm.indexOf(substring);
						switch (tmpPos) {
							case -1:
								i--;
								backTrack = true;
								break;
							// A match right at pos is always accepted.
							case 0:
								s.push(new Integer(pos));
								pos += wsm.getLength();
								i++;
								break;
							default:
								// a later match is only allowed after a MATCH_ANY
								if(i > 0 && ((WildcardStringMatcher) v.get(i - 1)).getType() == MATCH_ANY) {
									s.push(new Integer(pos + tmpPos));
									pos += (tmpPos+wsm.getLength());
									i++;
								} else {
									i--;
									backTrack = true;
								}
						}
				}
			}
		}         
	}
	
	/**
	 * RWildcardStringMatcher-based strcmp()
	 */
	public static boolean strcmp(Char str1, String str2)
	{
		// Char operands are right-trimmed to text before delegating.
		return strcmp(str1.rTrim(), str2);
	}

	/**
	 * RWildcardStringMatcher-based strcmp()
	 */
	public static boolean strcmp(String str1, Char str2)
	{
		return strcmp(str1, str2.rTrim());
	}

	/**
	 * RWildcardStringMatcher-based strcmp()
	 */
	public static boolean strcmp(Char str1, Char str2)
	{
		return strcmp(str1.rTrim(), str2.rTrim());
	}

	/**
	 * to make one or more segments from str, return remainder str after 
	 * the segment extracted.
	 */
	public String init(String exp)
	{
		// exp must be non-empty; strcmp only calls init while pattern text remains.
		char ch = exp.charAt(0);
		if (ch == manyCharsWildcard) {
			type = MATCH_ANY;
			return exp.substring(1);
		} else {
			byteSet = "";
			// The one-character wildcard becomes an empty, negated set, which every character
			// matches.
			if (ch == oneCharWildcard) {
				type = MATCH_ONE;
				neg = true;
				return exp.substring(1);
			} else {
				int i, length = exp.length(), count;
				char thisByte = 0, prevByte = 0;
				String tmp;
				boolean expEnd = false;
				if(setsAllowed && ch == '[') {
					type = MATCH_ONE;
					// Finds the closing bracket; an empty '[]' or a missing ']' is rejected.
					for(i = 1; i < length && exp.charAt(i) != ']'; i++ ) {
                    }
					if (i == 1) {
						throw new IllegalArgumentException("empty brackets in expression");
					} else if (i == length) {
						throw new IllegalArgumentException("unmatch bracket in expression");
					} else {
						length = i;
					}
					if (exp.charAt(1) == '^') {
						count = 2;
						neg = true;
					} else {
						count = 1;
						neg = false;
					}
					for ( ; count < i; count++ ) {
						thisByte = exp.charAt(count);
						// A '-' with a character after it expands the range from the previous
						// character, e.g. '[A-C]' gives ABC; a '-' just before ']' stays literal.
						if (thisByte == '-' && count + 1 < length) {
							count++;
							thisByte = exp.charAt(count);
							if (thisByte < prevByte) {
								throw new IllegalArgumentException(
									"bad range definition in expression: '"
									+ prevByte + "'>'" + thisByte + "'");
							}
							tmp = "";
							for( ; prevByte <= thisByte; prevByte++) {
								tmp += prevByte;
                            }
							byteSet += tmp;
							prevByte = 0;
						} else {
							// Each plain character is held back one step in prevByte so that it
							// can start a range.
							if(prevByte != 0) {
								byteSet += prevByte;
							}
							prevByte = thisByte;
						}
					}
					if(prevByte != 0) {
						byteSet += prevByte;
					}
					// Continues after the closing bracket.
					return exp.substring(length+1);
				} else {
					type = MATCH_STRING;
					count = 0;
					while ((! expEnd) && count < length) {
						char b = exp.charAt(count);
						// A literal run stops before the next wildcard or '[', which then starts
						// the following segment.
						if (b == manyCharsWildcard || b == oneCharWildcard || 
							(setsAllowed && b == '[')) {
							expEnd = true;
						} else {
							// An escaped character is taken literally, e.g. 'a\*b' yields a*b; an
							// escape at the very end is rejected.
							if(b == escapeChar) {
								count++;
								if (count < length) {
									b = exp.charAt(count);
								} else	{
									throw new IllegalArgumentException(
										"escape character used incorrectly");
								}
							}
							byteSet += b;
							count++;
						}
					}
					return exp.substring(count);
				}
			}
		}
	}

	public int getType() 
	{
		return type;
	}
	/**
	 * Returns 1 for MATCH_ONE, the string length for MATCH_STRING, else -1.
	 */
	public int getLength()
	{
		switch(type)
		{
			case MATCH_ANY:
				return -1;
			case MATCH_ONE:
				return 1;
			case MATCH_STRING:
				return byteSet.length();
			default:
				return -1;
		}
	}
	
	/**
	 * Returns where this segment first matches in str, or -1 when it does not match.
	 */
	public int indexOf(String str) 
	{
		switch(type) {
			case MATCH_ANY:
				return 0;
			case MATCH_ONE:
				int length = str.length(), i = 0;
				boolean match = false;
				while (! match && i < length ) {
					char ch = str.charAt(i);
					// For MATCH_ONE, the position is that of the first character in the set, or
					// the first outside it when neg is set.
					match = byteSet.indexOf(ch) ==-1 ? false : true;
					if(neg) {
						match = !match;
                    }
					i++;
				}
				if(match) {
					return i-1;
                }
				return -1;
			case MATCH_STRING:
				// For MATCH_STRING, a plain substring search for the literal text.
				return str.indexOf(byteSet);
			default:
				return -1;
		}
	}

	@Override
	public String toString()
	{
		switch(type)
		{
			case MATCH_ANY:
				return "RWildcardStringMatch[MATCH_ANY]";
			case MATCH_ONE:
				return "RWildcardStringMatch[MATCH_ONE;set=" + byteSet + ";neg=" + neg + "]";
			case MATCH_STRING:
				return "RWildcardStringMatch[MATCH_STRING;str=" + byteSet + "]";
			default:
				return "RWildcardStringMatch[uninitiated]";
		}
	}
}
