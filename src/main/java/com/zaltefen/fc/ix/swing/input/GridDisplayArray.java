package com.zaltefen.fc.ix.swing.input;

import com.zaltefen.fc.ix.swing.application.WindowManager;
import com.zaltefen.fc.ix.swing.ui.FieldRef;
import com.zaltefen.fc.ix.swing.ui.FormField;
import com.zaltefen.fc.ix.swing.utils.GUIUtilities;
import com.zaltefen.fc.ix.ui.Field;
import com.zaltefen.fc.ix.ui.Key;
import com.zaltefen.fc.ix.ui.KeyImpl;
import com.zaltefen.fc.ix.ui.UIHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Input used to display a grid array with whole-row selection.
 */
public class GridDisplayArray extends GridInputArray
{
    private Color selectionForeground = null;
    private Color selectionBackground = null;

    private ListSelectionListener selectionListener;

    public GridDisplayArray(com.zaltefen.fc.ix.ui.UIHelper uiHelper, Object arrayVar, com.zaltefen.fc.ix.ui.Field screenArray)
    {
        super((WindowManager)uiHelper, arrayVar, (FieldRef)screenArray, true);
    }

    public GridDisplayArray(WindowManager wm, Object arrayVar, javax.swing.JComponent owner, java.awt.Component screenArray)
    {
        super(wm, arrayVar, owner, screenArray, true);
    }

    /***
     * Changes default reference manager implementation.
     *
     * @return <code>GridReferenceManager</code> object.
     */
    protected GridReferenceManager createGridReferenceManager()
    {
        return new DefaultGridReferenceManager()
        {
            public int getRows()
            {
                // A count of 0 falls back to the base row count; otherwise the grid has exactly as
                // many rows as the count, e.g. a count of 25 gives 25 rows.
                int countResults = getCount();
                // If count results are 0 then...
                if (countResults == 0)
                    // ... return super-implementation...
                    return super.getRows();
                // ... otherwise return actual count.
                else
                    return countResults;
            }
        };
    }

    /***
     * Changes default focus controller implementation so that focus moves
     * by whole rows and the row is selected in the table.
     *
     * @return <code>GridFocusController</code> object.
     */
    protected GridFocusController createGridFocusController()
    {
        return new DefaultGridFocusController()
        {
            public boolean focusComponent(int focusMap)
            {
                // Retrieve the next field component and field reference object...
                FocusData currentData = findNextField(focusMap);
                FormField field    = getField(currentData);
                Object fieldUFK = getFieldUFK(currentData);

                return focusComponent(field, fieldUFK, currentData);
            }

            public boolean focusComponent(int focusMap, Object focusData)
            {
                // Focus data of any other type, including null, moves nothing and returns false.
                if (focusData instanceof FocusData)
                {
                    FocusData fd = (FocusData)focusData;

                    // Set initial focus map direction...
                    fd.setDirection(focusMap);
                    FormField field    = getField(focusData);
                    Object fieldUFK = getFieldUFK(focusData);
                    return focusComponent(field, fieldUFK, fd);
                }
                else
                    return false;
            }

            protected boolean focusComponent(FormField flev, Object fieldUFK, FocusData focusData)
            {
                // The column is always reset to 0, so focus moves by whole rows. The array index
                // and the array line are both set to the same row number.
                currentRow = focusData.row;
                currentCol = 0;
                focusedField = getFormFieldAt(focusData.row, focusData.col);
                GUIUtilities.inDispatchThread(true, new Runnable()
                {
                    public void run()
                    {
                        GridDisplayArray.this.table.changeSelection(currentRow, 0, false, false);
                    }
                });
                GridDisplayArray.this.getWindowManager().setArrayIndex(GridDisplayArray.this.currentArrayIndex = currentRow);
                GridDisplayArray.this.getWindowManager().setArrayLine(GridDisplayArray.this.currentArrayLine = currentRow);
                return true;
            }

            protected FocusData findNextField(FocusData currentFocus)
            {
                // The row is kept within 0 to countRows - 1. Example: with 10 rows, a forward move
                // from row 9 stays on row 9. With 0 rows, maxRow is -1 and neither direction
                // moves.
                int maxRow = countRows - 1;

                // Always the first column:
                currentFocus.col = 0;

                // Direction codes not listed here leave the row unchanged. Listed codes are
                // reduced to plain FORWARD or BACKWARD, which drops USER_CODE_FLAG.
                switch(currentFocus.getDirection())
                {
                    case FocusController.FORWARD_DIRECTION :
                    // 6 is the code oneDown() passes and 5 the code oneUp() passes; these cases
                    // must stay in step with those methods.
                    case ArrayFocusController.DOWN_DIRECTION :  // one row down
                    case ArrayFocusController.DOWN_DIRECTION_1ST_COL :
                    case FocusController.FORWARD_DIRECTION_USER_CODE :
                        if (currentFocus.row < maxRow)
                            currentFocus.row++;
                        currentFocus.setDirection(FocusController.FORWARD_DIRECTION);
                        break;

                    case FocusController.BACKWARD_DIRECTION :
                    case ArrayFocusController.UP_DIRECTION :  // one row up
                    case FocusController.BACKWARD_DIRECTION_USER_CODE :

                        if (currentFocus.row > 0)
                            currentFocus.row--;

                        currentFocus.setDirection(FocusController.BACKWARD_DIRECTION);
                        break;
                }
                return currentFocus;
            }

            public void initialize(int rows, int cols, int arrayCount)
            {
                super.initialize(rows, cols, arrayCount);
                // Set selection properties.
                GridDisplayArray.this.table.setRowSelectionAllowed(true);
                GridDisplayArray.this.table.setColumnSelectionAllowed(false);
                // Initially there's no index that points to a valid value...
                currentRow = -1;
                // The listener is created here but registered in initializeFields(), so it is null
                // until this method has run.
                selectionListener =
                    new ListSelectionListener()
                    {
                        public void valueChanged(ListSelectionEvent e)
                        {
                            // JTable returns -1 when the selection is cleared, so the current row,
                            // array index and array line all become -1. The changeSelection() call
                            // in focusComponent() also fires this listener, which writes the same
                            // row again.
                            currentRow = GridDisplayArray.this.table.getSelectedRow();
                            currentCol = 0;
                            focusedField = getFormFieldAt(currentRow, currentCol);
                            GridDisplayArray.this.getWindowManager().setArrayIndex(GridDisplayArray.this.currentArrayIndex = currentRow);
                            GridDisplayArray.this.getWindowManager().setArrayLine(GridDisplayArray.this.currentArrayLine = currentRow);
                        }
                    };
            }
        };
    }

    /***
     * Changes binding mechanism.
     *
     */
    void fillInputMap(javax.swing.InputMap khInputMap, HashSet installedKeyboardBindings, Iterator keys)
    {
        while (keys.hasNext())
        {
            KeyImpl k = (KeyImpl)keys.next();
            KeyStroke ks = k.getKeyStroke();
            // Do not register predefined binding it was already registered.
            if ((!installedKeyboardBindings.contains(ks)) || (!k.isPredefined()))
            {
                khInputMap.put(ks, k);
                installedKeyboardBindings.add(ks);
            }
        }
    }

    /***
     * Overrides default keys so they move the array cursor by rows.
     *
     */
    protected void loadDefaultKeyboardBindings(KeyHandler.KeyboardMap keyboardMap, List defaultKeyboardBindings)
    {
        // The base bindings are loaded first so the entries below replace them for the same keys.
        super.loadDefaultKeyboardBindings(keyboardMap, defaultKeyboardBindings);
        ActionListener oneUp =
        new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                oneUp(false, true);
            }
        };
        ActionListener oneDown =
        new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                oneDown(false, true);
            }
        };

        // Left arrow moves to the previous row...
        Key key;
        // Left and Shift+Tab move one row up; Right, Tab, Enter and Ctrl+M move one row down.
        keyboardMap.put(
            key = KeyImpl.getKey(KeyEvent.VK_LEFT),
            oneUp
        );
        defaultKeyboardBindings.add (key);
        // Shift+Tab moves to the previous row...
        keyboardMap.put (
            key = KeyImpl.getKey(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK),
            oneUp
        );
        defaultKeyboardBindings.add (key);
        // Tab moves to the next row...
        keyboardMap.put (
            key = KeyImpl.getKey(KeyEvent.VK_TAB),
            oneDown
        );
        defaultKeyboardBindings.add (key);
        // Right arrow moves to the next row...
        keyboardMap.put (
            key = KeyImpl.getKey(KeyEvent.VK_RIGHT),
            oneDown
        );
        defaultKeyboardBindings.add (key);
        // Enter moves to the next row...
        keyboardMap.put (
            key = KeyImpl.getKey(KeyEvent.VK_ENTER),
            oneDown
        );
        defaultKeyboardBindings.add (key);
        // Ctrl+M moves to the next row...
        keyboardMap.put (
            key = KeyImpl.getKey(KeyEvent.VK_M, InputEvent.CTRL_MASK),
            oneDown
        );
        defaultKeyboardBindings.add (key);

        // Since our implementation does not have INSERT or DELETE line functionality
        // we should remove these keys.
        keyboardMap.remove (
            key = getWindowManager().getInsertKey()
        );
        // Each key is removed from both the map and the list so the two stay consistent.
        defaultKeyboardBindings.remove (key);

        keyboardMap.remove (
            key = getWindowManager().getDeleteKey()
        );
        defaultKeyboardBindings.remove (key);
    }

    /***
     * Proper input mode.
     *
     */
    protected int getInputMode()
    {
        return com.zaltefen.fc.ix.swing.ui.FormFieldAdapter.DISPLAY_MODE;
    }

    /***
     * Since there is no entry operation no commenting will be done.
     *
     */
    protected void showComment(java.awt.Component component )
    {
    }

    /***
     * Since entry cannot be made, we will say that validation is ok all through.
     *
     * @return always <code>true</code>
     */
    protected boolean acceptValidation()
    {
        return true;
    }

    /***
     * In DISPLAY mode every field is focusable.
     *
     * @param focusDirection Focus direction.
     * @param nextField Field that is about to be focused.
     * @param nextFieldUFK UFK of the field that is about to be focused.
     *
     */
    protected boolean isNoEntryFocusable(int focusDirection, FormField nextField, Object nextFieldUFK)
    {
        return true;
    }

    /***
     * Overridden, always true.
     *
     * @param focusedField Called object.
     * @param focusedFieldUFK Called object UFK.
     *
     * @return For DISPLAY Array fields will always validate.
     */
    protected boolean validateField(FormField focusedField, Object focusedFieldUFK)
    {
        return true;
    }

    /***
     * Always returns <code>true</code>.
     *
     */
    protected boolean transferFocus(int focusDirection, FormField previouslyFocused, Object previouslyFocusedUFK)
    {
        // Focus transfer is never refused in display mode.
        return true;
    }

    /***
    * Loads the selection colors from the UI defaults.
    *
    */
    private void configureUI()
    {
        // Try to get the display array colors first...
        selectionForeground = (Color)UIManager.get("DisplayArray.selection.foreground");
        // UIManager.get returns Object; a non-Color value here throws ClassCastException. If the
        // text field defaults are missing too, the colors stay null.
        selectionBackground = (Color)UIManager.get("DisplayArray.selection.background");
        // If no colors are found then fall back to text field colors.
        if (selectionForeground == null)
            selectionForeground = UIManager.getColor("TextField.selectionForeground");
        if (selectionBackground == null)
            selectionBackground = UIManager.getColor("TextField.selectionBackground");
    }

    /***
     * Sets array selection color - foreground and background.
     *
     * @param foreground New foreground color.
     * @param background New background color.
     */
    public void setSelectionColor(Color foreground, Color background)
    {
        // configureUI(), called from focusFirstComponent(), overwrites both fields from the UI
        // defaults whenever those defaults are present, which replaces colors set here beforehand.
        this.selectionForeground = foreground;
        this.selectionBackground = background;
    }

    protected void focusFirstComponent()
    {
        configureUI();
        // The arguments are ignored by this class's requestFocus(), which always targets the
        // table.
        requestFocus(null, null);
        focusComponent(FocusController.FORWARD_DIRECTION, null);
    }

    /***
    * Moves one row down.
    *
    * @param validate Not used; no validation is done in display mode.
    * @param passFocus Not used.
    */
    protected void oneDown(boolean validate, boolean passFocus)
    {
        // Down we go...
        focusComponent(ArrayFocusController.DOWN_DIRECTION, null);
    }


    /***
     * Moves one row up.
     *
     * @param validate Not used; no validation is done in display mode.
     * @param passFocus Not used.
     */
    protected void oneUp(boolean validate, boolean passFocus)
    {
        focusComponent(ArrayFocusController.UP_DIRECTION, null);
    }

    protected void requestFocus(Component component, Component subComponent)
    {
        // Whatever component is passed, only the table is focused, and only if it does not already
        // have focus.
        if (!table.hasFocus())
            super.requestFocus(table, null);
    }

    protected void initializeFields()
    {
        super.initializeFields();
        // Registered after the base fields are set up, and removed before they are torn down in
        // deinitializeFields().
        table.getSelectionModel().addListSelectionListener(selectionListener);
    }

    protected void deinitializeFields()
    {
        table.getSelectionModel().removeListSelectionListener(selectionListener);
        super.deinitializeFields();
    }
}
