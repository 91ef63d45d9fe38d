/*
 * Shows an input array of records in a JTable whose cells are edited by per-column form field
 * editors, keeping the data in references and the focus position in a row/column cursor.
 * linkReferences sizes the focus controller, which builds one int[]{row, col} key per cell,
 * registers each key with the reference manager and swaps in a DefaultGridTableModel that reads
 * cell values through those keys. Values pushed by displayTo are shown on top of the reference
 * values until the cell is stored. initializeFields adds a mouse listener and key maps in front of
 * the table's own parents, and deinitializeFields puts the saved model and map parents back, so
 * the two belong together. Keyboard page and row moves first run afterFieldProcessing, which
 * validates and stores the focused cell, then rowChanged, and then let the controller compute the
 * target cell in findNextField and edit it; a move across a row edge calls back into oneUp or
 * oneDown.
 */
package com.zaltefen.fc.ix.swing.input;

import com.zaltefen.fc.ix.addon.swing.ui.grid.GridCellEditor;
import com.zaltefen.fc.ix.lang.Obj;
import com.zaltefen.fc.ix.lang.Record;
import com.zaltefen.fc.ix.lang.Reference;
import com.zaltefen.fc.ix.lang.Str;
import com.zaltefen.fc.ix.swing.application.WindowManager;
import com.zaltefen.fc.ix.swing.ui.ActionKit;
import com.zaltefen.fc.ix.swing.ui.FieldRef;
import com.zaltefen.fc.ix.swing.ui.Form;
import com.zaltefen.fc.ix.swing.ui.FormField;
import com.zaltefen.fc.ix.swing.ui.FormFieldAdapter;
import com.zaltefen.fc.ix.swing.ui.ScreenRecord;
import com.zaltefen.fc.ix.swing.utils.GUIUtilities;
import com.zaltefen.fc.ix.ui.Field;
import com.zaltefen.fc.ix.ui.UIHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Label;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

// ============================================================================
public class GridInputArray extends InputArray implements FieldRef.GUIFieldContainer {
  // ---------------------------------------------------------------------------
  // Field section
  // ---------------------------------------------------------------------------
  private int rowsToScroll;
  /**
   * Parents the table's action and input maps had before initializeFields chained this array's
   * maps in front of them; deinitializeFields restores them.
   */
  private ActionMap tableParentActionMap;
  private InputMap tableParentInputMap;
  JTable table;
  /**
   * Model the table showed before initialize replaced it; deinitializeFields sets it back.
   */
  TableModel oldModel;
  /**
   * Model installed by the focus controller's initialize; validateField and displayTo change its
   * overlay of shown values.
   */
  DefaultGridTableModel model;
  GridFocusController gridFocusController;
  GridReferenceManager gridReferenceManager;
  /**
   * Kept so deinitializeFields can remove the same listener instance.
   */
  private MouseListener mouseListener;

  /**
   * Indexed record lookup is not supported here and yields null.
   */
  public ScreenRecord getRecord(String name, int index) {
    return null;
  }

  /**
   * The controller's displayTo later splits this name on commas: the first token is the field
   * name, the second is skipped and the third is parsed as the row index, so none of the parts may
   * contain a comma.
   */
  public Component getField(String name, String record, int index) {
    // placeholder component whose name carries "field,record,index"
    Component c = new Label();
    c.setName(name + "," + record + "," + index);
    return c;
  }

  /**
   * Builds a ScreenRecord carrying only the name; getFieldsValues recognizes it and collects the
   * current row's values for that record.
   */
  public ScreenRecord getRecord(String name) {
    return new ScreenRecord(name);
  }

  // ---------------------------------------------------------------------------
  // Inner types declaration
  // ---------------------------------------------------------------------------
  protected interface GridFocusController extends ArrayFocusController {
    /**
     * Extra move handled in findNextField, which shifts the row by rowsToScroll and clamps it to
     * the key array.
     */
    static final int PAGE_CHANGE = 11;
    static final int DIRECTION_LAST = PAGE_CHANGE;

    int getColumns();

    void initialize(int countRows, int countCols, int arrayCount);

    void insertRow(int row);

    void deleteRow(int row);

    Object getUFK(int row, int col);

    void displayTo(Field[] field, Object[] data, Color cFore, Color cBack);

    boolean focusComponent(int row, int col);
  }

  protected interface GridReferenceManager extends ArrayReferenceManager {
    int getColumns();
  }

  /**
   * Keeps the cursor (currentRow, currentCol) over a countRows by countCols grid of cell keys and
   * moves the table's editing cell to follow it. Editors are taken from the table's cell editors,
   * so getFormFieldAt reflects whatever editor the table has for a cell.
   */
  protected class DefaultGridFocusController implements GridFocusController {
    /**
     * fieldsUFKs[r][c] is the int[]{r, c} key registered with the reference manager for that cell;
     * its size follows the reference rows, not the table's visible rows.
     */
    Object[][] fieldsUFKs;
    FormField focusedField;
    /**
     * currentCol is -1 after initialize, so a forward move from the start lands on column 0.
     */
    int currentRow, currentCol, countRows, countCols;
    /**
     * While delayFocusTransfer is set, focus requests are parked in focusTransferData as {field,
     * key, FocusData copy}; a newer request replaces an older one.
     */
    boolean delayFocusTransfer;
    Object[] focusTransferData;

    /**
     * Turning the delay off replays the parked request, clearing it first so a later call does not
     * replay it again.
     */
    public void setDelayFocusTransfer(boolean delay) {
      delayFocusTransfer = delay;
      if (!delay && focusTransferData != null) {
        FormField f = (FormField) focusTransferData[0];
        Object ufk = focusTransferData[1];
        FocusData fd = (FocusData) focusTransferData[2];
        focusTransferData = null;
        focusComponent(f, ufk, fd);
      }
    }

    public boolean isDelayFocusTransfer() {
      return delayFocusTransfer;
    }

    /**
     * Tells whether a parked request is waiting for setDelayFocusTransfer(false).
     */
    public boolean hasFocusTransferPending() {
      if (focusTransferData != null) {
        return true;
      } else {
        return false;
      }
    }

    /**
     * Inner helper class that serves to deliver the destination data in when
     * focus changes in grid container.
     */
    protected class FocusData {
      /**
       * direction never keeps the no-focus-event bit, because setDirection moves that bit into
       * fireFocusEvent.
       */
      private int direction;
      public int col, row;
      /**
       * oneDown and oneUp mark a move that crosses the bottom or top edge, after which
       * focusComponent calls oneDown or oneUp to change the array row; isUserCode marks moves from
       * user-code directions or findComponent.
       */
      public boolean oneDown;
      public boolean oneUp, isUserCode, fireFocusEvent = true;
      public Component subComponent;

      /**
       * Goes through setDirection, so a flagged direction also clears fireFocusEvent.
       */
      public FocusData(int direction, int row, int col, Component comp) {
        setDirection(direction);
        this.row = row;
        this.col = col;
        oneDown = false;
        oneUp = false;
        isUserCode = false;
        this.subComponent = comp;
      }

      /**
       * With the flag set, the stored direction is the value without it and fireFocusEvent becomes
       * false; without the flag, fireFocusEvent keeps its value.
       */
      public void setDirection(int direction) {
        // bit 0x4000 suppresses the focus event
        if ((direction & NO_FOCUS_EVENT_FLAG) != 0) {
          fireFocusEvent = false;
          direction &= ~NO_FOCUS_EVENT_FLAG;
        }
        this.direction = direction;
      }

      public int getDirection() {
        return this.direction;
      }

      /**
       * Overloads rather than overrides Object.equals and compares only the cell position;
       * focusComponent uses it to notice that findNextField could not move.
       */
      public boolean equals(FocusData fd) {
        if (fd.row == row && fd.col == col) {
          return true;
        } else {
          return false;
        }
      }

      /**
       * The stored direction is already stripped, so fireFocusEvent is copied explicitly instead
       * of being derived in the constructor.
       */
      public Object clone() {
        FocusData fd = new FocusData(direction, row, col, subComponent);
        fd.oneDown = oneDown;
        fd.oneUp = oneUp;
        fd.isUserCode = isUserCode;
        fd.fireFocusEvent = fireFocusEvent;
        return fd;
      }
    }

    // -------------------------------------------------------------------------
    public void setFields(Component... field) {
      // Only the first component is used and it must be the JTable; the previously focused editor
      // is forgotten.
      table = (JTable) field[0];
      focusedField = null;
    }

    public FormField getFocusedField() {
      if (focusedField == null) {
        return null;
      }
      return focusedField;
    }

    /**
     * Key of the cursor cell, or null until a focus move has set focusedField.
     */
    public Object getFocusedFieldUFK() {
      if (focusedField == null) {
        return null;
      }
      return fieldsUFKs[currentRow][currentCol];
    }

    /**
     * Captures the cursor and, when the window's focus owner lies inside the focused editor, that
     * inner component, so focusComponent(Object) can later put focus back on it.
     */
    public Object getFocusedData() {
      if (focusedField == null) {
        return null;
      }
      Window root = GUIUtilities.getParentWindow(getOwner());
      Component c;
      if (root == null || (c = root.getFocusOwner()) == null || !SwingUtilities.isDescendingFrom(c, focusedField.getComponent())) {
        c = null;
      }
      return new FocusData(NO_DIRECTION, currentRow, currentCol, c);
    }

    /**
     * Searches only the cursor's row; the iteration index gives the column, so the result points
     * to currentRow and that column, or is null when c is not one of the row's editors.
     */
    public Object findComponent(Component c, Component subComponent) {
      Iterator it = currentRowIterator();
      int i = 0;
      while (it.hasNext()) {
        if (c == it.next()) {
          FocusData fd = new FocusData(NO_DIRECTION, currentRow, i, subComponent);
          fd.isUserCode = true;
          return fd;
        }
        i++;
      }
      return null;
    }

    /**
     * Computes the target from the cursor and the direction, then focuses it; findNextField
     * returns null for directions it does not handle.
     */
    public boolean focusComponent(int direction) {
      FocusData focusData = findNextField(direction);
      FormField field = getField(focusData);
      Object ufk = getFieldUFK(focusData);

      return focusComponent(field, ufk, focusData);
    }

    /**
     * Reuses a FocusData from getFocusedData or findComponent and only changes its direction;
     * other data types are refused with false.
     */
    public boolean focusComponent(int direction, Object data) {
      if (data instanceof FocusData) {
        FocusData fd = (FocusData) data;
        fd.setDirection(direction);
        FormField field = getField(data);
        Object ufk = getFieldUFK(data);

        return focusComponent(field, ufk, fd);
      }
      return false;
    }

    public int getRelation(Object ufk1, Object ufk2) {
      System.out.println("*** getRelation");
      return 0;
    }

    /**
     * Besides the table, only the editors fetched at row 0 are compared, each taken as the editor
     * of its whole column.
     */
    public boolean contains(Component c) {
      if (c == table) {
        return true;
      } else {
        for (int i = 0; i < getColumns(); i++) {
          FormField editor = getFormFieldAt(0, i);
          if (c == editor) {
            return true;
          }
        }
      }
      return false;
    }

    public FormField getField(Object data) {
      if (data instanceof FocusData) {
        FocusData fd = (FocusData) data;
        return getFormFieldAt(fd.row, fd.col);
      }
      return null;
    }

    /**
     * Casts without a check, so data must be a FocusData whose cell lies inside the key array.
     */
    public Object getFieldUFK(Object data) {
      FocusData fd = (FocusData) data;
      return fieldsUFKs[fd.row][fd.col];
    }

    /**
     * First editor in column order whose name matches, or null when none does.
     */
    public FormField getField(String name) {
      for (int i = 0; i < getColumns(); i++) {
        FormField editor = getFormFieldAt(0, i);
        if (editor.getName().equals(name)) {
          return editor;
        }
      }
      return null;
    }

    /**
     * Same lookup, then checked against the record name through the field's adapter.
     */
    public FormField getField(String recordName, String name) {
      FormField ff = getField(name);
      if (ff != null && ff.getAdapter().belongsTo(recordName)) {
        return ff;
      }
      return null;
    }

    /**
     * Zero or one editor, since getField stops at the first match.
     */
    public FormField[] getFields(String name) {
      FormField ff = getField(name);
      if (ff != null) {
        return new FormField[] { ff };
      }
      return new FormField[] {};
    }

    public FormField[] getFields(String recordName, String name) {
      FormField ff = getField(recordName, name);
      if (ff != null) {
        return new FormField[] { ff };
      }
      return new FormField[] {};
    }

    public void setEnabled(boolean flag) {
      table.setEnabled(flag);
    }

    /**
     * hasNext advances the position and next only reads it, so each next must follow exactly one
     * hasNext. The walk is row-major: with 2 rows and 3 columns it yields (0,0), (0,1), (0,2),
     * (1,0) and so on, and hasNext turns false once the row reaches countRows.
     */
    public Iterator iterator() {
      return new Iterator() {
        int itCol = -1, itRow = 0;

        public boolean hasNext() {
          itCol++;
          if (itCol == countCols) {
            itCol = 0;
            itRow++;
          }
          if (itRow != countRows) {
            return true;
          } else {
            return false;
          }
        }

        public Object next() {
          return getFormFieldAt(itRow, itCol);
        }

        public void remove() {
          throw new UnsupportedOperationException();
        }
      };
    }

    /**
     * Same row-major walk as iterator, yielding the cell keys instead of the editors.
     */
    public Iterator ufkIterator() {
      return new Iterator() {
        int itRow = 0, itCol = -1;

        public boolean hasNext() {
          itCol++;
          if (itCol == countCols) {
            itCol = 0;
            itRow++;
          }
          if (itRow != countRows) {
            return true;
          } else {
            return false;
          }
        }

        public Object next() {
          return fieldsUFKs[itRow][itCol];
        }

        public void remove() {
          throw new UnsupportedOperationException();
        }
      };
    }

    public void forEach(FocusHandler.FocusController.ForEach fe) {
      for (int i = 0; i < countCols; i++) {
        FormField editor = getFormFieldAt(0, i);
        fe.forEach(editor, fieldsUFKs[0][i]);
      }
    }

    /**
     * The row is fixed to currentRow when the iterator is made; columns run from 0 to countCols -
     * 1, again advanced by hasNext.
     */
    public Iterator currentRowIterator() {
      return new Iterator() {
        int itRow = currentRow;
        int itCol = -1;

        public boolean hasNext() {
          itCol++;
          if (itCol != countCols) {
            return true;
          } else {
            return false;
          }
        }

        public Object next() {
          return getFormFieldAt(itRow, itCol);
        }

        public void remove() {
          throw new UnsupportedOperationException();
        }
      };
    }

    /**
     * Keys of the cursor row; isRowTouched reads each key as {row, col} into the table.
     */
    public Iterator currentRowUFKIterator() {
      return new Iterator() {
        int itRow = currentRow;
        int itCol = -1;

        public boolean hasNext() {
          itCol++;
          if (itCol != countCols) {
            return true;
          } else {
            return false;
          }
        }

        public Object next() {
          return fieldsUFKs[itRow][itCol];
        }

        public void remove() {
          throw new UnsupportedOperationException();
        }
      };
    }

    public Iterator getRowIterator(int row) {
      return new Iterator() {
        int itRow = row;
        int itCol = -1;

        public boolean hasNext() {
          itCol++;
          if (itCol != countCols) {
            return true;
          } else {
            return false;
          }
        }

        public Object next() {
          return getFormFieldAt(itRow, itCol);
        }

        public void remove() {
          throw new UnsupportedOperationException();
        }
      };
    }

    /**
     * Rows visible in the table model, which can be fewer than countRows; findNextField uses it to
     * flag moves past the shown rows.
     */
    public int getRows() {
      return table.getModel().getRowCount();
    }

    public int getColumns() {
      return table.getModel().getColumnCount();
    }

    /**
     * Resets the cursor, rebuilds one int[]{row, col} key per reference cell and registers each
     * one, then saves the table's model and installs a new one of arrayCount rows by countCols
     * columns. Example: 10 reference rows, 4 columns and arrayCount 3 give 40 keys but a three-row
     * table.
     */
    public void initialize(int countRows, int countCols, int arrayCount) {
      this.countRows = countRows;
      this.countCols = countCols;
      currentRow = 0;
      currentCol = -1;
      focusedField = null;
      fieldsUFKs = new Object[countRows][countCols];
      for (int i = 0; i < countRows; i++) {
        for (int j = 0; j < countCols; j++) {
          fieldsUFKs[i][j] = new int[] { i, j };
          gridReferenceManager.register(fieldsUFKs[i][j]);
        }
      }
      // Saved before the swap so deinitializeFields can restore it.
      oldModel = table.getModel();
      model = createGridTableModel(gridReferenceManager, gridFocusController, arrayCount, countCols);
      GUIUtilities.inDispatchThread(true, new Runnable() {
        public void run() {
          table.setModel(model);
        }
      });
    }

    public void insertRow(int row) {
      model.insertRow(row);
    }

    public void deleteRow(int row) {
      model.deleteRow(row);
    }

    public Object getUFK(int row, int col) {
      return fieldsUFKs[row][col];
    }

    /**
     * Each field resolves to its placeholder component, whose name is parsed into the field name
     * and row, and the value goes to that row's overlay cell. When resolving yields a null
     * component, getName throws NullPointerException and the value is shown on the current
     * window's form instead.
     */
    public void displayTo(Field[] fields, Object[] values, Color cFore, Color cBack) {
      for (int i = 0; i < fields.length; i++) {
        try {
          Component c = ((FieldRef) fields[i]).getField(GridInputArray.this);

          StringTokenizer st = new StringTokenizer(c.getName(), ",");
          String name = st.nextToken();
          // skip the record name
          st.nextToken();
          int rowIndex = Integer.parseInt(st.nextToken());
          displayTo(name, rowIndex, values[i]);
        } catch (NullPointerException npe) {
          Form f = (Form) getWindowManager().getCurrentWindow().getCurrentForm();
          f.displayTo(f.getFields(fields[i]), values[i]);
        }
      }
    }

    /**
     * The column is found by editor name among the cursor row's editors; a name with no editor is
     * ignored.
     */
    private void displayTo(String name, int rowIndex, Object value) {
      Iterator it = currentRowIterator();
      int i = 0;
      while (it.hasNext()) {
        FormField field = (FormField) it.next();
        if (field.getName().equals(name)) {
          model.displayTo(rowIndex, i, value);
          break;
        }
        i++;
      }
    }

    /**
     * Used for mouse clicks: NO_DIRECTION targets the given cell itself and moves forward only
     * when that cell is no-entry.
     */
    public boolean focusComponent(int r, int c) {
      FocusData focusData = new FocusData(NO_DIRECTION, r, c, null);
      return focusComponent(NO_DIRECTION, focusData);
    }

    public int getCurrentRow() {
      return currentRow;
    }

    // -------------------------------------------------------------------------
    protected FocusData findNextField(int direction) {
      return findNextField(new FocusData(direction, currentRow, currentCol, null));
    }

    /**
     * Works on a clone, so the caller's FocusData is untouched. Forward at the last column wraps
     * to column 0 and, for plain forward or NO_DIRECTION, also goes to the next row with oneDown
     * set, while the user-code variant stays in the row. Example with 3 columns at (1,2): FORWARD
     * gives (2,0) with oneDown, FORWARD_DIRECTION_USER_CODE gives (1,0). At the last cell only
     * oneDown is set and the cell stays; backward mirrors this at (0,0).
     */
    protected FocusData findNextField(FocusData fd) {
      FocusData focusData = (FocusData) fd.clone();
      int maxCol = countCols - 1;
      int maxRow = countRows - 1;
      switch (focusData.direction) {
      // Falls through into the forward case after marking the move as user code.
      case FORWARD_DIRECTION_USER_CODE:
        focusData.isUserCode = true;
      case FORWARD_DIRECTION:
      case NO_DIRECTION:
        if (focusData.col == maxCol && focusData.row == maxRow) {
          focusData.oneDown = true;
        } else if (focusData.col == maxCol) {
          focusData.col = 0;
          // direction still holds the incoming value here; setDirection below normalizes it to
          // FORWARD_DIRECTION.
          if (focusData.direction != FORWARD_DIRECTION_USER_CODE) {
            focusData.row++;
            focusData.oneDown = true;
          }
        } else {
          focusData.col++;
        }
        focusData.setDirection(FORWARD_DIRECTION);
        break;
      case BACKWARD_DIRECTION_USER_CODE:
        focusData.isUserCode = true;
      case BACKWARD_DIRECTION:
        if (focusData.col == 0 && focusData.row == 0) {
          focusData.oneUp = true;
        } else if (focusData.col == 0) {
          focusData.col = maxCol;
          if (focusData.direction != BACKWARD_DIRECTION_USER_CODE) {
            focusData.row--;
            focusData.oneUp = true;
          }
        } else {
          focusData.col--;
        }
        focusData.setDirection(BACKWARD_DIRECTION);
        break;
      // Leaves the cell unchanged; used to refocus after a refused or blocked move.
      case CURRENTLY_FOCUSED_COMPONENT:
        break;
      // Keeps the column; at the top row only oneUp is set.
      case UP_DIRECTION:
        if (focusData.row == 0) {
          focusData.oneUp = true;
        } else {
          focusData.row--;
        }
        focusData.setDirection(FORWARD_DIRECTION);
        break;
      case DOWN_DIRECTION:
        if (focusData.row == maxRow) {
          // need to add new line
          focusData.oneDown = true;
        } else {
          focusData.row++;
        }
        focusData.direction = FORWARD_DIRECTION;
        break;
      case FIRST_COLUMN_IN_ROW:
        focusData.col = 0;
        focusData.setDirection(FORWARD_DIRECTION);
        break;
      case DOWN_DIRECTION_1ST_COL:
        // move to one line down and scroll
        if (focusData.row == maxRow) {
          // need to add new line
          focusData.oneDown = true;
        } else {
          focusData.row++;
          focusData.col = 0;
        }
        focusData.setDirection(FORWARD_DIRECTION);
        break;
      // scroll current array
      case PAGE_CHANGE:
        // rowsToScroll is set by pageUp or pageDown before this case runs. Example: row 5 with
        // rowsToScroll -11 gives -6, clamped to 0; the direction stays PAGE_CHANGE.
        focusData.row += rowsToScroll;
        if (focusData.row < 0) {
          focusData.row = 0;
        }
        if (focusData.row > maxRow) {
          focusData.row = maxRow;
        }
        break;
      // Unknown directions give null, which is returned to the caller as is.
      default:
        focusData = null;
        break;
      }
      // A target beyond the table's visible rows but inside the key array also counts as a move
      // down, so focusComponent calls oneDown for it.
      if (focusData != null && focusData.row >= getRows()) {
        focusData.oneDown = true;
      }
      return focusData;
    }

    /**
     * Asks the table for the cell's editor; every editor must be a GridCellEditor or the cast
     * fails.
     */
    protected FormField getFormFieldAt(int row, int col) {
      return ((GridCellEditor) table.getCellEditor(row, col)).getFormField();
    }

    /**
     * Parks the request while transfers are delayed. Otherwise it skips no-entry cells by repeated
     * findNextField, and when a step returns the same cell it keeps the cursor cell and calls
     * noMoreRows. Edge crossings run oneDown or oneUp with both flags false, since this method
     * moves the focus itself.
     */
    protected boolean focusComponent(FormField field, Object fieldUFK, FocusData focusData) {
      if (delayFocusTransfer) {
        focusTransferData = new Object[] { field, fieldUFK, focusData.clone() };
        return true;
      }
      while (field.getAdapter().isNoEntry()) {
        FocusData fd = findNextField(focusData);
        if (!focusData.equals(fd)) {
          focusData = fd;
          field = getField(focusData);
          fieldUFK = getFieldUFK(focusData);
        } else {
          focusData = new FocusData(CURRENTLY_FOCUSED_COMPONENT, currentRow, currentCol, null);
          field = getField(focusData);
          fieldUFK = getFieldUFK(focusData);
          noMoreRows();
          break;
        }
      }

      if (focusData.oneDown) {
        oneDown(false, false);
      }
      if (focusData.oneUp) {
        oneUp(false, false);
      }
      requestFocus(table, null);

      // Copied for the dispatch-thread runnable; editCellAt starts the cell editor and
      // changeSelection selects the cell.
      final FocusData fd = (FocusData) focusData.clone();
      GUIUtilities.inDispatchThread(true, new Runnable() {
        public void run() {
          table.editCellAt(fd.row, fd.col);
          table.changeSelection(fd.row, fd.col, false, false);
        }
      });

      // The editor the table now reports as active becomes the focused field.
      FormField editor = ((GridCellEditor) table.getCellEditor()).getFormField();
      focusedField = editor;

      currentRow = focusData.row;
      currentCol = focusData.col;

      requestFocus(focusedField.getComponent(), focusData.subComponent);

      // Array index and visible line both follow the table row, since each table row is one array
      // row.
      currentArrayIndex = currentRow;
      currentArrayLine = currentRow;

      // 1004 is the AWT FocusEvent.FOCUS_GAINED id; afterFieldProcessingImpl fires 1005,
      // FOCUS_LOST, when the cell is left.
      if (focusData.fireFocusEvent) {
        fireFocusEvent(1004, focusedField);
      }
      return true;
    }

    /**
     * Puts focus back on the existing focused editor without restarting cell editing; the
     * FocusData only sets the cursor and names an inner component.
     */
    public void focusComponent(Object data) {
      if (data instanceof FocusData) {
        FocusData fd = (FocusData) data;
        currentRow = fd.row;
        currentCol = fd.col;

        requestFocus(getFocusedField().getComponent(), fd.subComponent);
      }
    }
  }

  /**
   * Keeps the grid model in step with the references: row inserts and deletes are forwarded to the
   * focus controller, which passes them to the table model.
   */
  protected class DefaultGridReferenceManager extends DefaultArrayReferenceManager implements GridReferenceManager {
    protected DefaultGridReferenceManager() {
      super();
    }

    public int getColumns() {
      return super.getColumns();
    }

    public void insertRow(int row) {
      super.insertRow(row);
      gridFocusController.insertRow(row);
    }

    /**
     * Both steps run in one dispatch-thread runnable, so the references and the table rows change
     * together.
     */
    public void deleteRow(final int row) {
      GUIUtilities.inDispatchThread(true, new Runnable() {
        public void run() {
          DefaultGridReferenceManager.super.deleteRow(row);
          gridFocusController.deleteRow(row);
        }
      });
    }

    /**
     * Reports success without changing anything.
     */
    public boolean scroll(int count) {
      return true;
    }
  }

  // ---------------------------------------------------------------------------
  // Constructor section
  // ---------------------------------------------------------------------------
  /**
   * Builds a grid input array object model.
   * 
   * @param wm
   *          the window views manager.
   * @param leaf
   *          the variable container leaf.
   * @param parent
   *          the owner grid component.
   */
  public GridInputArray(UIHelper wm, Object leaf, Field parent) {
    this((WindowManager) wm, leaf, (FieldRef) parent, false);
  }

  public GridInputArray(UIHelper wm, Object leaf, JComponent owner, Component c) {
    this((WindowManager) wm, leaf, owner, c, false);
  }

  /**
   * Builds a grid input array object model.
   * 
   * @param wm
   *          the window views manager.
   * @param leaf
   *          the variable container leaf.
   * @param parent
   *          the owner grid component.
   * @param withoutDefaults
   *          <code>true</code> disables default data storage mechanism;
   *          <code>false</code> otherwise.
   */
  public GridInputArray(UIHelper wm, Object leaf, Field parent, boolean withoutDefaults) {
    super((WindowManager) wm, leaf, (FieldRef) parent, withoutDefaults);
  }

  public GridInputArray(WindowManager wm, Object leaf, JComponent owner, Component c, boolean withoutDefaults) {
    super(wm, leaf, owner, c, withoutDefaults);
  }

  private DefaultGridTableModel createGridTableModel(GridReferenceManager data, GridFocusController focus, int rows, int cols) {
    return new DefaultGridTableModel(data, focus, rows, cols);
  }

  /**
   * Defines a GridInputArray specific table model.
   */
  class DefaultGridTableModel extends AbstractTableModel {
    /**
     * Visible row count, changed by insertRow and deleteRow.
     */
    volatile int rows;
    int cols;
    GridReferenceManager data;
    GridFocusController focus;
    /**
     * Overlay of values shown by displayTo, mapping a row index to a map of column index to value;
     * getValueAt prefers it over the reference until storeValueAt drops the cell.
     */
    private HashMap rowsWithDisplay;
    volatile int cc;

    public DefaultGridTableModel(GridReferenceManager data, GridFocusController focus, int rows, int cols) {
      this.data = data;
      this.focus = focus;
      this.rows = rows;
      this.cols = cols;
      this.rowsWithDisplay = new HashMap();
      initialize();
    }

    void initialize() {
    }

    public int getRowCount() {
      return rows;
    }

    public int getColumnCount() {
      return cols;
    }

    /**
     * Out-of-range cells and values that Obj.isNull accepts both come back as Str.getNull().
     */
    public Object getValueAt(int row, int col) {
      if (row < rows && col < cols) {
        Object obj = null;
        HashMap ht = (HashMap) rowsWithDisplay.get(new Integer(row));
        if (ht != null) {
          Object value = ht.get(new Integer(col));
          if (value != null) {
            obj = value;
          }
        }
        // With no overlay value, the cell is read through its key's reference.
        if (obj == null) {
          Object ufk = gridFocusController.getUFK(row, col);
          Reference ref = gridReferenceManager.getReference(ufk);
          obj = ref.retrieve();
        }
        if (Obj.isNull(obj)) { // in case reference manager returns null
          return Str.getNull();
        }
        return obj;
      }
      return Str.getNull();
    }

    public void setValueAt(Object value, int row, int col) {
      // ignored; cell values come from the references
    }

    /**
     * The value argument is not kept: once the reference holds it, dropping the overlay lets
     * getValueAt read it back from the reference. A row map left empty is removed.
     */
    public void storeValueAt(Object value, int row, int col) {
      if (row < rows && col < cols) {
        // remove display
        HashMap ht = (HashMap) rowsWithDisplay.get(new Integer(row));
        if (ht != null) {
          ht.remove(new Integer(col));
          if (ht.size() == 0) {
            rowsWithDisplay.remove(new Integer(row));
          }
        }
        fireTableCellUpdated(row, col);
      }
    }

    public boolean isCellEditable(int r, int c) {
      return true;
    }

    /**
     * Overlays at or after row move down by one before the count grows.
     */
    void insertRow(final int row) {
      GUIUtilities.inDispatchThread(true, new Runnable() {
        public void run() {
          shiftRowsWithDisplay(row, 1);
          rows++;
          table.invalidate();
          fireTableRowsInserted(row, row);
          table.validate();
          table.invalidate();
        }
      });
    }

    /** Moves the displayed values of the rows from row on by delta rows, as the data moves. */
    private void shiftRowsWithDisplay(int row, int delta) {
      // Builds a new map instead of rekeying in place, so no key is overwritten during the loop.
      // Example: overlays at rows 2 and 5 shifted from 3 by +1 end up at 2 and 6.
      HashMap shifted = new HashMap();
      for (Iterator it = rowsWithDisplay.keySet().iterator(); it.hasNext();) {
        Integer key = (Integer) it.next();
        shifted.put(key.intValue() >= row ? new Integer(key.intValue() + delta) : key, rowsWithDisplay.get(key));
      }
      rowsWithDisplay = shifted;
    }

    /**
     * The deleted row's overlay is dropped first, so the shift by -1 only moves later rows:
     * overlays at 2, 4 and 5 end up at 2 and 4 after deleting row 4.
     */
    void deleteRow(final int row) {
      rowsWithDisplay.remove(new Integer(row));
      shiftRowsWithDisplay(row, -1);
      GUIUtilities.inDispatchThread(true, new Runnable() {
        public void run() {
          rows--;
          table.invalidate();
          fireTableRowsDeleted(row, row);
          table.validate();
        }
      });
    }

    /**
     * Positions outside the visible grid are ignored; the row map is created on first use.
     */
    void displayTo(int row, int col, Object value) {
      if (col >= 0 && col < cols && row >= 0 && row < rows) {
        HashMap ht = (HashMap) rowsWithDisplay.get(new Integer(row));
        if (ht == null) {
          ht = new HashMap();
        }
        ht.put(new Integer(col), value);
        rowsWithDisplay.put(new Integer(row), ht);
        fireTableRowsUpdated(row, row);
      }
    }
  }

  /**
   * Also stores the manager in gridReferenceManager, which the focus controller and the table
   * model use.
   */
  protected ArrayReferenceManager createArrayReferenceManager() {
    return gridReferenceManager = createGridReferenceManager();
  }

  protected GridReferenceManager createGridReferenceManager() {
    return new DefaultGridReferenceManager();
  }

  /**
   * Likewise keeps the controller in gridFocusController.
   */
  protected ArrayFocusController createInputArrayFocusController() {
    return gridFocusController = createGridFocusController();
  }

  protected GridFocusController createGridFocusController() {
    return new DefaultGridFocusController();
  }

  // ---------------------------------------------------------------------------
  // Gui section
  // ---------------------------------------------------------------------------
  protected void linkReferences() {
    // Rows the table shows at start: with withoutDefaults, the reference rows up to the window
    // manager's array count (10 rows and a count of 3 give 3); otherwise 0.
    int showRows;

    if (isWithoutDefaults()) {
      showRows = Math.min(gridReferenceManager.getRows(), getWindowManager().getArrayCount());
    } else {
      showRows = 0;
    }
    gridFocusController.initialize(gridReferenceManager.getRows(), gridReferenceManager.getColumns(), showRows);
  }

  protected void refreshFields() {
    // not necessary
  }

  protected void refreshField(FormField formField, Object fieldUFK, int valueType) {
    // not necessary
  }

  /**
   * Memorizes data from the form fields to the associated references.
   * 
   * @param result
   *          previous operation status.
   * @return the operation status.
   */

  protected int afterFieldProcessingImpl(int result) {
    // The result is a bit set. It drops to 0 when nothing is focused, when the focused row is
    // beyond the table's rows or when the data check fails; the event bit is kept only when the
    // lost-focus event could be fired on the input thread.
    int[] fieldUFK = (int[]) gridFocusController.getFocusedFieldUFK();
    FormField formField = gridFocusController.getFocusedField();
    if (formField == null || fieldUFK == null || fieldUFK[0] >= table.getRowCount()) {
      result = 0;
    } else {
      if ((result & DATA_VALIDATION) != 0 && !validateField(formField, fieldUFK)) {
        result = 0;
      }
      if ((result & EVENT_VALIDATION) != 0) {
        if (isInputThread()) {
          fireFocusEvent(1005, formField);
        } else {
          result &= ~EVENT_VALIDATION;
        }
      }
    }
    return result;
  }

  /**
   * Unmodified fields pass. A modified value must pass the adapter's check, is stored through the
   * cell's reference with null strings stored as Str.getNull(), and then clears the cell's
   * overlay; a refused store shows error text -200011 and fails.
   */
  protected boolean validateField(FormField formField, Object fieldUFK) {
    if (formField.getAdapter().isModified()) {
      if (!formField.getAdapter().isValidValue()) {
        notValidValue();
        return false;
      } else {
        Reference ref = gridReferenceManager.getReference(fieldUFK);
        Object value = formField.getAdapter().getValue();
        if (isNullString(value)) {
          value = Str.getNull();
        }
        if (!ref.store(value)) {
          getWindowManager().error(getErrorHandler().getErrorText(-200011));
          return false;
        }
        model.storeValueAt(formField.getAdapter().getValue(), ((int[]) fieldUFK)[0], ((int[]) fieldUFK)[1]);
      }
    }
    return true;
  }

  /**
   * Undo for a blank trailing row: with more than one array row, when the focus is on the model's
   * last row and no cell in it holds a value, the returned runnable lowers the array count and
   * deletes that row. Otherwise null. pageUp and oneUp hand it to rowChanged.
   */
  Runnable cancelRowInsert() {
    if (currentArrayCount > 1) {
      int modelRows = gridFocusController.getRows();
      int activeRow = ((int[]) gridFocusController.getFocusedFieldUFK())[0];

      if (activeRow == modelRows - 1 && !isRowTouched()) {
        return new Runnable() {
          public void run() {
            getWindowManager().setArrayCount(--currentArrayCount);
            gridReferenceManager.deleteRow(currentArrayIndex);
          }
        };
      }
    }
    return null;
  }

  /**
   * Reads each cursor-row cell through the table, overlay included; any value Obj.isNull rejects
   * counts as touched, and an empty table is untouched.
   */
  boolean isRowTouched() {
    if (gridFocusController.getRows() > 0) {
      for (Iterator it = gridFocusController.currentRowUFKIterator(); it.hasNext();) {
        int[] ufk = (int[]) it.next();
        Object obj = table.getValueAt(ufk[0], ufk[1]);
        if (!Obj.isNull(obj)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Passes no colors; the default controller's displayTo does not use them.
   */
  public void displayTo(Field[] field, Object... values) {
    displayTo(field, values, null, null);
  }

  public void displayTo(Field[] field, Object[] values, Color cFore, Color cBack) {
    gridFocusController.displayTo(field, values, cFore, cBack);
  }

  /**
   * Moves the array's selected row up by one page.
   */
  protected void pageUp() {
    if (3 == afterFieldProcessing(3)) {
      Runnable cancellationCode = cancelRowInsert();

      if (currentArrayLine == 0) {
        if ((rowChanged(currentArrayIndex, currentArrayLine, cancellationCode) & ABORT_PROCESSING) != 0) {
          resume();
        }

        focusComponent(FocusController.CURRENTLY_FOCUSED_COMPONENT, null);
        noMoreRows();
      } else { // move up by the number of visible rows

        double tableHeight = table.getParent().getHeight();
        double cellHeight = gridFocusController.getFocusedField().getComponent().getHeight();
        rowsToScroll = -1 * (int) Math.round(tableHeight / cellHeight);
        rowsToScroll = ((currentArrayLine + rowsToScroll) >= 0) ? rowsToScroll : -1 * currentArrayLine;

        if ((rowChanged(currentArrayIndex + rowsToScroll, currentArrayLine + rowsToScroll, cancellationCode) & ABORT_PROCESSING) != 0) {
          resume();
        }

        // findNextField applies rowsToScroll for PAGE_CHANGE.
        focusComponent(GridFocusController.PAGE_CHANGE, null);
      }
    }
  }

  /**
   * Moves the array's selected row down by one page.
   */
  protected void pageDown() {
    if (3 == afterFieldProcessing(3)) {
      // On the last table row there is no move: rowChanged gets the current row, focus is restored
      // and noMoreRows is called.
      if (currentArrayLine == gridFocusController.getRows() - 1) {
        if ((rowChanged(currentArrayIndex, currentArrayLine, null) & ABORT_PROCESSING) != 0) {
          resume();
        }

        focusComponent(FocusController.CURRENTLY_FOCUSED_COMPONENT, null);
        noMoreRows();
      } else { // move down by the number of visible rows

        double tableHeight = table.getParent().getHeight();
        double cellHeight = gridFocusController.getFocusedField().getComponent().getHeight();
        rowsToScroll = (int) Math.round(tableHeight / cellHeight);
        rowsToScroll = (currentArrayLine + rowsToScroll < gridFocusController.getRows()) ? rowsToScroll : gridFocusController.getRows() - 1 - currentArrayLine;

        if ((rowChanged(currentArrayIndex + rowsToScroll, currentArrayLine + rowsToScroll, null) & ABORT_PROCESSING) != 0) {
          resume();
        }

        focusComponent(GridFocusController.PAGE_CHANGE, null);
      }
    }
  }

  /**
   * Moves the array's selected row up by one.
   * 
   * @param doCheck
   *          if <code>true</code> checks form fields data.
   * @param doAction
   *          if <code>true</code> moves the focus to the new row.
   */

  protected void oneUp(boolean doCheck, boolean doAction) {
    // doCheck false skips validation and the blank-row undo; focusComponent calls it with both
    // flags false because it moves the focus itself.
    if (!doCheck || 3 == afterFieldProcessing(3)) {
      Runnable cancellationCode = null;
      if (doCheck) {
        cancellationCode = cancelRowInsert();
      }
      // At the top of the array rowChanged is still told the current row, then noMoreRows is
      // called.
      if (currentArrayIndex == 0) {
        if ((rowChanged(currentArrayIndex, currentArrayLine, cancellationCode) & ABORT_PROCESSING) != 0) {
          resume();
        }

        if (doAction) {
          focusComponent(FocusController.CURRENTLY_FOCUSED_COMPONENT, null);
        }
        noMoreRows();
      } else {
        if ((rowChanged(currentArrayIndex - 1, currentArrayLine - 1, cancellationCode) & ABORT_PROCESSING) != 0) {
          resume();
        }

        if (doAction) {
          focusComponent(ArrayFocusController.UP_DIRECTION, null);
        }
      }
    }
  }

  /**
   * Moves the array's selected row down by one.
   * 
   * @param doCheck
   *          if <code>true</code> checks form fields data.
   * @param doAction
   *          if <code>true</code> moves the focus to the new row.
   */
  protected void oneDown(boolean doCheck, boolean doAction) {
    if (!doCheck || 3 == afterFieldProcessing(3)) {
      // The bottom is measured against the reference rows, not the visible table rows, and no
      // blank-row undo is offered here.
      if (currentArrayIndex == gridReferenceManager.getRows() - 1) {
        if ((rowChanged(currentArrayIndex, currentArrayLine) & ABORT_PROCESSING) != 0) {
          resume();
        }

        if (doAction) {
          focusComponent(FocusController.CURRENTLY_FOCUSED_COMPONENT, null);
        }
        noMoreRows();
      } else {
        int result = rowChanged(currentArrayIndex + 1, currentArrayLine + 1);
        if ((result & ABORT_PROCESSING) != 0) {
          resume();
        }

        if (doAction) {
          // A freshly inserted row is entered at its first column; otherwise the column is kept.
          if ((result & ROW_INSERTED) != 0) {
            focusComponent(ArrayFocusController.DOWN_DIRECTION_1ST_COL, null);
          } else {
            focusComponent(ArrayFocusController.DOWN_DIRECTION, null);
          }
        }
      }
    }
  }

  /**
   * Clicks on the table first validate and store the focused cell; on success the clicked cell is
   * focused, otherwise focus goes back to the current cell.
   */
  private MouseListener initializeMouseListener() {
    return new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        if (e.getSource() instanceof JTable) {
          // post previous
          if (3 == afterFieldProcessing(3)) {
            Point clickPoint = e.getPoint();
            int row = table.rowAtPoint(clickPoint);
            int col = table.columnAtPoint(clickPoint);
            gridFocusController.focusComponent(row, col);
          } else {
            focusComponent(FocusController.CURRENTLY_FOCUSED_COMPONENT, null);
          }
        }
      }
    };
  }

  /**
   * Needs table to be set. The array's key bindings are copied into new maps placed between the
   * table's maps and their former parents, so the table's own bindings still win and the former
   * parents are still reached.
   */
  protected void initializeFields() {
    super.initializeFields();
    // init mouse listener
    mouseListener = initializeMouseListener();
    table.addMouseListener(mouseListener);

    // init key map
    ActionMap myActionMap = new ActionMap();
    ActionKit.copyMap(myActionMap, khActionMap, null);
    tableParentActionMap = table.getActionMap().getParent();
    myActionMap.setParent(tableParentActionMap);
    table.getActionMap().setParent(myActionMap);

    InputMap myInputMap = new InputMap();
    ActionKit.copyMap(myInputMap, khInputMap);
    tableParentInputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).getParent();
    myInputMap.setParent(tableParentInputMap);
    table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).setParent(myInputMap);
  }

  /**
   * Undoes initializeFields and the model swap from initialize, using the saved listener, model
   * and parents.
   */
  protected void deinitializeFields() {
    // deinit mouse listener
    table.removeMouseListener(mouseListener);
    GUIUtilities.inDispatchThread(false, new Runnable() {
      public void run() {
        table.setModel(oldModel);
      }
    });

    // deinit key map
    table.getActionMap().setParent(tableParentActionMap);
    table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).setParent(tableParentInputMap);
  }

  /**
   * Resolves the field to its component and returns the adapter's value as text.
   */
  public String getFieldValue(FieldRef field) {
    Component c = field.getField(this);
    return FormFieldAdapter.getFormField(c).getAdapter().getValue().toString();
  }

  /**
   * @return list of <code>String</code> or empty list always
   */
  public Record getFieldsValues(FieldRef field) {
    // Only a ScreenRecord result yields values: the cursor row's editors that belong to that
    // record, in column order, as strings; anything else gives an empty Record.
    Component c = field.getField(this);
    if (c instanceof ScreenRecord) {
      String name = ((ScreenRecord) c).getName();
      Iterator it = gridFocusController.currentRowIterator();
      LinkedList ll = new LinkedList();
      while (it.hasNext()) {
        FormField ff = (FormField) it.next();
        if (ff.getAdapter().belongsTo(name)) {
          ll.add(ff.getAdapter().getValue().toString());
        }
      }
      return new Record(ll.toArray());
    }
    return new Record();
  }
}
