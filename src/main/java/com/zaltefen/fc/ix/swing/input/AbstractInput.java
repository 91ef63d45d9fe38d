/*
 * Provides the shared base for text input forms: it binds keys that move focus, keeps a comment
 * line in step with the focused field's tooltip, validates a field when focus leaves it, and reads
 * field values by reference. The inner DefaultFocusController lays every form field out in a
 * column/row grid, where a ScreenRecord expands into several columns and a FormFieldList supplies
 * rows, and it moves focus through that grid row by row. Subclasses supply validation, the Clob
 * editing switch and transferFocus, which the controller consults before asking Swing for focus
 * and when wrapping past the grid's edge. Field refreshes run on the AWT event dispatch thread and
 * leave each adapter's modified flag as it was.
 */
package com.zaltefen.fc.ix.swing.input;

import com.zaltefen.fc.ix.lang.Record;
import com.zaltefen.fc.ix.lang.Str;
import com.zaltefen.fc.ix.lang.blob.Clob;
import com.zaltefen.fc.ix.swing.application.WindowManager;
import com.zaltefen.fc.ix.swing.ui.AbstractWindow;
import com.zaltefen.fc.ix.swing.ui.ClobEditor;
import com.zaltefen.fc.ix.swing.ui.FieldRef;
import com.zaltefen.fc.ix.swing.ui.FormField;
import com.zaltefen.fc.ix.swing.ui.FormFieldAdapter;
import com.zaltefen.fc.ix.swing.ui.FormFieldList;
import com.zaltefen.fc.ix.swing.ui.ScreenRecord;
import com.zaltefen.fc.ix.swing.utils.GUIUtilities;
import com.zaltefen.fc.ix.ui.Field;
import com.zaltefen.fc.ix.ui.Key;
import com.zaltefen.fc.ix.ui.KeyImpl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Implementuje zaklad pre textove vstupne formulare.
 */
public abstract class AbstractInput extends FocusHandler {

  protected AbstractInput(JComponent owner, WindowManager windowManager, Component... fields) {
    super(owner, windowManager, fields);
  }
  
  protected AbstractInput(JComponent owner, WindowManager windowManager) {
    super(owner, windowManager);
  }
  
  protected AbstractInput(WindowManager windowManager, Field... fields) {
    super(windowManager, fields);
  }
  
  /**
   * @see FocusHandler#createFocusController()
   */
  @Override
  protected FocusHandler.FocusController createFocusController() {
    // Every handler built on this class uses the grid controller; a subclass can return its own
    // subclass of it, for example one that overrides maxRows to cap the row count.
    return new DefaultFocusController();
  }
  
  /**
   * Opens a Clob editor on the focused field, and only when that field's adapter type is a Clob
   * and its component is a text component; otherwise the action does nothing.
   */
  private Action clob = new BasicInput.InputAction("clob.icon", "clob.label", "Editor") {
    ClobEditor ce;
    
    protected ImageIcon getDefaultImage() {
      return GUIUtilities.createImageIcon(getClass().getResourceAsStream("/com/zaltefen/fc/ix/input/resources/clob.gif"));
    }
    
    public void dispatch(ActionEvent e) {
      FormField focusedField = getFocusController().getFocusedField();
      if (focusedField.getAdapter().getType() instanceof Clob && focusedField.getComponent() instanceof JTextComponent) {
        // The editor is created on first use and then reused; it is parented to the owner's window
        // only when that window is a Frame, otherwise it gets a null parent.
        if (ce == null) {
          Window w = GUIUtilities.getParentWindow(getOwner());
          if (w instanceof Frame)
            ce = new ClobEditor((Frame)w);
          else
            ce = new ClobEditor(null);
        }
        // The editor works directly on the focused text component, so edits land in the field
        // itself.
        ce.show((JTextComponent)focusedField.getComponent());
      }
    }
  };
  
  /**
   * @see FocusHandler#loadDefaultKeyboardBindings(KeyHandler.KeyboardMap,List)
   */
  @Override
  protected void loadDefaultKeyboardBindings(KeyHandler.KeyboardMap map, List defaultKeys) {
    // The base bindings are loaded first, and the focus keys below are then added to the same map;
    // each key is also recorded in defaultKeys so it is treated as a default binding.
    super.loadDefaultKeyboardBindings(map, defaultKeys);
    // Prehodit fokus:
    ActionListener previous = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        focusPreviousField();
      }
    };
    ActionListener next = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        focusNextField();
      }
    };
    Key key;
    // Shift-Tab and Up move focus back; Tab, Enter and Down move it forward.
    map.put(key = KeyImpl.getKey(java.awt.event.KeyEvent.VK_TAB, java.awt.event.KeyEvent.SHIFT_MASK), previous);
    defaultKeys.add(key);
    map.put(key = KeyImpl.getKey(java.awt.event.KeyEvent.VK_UP), previous);
    defaultKeys.add(key);
    map.put(key = KeyImpl.getKey(java.awt.event.KeyEvent.VK_TAB), next);
    defaultKeys.add(key);
    map.put(key = KeyImpl.getKey(java.awt.event.KeyEvent.VK_ENTER), next);
    defaultKeys.add(key);
    map.put(key = KeyImpl.getKey(java.awt.event.KeyEvent.VK_DOWN), next);
    defaultKeys.add(key);
    // Alt-1 is bound to the Clob editor only when the subclass allows it, so forms that return
    // false never get the shortcut.
    if (allowClobEditing()) {
      map.put(key = KeyImpl.getKey(java.awt.event.KeyEvent.VK_1, java.awt.event.KeyEvent.ALT_MASK), clob);
      defaultKeys.add(key);
    }
  }
  
  /**
   * @see FocusHandler#fillInputMap(InputMap,HashSet,Iterator)
   */
  @Override
  void fillInputMap(InputMap khInputMap, HashSet installedKeyboardBindings, Iterator keys) {
    // The aliases can only be added after the base class has filled the map, because they copy the
    // mapping already stored for plain Enter and plain Tab; if either key has no mapping, no alias
    // is added.
    super.fillInputMap(khInputMap, installedKeyboardBindings, keys);
    Object mapping;
    if ((mapping = khInputMap.get(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ENTER, 0))) != null)
      // Ctrl-M vyvola tu istu Action ako Enter
      khInputMap.put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_M, java.awt.event.KeyEvent.CTRL_MASK), mapping);
    if ((mapping = khInputMap.get(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_TAB, 0))) != null)
      // Ctrl-I vyvola tu istu Action ako Tab
      khInputMap.put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_I, java.awt.event.KeyEvent.CTRL_MASK), mapping);
  }
  
  /**
   * Zisti, ci ma byt povolena aktivacia Action, ktora vyvola clob editor.
   * Predpokladom tejto akcie je, aby aktualne hodnota formularoveho pola ma byt instancia triedy
   * <code>Clob</code>.
   * Ak je odpoved kladna, clob editor je dostupny cez klavesovu skratku.
   * @return true, ak pre vybrane formularove pole moze byt vyvolany Editor clob
   */
  protected abstract boolean allowClobEditing();
  
  /**
   * Clears the comment line once the base teardown is done, so no stale tooltip text remains after
   * the form closes.
   */
  protected void deinitialize() {
    super.deinitialize();
    showComment(null);
  }
  
  /**
   * @see FocusHandler#preEventFire(int)
   */
  @Override
  protected void preEventFire(int eventCode) {
    // The comment line is blanked before each event is fired and filled in again in postEventFire.
    super.preEventFire(eventCode);
    showComment(null);
  }
  
  /**
   * @see FocusHandler#postEventFire(int)
   */
  @Override
  protected void postEventFire(int eventCode) {
    super.postEventFire(eventCode);
    // After a stopped handler nothing is reset or shown.
    if (!isStopped()) {
      // For event code 1006 every field in the grid has its modified flag cleared before the
      // comment is refreshed.
      if (eventCode == 1006) {
        for (Iterator it = getFocusController().iterator(); it.hasNext(); )
          ((FormField)it.next()).getAdapter().setModified(false);
      }
      // The focused field's tooltip is shown again, since preEventFire blanked it.
      FormField fld = getFocusedField();
      if (fld != null)
        showComment(fld.getComponent());
    }
  }
  
  /**
   * Zobrazi tooltip text formularoveho komponentu na poznamkovom riadku.
   */
  protected void showComment(Component c) {
    // A null or non-JComponent argument leaves the text empty, which is how the other methods
    // clear the comment line.
    String str = "";
    if (c instanceof JComponent)
      str = ((JComponent)c).getToolTipText();
    // With no window, or a window without a comment manager, nothing is shown.
    AbstractWindow w = getWindow();
    if (w != null) {
      AbstractWindow.MessageManager m = w.getCommentManager();
      if (m != null)
        m.display(Str.rTrim(str), null, null, null);
    }
  }
  
  /**
   * @see FocusHandler#afterFieldProcessingImpl(int)
   */
  @Override
  protected int afterFieldProcessingImpl(int validation) {
    // The field and its UFK are read once at the start, so both steps below work on the same field
    // even if focus moves during validation.
    FormField focusedField = getFocusController().getFocusedField();
    Object focusedFieldUFK = getFocusController().getFocusedFieldUFK();
    // Validacia hodnoty pola
    if ((validation & DATA_VALIDATION) != 0) {
      // A valid field is refreshed as having lost focus; an invalid one is told to keep focus, and
      // validation becomes 0 so the event step is skipped and the caller gets 0 back.
      if (validateField(focusedField, focusedFieldUFK))
        refreshField(focusedField, focusedFieldUFK, FormFieldAdapter.FOCUS_LOST);
      else {
        refreshField(focusedField, focusedFieldUFK, FormFieldAdapter.FOCUS_RETAINED);
        // Pri neuspesnej validacii sa dalsie spracovanie nevykona
        validation = 0;
      }
    }
    // Odoslanie pola, iba ak bezi input thread
    if ((validation & EVENT_VALIDATION) != 0) {
      // Event 1005 is fired only on the input thread; on any other thread the event bit is removed
      // from the result. For example, DATA and EVENT set with a valid field on another thread
      // returns only DATA.
      if (isInputThread())
        fireFocusEvent(1005, focusedField);
      else
        validation &= ~EVENT_VALIDATION;
    }
    return validation;
  }
  
  /**
   * Nastavi hodnotu formularoveho pola.
   * Na rozdiel od metody <code>setValue(Object newValue)</code> triedy <code>FormFieldAdapter</code>
   * zachova status <code>modified</code> adaptora nezmeneny.
   * @param field formularove pole
   * @param fieldUFK kod riadku, v ktorom sa pole nachadza
   * @param value nova hodnota pola
   */
  protected void setValue(FormField field, Object fieldUFK, Object value) {
    FormFieldAdapter adapter = field.getAdapter();
    adapter.setColors(null, null);
    // The modified flag is saved before setValue and restored afterwards, so setting a value from
    // code never marks the field as changed by the user.
    boolean isModified = adapter.isModified();
    adapter.setValue(value);
    adapter.setModified(isModified);
  }
  
  /**
   * Overi validitu hodnoty formularoveho pola.
   * @param field formularove pole
   * @param fieldUFK kod riadku, v ktorom sa pole nachadza
   * @return true, ak hodnota formularoveho pola je validna, inak false
   */
  protected abstract boolean validateField(FormField field, Object fieldUFK);
  
  /**
   * Hands the work to refreshFieldInAWT on the AWT event dispatch thread, so it can be called from
   * the input thread.
   */
  protected void refreshField(final FormField field, final Object fieldUFK, final int condition) {
    GUIUtilities.inDispatchThread(true, new Runnable() {
      public void run() {
        refreshFieldInAWT(field, fieldUFK, condition);
      }
    });
  }
  
  /**
   * Invokuje sa v AWT dispatch thread.
   * Preda stav adaptoru formularoveho pola a zachova jeho status <code>modified</code>.
   * Pri stave 103 zobrazi poznamku pola.
   * @param field formularove pole
   * @param fieldUFK user field key (napr. radok databazovej tabulky)
   * @param condition stav, ktory ma byt pre toto formularove pole zabezpeceny
   */
  protected void refreshFieldInAWT(FormField field, Object fieldUFK, int condition) {
    switch (condition) {
      case FormFieldAdapter.FOCUS_GAINED:
        showComment(field.getComponent());
        break;
      default:
        break;
    }
    // handleInputCondition may alter the modified flag, so the flag is saved and put back; a
    // refresh never counts as a user change.
    boolean isModified = field.getAdapter().isModified();
    field.getAdapter().handleInputCondition(condition);
    field.getAdapter().setModified(isModified);
  }
  
  /**
   * @see FocusHandler#getFieldTouchedIterator()
   */
  @Override
  protected Iterator getFieldTouchedIterator() {
    // Touched fields are walked in the controller's grid order, row by row.
    return getFocusController().iterator();
  }
  
  protected abstract boolean transferFocus(int direction, FormField field, Object fieldUFK);
  
  public String getFieldValue(FieldRef field) {
    // The reference is resolved against the current input form; a FormFieldList is narrowed to one
    // of its entries by getFormFieldIndex.
    Component c = field.getField(getInputForm());
    if (c instanceof FormFieldList) {
      FormFieldList list = (FormFieldList)c;
      c = list.get(getFormFieldIndex(list));
    }
    return FormFieldAdapter.getFormField(c).getAdapter().getValue().toString();
  }
  
  /**
   * Returns the index of the first list entry this controller manages, or 0 when none is found.
   */
  protected int getFormFieldIndex(FormFieldList list) {
    int len = list.getFieldCount();
    for (int i = 0; i < len; i++)
      if (getFocusController().contains(list.get(i)))
        return i;
    return 0;
  }
  
  public Record getFieldsValues(FieldRef field) {
    Component c = field.getField(getInputForm());
    if (c instanceof ScreenRecord) {
      ScreenRecord sr = (ScreenRecord)c;
      Component[] fields = sr.getFields();
      // When the record's first field is a list, the row index is taken from that first list and
      // the same row is read from each of the record's count lists, with every value turned into
      // its string form.
      if (fields.length > 0 && fields[0] instanceof FormFieldList){
        // The same row index is used for every column, so the values come from one row of the
        // record.
        int idx = getFormFieldIndex((FormFieldList)fields[0]);
        int count = sr.getCount();
        Object[] values = new Object[count];
        for (int i = 0; i < count; i++)
          values[i] = FormFieldAdapter.getFormField(((FormFieldList)fields[i]).get(idx)).getAdapter().getValue().toString();
        return new Record(values);
      }
      else
        return sr.getValues();
    } else
      return new Record();
  }
  
  /**
   * Implementácia rozhrania FocusController umoznujuceho pristup k stlpcom grafickych komponentov,
   * pricom grafickych komponentov v kazdom stlpci moze byt niekolko.
   */
  protected class DefaultFocusController implements FocusHandler.FocusController {
    /**
     * Grid indexed as fields[column][row]; fieldsUFKs has the same shape and holds one key per
     * cell.
     */
    private FormField[][] fields;
    private Object[][] fieldsUFKs;
    private FormField focusedField;
    /**
     * Sizes of the grid, set by setFields and used for every bound check and iteration.
     */
    int columns;
    int rows;
    
    /**
     * Holds both each FormField and its Swing component, so contains accepts either.
     */
    private HashSet components = new HashSet();
    
    /**
     * Both are -1 after setFields until a field gets focus.
     */
    private int currentRow;
    private int currentCol;
    
    /**
     * Last valid column and row index, used as wrap points when moving focus.
     */
    private int maxCol;
    private int maxRow;
    
    /**
     * Cursor for a focus search: a grid position, the direction of travel and an optional
     * sub-component to focus inside the field.
     */
    protected class FocusData implements Cloneable {
      private int direction;
      
      public int col;
      public int row;
      public Component subComponent;
      
      public FocusData(int direction, int col, int row, Component subComponent) {
        setDirection(direction);
        this.col = col;
        this.row = row;
        this.subComponent = subComponent;
      }
      
      /**
       * Returns a shallow copy; the class implements Cloneable, so the exception branch is not
       * reached.
       */
      public Object clone() {
        try {
          return super.clone();
        } catch (CloneNotSupportedException e) {
          throw new RuntimeException(e.getMessage());
        }
      }
      
      public void setDirection(int direction) {
        // Priznak 0x4000 potlaci vyvolanie focus eventu
        if ((direction & NO_FOCUS_EVENT_FLAG) != 0) {
          fireFocusEvent = false;
          direction &= ~NO_FOCUS_EVENT_FLAG;
        }
        // Once the flag has turned fireFocusEvent off, later calls never turn it back on for this
        // object.
        this.direction = direction;
      }
      
      public int getDirection() {
        return direction;
      }
      
      /**
       * Read by focusComponent to decide whether focus event 1004 is fired.
       */
      public boolean fireFocusEvent = true;
    }
    
    protected int getCurrentRow() {
      return currentRow;
    }
    
    /**
     * Counts columns: a ScreenRecord adds its count and any other component adds one. For example,
     * a record with count 3 plus one plain field gives 4.
     */
    protected int getColumns(Component... fields) {
      int width = 0;
      for (int i = 0, len = fields.length; i < len; i++)
        if (fields[i] instanceof ScreenRecord)
          width += ((ScreenRecord)fields[i]).getCount();
        else
          width++;
      return width;
    }
    
    /**
     * The row count is the shortest list found, recursing into records; one plain component forces
     * a single row. For example, lists of 5 and 3 fields give 3 rows, while adding a plain field
     * gives 1.
     */
    protected int getRows(Component... fields) {
      int height = Integer.MAX_VALUE;
      for (int i = 0, len = fields.length; i < len; i++) {
        Component fld = fields[i];
        if (fld instanceof ScreenRecord)
          height = Math.min(height, getRows(((ScreenRecord)fld).getFields()));
        else if (fld instanceof FormFieldList)
          height = Math.min(height, ((FormFieldList)fld).getFieldCount());
        else {
          height = 1;
          break;
        }
      }
      // The result is also capped by maxRows, which subclasses can lower.
      return Math.min(maxRows(), height);
    }
    
    /**
     * Hook for a row cap; the default imposes none.
     */
    protected int maxRows() {
      return Integer.MAX_VALUE;
    }
    
    /**
     * A list fills up to colSize rows from its entries; a plain field fills only row 0, which
     * suffices because such a field forces the grid to a single row.
     */
    protected void fillColumn(FormField[] column, int colSize, Component field) {
      FormField fld;
      if (field instanceof FormFieldList) {
        FormFieldList fieldList = (FormFieldList)field;
        for (int i = 0, len = Math.min(colSize, fieldList.getFieldCount()); i < len; i++) {
          fld = FormFieldAdapter.getFormField(fieldList.get(i));
          column[i] = fld;
          components.add(fld);
          components.add(fld.getComponent());
        }
      } else {
        fld = FormFieldAdapter.getFormField(field);
        column[0] = fld;
        components.add(fld);
        components.add(fld.getComponent());
      }
    }
    
    /**
     * Rebuilds the whole grid and clears focus state, so any FocusData or UFK from an earlier
     * layout no longer applies.
     */
    public void setFields(Component... theFields) {
      components.clear();
      currentRow = -1;
      currentCol = -1;
      focusedField = null;
      int columns = getColumns(theFields);
      int rows = getRows(theFields);
      // Arrays are created from the computed sizes before filling, so every cell up to rows is
      // filled by fillColumn.
      fields = new FormField[columns][rows];
      int i = 0;
      int idx = 0;
      // i counts grid columns while idx counts input components, since one ScreenRecord consumes
      // several columns.
      while (i < columns) {
        Component f = theFields[idx];
        if (f instanceof ScreenRecord) {
          Component[] recordFields = ((ScreenRecord)f).getFields();
          for (int j = 0, len = recordFields.length; j < len; j++)
            fillColumn(fields[i++], rows, recordFields[j]);
        } else
          fillColumn(fields[i++], rows, f);
        idx++;
      }
      this.columns = columns;
      this.rows = rows;
      // Used as wrap bounds by the focus search.
      maxCol = columns - 1;
      maxRow = rows - 1;
      // Each cell gets its own key object, so the same cell always returns the same instance and
      // keys can be compared with ==. For example, column 2, row 5 gives (2 << 16) | 5 = 131077.
      fieldsUFKs = new Object[columns][rows];
      // UFK obsahuje stlpec v hornych 16 bitoch a riadok v dolnych 16 bitoch
      for (int i1 = 0; i1 < columns; i1++)
        for (int j = 0; j < rows; j++)
          fieldsUFKs[i1][j] = new Integer((i1 << 16) | j);
    }
    
    public FormField getFocusedField() {
      return focusedField;
    }
    
    /**
     * Returns null while nothing is focused.
     */
    public Object getFocusedFieldUFK() {
      if (focusedField == null)
        return null;
      return getFieldUFK(currentCol, currentRow);
    }
    
    /**
     * The sub-component is kept only if the window's current focus owner lies inside the focused
     * field, so focus can later be put back on that exact part.
     */
    public Object getFocusedData() {
      if (focusedField == null)
        return null;
      Component c;
      Window root = GUIUtilities.getParentWindow(getOwner());
      if (root == null || (c = root.getFocusOwner()) == null || !SwingUtilities.isDescendingFrom(c, focusedField.getComponent()))
        c = null;
      return new FocusData(NO_DIRECTION, currentCol, currentRow, c);
    }
    
    /**
     * Searches the grid for the cell whose component is c and returns a FocusData for it, or null
     * when c is not in the grid.
     */
    public Object findComponent(Component c, Component subComponent) {
      for (int i = 0, len1 = columns; i < len1; i++)
        for (int j = 0, len2 = rows; j < len2; j++)
          if (fields[i][j].getComponent() == c)
            return new FocusData(NO_DIRECTION, i, j, subComponent);
      return null;
    }
    
    /**
     * A missing, disabled or hidden field can never take focus.
     */
    protected boolean isFocusable(int direction, FormField field, Object fieldUFK) {
      Component c;
      if (field == null || !(c = field.getComponent()).isEnabled() || !c.isVisible())
        return false;
      // Pri obmedzenej mysi sa prechod so smerom 3 povoli iba do susedneho pola
      if (focusedField != null && direction == NO_DIRECTION && AbstractInput.this.getWindowManager().isMouseConstrained())
        if (!validRelation(getFocusedFieldUFK(), fieldUFK))
          return false;
      return true;
    }
    
    /**
     * Allows a move to the same field, to a side neighbour in the same row, or to a neighbour in
     * the same column; any other jump is refused.
     */
    protected boolean validRelation(Object focusedFieldUFK, Object newFocusedFieldUFK) {
      // Identity comparison is sufficient because each cell has a single key object.
      if (focusedFieldUFK == newFocusedFieldUFK)
        return true;
      // getRelation treats the first and last columns as neighbours, so with the mouse constrained
      // focus may also jump across the row ends.
      int relation = getRelation(focusedFieldUFK, newFocusedFieldUFK);
      if ((relation & SAME_ROW_FIELDS) != 0)
        if ((relation & PREVIOUS_COLUMN_FIELD) != 0 || (relation & NEXT_COLUMN_FIELD) != 0)
          return true;
      if ((relation & SAME_COLUMN_FIELDS) != 0)
        if ((relation & PREVIOUS_ROW_FIELD) != 0 || (relation & NEXT_ROW_FIELD) != 0)
          return true;
      return false;
    }
    
    /**
     * Presunie fokus na dalsie fokusovatelne pole v zadanom smere.
     * @return true, ak bolo najdene pole, na ktore sa fokus presunul
     */
    public boolean focusComponent(int direction) {
      // With nothing focused the search starts just before the first cell, so a forward step lands
      // on column 0, row 0.
      if (focusedField == null) {
        currentCol = -1;
        currentRow = 0;
      }
      // Null when nothing is focused, which also prevents wrapping on the first search.
      Object currentFieldUFK = getFocusedFieldUFK();
      FocusData focusData = new FocusData(direction, currentCol, currentRow, null);
      FormField nextField = null;
      Object nextFieldUFK = null;
      boolean wrapDone = false;
      // Steps through the grid until a focusable cell is found or the search returns to the
      // current field; i counts how often that field has been reached.
      for (int i = 0; ; ) {
        boolean wrapTest = false;
        // At the grid's edge the search wraps when a field is focused; otherwise a forward search
        // ends with false, and other directions are set back to the current cell.
        if (!getNextField(maxCol, maxRow, focusData))
          if (currentFieldUFK != null && (wrapTest = doWrap(maxCol, maxRow, focusData)))
            // pokracuje sa od pozicie po zalomeni
            ;
          else if (!noMoreFields(focusData))
            return false;
        // The field and key are read from the cursor after any wrap or reset.
        nextField = getField(focusData);
        nextFieldUFK = getFieldUFK(focusData);
        wrapDone |= wrapTest;
        // Arriving back at the current field ends the search only after a wrap or on a second
        // visit, so a CURRENTLY_FOCUSED_COMPONENT search loops twice and then refocuses the same
        // field.
        if ((nextFieldUFK == currentFieldUFK || isFocusable(direction, nextField, nextFieldUFK)) && (nextFieldUFK != currentFieldUFK || i++ != 0 || wrapDone))
          break;
      }
      // The chosen field is focused through the three-argument overload, which also updates
      // currentCol and currentRow.
      if (nextField != null) {
        focusComponent(nextField, nextFieldUFK, focusData);
        return true;
      } else
        return false;
    }
    
    /**
     * Moves the cursor past the grid's edge: forward directions restart at column 0, row 0, and
     * backward ones at the last column of the last row; any other direction does not wrap.
     */
    protected boolean doWrap(int maxCol, int maxRow, FocusData focusData) {
      switch (focusData.direction) {
        case FORWARD_DIRECTION:
          break;
        // The subclass is asked first, with the field at the current position; if it declines, the
        // direction becomes plain backward, and execution continues into the backward case below.
        case BACKWARD_DIRECTION_USER_CODE:
          FormField field = getField(focusData);
          Object fieldUFK = getFieldUFK(focusData);
          if (!transferFocus(focusData.direction, field, fieldUFK))
            focusData.setDirection(BACKWARD_DIRECTION);
        case BACKWARD_DIRECTION:
          focusData.col = maxCol;
          focusData.row = maxRow;
          return true;
        // As with the backward case, a refusal from transferFocus turns the search into a plain
        // forward one.
        case FORWARD_DIRECTION_USER_CODE:
          field = getField(focusData);
          fieldUFK = getFieldUFK(focusData);
          if (!transferFocus(focusData.direction, field, fieldUFK))
            focusData.setDirection(FORWARD_DIRECTION);
          break;
        default:
          return false;
      }
      // Reached by both forward cases; the restart point is the first cell of the grid, not of the
      // current row.
      focusData.col = 0;
      focusData.row = 0;
      return true;
    }
    
    /**
     * Moves the cursor one cell and returns false at the grid's edge. For example, with maxCol 2,
     * forward from (2,0) goes to (0,1), and from (2,maxRow) returns false.
     */
    protected boolean getNextField(int maxCol, int maxRow, FocusData focusData) {
      switch (focusData.direction) {
        case FORWARD_DIRECTION:
          if (focusData.col == maxCol)
            if (focusData.row == maxRow)
              return false;
            else {
              focusData.row++;
              focusData.col = 0;
            }
          else
            focusData.col++;
          break;
        case BACKWARD_DIRECTION:
          if (focusData.col == 0 && focusData.row == 0)
            return false;
          if (focusData.col > 0)
            focusData.col--;
          else {
            focusData.col = maxCol;
            focusData.row--;
          }
          break;
        // User-code directions move only within the current row and never change rows.
        case FORWARD_DIRECTION_USER_CODE:
          if (focusData.col == maxCol)
            return false;
          focusData.col++;
          break;
        case BACKWARD_DIRECTION_USER_CODE:
          if (focusData.col == 0)
            return false;
          focusData.col--;
          break;
        // Stays on the same cell, so the search re-examines the focused field.
        case CURRENTLY_FOCUSED_COMPONENT:
          return true;
        default:
          return false;
      }
      return true;
    }
    
    /**
     * Decides what happens when no wrap is possible: forward searches give up, and every other
     * direction goes back to the current cell so the search ends on the focused field.
     */
    protected boolean noMoreFields(FocusData focusData) {
      switch (focusData.direction) {
        case FORWARD_DIRECTION_USER_CODE:
        case FORWARD_DIRECTION:
          return false;
        default:
          focusData.col = currentCol;
          focusData.row = currentRow;
          return true;
      }
    }
    
    /**
     * Focuses the cell recorded in a FocusData, such as one from getFocusedData or findComponent,
     * and returns false for any other object or for a field that cannot take focus.
     */
    public boolean focusComponent(int direction, Object focusData) {
      if (focusData instanceof FocusData) {
        FocusData fd = (FocusData)focusData;
        fd.setDirection(direction);
        FormField field = getField(fd);
        Object fieldUFK = getFieldUFK(fd);
        if (isFocusable(direction, field, fieldUFK)) {
          try {
            // The finally block consults transferFocus even if focusing throws; a refusal resets
            // the caller's FocusData direction to NO_DIRECTION, and the caller sees that change.
            focusComponent(field, fieldUFK, fd);
          } finally {
            if (!transferFocus(fd.direction, field, fieldUFK))
              fd.setDirection(NO_DIRECTION);
          }
          return true;
        }
      }
      return false;
    }
    
    /**
     * Focus state is updated before Swing is asked for focus, so listeners reached through the
     * request or the event already see the new field.
     */
    protected void focusComponent(FormField field, Object fieldUFK, FocusData focusData) {
      focusedField = field;
      currentCol = focusData.col;
      currentRow = focusData.row;
      // The Swing focus request happens only when the subclass agrees to the transfer; the
      // controller state changes either way.
      if (transferFocus(focusData.direction, field, fieldUFK))
        requestFocus(field.getComponent(), focusData.subComponent);
      // Event 1004 is fired unless the direction carried the flag that suppresses it.
      if (focusData.fireFocusEvent)
        fireFocusEvent(1004, field);
      // Refreshing with FOCUS_GAINED also shows the field's tooltip on the comment line.
      refreshField(field, fieldUFK, FormFieldAdapter.FOCUS_GAINED);
    }
    
    public int getRelation(Object fieldUFK1, Object fieldUFK2) {
      int pos1 = ((Integer)fieldUFK1).intValue();
      int pos2 = ((Integer)fieldUFK2).intValue();
      // Splits each key back into column and row. For example, column 1, row 3 against column 2,
      // row 3 gives SAME_ROW_FIELDS with HIGHER_COLUMN_FIELD and NEXT_COLUMN_FIELD.
      int col1 = pos1 >> 16;
      int row1 = pos1 & 0xffff;
      int col2 = pos2 >> 16;
      int row2 = pos2 & 0xffff;
      // Row relations are set first and column relations are then ORed in; columns 0 and maxCol
      // count as neighbours, but the first and last rows do not.
      int result = 0;
      // Vertikalne vztahy najprv
      if (row1 == row2)
        result = SAME_ROW_FIELDS;
      else if (row1 == row2 + 1)
        result = LOWER_ROW_FIELD | PREVIOUS_ROW_FIELD;
      else if (row1 == row2 - 1)
        result = HIGHER_ROW_FIELD | NEXT_ROW_FIELD;
      else if (row1 < row2)
        result = HIGHER_ROW_FIELD;
      else if (row1 > row2)
        result = LOWER_ROW_FIELD;
      // Potom aj horizontalne vztahy
      if (col1 == col2)
        result |= SAME_COLUMN_FIELDS;
      else if (col1 == col2 + 1 || col1 == 0 && col2 == maxCol)
        result |= LOWER_COLUMN_FIELD | PREVIOUS_COLUMN_FIELD;
      else if (col1 == col2 - 1 || col1 == maxCol && col2 == 0)
        result |= HIGHER_COLUMN_FIELD | NEXT_COLUMN_FIELD;
      else if (col1 < col2)
        result |= HIGHER_COLUMN_FIELD;
      else if (col1 > col2)
        result |= LOWER_COLUMN_FIELD;
      return result;
    }
    
    /**
     * Accepts either a FormField or its component, since setFields stores both.
     */
    public boolean contains(Component c) {
      return components.contains(c);
    }
    
    public FormField getField(Object fd) {
      if (fd instanceof FocusData)
        return getField((FocusData)fd);
      else
        return null;
    }
    
    protected FormField getField(FocusData fd) {
      return getField(fd.col, fd.row);
    }
    
    public Object getFieldUFK(Object fd) {
      if (fd instanceof FocusData)
        return getFieldUFK((FocusData)fd);
      else
        return null;
    }
    
    protected Object getFieldUFK(FocusData fd) {
      return getFieldUFK(fd.col, fd.row);
    }
    
    public FormField getField(String field) {
      return getField(null, field);
    }
    
    public FormField getField(String record, String field) {
      int col = findColumn(record, field);
      if (col != -1) {
        // Uses the focused row, or row 0 when nothing is focused.
        return fields[col][getDefaultRow()];
      }
      return null;
    }
    
    /**
     * currentRow is -1 before any field gets focus, so such calls fall back to the first row.
     */
    int getDefaultRow() {
      return currentRow < 0 ? 0 : currentRow;
    }
    
    public FormField[] getFields(String field) {
      return getFields(null, field);
    }
    
    public FormField[] getFields(String record, String field) {
      int col = findColumn(record, field);
      if (col != -1) {
        // Returns the controller's own column array, not a copy, so writing to it changes the
        // grid.
        return fields[col];
      }
      return null;
    }
    
    protected FormField getField(int col, int row) {
      return fields[col][row];
    }
    
    protected Object getFieldUFK(int col, int row) {
      return fieldsUFKs[col][row];
    }
    
    /**
     * Runs on the dispatch thread; the field holding focus is changed last, after every other
     * field.
     */
    public void setEnabled(final boolean enabled) {
      GUIUtilities.inDispatchThread(true, new Runnable() {
        public void run() {
          Component focused = null;
          fieldsPropertyChangeListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
              if ("background".equals(evt.getPropertyName()))
                ((java.awt.Component)evt.getSource()).setBackground((Color)evt.getOldValue());
            }
          };
          for (int i = 0, len = columns; i < len; i++)
            for (int j = 0, len2 = rows; j < len2; j++) {
              FormField ff = fields[i][j];
              Component c = ff.getComponent();
              // The focused component is held back and handled once the loop has finished.
              if (c.hasFocus())
                focused = c;
              else
                c.setEnabled(enabled);
            }
          if (focused != null)
            focused.setEnabled(enabled);
          fieldsPropertyChangeListener = null;
        }
      });
    }
    
    /**
     * Walks the grid row by row with columns inside each row; with 2 columns and 2 rows the order
     * is (0,0), (1,0), (0,1), (1,1).
     */
    public Iterator iterator() {
      return new DefaultFocusControllerIterator(0, rows) {
        protected Object nextImpl(int col, int row) {
          return fields[col][row];
        }
      };
    }
    
    public Iterator ufkIterator() {
      return new DefaultFocusControllerIterator(0, rows) {
        protected Object nextImpl(int col, int row) {
          return fieldsUFKs[col][row];
        }
      };
    }
    
    /**
     * Visits cells in the same order as iterator, passing each field together with its key.
     */
    public void forEach(ForEach fe) {
      for (int col = 0, row = 0; row < rows; ) {
        fe.forEach(fields[col][row], fieldsUFKs[col][row]);
        if (++col == columns) {
          row++;
          col = 0;
        }
      }
    }
    
    /**
     * Row-major cursor shared by iterator and ufkIterator; subclasses only choose which array to
     * read from.
     */
    protected abstract class DefaultFocusControllerIterator implements Iterator {
      int col = 0;
      
      int row;
      int rows;
      
      protected DefaultFocusControllerIterator(int row, int rows) {
        this.row = row;
        this.rows = rows;
      }
      
      /**
       * Only the row is checked, because next resets the column each time a row ends.
       */
      public boolean hasNext() {
        if (row < rows)
          return true;
        return false;
      }
      
      /**
       * The value is read before the cursor advances; after the last column, the row goes up and
       * the column goes back to 0.
       */
      public Object next() {
        Object o = nextImpl(col, row);
        if (++col == columns) {
          row++;
          col = 0;
        }
        return o;
      }
      
      protected abstract Object nextImpl(int col, int row);
      
      /**
       * Not Supported.
       * @throws UnsupportedOperationException vzdy
       */
      public void remove() {
        throw new UnsupportedOperationException();
      }
    }
    
    /**
     * Names are matched against row 0 of each column, and the first match wins; with a record
     * name, the field's adapter must also belong to that record. Returns -1 when nothing matches.
     */
    private int findColumn(String record, String name) {
      if (record == null) {
        for (int i = 0, len = columns; i < len; i++)
          if (name.equals(fields[i][0].getName()))
            return i;
      } else {
        for (int i = 0, len = columns; i < len; i++) {
          FormField ff = fields[i][0];
          if (name.equals(ff.getName()) && ff.getAdapter().belongsTo(record))
            return i;
        }
      }
      return -1;
    }
  }
}
