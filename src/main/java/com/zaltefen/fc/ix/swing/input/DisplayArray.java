/*
 * Shows an array's rows in display mode, with the focused row painted in selection colors. The
 * focus controller and the reference manager's scroll set rowChanged when focus reaches another
 * row. focusComponent then restores the old row's saved colors before moving and selects the new
 * row afterwards. Validation, focus transfer and no-entry checks all return true, so focus moves
 * freely. Left, Right, Tab and Enter are rebound to step up or down, and the insert and delete
 * keys are dropped. selectCurrentRow and deSelectCurrentRow share the colors array, indexed by
 * column.
 */
package com.zaltefen.fc.ix.swing.input;

import com.zaltefen.fc.ix.swing.application.WindowManager;
import com.zaltefen.fc.ix.swing.ui.FormField;
import com.zaltefen.fc.ix.swing.ui.FormFieldAdapter;
import com.zaltefen.fc.ix.ui.Field;
import com.zaltefen.fc.ix.ui.Key;
import com.zaltefen.fc.ix.ui.KeyImpl;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

public class DisplayArray extends InputArray implements com.zaltefen.fc.ix.input.DisplayArray {
	private Color selectionForeground = null;
	private Color selectionBackground = null;
	/**
	 * Set by focusComponent when the row index changes and by scroll; cleared after each
	 * focusComponent.
	 */
	private boolean rowChanged;

	// Saved foreground, background and disabled text colors of the selected row's fields
	Color[][] colors;

	public DisplayArray(WindowManager wm, Object arrayVar, Field screenArray) {
		super(wm, arrayVar, screenArray, true);
		configureUI();
	}

	public DisplayArray(WindowManager wm, Object arrayVar, JComponent owner, Component screenArray) {
		super(wm, arrayVar, owner, screenArray, true);
		configureUI();
	}

	protected ArrayFocusController createInputArrayFocusController() {
		return new DefaultArrayFocusController() {
			protected void focusComponent(FormField field, Object fieldUFK, FocusData focusData) {
				// The row that currently has the focus
				int currentRow = getCurrentRow();
				// Set when the focus moves to a different row
				rowChanged |= (currentRow != -1 && currentRow != focusData.row);
				if (rowChanged)
					deSelectCurrentRow();
				try {
					super.focusComponent(field, fieldUFK, focusData);
				} finally {
					if (rowChanged)
						selectCurrentRow();
					rowChanged = false;
				}
			}
		};
	}

	void fillInputMap(InputMap khInputMap, HashSet installedKeyboardBindings, Iterator keys) {
		while (keys.hasNext()) {
			KeyImpl k    = (KeyImpl)keys.next();
			KeyStroke ks = k.getKeyStroke();
			// A predefined key whose keystroke is already bound is skipped, so the earlier binding
			// wins; any other key overwrites the entry.
			if (installedKeyboardBindings.contains(ks) && k.isPredefined())
				continue;
			khInputMap.put(ks, k);
			installedKeyboardBindings.add(ks);
		}
	}

	protected void loadDefaultKeyboardBindings(KeyHandler.KeyboardMap map, List defaultKeys) {
		Key key;
		super.loadDefaultKeyboardBindings(map, defaultKeys);
		ActionListener oneUp = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				oneUp(false, true);
			}
		};
		ActionListener oneDown = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				oneDown(false, true);
			}
		};
		// Left and Shift+Tab step up; Tab, Right, Enter and Ctrl+M step down. Each key is also
		// recorded in defaultKeys.
		map.put(key = KeyImpl.getKey(KeyEvent.VK_LEFT), oneUp);		defaultKeys.add(key);
		map.put(key = KeyImpl.getKey(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK), oneUp);
		defaultKeys.add(key);
		map.put(key = KeyImpl.getKey(KeyEvent.VK_TAB), oneDown);	defaultKeys.add(key);
		map.put(key = KeyImpl.getKey(KeyEvent.VK_RIGHT), oneDown);	defaultKeys.add(key);
		map.put(key = KeyImpl.getKey(KeyEvent.VK_ENTER), oneDown);	defaultKeys.add(key);
		map.put(key = KeyImpl.getKey(KeyEvent.VK_M, KeyEvent.CTRL_MASK),
		 	oneDown);	defaultKeys.add(key);
		// Disable Insert & Remove Key in DISPLAY ARRAY
		map.remove(key = getWindowManager().getInsertKey());
		defaultKeys.remove(key);
		map.remove(key = getWindowManager().getDeleteKey());
		defaultKeys.remove(key);
	}

	/**
	 * Binds the left and right arrow keys of the field's own input map to a
	 * dummy action, saving the previous bindings in the bag.
	 */
	protected void initializeField(FormField field, Object fieldUFK, FormFieldAdapter.Bag bag) {
		super.initializeField(field, fieldUFK, bag);
		Component c = field.getComponent();
		if (c instanceof JComponent) {
		 	InputMap im = ((JComponent)c).getInputMap();
		 	InputMap pm = im.getParent();
		 	// With the parent detached, get returns only this map's own binding (possibly null),
		 	// so the saved value is the local one.
		 	im.setParent(null);
		 	KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0);
		 	Object dummyKey = "dummyKey";
		 	bag.save(im.get(ks));
		 	im.put(ks, dummyKey);
		 	ks = KeyStroke.getKeyStroke(KeyEvent.VK_KP_LEFT, 0);
		 	bag.save(im.get(ks));
		 	im.put(ks, dummyKey);
		 	ks = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0);
		 	bag.save(im.get(ks));
		 	im.put(ks, dummyKey);
		 	ks = KeyStroke.getKeyStroke(KeyEvent.VK_KP_RIGHT, 0);
		 	bag.save(im.get(ks));
		 	im.put(ks, dummyKey);
			// Reattached so keys other than the four arrows still resolve through the parent map.
			im.setParent(pm);
		}
	}

	protected void deinitializeField(FormField field, Object fieldUFK, FormFieldAdapter.Bag bag) {
		super.deinitializeField(field, fieldUFK, bag);
		Component c = field.getComponent();
		if (c instanceof JComponent) {
		 	InputMap im = ((JComponent)c).getInputMap();
		 	KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0);
		 	// Restored in the same order the four keystrokes were saved in initializeField.
		 	im.put(ks, bag.restore());
		 	ks = KeyStroke.getKeyStroke(KeyEvent.VK_KP_LEFT, 0);
		 	im.put(ks, bag.restore());
		 	ks = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0);
		 	im.put(ks, bag.restore());
		 	ks = KeyStroke.getKeyStroke(KeyEvent.VK_KP_RIGHT, 0);
		 	im.put(ks, bag.restore());
		}
	}

	protected int getInputMode() {
		return FormFieldAdapter.DISPLAY_MODE;
	}

	public void setEnabled(boolean flag) {
		boolean enabled = isEnabled();
		super.setEnabled(flag);
		// Acts only on a real change: enabling clears every adapter's colors and reselects the
		// row, and disabling restores the saved row colors.
		if (flag != enabled) {
			if (flag) {
				// Enabling a Display Array
				for(Iterator it = getFocusController().iterator(); it.hasNext();) {
					FormFieldAdapter adapter = ((FormField)it.next()).getAdapter();
					adapter.setColors(null, null);
				}
				if (((ArrayFocusController)getFocusController()).currentRowIterator() != null)
					selectCurrentRow();
			}
			else {
				// Disabling a Display Array
				if (((ArrayFocusController)getFocusController()).currentRowIterator() != null)
					deSelectCurrentRow();
			}
		}
	}

	protected void showComment(Component c) {
	}
	protected boolean acceptValidation() {
		return true;
	}

	protected boolean isNoEntryFocusable(int direction, FormField field, Object fieldUFK) {
		return true;
	}

	protected boolean validateField(FormField focusedField, Object focusedFieldUFK) {
		return true;
	}

	protected boolean transferFocus(int direction, FormField field, Object fieldUFK) {
		return true;
	}

	protected void refreshFieldInAWT(FormField field, Object fieldUFK, int condition) {
		switch(condition) {
			case FormFieldAdapter.FOCUS_GAINED :
			case FormFieldAdapter.FOCUS_LOST :

			/* no need for another refresh*/
			return;
			default :
			super.refreshFieldInAWT(field, fieldUFK, condition);
			return;
		}
	}

	private void configureUI() {
		// Colors registered under the DisplayArray.selection keys take precedence; otherwise the
		// text field selection colors are used.
		selectionForeground = (Color)UIManager.get("DisplayArray.selection.foreground");
		selectionBackground = (Color)UIManager.get("DisplayArray.selection.background");
		if (selectionForeground == null)
			selectionForeground = UIManager.getColor("TextField.selectionForeground");
		if (selectionBackground == null)
			selectionBackground = UIManager.getColor("TextField.selectionBackground");
	}

	public void setSelectionColor(Color selectionForeground, Color selectionBackground) {
		// New colors show the next time a row is selected.
		this.selectionForeground = selectionForeground;
		this.selectionBackground = selectionBackground;
	}

	protected void focusFirstComponent() {
		try {
			super.focusFirstComponent();
		}
		finally {
			// The input may have been stopped while focusing
			if (!isStopped())
				selectCurrentRow();
		}
	}

	protected ArrayReferenceManager createArrayReferenceManager() {
		return new DefaultArrayReferenceManager() {
			public int getRows() {
				// Reports the element count when it is non-zero, otherwise the superclass row
				// count.
				int count = getCount();
				if (count == 0)
					return super.getRows();
				else
					return count;
			}

			public boolean scroll(int rows) {
				// Hook set when an ArrayReferance scroll, because
				// this becomes the current row
				rowChanged = true;
				return super.scroll(rows);
			}
		};
	}

	// Saves the current row's colors and shows the row with the selection colors
	protected void selectCurrentRow() {
		// Saves each field's colors before applying the selection colors, so deSelectCurrentRow
		// can put them back.
		Iterator it = ((ArrayFocusController)getFocusController()).currentRowIterator();
		if (it != null) {
			if (colors == null) {
				// Allocated once with one three-slot entry per column (foreground, background,
				// disabled text) and reused for every row.
				int cols = ((ArrayFocusController)getFocusController()).getColumns();
				colors = new Color[cols][];
				for (int i = 0; i < cols; i++)
					colors[i] = new Color[3];
			}
			int col = 0;
			while(it.hasNext()) {
				FormField f = (FormField)it.next();
				Component c = f.getComponent();
				Color[] colors = this.colors[col++];
				colors[0] = c.getForeground();
				colors[1] = c.getBackground();
				colors[2] = (c instanceof JTextComponent) ?
					((JTextComponent)c).getDisabledTextColor() : null;
				f.getAdapter().setColors(selectionForeground, selectionBackground);
			}
		}
	}

	// Restores the saved colors of the current row
	protected void deSelectCurrentRow() {
		// Does nothing before the first selection; saved colors are matched to fields by the same
		// column order used when saving.
		if (colors != null) {
			int col = 0;
			Iterator it = ((ArrayFocusController)getFocusController()).currentRowIterator();
			while(it.hasNext()) {
				FormField f = (FormField)it.next();
				Color[] colors = this.colors[col++];
				Component c = f.getComponent();
				c.setForeground(colors[0]);
				c.setBackground(colors[1]);
				// A null slot means the component was not a text component, so there is no
				// disabled text color to restore.
				if (colors[2] != null)
					((JTextComponent)c).setDisabledTextColor(colors[2]);
			}
		}
	}
}
