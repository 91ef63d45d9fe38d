package com.zaltefen.fc.ix.swing.ui;

import com.zaltefen.fc.ix.lang.Char;
import com.zaltefen.fc.ix.lang.Date;
import com.zaltefen.fc.ix.lang.Decimal;
import com.zaltefen.fc.ix.lang.Money;
import com.zaltefen.fc.ix.lang.Str;

import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * The <code>TextBoxAdapter</code> class adds display formatting of values.
 *
 * @see TextBox
 */
public class TextBoxAdapter extends TextFieldAdapter
{
   /**
    * This flag is recomputed each time a display format is set.
    */
   private boolean isNumericFormat;
   private String displayFormat = null;
   private boolean displayFormatEnabled = true;
   private String formatDBDate = null;
   private JTextField textField;

   /**
    * Constructs a <code>TextBoxAdapter</code>.
    */
   public TextBoxAdapter(JTextField source) {
      super(source);
      source.setDoubleBuffered(true);
      textField = source;
   }

   void setSource(JComponent c) {
      super.setSource(c);
      textField = (JTextField)c;  // yes, we want an exception if this is a coding error
   }

   /**
    * Clears content and resets terminal cursor position
    */
   public void clear() {
      super.clear();
      // The caret returns to the first position after clearing.
      textField.setCaretPosition(0);
   }

   public void handleInputCondition(int condition) {
      switch (condition) {
         case FOCUS_GAINED:
            // Remembers the current alignment so FOCUS_LOST can reapply it. The formatted text
            // kept in currentValue is put back into the field.
            alignOnLeaving = textField.getHorizontalAlignment();
            if (currentValue != null)
               textField.setText(Str.valueOf(currentValue));
            break;
         case FOCUS_LOST:
            // -1 means no alignment was saved; the caret is hidden either way.
            if (alignOnLeaving != -1) textField.setHorizontalAlignment(alignOnLeaving);
            textField.getCaret().setVisible(false);
            break;
      }
      super.handleInputCondition(condition);
   }

   /**
    * Saves and restores formatting state.
    */
   public void handleInputMode(int mode, boolean init, FormFieldAdapter.Bag bag) {
      // The superclass handles the bag first on both paths. Each call with init true saves one
      // value, and the matching call with init false restores one.
      super.handleInputMode(mode, init, bag);

      // To preserve the current value display or not.
      if (init) {
         bag.save( displayFormatEnabled? Boolean.TRUE:Boolean.FALSE );
         // QUERY_MODE disables display formatting; every other mode enables it.
         displayFormatEnabled = (mode != QUERY_MODE);
      }
      else {
         displayFormatEnabled = ((Boolean)bag.restore()).booleanValue();
      }
   }

   private int alignOnLeaving = -1;
   private Object currentValue;

   /**
    * Converts value to string and sets in <code>TextBox</code>.
    */
   public void setValue(Object value) {
      int leavingCaretPos = -1;

      // -1 means no preferred alignment: Numbers align right, everything else aligns left.
      int alignment = getPreferredAlignment();
      if (alignment == -1) {
         if (value instanceof Number)
            alignment = JTextField.RIGHT;
         else
            alignment = JTextField.LEFT;
      }

      // Without focus, or while disabled, the alignment and caret change at once. Otherwise the
      // alignment waits in alignOnLeaving.
      boolean modifyImmediately = !textField.hasFocus() || !textField.isEnabled();

      // the traverse should go from left most position
      if (modifyImmediately) {
         leavingCaretPos = 0;
         alignOnLeaving = -1;
         textField.setHorizontalAlignment(alignment);
      } else {
         alignOnLeaving = alignment;
      }

      // Stays null unless a formatted string is shown, so FOCUS_GAINED reapplies only formatted
      // text.
      currentValue = null;

      // without an enabled display format, or when the value cannot be formatted,
      // we call the overridden method
      if (displayFormatEnabled && displayFormat != null) {
         String newValue;
         if (isNumericFormat)
            newValue = formatNumber(value);
         else
            newValue = formatDate(value);
         // null means the value could not be formatted, so the raw value is shown instead.
         if (newValue == null)
            super.setValue(value);
         else {
            currentValue = newValue;
            textField.setText(newValue);
         }
      }
      else
         super.setValue(value);

      // The caret is moved to 0 only when the change was applied immediately.
      if (leavingCaretPos >= 0)
         textField.setCaretPosition(leavingCaretPos);
   }

   /**
    * Conditionally returns value in <code>TextBox</code>.
    * If a date conversion display format is defined and conversion is enabled,
    * the displayed string is intercepted and the applicable internal value returned
    * instead. A null or blank display date for a Date type field is returned
    * unchanged, and a non-null and non-parsable display date for a date type field is
    * returned as the char literal 'error'.
    *
    * @return Object The field content object. May be null for a null field.
    */
   public Object getValue() {
      Object value = super.getValue();

      // if format does not specify numbers and type is date and a display format is set
      // and the value is a string
      if (displayFormatEnabled
      && value instanceof String
      && displayFormat != null
      && !isNumericFormat
      && getType().getClass() == Date.CLASS) {

         // parse the displayed value with the database date format
         String val = (String)value;
         // Null or blank text is returned unchanged.
         if (Str.isNull(val)) return val;  // null is null
         // Parses with the database format derived in setDisplayFormat.
         Date date = Date.valueOf(val, formatDBDate);
         // Unparsable text is returned as the literal "error".
         if (date.isNull()) return "error";
         return date.toString();
      }
      else
         return value;
   }

   protected String formatNumber(Object value) {
      // Returning null makes setValue fall back to the unformatted value; empty and null inputs
      // take this path.
      if (value == null) return null;

      try {
         Class valueClass = value.getClass();
         BigDecimal number;
         if (valueClass == Str.CLASS) {
            String digits;
            if (Str.length(digits = (String)value) == 0) return null;
            number = new BigDecimal(digits);
         } else if (valueClass == Decimal.CLASS || valueClass == Money.CLASS) {
            Decimal d = (Decimal)value;
            if (d.isNull()) return null;
            number = d.toBigDecimal();
         } else {
            String s = Str.valueOf(value);
            if (Str.isNull(s)) return null;
            // The text is normalized before BigDecimal parses it.
            number = new BigDecimal(Str.normalize(s));
         }

         return Str.format(number, displayFormat);
      }
      catch (NumberFormatException ex) {
         return null;  // formatter will display the raw String value unless/until it actually can be formatted
      }
   }

   protected String formatDate(Object value) {
      if (value == null) return null;
      Class valueClass = value.getClass();
      String newValue = null;

      if (valueClass == Date.CLASS)
         newValue = new Date(((Date)value).getSerial()).format(displayFormat);
      else if (valueClass == Str.CLASS) {
         String s = (String)value;
         if (!Str.isNull(s)) {
            Date d = Date.valueOf(s);
            if (!d.isNull()) newValue = d.format(displayFormat);
         }
      }
      else if (valueClass == Char.CLASS) {
         Char s = (Char)value;
         if (!s.isNull()) {
            Date d = Date.valueOf(s);
            if (!d.isNull()) newValue = d.format(displayFormat);
         }
      }
      else if (value instanceof java.util.Date) {
         newValue = Date.valueOf(value).format(displayFormat);
      }
      // Any other type stays null, so the raw value is shown.
      return newValue;
   }

   public void setDisplayFormat(String newFormat) {
      displayFormat = newFormat;
      // find out the database format for the display format
      char previous = ' ';
      String dbFormat = "";
      int yearCount = 0;
      // newFormat must not be null. Only lowercase d, m and y count; other characters leave
      // previous unchanged. yearCount counts every 'y' in the format. For example, "dd/mm/yyyy"
      // gives "dmy4", and "yy-mm-dd" gives "y2md".
      for (int i = 0; i < displayFormat.length(); i++){
         char ch = displayFormat.charAt(i);
         // puts one 'm' in the dbFormat when the first 'm' is encountered
         if (ch == 'm' && previous != 'm') {
            // when you move from y to m, add the number of chars of y
            if (previous == 'y')
               dbFormat = dbFormat + yearCount;
            dbFormat = dbFormat + 'm';
            previous = 'm';
         }
         // puts one 'd' in the dbFormat when the first 'd' is encountered
         if (ch == 'd' && previous != 'd') {
            // when you move from y to d, add the number of chars of y
            if (previous == 'y')
               dbFormat = dbFormat+yearCount;
            dbFormat = dbFormat + 'd';
            previous = 'd';
         }
         // puts one 'y' in the dbFormat when the first 'y' is encountered
         // and counts each 'y' char in the variable yearCount
         if (ch == 'y' && previous != 'y')
         {
            dbFormat = dbFormat + 'y';
            previous = 'y';
         }
         if (ch == 'y')
            yearCount++;
      }
      // when you finish with y, we need to add the number of chars of y
      if (previous == 'y') {
         dbFormat = dbFormat + yearCount;
      }

      // Without date letters, the format counts as numeric if it contains any of the characters $
      // ( * # & < or -. With date letters, a '/' is appended to form formatDBDate.
      if (dbFormat.length() == 0) {
         // no date letters: the format is numeric if it has numeric format characters
         isNumericFormat = newFormat.indexOf('$') >= 0 || newFormat.indexOf('(') >= 0 || newFormat.indexOf('*') >= 0 || newFormat.indexOf('#') >= 0 || newFormat.indexOf('&') >= 0 ||
               newFormat.indexOf('<') >= 0 || newFormat.indexOf('-') >= 0;
      }
      else {
         isNumericFormat = false;
         formatDBDate = dbFormat + '/';
      }
   }


   // ------------
   // Co-operation among adapters
   // ------------

   public Object clone(TextBox target) {
      TextBoxAdapter copy = (TextBoxAdapter)super.clone(target);
      // The copy is rebound to the target's text field, not the source's.
      copy.textField = target;
      return copy;
   }
}
