/*
 * Turns query-by-example text typed into form fields into a where-clause string. Fields run in
 * query mode and start empty. Each modified field is checked by hasValidValue when it is
 * validated. When the input is deinitialized, generateQuery pairs each column name with the field
 * at the same position in focus order. It joins one expression per non-empty field with " and ",
 * and the result is cached in generatedQuery until the next initialize. The wildcard keyword and
 * characters are copied from static defaults when each instance is created, and setWildcards can
 * change them per instance.
 */
package com.zaltefen.fc.ix.swing.input;

import com.zaltefen.fc.ix.lang.Char;
import com.zaltefen.fc.ix.lang.Date;
import com.zaltefen.fc.ix.lang.Datetime;
import com.zaltefen.fc.ix.lang.Dbl;
import com.zaltefen.fc.ix.lang.Decimal;
import com.zaltefen.fc.ix.lang.Flt;
import com.zaltefen.fc.ix.lang.Int;
import com.zaltefen.fc.ix.lang.Lng;
import com.zaltefen.fc.ix.lang.Money;
import com.zaltefen.fc.ix.lang.Shrt;
import com.zaltefen.fc.ix.lang.Str;
import com.zaltefen.fc.ix.lang.Time;
import com.zaltefen.fc.ix.swing.application.WindowManager;
import com.zaltefen.fc.ix.swing.ui.FormField;
import com.zaltefen.fc.ix.swing.ui.FormFieldAdapter;
import com.zaltefen.fc.ix.ui.Field;

import java.awt.Component;
import java.util.Iterator;

import javax.swing.JComponent;

public class Construct extends AbstractInput implements com.zaltefen.fc.ix.input.Construct {
	/**
	 * The instance field initializers read these statics, so setDefaultWildcards affects only
	 * Construct objects created after the call.
	 */
	private static String defaultWildcardsKeyword = " matches ";
	private static char defaultManyCharsWildcard = '*';
	private static char defaultOneCharWildcard   = '?';

	protected String wildCardKeyword = defaultWildcardsKeyword;
	protected char manyCharsWildcard = defaultManyCharsWildcard;
	protected char oneCharWildcard   = defaultOneCharWildcard;

	/**
	 * Column names are matched by position to fields in focus order; any columns or fields beyond
	 * the shorter of the two are ignored.
	 */
	private String[] columns;
	/**
	 * Null while the input is active; deinitialize fills it so getQuery can return the clause
	 * without rereading the fields.
	 */
	private String generatedQuery;

	public Construct(WindowManager wm, String[] columns, Field... fields) {
		super(wm, fields);
		this.columns = columns;
	}

	public Construct(WindowManager wm, String[] columns, JComponent owner, Component... fields) {
		super(owner, wm, fields);
		this.columns = columns;
	}

	protected FocusHandler.FocusController createFocusController() {
		return new DefaultFocusController() {
			protected boolean doWrap(int maxCol, int maxRow, FocusData focusData) {
				int direction = focusData.getDirection();
				// Wrap directions always wrap; others only with the input wrap option
				if (direction == FORWARD_DIRECTION_USER_CODE ||
				    direction == BACKWARD_DIRECTION_USER_CODE ||
				    getWindowManager().isInputWrap()) {
					// Even in an allowed direction, wrapping happens only if the default
					// controller also decides to wrap.
					if (super.doWrap(maxCol, maxRow, focusData))
						return true;
				}
				return false;
			}

			protected int maxRows() {
				return 1;
			}
		};
	}

	protected void initialize() {
		super.initialize();
		generatedQuery = null;
	}

	protected void deinitialize() {
		// Built before the superclass deinitialize runs, while the field adapters still hold the
		// typed text.
		generatedQuery = generateQuery();
		super.deinitialize();
	}

	protected void initializeField(FormField field, Object fieldUFK, FormFieldAdapter.Bag bag) {
		super.initializeField(field, fieldUFK, bag);
		// Empty text makes buildExpression add no condition for the field, so an untouched field
		// never restricts the query.
		setValue(field, fieldUFK, "");
	}

	protected int getInputMode() {
		return FormFieldAdapter.QUERY_MODE;
	}


	protected void deinitializeField(FormField field, Object fieldUFK, FormFieldAdapter.Bag bag) {
		super.deinitializeField(field, fieldUFK, bag);
	}

	protected boolean acceptValidation() {
		// Accepts only when afterFieldProcessing hands back DATA_VALIDATION unchanged.
		if (DATA_VALIDATION == afterFieldProcessing(DATA_VALIDATION))  {
			return true;
		}
		return false;
	}

	/**
	 * Checks the same syntax that buildExpression parses, passing each operand to the adapter's
	 * isValidValue. Non-string values, blank text and Char or Str fields pass without any check.
	 * For example, "<=10" on an Int field checks "10", and "1|2|3" checks "1", "2" and "3".
	 */
	private boolean hasValidValue(FormField field) {
		Object value = field.getAdapter().getValue();
		if (value.getClass() != Str.CLASS)
			return true;
		String v = (String)value;
		if (v.trim().length() == 0)
			return true;
		Class c = field.getAdapter().getType().getClass();
		if (c == Char.CLASS || c == Str.CLASS) {
			// Character String may be freely defined
			return true;
		}
		// For non-character types, any wildcard character makes the text invalid.
		if (v.indexOf(oneCharWildcard) >= 0 || v.indexOf(manyCharsWildcard) >= 0) {
			return false;
		}

		// This test must be first bacause many following tests may be override this
		int len = v.length();

		// A bare "=", "<>" or "!=" becomes is null or is not null and has no operand to check.
		if ((len == 1 && v.charAt(0) == '=') ||
				(len == 2 && (v.startsWith("<>") || v.startsWith("!=")))) {
			return true;
		}

		char c1 = v.charAt(0);
		if (len > 1) {
			char c2 = v.charAt(1);

			// Relational operations

			if ((c2 == '=' && (c1 == '>' || c1 == '<' || c1 == '!')) ||
				(c1 == '<' && c2 == '>')) {
				// Two-character operator: the rest after index 2 is the operand, so "!= 5" checks
				// "5".
				return field.getAdapter().isValidValue(v.substring(2, len).trim());
			}
		}

		if (c1 == '>' || c1 == '<' || c1 == '=') {
			return field.getAdapter().isValidValue(v.substring(1, len).trim());
		}

		// Ranges
		if ((c == Datetime.CLASS || c == Time.CLASS) && v.indexOf("..") != -1) {
			if (field.getAdapter().isValidValue(v.substring(0, v.indexOf("..")).trim())&&
			    field.getAdapter().isValidValue(v.substring(v.indexOf("..")+2, len).trim())) {
				return true;
			}
			else {
				return false;
			}
		}
		// Other types use ':' as the range separator, e.g. "1:5" checks "1" and "5".
		if (c != Datetime.CLASS && c != Time.CLASS && v.indexOf(':') != -1) {
			if (field.getAdapter().isValidValue(v.substring(0, v.indexOf(':')).trim())&&
			    field.getAdapter().isValidValue(v.substring(v.indexOf(':')+1, len).trim())) {
				return true;
			}
			else {
				return false;
			}
		}

		if (v.indexOf('|') != -1) {
			int pos = 0;
			boolean result = true;
			// Separated list
			for (int i = 0; result && i < len; i++) {
				if (v.charAt(i) == '|') {
					result = (result && field.getAdapter().isValidValue(v.substring(pos, i).trim()));
					pos = i + 1;
				}
			}
			if (!result || !field.getAdapter().isValidValue(v.substring(pos, v.length()).trim())) {
				return false;
			}
			return true;
		}
		// A single value
		return field.getAdapter().isValidValue(v);
	}

	protected boolean transferFocus(int direction, FormField field, Object fieldUFK) {
		// no partial construct
		return true;
	}

	protected boolean validateField(FormField field, Object fieldUFK) {
		// Unmodified fields are not rechecked; a bad value shows the error handler's text for code
		// -200011 and fails validation.
		if (field.getAdapter().isModified() && (!hasValidValue(field))) {
			getWindowManager().error(getErrorHandler().getErrorText(-200011));
			return false;
		}
		return true;
	}

	/**
	 * Returns the cached clause after deinitialize, otherwise builds one from the current field
	 * contents.
	 */
	public String getQuery() {
		if (generatedQuery != null)
			return generatedQuery;
		return generateQuery();
	}

	private String generateQuery() {
		if (getWindowManager().isInterruptFlag()) {
			// An interrupted input gives Str.getNull() instead of a clause.
			return Str.getNull();
		}
		int i = 0;
		int colCount = columns.length;
		Iterator it = getFocusController().iterator();
		// With no columns or no fields, an always-true condition is returned.
		if (!(i < colCount && it.hasNext()))
			// Empty/no construct
			return " 1=1";
		// Holds the buffer length before the last appended " and ", and stays 0 if no field added
		// anything. With columns a, b holding "5" and "", the buffer becomes "a=5 and ",
		// lastLength is 3, and the result is "a=5".
		int lastLength = 0;
		StringBuffer where = new StringBuffer(50);
		while (i < colCount && it.hasNext()) {
			if (buildExpression(where, columns[i] , (FormField)it.next())) {
				lastLength = where.length();
				where.append(" and ");
			}
			i++;
		}
		if (lastLength == 0) {
			// All fields are empty
			return " 1=1";
		}
		// Drop last trailing " and "
		where.setLength(lastLength);
		return where.toString();
	}

	protected boolean buildExpression(StringBuffer where, String column, FormField field) {
		Object value = field.getAdapter().getValue();
		// Only Str values give a condition; the text is right-trimmed and the field's type class
		// picks the formatting.
		if (value.getClass() == Str.CLASS) {
			return buildExpression(where, column, Str.rTrim((String)value),
				field.getAdapter().getType().getClass());
		}
		else {
			// Only string values can be queried
			return false;
		}
	}

	protected boolean buildExpression(StringBuffer where, String column, String columnValue, Class valueType) {
		// Returns false without touching where for null or empty text; otherwise appends the
		// column and then one condition. The cases are tried in this order: bare null tests,
		// two-character operators, one-character operators, wildcards, '|' lists, ':' ranges, ".."
		// ranges, and plain equality.
		if (columnValue == null || columnValue.equals("")) return false;

		int len   = columnValue.length();
		boolean notEqualsOp = false;

		where.append(column);

		// "IS NULL" operators
		if (len == 1 && columnValue.charAt(0) == '=') {
			where.append(" is null ");
		}
		else if (len == 2 && (columnValue.startsWith("!=")||columnValue.startsWith("<>"))) {
			where.append(" is not null ");
		}
		// Relational inequality operators
		else if (columnValue.startsWith(">=") ||
			columnValue.startsWith("<=") ||
			columnValue.startsWith("<>") ||
			(notEqualsOp = columnValue.startsWith("!="))) {
			// "!=" is written as "<>", so "!=5" on an Int column gives "col<>5".
			if (notEqualsOp)
				getValue(where.append("<>"), valueType, columnValue.substring(2));
			else
				getValue(where.append(columnValue.substring(0, 2)), valueType, columnValue.substring(2));
		}
		else {
			char c;
			if ((c = columnValue.charAt(0)) == '=' || c == '>' || c == '<') {
				getValue(where.append(c), valueType, columnValue.substring(1));
			}
			else if (columnValue.indexOf(manyCharsWildcard) != -1 ||
				 columnValue.indexOf(oneCharWildcard) != -1) {
					// Wildcard text is always quoted as a string whatever the column type; "ab*"
					// gives "col  matches 'ab*'" with the default keyword.
					getValue(where.append(' ').append(wildCardKeyword), Str.CLASS, Str.rTrim(columnValue));
			}
			else {
				int pos;
				if ((pos = columnValue.indexOf('|')) != -1) {
					// Separated list
					where.append(" in (");
					int oldPos = 0;
					// Append an extra end-separator
					columnValue = columnValue + '|';
					do {
						if (pos == 0) {
							// Empty string
							where.append("'', ");
						}
						else {
							getValue(where, valueType, columnValue.substring(oldPos, pos)).append(", ");
							}
						oldPos = pos + 1;
					} while ((pos = columnValue.indexOf('|', oldPos)) != -1);
					// Drop last trailing ','
					where.setLength(where.length() - 2);
					where.append(")");
				}
				else if ((pos = columnValue.indexOf(':')) != -1 && valueType != Datetime.CLASS && valueType != Time.CLASS) {
					// A ':' range for non-time types, e.g. "1:5" gives "col between 1 and 5".
					getValue(
						getValue(
							where.append(" between "), valueType, columnValue.substring(0, pos)
						).append(" and "), valueType, columnValue.substring(pos + 1)
					);
				}
				else if ((pos = columnValue.indexOf("..")) != -1) {
					// A ".." range, which Datetime and Time use because their values contain ':'.
					getValue(
						getValue(
							where.append(" between "), valueType, columnValue.substring(0, pos)
						).append(" and "), valueType, columnValue.substring(pos + 2)
					);
				}
				else {
					if ((c = columnValue.charAt(0)) == '>' || c == '<' || c == '=') {
						getValue(where.append(columnValue.substring(0, 1)), valueType, columnValue.substring(1));
					}
					else {
						// Plain text means equality, e.g. "5" on an Int column gives "col=5".
						getValue(where.append('='), valueType, columnValue);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Appends one operand and returns where for chaining. Char and Str text is right-trimmed and
	 * quoted. Date and numeric types are parsed, and a null result is written as NULL. Any other
	 * type is quoted as-is. Embedded quotes are doubled, so O'Brien becomes 'O''Brien'.
	 */
	protected StringBuffer getValue(StringBuffer where, Class type, String text) {
		if (type == Char.CLASS || type == Str.CLASS) {
			where.append('\'');
			int start = where.length();
			where.append(Str.rTrim(text)).append('\'');
			// The length leaves out the closing quote, so only the text itself is escaped.
			escapeText(where, start, where.length()-start-1);
		}
		else if (type == Date.CLASS) {
			Date d = Date.valueOf(text);
			if (d.isNull())
				where.append("NULL");
			else
				where.append('\'').append(d.toString()).append('\'');
		}
		else if (type == Int.CLASS) {
			int i = Int.valueOf(text);
			if (Int.isNull(i))
				where.append("NULL");
			else
				where.append(i);
		}
		else if (type == Decimal.CLASS || type == Money.CLASS) {
			Decimal d = Decimal.valueOf(text);
			if (d.isNull())
				where.append("NULL");
			else
				where.append(d.toBigDecimal());
		}
		else if (type == Flt.CLASS) {
			float f = Flt.valueOf(text);
			if (Flt.isNull(f))
				where.append("NULL");
			else
				where.append(f);
		}
		else if (type == Lng.CLASS) {
			long l = Lng.valueOf(text);
			if (Lng.isNull(l))
				where.append("NULL");
			else
				where.append(l);
		}
		else if (type == Dbl.CLASS) {
			double d = Dbl.valueOf(text);
			if (Dbl.isNull(d))
				where.append("NULL");
			else
				where.append(d);
		}
		else if (type == Shrt.CLASS) {
			short s = Shrt.valueOf(text);
			if (Shrt.isNull(s))
				where.append("NULL");
			else
				where.append(s);
		}
		else {
			where.append('\'');
			int start = where.length();
			where.append(text).append('\'');
			escapeText(where, start, where.length()-start-1);
		}
		return where;
	}

	protected void escapeText(StringBuffer sb, int startPos, int length) {
		// Walks backwards so that an inserted quote does not shift characters not yet visited;
		// each ' becomes ''.
		for (int i = startPos + length - 1; i >= startPos; i--)
			if (sb.charAt(i) == '\'')
				sb.insert(i, '\'');
	}


	public static void setDefaultWildcards(String keyword, char oneChar, char manyChar) {
		defaultWildcardsKeyword = keyword;
		defaultOneCharWildcard   = oneChar;
		defaultManyCharsWildcard = manyChar;
	}

	public void setWildcards(String keyword, char oneChar, char manyChar) {
		wildCardKeyword = keyword;
		oneCharWildcard   = oneChar;
		manyCharsWildcard = manyChar;
	}

	protected boolean allowClobEditing() {
		// Overrides AbstractInput.allowClobEditing
		return false;
	}
}
