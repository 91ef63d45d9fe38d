package com.zaltefen.fc.ix.swing.ui;

import com.zaltefen.fc.ix.lang.Dbl;
import com.zaltefen.fc.ix.lang.Flt;
import com.zaltefen.fc.ix.lang.Int;
import com.zaltefen.fc.ix.lang.Reference;
import com.zaltefen.fc.ix.lang.Shrt;
import com.zaltefen.fc.ix.lang.Str;

import java.awt.Color;
import java.awt.Component;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * This class defines the interface of the adapter. The adapter is
 * used by the application framework to visually display a field
 * value, and enforce rules governing the editing of that field.
 */
public abstract class FormFieldAdapter implements Cloneable {


	/**
	 * Handles changes in form's modes.
	 */
	public static final int INPUT_MODE = 100;

	public static final int QUERY_MODE = 101;

	public static final int DISPLAY_MODE = 102;

	/**
	 * Handles form's fields focus.
	 */
	public static final int FOCUS_GAINED = 103;

	public static final int FOCUS_LOST = 104;

	public static final int FOCUS_RETAINED = 105;

	public static final int REFRESH = 106;
	/*-------------------------------
	 * begin construction public
	 *-------------------------------*/
	/**
	 * This interface is the mechanism that an adapter uses to store values
	 */
	public interface Bag {
		/**
	     * This method store an object in the Bag.
		 * @param value the object to store
	     */
		void save(Object value);

		/**
		 * This method restores an object that was stored with save().
		 * @return the restored object
		 */
		Object restore();
	} 

	public FormFieldAdapter(Component source) {
		this.source = source;
	}

	/**
	 * This method sets the value displayed by the field.
	 * @param newValue the new value of the field
	 */
	public abstract void setValue(Object newValue);

	/*-------------------------------
	 * end construction public
	 *-------------------------------*/
	private boolean windowSearched = false;

	private AbstractWindow parent;

	AbstractWindow getParentWindow() {
		// Cached after the first call, including a null result; setSource does not reset it.
		if (!windowSearched) {
			windowSearched = true;
			Component p;
			for (p = source.getParent(); p != null && !(p instanceof AbstractWindow); p = p
					.getParent())
				;

			if (p != null)
				parent = (AbstractWindow) p;
		}
		return parent;
	}

	public void setColors(Color fore, Color back) {
		// A null color leaves that color unchanged, and a color equal to the current one is not
		// set again.
		if (fore != null && fore.equals(source.getForeground()) == false)
			source.setForeground(fore);
		if (back != null && back.equals(source.getBackground()) == false)
			source.setBackground(back);
	}

	public abstract Object getValue();

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public boolean isModified() {
		return modified;
	}

	public void setNoEntry(boolean noEntry) {
		this.noEntry = noEntry;
	}

	public boolean isNoEntry() {
		return noEntry;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isRequired() {
		return required;
	}

	public void setNotNull(boolean notNull) {
		this.notNull = notNull;
	}

	public boolean isNotNull() {
		return notNull;
	}

	public final void setType(Object newType) {
		fieldType = newType;
	}

	public final Object getType() {
		return fieldType;
	}

	public void clear() {
		setColors(null, null);
		setValue(Str.getNull());
	}

	public void setDefaultValue(Object newDefaultValue) {
		// A null argument keeps the previous default.
		if (newDefaultValue != null) {
			defaultValue = newDefaultValue;
		}
	}

	public Object getDefaultValue() {
		// An expression default is evaluated again on every call.
		if (defaultValue instanceof DefaultExpression) {
			return ((DefaultExpression) defaultValue).evaluate();
		} else {
			return defaultValue;
		}
	}

	public boolean isValidValue() {
		return true;
	}

	public boolean isValidValue(final Object valueToCheck) {
		// The check passes when no type is set or when the value's class is not Str.CLASS. A null
		// value with a type set throws NullPointerException. Types not listed below pass.
		if (fieldType == null) {
			return true;
		} else if (valueToCheck.getClass() != Str.CLASS) {
			return true;
		}

		final String value = (String) valueToCheck;
		Class c = fieldType.getClass();
		if (c == Str.CLASS) {
			return true;
		} else if (fieldType instanceof Reference) {
			return ((Reference) fieldType).isValidValue(value);
		} else if (c == Int.CLASS) {
			return Int.isValidValue(value);
		} else if (c == Shrt.CLASS) {
			return Shrt.isValidValue(value);
		} else if (c == Dbl.CLASS) {
			return Dbl.isValidValue(value);
		} else if (c == Flt.CLASS) {
			return Flt.isValidValue(value);
		}

		return true;
	}

	public void setLength(int length) {
		lengthLimitation = length;
	}

	public int getLength() {
		return lengthLimitation;
	}

	public boolean belongsTo(String record) {
		// False when no record name has been added.
		if (recordNames != null) {
			if (recordNames.contains(record)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This method assigns the record to the field.
	 * @param record Record to assign to the field.
	 */
	public void addRecordName(String record) {
		if (recordNames == null) {
			recordNames = new HashSet();
		}
		recordNames.add(record);
	}

	public void handleInputCondition(int condition) {
	}

	/**
	 * This method handles the field's Input Mode.
	 * @param mode the input mode that could be a
	 *FormFieldAdapter.INPUT_MODE,
     *FormFieldAdapter.QUERY_MODE or a FormFieldAdapter.DISPLAY_MODE
	 *constant specifying the current mode.
	 * @param init True if the current input mode wants to be initialized
	 * in the field.
	 * @param bag contains information about the type of the adapter to
	 * know where the adapter data has to be stored.
	 */
	public void handleInputMode(int mode, boolean init, Bag bag) {
		// Save and restore use the same order, modified flag first and then length, so a Bag must
		// return values in the order they were saved. Query mode sets the sign bit of the length
		// and other modes clear it. A limit of 10 becomes 0x8000000A in query mode and stays 10
		// otherwise; the default -1 stays -1 in query mode and becomes 0x7FFFFFFF otherwise.
		if (init) {
			bag.save(isModified() ? Boolean.TRUE : Boolean.FALSE);
			setModified(false);
			int limit = getLength();
			bag.save(new Integer(limit));
			if (mode == QUERY_MODE) {
				setLength(limit | 0x80000000);
			} else {
				setLength(limit & 0x7FFFFFFF);
			}
		} else {
			setModified(((Boolean) bag.restore()).booleanValue());
			setLength(((Integer) bag.restore()).intValue());
		}
	}

	public Object clone(JComponent c) {
		try {
			// This is a shallow copy: the clone shares recordNames and defaultValue with the
			// original; source is replaced and the parent window cache is cleared. Returns null
			// if cloning fails.
			FormFieldAdapter f = (FormFieldAdapter) super.clone();
			f.source = c;
			f.windowSearched = false;
			f.parent = null;
			return f;
		} catch (Exception e) {
			return null;
		}
	}

	void setSource(Component c) {
		source = c;
	}

	/*-------------------------------
	 * begin static members
	 *-------------------------------*/
	/**
	 * This class maps components that are not FormFields to
	 * generated FormFields.
	 */
	public static class ComponentToFieldMapper {
		private WeakHashMap map = new WeakHashMap();

		public FormField getFormField(Component c) {
			if (c instanceof FormField) {
				return (FormField) c;
			} else {
				WeakReference w;
				FormField fld;
				// Each non-FormField component gets one generated wrapper. Both keys and wrappers
				// are held weakly, so once nothing else holds the wrapper, a new one with a fresh
				// adapter is made and earlier adapter settings are gone.
				if ((w = (WeakReference) map.get(c)) != null) {
					if ((fld = (FormField) w.get()) != null) {
						return fld;
					}
				}
				map
						.put(c, new WeakReference(fld = getNewFormField(c)));
				return fld;
			}
		}

		protected FormField getNewFormField(final Component c) {
			// Text components get a TextFieldAdapter. Other components get an adapter that ignores
			// setValue and returns null from getValue. clone on the generated field returns null.
			final FormFieldAdapter adapter = (c instanceof JTextComponent) ? new TextFieldAdapter(
					(JTextComponent) c)
					: new FormFieldAdapter(c) {
						public void setValue(Object newValue) {
						}

						public Object getValue() {
							return null;
						}
					};

			return new FormField() {
				public FormFieldAdapter getAdapter() {
					return adapter;
				}

				public Component getComponent() {
					return c;
				}

				public void setName(String name) {
					c.setName(name);
				}

				public String getName() {
					return c.getName();
				}

				public Object clone() {
					return null;
				}

			};
		}
	} 

	private static ComponentToFieldMapper mapper;

	/**
	 * This interface defines an expression evaluated to obtain
	 * the default value of a field.
	 */
	public static interface DefaultExpression {
		public Object evaluate();
	}

	/**
	 * This method sets the mapper.
	 * @param newMapper ComponentToFieldMapper object
	 */
	public static void setFieldMapper(ComponentToFieldMapper newMapper) {
		mapper = newMapper;
	}

	/**
	 * This method returns a FormField from a component.
	 * @param c the component to get the formField.
	 * @return if the component implements the FormField interface
	 * return the component cast to FormField, else the FormField
	 * provided by the mapper.
	 */
	public static FormField getFormField(Component c) {
		// Created lazily. Passing null to setFieldMapper brings back the default mapper on the
		// next call.
		if (mapper == null) {
			mapper = new ComponentToFieldMapper();
		}
		return mapper.getFormField(c);
	}

	/*-------------------------------
	 * end static members
	 *-------------------------------*/
	private HashSet recordNames;

	private Object fieldType = new String();

	private boolean modified = false;

	private boolean noEntry = false;

	private boolean required = false;

	private boolean notNull = false;

	private int lengthLimitation = -1;

	private Object defaultValue;

	private Component source;
}
