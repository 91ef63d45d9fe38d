/*
 * Binds the fields of a Swing form to a grid of References and runs input on them. The references
 * passed to a constructor are laid out in a rows-by-columns grid. Fields are then registered in
 * focus-controller order and take grid cells row by row, so each field reads and writes one
 * reference. Fields are filled from their references, with adapter defaults stored first unless
 * withoutDefaults is set. validateField writes edited values back, and acceptValidation checks the
 * valid and required rules. A form change unregisters all fields, re-registers them and sets
 * withoutDefaults to true, so the new fields show the current reference values.
 */
package com.zaltefen.fc.ix.swing.input;

import com.zaltefen.fc.ix.lang.Record;
import com.zaltefen.fc.ix.lang.Ref;
import com.zaltefen.fc.ix.lang.Reference;
import com.zaltefen.fc.ix.lang.Str;
import com.zaltefen.fc.ix.lang.blob.Blob;
import com.zaltefen.fc.ix.swing.application.WindowManager;
import com.zaltefen.fc.ix.swing.ui.Form;
import com.zaltefen.fc.ix.swing.ui.FormField;
import com.zaltefen.fc.ix.swing.ui.FormFieldAdapter;
import com.zaltefen.fc.ix.swing.utils.DocumentReader;
import com.zaltefen.fc.ix.ui.Field;
import com.zaltefen.fc.utils.ReaderInputStream;

import java.awt.Component;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public class Input extends AbstractInput implements com.zaltefen.fc.ix.input.Input {
    /**
     * Maps field keys to cells of a reference grid; setReferences must run before register, since
     * register depends on the grid size it records.
     */
    protected interface ReferenceManager {
        public void setReferences(Object[] references);
        public boolean register(Object key);
        public void unregister(Object key);
        public Reference getReference(Object key);
        public boolean contains(Object key);
        public void initReferences();
    }

    protected class DefaultReferenceManager implements ReferenceManager {
        /**
         * Indexed [row][column]; clients maps each registered key to an int[]{row, column} cell,
         * and currentRow/currentCol is the next free cell.
         */
        Reference[][] references;
        private int rows;
        private int columns;
        private int currentRow = 0;
        private int currentCol = 0;
        private HashMap clients = new HashMap();

        public DefaultReferenceManager() {
        }

        /**
         * Fills the grid by walking refs until all columns are used. For example, refs = {array of
         * 3 Records of size 2, array of 3 Strings} gives 3 rows and 3 columns: record j fills row
         * j, columns 0 and 1, and column 2 row j gets Ref.create(array, {j}).
         */
        public void setReferences(Object[] refs) {
            int columns = getColumns(refs);
            int rows = getRows(refs);
            references = new Reference[rows][columns];
            int i = 0;
            int idx = 0;
            while (i < columns) {
                Object r = refs[idx];
                if (r == null) {
                    // A null or non-array entry makes getRows return 1, so filling only row 0
                    // covers the whole column.
                    references[0][i++] = Ref.create();
                } else if (r.getClass().getComponentType() != null) {
                    // The first element decides how the whole array is read; an empty array makes
                    // Array.get throw here and in getColumns.
                    Object first = Array.get(r, 0);
                    if (first instanceof Record) {
                        // k restarts at column i for each row, so every record lies in the same
                        // columns; i then moves past the last record's references.
                        int k = i;
                        for (int j = 0; j < rows; j++) {
                            Record rec = (Record)Array.get(r, j);
                            k = i;
                            Iterator it = rec.getReferences().iterator();
                            while(it.hasNext())
                                references[j][k++] = (Reference)it.next();
                        }
                        i = k;
                    } else if (first instanceof Reference) {
                        for (int j = 0; j < rows; j++)
                            references[j][i] = (Reference)Array.get(r, j);
                        i++;
                    } else {
                        for (int j = 0; j < rows; j++)
                            references[j][i] = Ref.create(r, new int[]{j});
                        i++;
                    }
                } else if (r instanceof Record) {
                    Iterator it = ((Record)r).getReferences().iterator();
                    while(it.hasNext())
                        references[0][i++] = (Reference)it.next();
                } else {
                    // Any other non-array entry must already be a Reference, or the cast throws.
                    references[0][i++] = (Reference)r;
                }
                idx++;
            }
            this.rows = rows;
            this.columns = columns;
        }

        /**
         * Each null or scalar entry counts as one column, and a Record counts as its size; for an
         * array, only its first element is measured.
         */
        protected int getColumns(Object[] refs) {
            int cols = 0;
            for (int i=0, len = refs.length; i < len; i++) {
                Object r = refs[i];
                if (r == null) {
                    cols++;
                } else {
                    if (r.getClass().getComponentType() != null)
                        r = Array.get(r, 0);
                    if (r instanceof Record) {
                        cols += ((Record)r).getSize();
                    } else {
                        cols++; 
                    }
                }
            }
            return cols;
        }

        protected int getColumns() {
            return columns;
        }

        /**
         * Starts at Integer.MAX_VALUE and takes the minimum, so the shortest array limits the rows
         * and any scalar or null entry gives one row.
         */
        protected int getRows(Object[] refs) {
            int rows = Integer.MAX_VALUE;
            for (int i=0, len = refs.length; i < len; i++) {
                Object r = refs[i];
                if (r == null || r.getClass().getComponentType() == null) {
                    rows = Math.min(rows, 1);
                } else {
                    rows = Math.min(rows, Array.getLength(r));
                }
            }
            return rows;
        }

        protected int getRows() {
            return rows;
        }

        /**
         * Hands out cells row by row. With 3 columns and 2 rows, keys get (0,0), (0,1), (0,2),
         * (1,0), (1,1), (1,2); a seventh key returns false and is never stored, so contains stays
         * false for it.
         */
        public boolean register(Object key) {
            if (currentCol == columns) {
                currentCol = 0;
                currentRow++;
            }
            if (currentRow < rows) {
                clients.put(key, new int[]{currentRow, currentCol++});
                return true;
            }
            // register client out of rowRef range
            return false;
        }

        /**
         * Moves the cursor back to the freed cell; removing keys in reverse order leaves the
         * cursor at the first key's cell, ready for re-registration.
         */
        public void unregister(Object key) {
            int[] pos = (int[])clients.remove(key);
            if (pos != null) {
                currentRow = pos[0];
                currentCol = pos[1];
            }
        }

        public Reference getReference(Object key) {
            int[] pos = (int[])clients.get(key);
            if (pos == null)
                return null;
            else
                return retrieve(pos[0], pos[1]);
        }

        /**
         * Checks only the row against the grid; columns come from register, which keeps them below
         * columns.
         */
        protected Reference retrieve(int row, int col) {
            if (row < rows)
                return references[row][col];
            return null;
        }

        public boolean contains(Object key) {
            return clients.containsKey(key);
        }

        public void initReferences() {
            for (int i=0, len1=rows; i < len1; i++)
                for (int j=0, len2=columns; j < len2; j++)
                    references[i][j].setNull();
        }
    }

    /**
     * Focus controller that moves only between registered fields and controls how no-entry fields
     * are passed over.
     */
    protected class InputFocusController extends DefaultFocusController {
        WindowManager windowManager;

        protected InputFocusController() {
            super();
            this.windowManager = Input.this.getWindowManager();
        }

        /**
         * Wraps at the edge only when the window manager allows input wrap or the move is a
         * user-code forward or backward step, and the superclass agrees.
         */
        protected boolean doWrap(int maxCol, int maxRow, FocusData focusData) {
            int direction = focusData.getDirection();
            if ((windowManager.isInputWrap() || ((direction == FocusController.FORWARD_DIRECTION_USER_CODE) || (direction == FocusController.BACKWARD_DIRECTION_USER_CODE))) && super.doWrap(maxCol, maxRow, focusData))
                return true;
            return false;
        }

        protected int maxRows() {
            return 1;
        }

        /**
         * A key beyond the grid was never registered, so its field can never take focus.
         */
        protected boolean isFocusable(int direction, FormField field, Object fieldUFK) {
            if (field == null || !Input.this.referenceManager.contains(fieldUFK))
                return false;
            else if (field.getAdapter().isNoEntry() && !Input.this.isNoEntryFocusable(direction, field, fieldUFK))
                return false;
            return super.isFocusable(direction, field, fieldUFK);
        }

        /**
         * A no-entry field that refuses transferFocus is focused briefly and then left. Forward
         * and backward moves continue in their direction. A move with no direction checks whether
         * focus really landed here. It then goes back when neither the HIGHER_COLUMN_FIELD nor the
         * HIGHER_ROW_FIELD bit is set in the relation of the previous key to this one, and goes
         * forward otherwise or when there was no previous field.
         */
        protected void focusComponent(FormField field, Object fieldUFK, FocusData focusData) {
            if (field.getAdapter().isNoEntry() && !Input.this.transferFocus(focusData.getDirection(), field, fieldUFK)) {
                switch (focusData.getDirection()) {
                case FORWARD_DIRECTION_USER_CODE:
                    super.focusComponent(field, fieldUFK, focusData);
                    Input.this.focusNextField();
                    break;
                case BACKWARD_DIRECTION_USER_CODE:
                    super.focusComponent(field, fieldUFK, focusData);
                    Input.this.focusPreviousField();
                    break;
                case NO_DIRECTION_USER_CODE:
                    Object previousUFK = getFocusedFieldUFK();
                    super.focusComponent(field, fieldUFK, focusData);
                    if (getFocusedFieldUFK() == fieldUFK) {
                        if (previousUFK != null) {
                            int relation =  getRelation(previousUFK, fieldUFK);
                            if ((relation & HIGHER_COLUMN_FIELD) == 0 && (relation & HIGHER_ROW_FIELD) == 0) {
                                Input.this.focusPreviousField();
                            } else {
                                Input.this.focusNextField();
                            }
                        } else {
                            Input.this.focusNextField();
                        }
                    }
                    break;
                }
            } else {
                super.focusComponent(field, fieldUFK, focusData);
            }
        }
                
    }
    
    /**
     * While false, initializing a field stores the adapter's default value into its reference
     * before showing it.
     */
    private boolean withoutDefaults = false;

    private ReferenceManager referenceManager;

    protected ReferenceManager createReferenceManager() {
        return new DefaultReferenceManager();
    }

    protected ReferenceManager getReferenceManager() {
        return referenceManager;
    }

    /**
     * The grid must be built before linkReferences, because register reads the row and column
     * counts set by setReferences.
     */
    public Input(WindowManager wm, Object[] references,
                 Field[] fields, boolean withoutDefaults) {
        super(wm, fields);

        this.withoutDefaults = withoutDefaults;
        referenceManager = createReferenceManager();
        referenceManager.setReferences(references);
        linkReferences();
    }

    public Input(WindowManager wm, Object[] references, JComponent owner, 
                 Component[] fields, boolean withoutDefaults) {
        super(owner, wm, fields);

        referenceManager = createReferenceManager();
        referenceManager.setReferences(references);

        this.withoutDefaults = withoutDefaults;
        linkReferences();
    }

    /**
     * Registers every field key in the focus controller's iteration order, so that order decides
     * which reference each field gets.
     */
    protected void linkReferences() {
        getFocusController().forEach(new FocusHandler.FocusController.ForEach() {
                public void forEach(FormField field, Object fieldUFK) {
                    referenceManager.register(fieldUFK);
                }
            });
    }

    /**
     * Keys are gathered with addFirst so they are unregistered last-to-first, which rewinds the
     * manager's cursor to the first cell before the new form registers.
     */
    protected void preFormChanged(Form newForm, Field... refs) {
        final LinkedList unregisterList = new LinkedList();
        getFocusController().forEach(new FocusHandler.FocusController.ForEach() {
                public void forEach(FormField field, Object fieldUFK) {
                    unregisterList.addFirst(fieldUFK);
                }
            });
        // clientRef unregister on Record Form changed
        Iterator it = unregisterList.iterator();
        while(it.hasNext())
            referenceManager.unregister(it.next());
        super.preFormChanged(newForm, refs);
    }

    /**
     * Setting withoutDefaults here means fields of the new form show what the references already
     * hold instead of resetting them to defaults.
     */
    protected void postFormChanged() {
        linkReferences();
        withoutDefaults = true;
        super.postFormChanged();
    }

    protected boolean transferFocus(int direction, FormField field, Object fieldUFK) {
        return !field.getAdapter().isNoEntry();
    }

    protected FocusHandler.FocusController createFocusController() {
        return new InputFocusController();
    }

    protected void initializeField(FormField field, Object fieldUFK, FormFieldAdapter.Bag bag) {
        super.initializeField(field, fieldUFK, bag);
        initializeField(field, fieldUFK, bag, withoutDefaults);
    }

    protected int getInputMode() {
        return FormFieldAdapter.INPUT_MODE;
    }

    /**
     * An unregistered key has no reference, so its field shows Str.getNull(). A null default value
     * nulls the reference instead of being stored.
     */
    protected void initializeField(FormField ff, Object fieldUFK, FormFieldAdapter.Bag bag, boolean withoutDefaults) {
        Reference ref = referenceManager.getReference(fieldUFK);
        if (ref == null) {
            setValue(ff, fieldUFK, Str.getNull());
        } else {
            if (!withoutDefaults) {
                Object value = ff.getAdapter().getDefaultValue();
                if (value == null)
                    ref.setNull();
                else
                    ref.store(value);
            }
            setValue(ff, fieldUFK, ref.retrieve());
        }                
    }

    /**
     * The value must be non-null; only a zero-length Str counts, and other classes return false.
     */
    boolean isNullString(Object value) {
        if (value.getClass() == Str.CLASS && Str.length((String)value) == 0)
            return true;
        return false;
    }
    
    /**
     * FOCUS_GAINED and FOCUS_LOST fall through to REFRESH unless the field is no-entry and not
     * focusable, in which case only the superclass refresh runs. Blob references are never copied
     * into the field here.
     */
    protected void refreshFieldInAWT(FormField field, Object fieldUFK, int condition) {
        Reference ref = referenceManager.getReference(fieldUFK);
        if (ref == null) {
            setValue(field, fieldUFK, Str.getNull());
        } else {
            switch (condition) {
            case FormFieldAdapter.FOCUS_GAINED:
            case FormFieldAdapter.FOCUS_LOST:
                if (field.getAdapter().isNoEntry() && !isNoEntryFocusable(condition, field, fieldUFK)) {
                    super.refreshFieldInAWT(field, fieldUFK, condition);
                    return;
                }
            case FormFieldAdapter.REFRESH:
                if (!(ref instanceof com.zaltefen.fc.ix.lang.blob.Blob))
                    setValue(field, fieldUFK, ref.retrieve());
            }
        }
        super.refreshFieldInAWT(field, fieldUFK, condition);
    }

    protected boolean allowClobEditing() {
        return true;
    }

    protected boolean acceptValidation() {
        return acceptValidation(getFocusController().iterator(), 
                                getFocusController().ufkIterator());
    }

    /**
     * Walks fields and keys in step and stops at the shorter iterator; no-entry fields are
     * skipped. The first invalid value, or null value that fails the checks, shows an error,
     * focuses that field and returns false. A null reference passes only if the field is not
     * required or was modified, and it is not marked not-null.
     */
    protected boolean acceptValidation(Iterator fieldIterator, 
                                       Iterator ufkIterator) {
        while (fieldIterator.hasNext() && ufkIterator.hasNext()) {
            FormField ff = (FormField)fieldIterator.next();
            FormFieldAdapter fa = ff.getAdapter();
            Object ufk = ufkIterator.next();
            if (fa.isNoEntry())
                continue;
            Reference ref;
            if ((ref = referenceManager.getReference(ufk)) != null) {
                if (!fa.isValidValue()) {
                    notValidValue();
                    focusComponent(FocusController.NO_DIRECTION_USER_CODE | FocusController.NO_FOCUS_EVENT_FLAG, getFocusController().findComponent(ff.getComponent(), null));
                    return false;
                }
            }
            if (ref != null && ref.isNull()) {
                if (requiredValidation(fa) && nullityValidation(fa))
                    continue;
                fieldRequired();
                focusComponent(FocusController.NO_DIRECTION_USER_CODE | FocusController.NO_FOCUS_EVENT_FLAG, getFocusController().findComponent(ff.getComponent(), null));
                return false;
            }
        }
        return true;
    }

    // return true if the field is not required or has been modified
    protected boolean requiredValidation(FormFieldAdapter fa) {
        return !fa.isRequired() || fa.isModified();
    }

    // return true if the field allows a null value
    protected boolean nullityValidation(FormFieldAdapter fa) {
        return !fa.isNotNull();
    }

    public boolean isWithoutDefaults() {
        return withoutDefaults;
    }

    /**
     * A Blob bound to a text component is read from the Document: empty text gives "", and
     * otherwise a ReaderInputStream over the document text is used. An IOException gives null.
     * Other fields use the adapter value, where an empty Str becomes Str.getNull() and an invalid
     * value becomes null. A null result means the value is rejected.
     */
    private Object getValidValue(FormField field, Reference ref) {
        Object value;
        if (ref instanceof Blob && field.getComponent() instanceof JTextComponent) {
            final Document doc = ((JTextComponent)field.getComponent()).getDocument();
            if (doc.getLength() == 0) {
                value = "";
            } else {
                try {
                    value = new com.zaltefen.fc.utils.ReaderInputStream(new DocumentReader(doc), null, 2048);
                } catch (IOException e) {
                    value = null;
                }
            }
        } else {
            value = field.getAdapter().getValue();
            if (isNullString(value))
                value = Str.getNull();
            else if (!field.getAdapter().isValidValue())
                value = null;
        }
        return value;
    }

    protected void notValidValue() {
        getWindowManager().error(getErrorHandler().getErrorText(-200020));
    }

    protected void fieldRequired() {
        getWindowManager().error(getErrorHandler().getErrorText(-200010));
    }

    /**
     * Only modified fields are written. A rejected value, or a store that returns false, shows an
     * error and returns false, and the reference keeps its old value.
     */
    protected boolean validateField(FormField field, Object fieldUFK) {
        if (field.getAdapter().isModified()) {
            final Reference ref = referenceManager.getReference(fieldUFK);
            Object value;
            if ((value = getValidValue(field, ref)) == null) {
                notValidValue();
                return false;
            }
            if (!ref.store(value)) {
                getWindowManager().error(getErrorHandler().getErrorText(-200011));
                return false;
            }
        }
        return true;
    }

    /**
     * The check succeeds only for the three user-code directions; any other value, including a
     * refresh condition passed by refreshFieldInAWT, returns false.
     */
    protected boolean isNoEntryFocusable(int direction, FormField field, Object fieldUFK) {
        if (direction == FocusController.FORWARD_DIRECTION_USER_CODE || direction == FocusController.BACKWARD_DIRECTION_USER_CODE || direction == FocusController.NO_DIRECTION_USER_CODE) 
            return true;
        return false;
    }
}
