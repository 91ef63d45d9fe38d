/*
 * Runs form input over an array of records shown through a fixed block of screen rows that scrolls
 * over the data. Three counters (rows in use, absolute record index and visible line) are kept
 * here and written back to the window manager after every event. A reference manager shifts the
 * data array, the per-row inserted flags and the field references on insert and delete, and adds a
 * scroll offset whenever a field's reference is looked up. A focus controller turns movement
 * between screen rows into row changes. Every row change goes through rowChanged, which fires
 * AFTER_ROW, settles any pending insert, then fires BEFORE_ROW or creates a new row with
 * BEFORE_INSERT. Focus requests made while these events run are held back and replayed once, and
 * listeners cancel an insert or delete by throwing ResumeException with the codes defined here.
 */
package com.zaltefen.fc.ix.swing.input;

import com.zaltefen.fc.ix.input.event.InputArrayEvent;
import com.zaltefen.fc.ix.input.event.InputArrayListener;
import com.zaltefen.fc.ix.input.event.InputEvent;
import com.zaltefen.fc.ix.lang.Reference;
import com.zaltefen.fc.ix.swing.application.WindowManager;
import com.zaltefen.fc.ix.swing.ui.AbstractWindow;
import com.zaltefen.fc.ix.swing.ui.FormField;
import com.zaltefen.fc.ix.swing.ui.FormFieldAdapter;
import com.zaltefen.fc.ix.swing.ui.FormFieldList;
import com.zaltefen.fc.ix.swing.utils.GUIUtilities;
import com.zaltefen.fc.ix.ui.Field;
import com.zaltefen.fc.ix.ui.Key;
import com.zaltefen.fc.ix.ui.KeyImpl;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;

/**
 * CUA Input : array of literals input.
 *
 */
public class InputArray extends Input implements com.zaltefen.fc.ix.input.InputArray {
    /**
     * Assigned by createFocusController and the same object that getFocusController returns; used
     * for row iterators and for holding back focus transfers while events fire.
     */
    private ArrayFocusController arrayFocusController;
    /**
     * Assigned by createReferenceManager; holds the row count, the per-row inserted flags and the
     * scroll offset that the movement code reads.
     */
    private ArrayReferenceManager arrayReferenceManager;

    /** the current row count */
    int currentArrayCount;

    /** the current array index */
    int currentArrayIndex;

    /** the current scrolling line */
    int currentArrayLine;

    /**
     * Keys of the fields that gained focus in the current row, added in refreshFieldInAWT and
     * cleared by resetCurrentRowStatus; isRowTouched counts a modified field only if its key is
     * here, so values changed without the user entering the field don't mark the row.
     */
    Set visitedFields = new HashSet();

    /**
     * Create an Input Array with screen fields.
     */
    public InputArray(WindowManager wm, Object arrayVar,
        Field screenArray, boolean withoutDefaults) {
        // The one array variable and its screen array field are wrapped in one-element arrays, so
        // the base class handles them as a single variable bound to a single field.
        super(wm, new Object[] { arrayVar }, new Field[] { screenArray },
            withoutDefaults);
    }

    /**
     * Create an Input Array with JComponents.
     */
    public InputArray(WindowManager wm, Object arrayVar,
        JComponent owner, Component screenArray,
        boolean withoutDefaults) {
        // Same wrapping as the field-based constructor, for a Swing component that holds the
        // array.
        super(wm, new Object[] { arrayVar }, owner,
            new Component[] { screenArray }, withoutDefaults);
    }

    /**
     * Create a specific keyboard map for this class.
     * @see BasicInput#createKeyboardMap()
     */
    protected KeyboardMap createKeyboardMap() {
        // Replaces the base map so the insert, delete and paging keys get readable action names.
        return new IAKeyboardMap();
    }

    protected class IAKeyboardMap extends BIKeyboardMap {
        protected IAKeyboardMap() {
        }

        /**
         * Only fills in Action.NAME when the base left it null, choosing a label by comparing the
         * key stroke with the window manager's insert, delete, next and previous keys in that
         * order; a stroke matching none of them keeps a null name.
         */
        public KeyPostingAction createPostingAction(Key key, ActionListener a) {
            KeyPostingAction action = super.createPostingAction(key, a);
            if (action.getValue(Action.NAME) == null) {
                KeyStroke ks = key.getKeyStroke();
                if (ks.equals(getWindowManager().getInsertKey().getKeyStroke())) {
                    action.putValue(Action.NAME, getString("insert.label", "Insert"));
                }
                else if (ks.equals(getWindowManager().getDeleteKey().getKeyStroke())) {
                    action.putValue(Action.NAME, getString("delete.label", "Delete"));
                }
                else if (ks.equals(getWindowManager().getNextKey().getKeyStroke())) {
                    action.putValue(Action.NAME, getString("next.label", "Page down"));
                }
                else if (ks.equals(getWindowManager().getPreviousKey().getKeyStroke())) {
                    action.putValue(Action.NAME, getString("previous.label", "Page up"));
                }
            }
            return action;
        }
    }

    /**
     * Initialize the array counters.
     * @see Input#initialize()
     */
    protected void initialize() {
        super.initialize();

        WindowManager windowManager = getWindowManager();
        windowManager.setArrayIndex(0);
        windowManager.setArrayLine(0);
        // Without defaults the rows already present are kept, capped at the array capacity: a
        // capacity of 10 with a window manager count of 15 gives 10. Otherwise the array starts
        // empty.
        if (isWithoutDefaults()) {
            windowManager.setArrayCount(Math.min(arrayReferenceManager.getRows(),
                windowManager.getArrayCount()));
        }
        else {
            windowManager.setArrayCount(0);
        }
        // The local counters are synced to the window manager here because postEventFire writes
        // them back after every event.
        currentArrayCount = windowManager.getArrayCount();
        currentArrayLine = 0;
        currentArrayIndex = 0;
    }

    /**
     * Initialize the fields without intermediate repaints of the window.
     * @see Input#initializeFields()
     */
    protected void initializeFields() {
        AbstractWindow w = getWindow();
        // Marking the window clean suspends repaints while each field is initialized; marking it
        // completely dirty afterwards requests one full repaint.
        RepaintManager.currentManager(w.getComponent()).markCompletelyClean(w.getComponent());
        super.initializeFields();
        RepaintManager.currentManager(w.getComponent()).markCompletelyDirty(w.getComponent());
    }

    protected ReferenceManager createReferenceManager() {
        // Keeps a typed handle on the manager while handing it to the base class.
        return arrayReferenceManager = createArrayReferenceManager();
    }

    /**
     * Factory hook; a subclass can return its own ArrayReferenceManager.
     */
    protected ArrayReferenceManager createArrayReferenceManager() {
        return new DefaultArrayReferenceManager();
    }

    //======================================================================

    protected InputEvent createInputEvent(final int eventType) {
        // array events: BEFOREROW (1008) .. AFTERDELETE (1013)
        if (eventType >= InputArrayEvent.INPUT_ARRAY_EVENT_FIRST &&
            eventType <= InputArrayEvent.INPUT_ARRAY_EVENT_LAST) {
            // Events in the array range become InputArrayEvent so that fireInputEvent can route
            // them to InputArrayListener methods.
            return new InputArrayEvent(this, eventType);
        }
        else {
            return super.createInputEvent(eventType);
        }
    }

    /**
     * Runs once, before the first focus change. If record 0 already holds data it gets BEFORE_ROW;
     * otherwise record 0 is created through insertNewRow. Focus requests made by listeners
     * meanwhile are held back and replayed when the hold is released.
     */
    protected void onFirstFocusTransfer() {
        try {
            ((ArrayFocusController)getFocusController()).setDelayFocusTransfer(true);
            if (arrayReferenceManager.isRowInserted(0)) {
                fireInputEvent(InputArrayEvent.BEFORE_ROW);
            }
            else {
                insertNewRow(0, 0, 0);
            }
        }
        finally {
            // The hold is kept when input has stopped, since releasing it would replay any stored
            // focus request.
            if (!isStopped()) {
                ((ArrayFocusController)getFocusController()).setDelayFocusTransfer(false);
            }
        }
    }

    /**
     * Cleared by the first focusComponent call, so onFirstFocusTransfer runs only once.
     */
    protected boolean firstFocusTransfer = true;

    protected boolean focusComponent(int direction, final Object focusData) {
        if (firstFocusTransfer) {
            firstFocusTransfer = false;
            onFirstFocusTransfer();
        }
        // The first call runs the row setup before the base class moves focus.
        return super.focusComponent(direction, focusData);
    }

    protected void postEventFire(int code) {
        // Whatever a listener left in the window manager's array count, index and line is
        // overwritten with the values tracked here.
        super.postEventFire(code);
        final WindowManager wm = getWindowManager();
        wm.setArrayCount(currentArrayCount);
        wm.setArrayIndex(currentArrayIndex);
        wm.setArrayLine(currentArrayLine);
    }

    //======================================================================
    // keybindings

    protected Action delete = new BasicInput.InputAction("delete.icon", "delete.label", "Delete") {
        // Icon loaded from the classpath resource when no configured image is given.
        protected ImageIcon getDefaultImage() {
            return GUIUtilities.createImageIcon(getClass().getResourceAsStream(
                "/com/zaltefen/fc/ix/input/resources/delete.gif"));
        }

        // The delete key removes the record under the cursor.
        public void dispatch(ActionEvent e) {
            deleteCurrentRow();
        }
    };

    /**
     * Action for the insert key, built the same way as delete.
     */
    protected Action insert = new BasicInput.InputAction("insert.icon", "insert.label", "Insert") {
        protected ImageIcon getDefaultImage() {
            return GUIUtilities.createImageIcon(getClass().getResourceAsStream(
                "/com/zaltefen/fc/ix/input/resources/insert.gif"));
        }
        public void dispatch(ActionEvent e) {
            // Inserts an empty record at the current position.
            insertInCurrentRow();
        }
    };

    /**
     * Paging actions are private; they are only reached through the key bindings below.
     */
    private Action pageUp = new BasicInput.InputAction("previous.icon", "previous.label", "Page up") {
        protected ImageIcon getDefaultImage() {
            return GUIUtilities.createImageIcon(getClass().getResourceAsStream(
                "/com/zaltefen/fc/ix/input/resources/pageup.gif"));
        }
        public void dispatch(ActionEvent e) {
            // Moves one screen page toward record 0.
            pageUp();
        }
    };

    private Action pageDown = new BasicInput.InputAction("next.icon", "next.label", "Page down") {
        protected ImageIcon getDefaultImage() {
            return GUIUtilities.createImageIcon(getClass().getResourceAsStream(
                "/com/zaltefen/fc/ix/input/resources/pagedown.gif"));
        }
        public void dispatch(ActionEvent e) {
            // Moves one screen page toward the last used record.
            pageDown();
        }
    };

    protected void loadDefaultKeyboardBindings(final KeyboardMap map, List defaultKeys) {
        // Base bindings first; the array keys below are added afterwards and replace any base
        // entry for the same key.
        super.loadDefaultKeyboardBindings(map, defaultKeys);

        //add insert and delete here
        Key key = getWindowManager().getDeleteKey();
        map.put(key, new KeyPostingAction(key, delete));
        defaultKeys.add(key);
        key = getWindowManager().getInsertKey();
        map.put(key, new KeyPostingAction(key, insert));
        defaultKeys.add(key);

        // The configured previous key and the Page Up key share one action, but only the
        // configured key goes into defaultKeys; the same holds for next and Page Down.
        key = getWindowManager().getPreviousKey();
        KeyPostingAction previousAction = new KeyPostingAction(key, pageUp);
        map.put(key, previousAction);
        defaultKeys.add(key);
        map.put(KeyImpl.getKey(KeyEvent.VK_PAGE_UP), previousAction);
        key = getWindowManager().getNextKey();
        KeyPostingAction nextAction = new KeyPostingAction(key, pageDown);
        map.put(key, nextAction);
        defaultKeys.add(key);
        map.put(KeyImpl.getKey(KeyEvent.VK_PAGE_DOWN), nextAction);

        // Arrow keys move one record, validating the current field and moving focus.
        key = KeyImpl.getKey(KeyEvent.VK_UP);
        map.put(key, new KeyPostingAction(key, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                oneUp(true, true);
            }
        }));
        defaultKeys.add(key);

        key = KeyImpl.getKey(KeyEvent.VK_DOWN);
        map.put(key, new KeyPostingAction(key, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                oneDown(true, true);
            }
        }));
        defaultKeys.add(key);
    }

    //======================================================================
    // inputevent processing

    protected boolean fireInputEvent(ArrayList listeners, InputEvent ee) {
        boolean listenerFound;
        // When the base dispatch returns true, this method returns false and no array dispatch
        // happens.
        if (super.fireInputEvent(listeners, ee)) {
            return false;
        }
        // Only array events reach InputArrayListener; the return value tells whether at least one
        // listener of that type was present, and non-array events end with false below.
        if (ee instanceof InputArrayEvent) {
            InputArrayEvent e = (InputArrayEvent) ee;
            listenerFound = false;
            for (int i = 0, count = listeners.size(); i < count; i++) {
                final Object l = listeners.get(i);
                if (l instanceof InputArrayListener) {
                    listenerFound = true;
                    final InputArrayListener il = (InputArrayListener) l;

                    switch (e.getID()) {
                        case InputArrayEvent.BEFORE_ROW:
                            // BEFORE_ROW goes through a helper so that the row's modified flags
                            // are reset even when the listener throws.
                            fireBeforeRowInputEvent(il, e);
                            break;
                        case InputArrayEvent.AFTER_ROW:
                            il.afterRow(e);
                            break;
                        case InputArrayEvent.BEFORE_INSERT:
                            il.beforeInsert(e);
                            break;
                        case InputArrayEvent.AFTER_INSERT:
                            il.afterInsert(e);
                            break;
                        case InputArrayEvent.BEFORE_DELETE:
                            il.beforeDelete(e);
                            break;
                        case InputArrayEvent.AFTER_DELETE:
                            il.afterDelete(e);
                            break;
                        default:
                    }
                }
            }
            return listenerFound;
        }

        return false;
    }

    /**
     * Fire the beforeRow event, then reset the modified status of the current line.
     */
    void fireBeforeRowInputEvent(final InputArrayListener ial, final InputArrayEvent iae) {
        // Values a beforeRow listener writes into the row count as unmodified afterwards, because
        // the finally clears the flags whether or not the listener completes.
        try {
            ial.beforeRow(iae);
        }
        finally {
            resetRowModifiedStatus(currentArrayLine);
        }
    }

    /**
     * Called from the "finally" of the beforeRow to reset the modified status
     * of the fields of the given row.
     */
    void resetRowModifiedStatus(int row) {
        // The row here is a screen line, not an absolute record index.
        final Iterator it = arrayFocusController.getRowIterator(row);
        while (it.hasNext()) {
            final FormField ff = (FormField) it.next();
            ff.getAdapter().setModified(false);
        }
    }

    //======================================================================
    // Test formchange

    /**
     * Row change handling
     */
    protected boolean beforeAcceptKey() {
        // Touch state is read before the base check. When the base accepts, a touched row is
        // validated and marked inserted; an untouched last row never inserted is dropped, so a
        // count of 3 with the cursor on blank record 2 becomes 2. Accept proceeds only when
        // AFTER_ROW does not answer RESUME_NEXT_FIELD.
        final boolean isRowTouched = isRowTouched();
        if (super.beforeAcceptKey()) {
            if (isRowTouched) {
                afterInsertVerification(currentArrayIndex, true);
            }
            else if (currentArrayIndex + 1 == currentArrayCount &&
                !arrayReferenceManager.isRowInserted(currentArrayIndex)) {
                getWindowManager().setArrayCount(--currentArrayCount);
            }
            if (fireInputEvent(InputArrayEvent.AFTER_ROW) != RESUME_NEXT_FIELD) {
                return true;
            }
        }
        return false;
    }

    protected boolean acceptValidation() {
        // An untouched row is accepted without validation.
        if (isRowTouched()) {
            if (!currentRowValidation()) {
                return false;
            }
        }
        return true;
    }

    protected boolean requiredValidation(final FormFieldAdapter fa) {
        // Required-field checks apply only to a record not yet inserted; a record already inserted
        // passes without them.
        if (!arrayReferenceManager.isRowInserted(currentArrayIndex)) {
            if (!super.requiredValidation(fa)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the base validation over the current row's fields and keys; on success the row's
     * modified flags and the visited set are cleared.
     */
    protected boolean currentRowValidation() {
        if (!acceptValidation(arrayFocusController.currentRowIterator(),
            arrayFocusController.currentRowUFKIterator())) {
            return false;
        }
        resetCurrentRowStatus(false);
        return true;
    }

    protected Iterator getFieldTouchedIterator() {
        // Touch detection is limited to the fields of the current screen line.
        return arrayFocusController.getRowIterator(currentArrayLine);
    }

    /**
     * Set by beforeInsert when no focus transfer is pending, and consumed by the next focus event
     * to initialize the new row's fields.
     */
    boolean initializeCurrentRow = false;

    /**
     * Initialize the current row if requested before firing the focus event.
     */
    protected void fireFocusEvent(int eventType, FormField source) {
        // Resetting before the base fires the event means focus listeners already see the new
        // row's fields initialized.
        if (initializeCurrentRow) {
            initializeCurrentRow = false;
            resetCurrentRowStatus(true);
        }
        super.fireFocusEvent(eventType, source);
    }

    /**
     * Test if the row has been changed. Each modified values without user's
     * interaction aren't kept as modified.
     */
    boolean isRowTouched() {
        // Walks the fields and their keys side by side; a row with no fields, or with only fields
        // changed without being visited, counts as untouched.
        final Iterator it = arrayFocusController.currentRowIterator();
        final Iterator it2 = arrayFocusController.currentRowUFKIterator();
        FormField fld;
        Object ufk;
        while (it.hasNext()) {
            fld = (FormField) it.next();
            ufk = it2.next();
            if (fld.getAdapter().isModified() && visitedFields.contains(ufk)) {
                return true;
            }
        }
        return false;
    }

    protected void insertInCurrentRow() {
        // Proceeds only when field processing returns the same value it was given. The current
        // record is verified and marked inserted, AFTER_ROW fires, then an empty record is
        // inserted at the current index, which pushes the current and later records down by one.
        if (3 == afterFieldProcessing(3)) {
            try {
                afterInsertVerification(currentArrayIndex, false);
                if (fireInputEvent(InputArrayEvent.AFTER_ROW) == RESUME_NEXT_FIELD &&
                    !((ArrayFocusController)getFocusController()).isDelayFocusTransfer()) {
                    resume();
                }
                insertNewRow(currentArrayIndex, currentArrayIndex, currentArrayLine);
                refreshFields();
                focusComponent(FocusController.CURRENTLY_FOCUSED_COMPONENT, null);
            }
            catch (ResumeException e) {
                // The screen is refreshed from the data before the exception is rethrown, so the
                // fields show the records as they are.
                refreshFields();
                throw e;
            }
        }
    }

    protected void deleteCurrentRow() {
        // RESUME_NEXT_FIELD or the code thrown by cancelDelete leaves everything unchanged.
        final int tmp = fireInputEvent(InputArrayEvent.BEFORE_DELETE);
        if (tmp == RESUME_NEXT_FIELD || tmp == RESUME_FOR_CANCEL_DELETE) {
            return;
        }
        // The tracked count drops before the data rows shift up, so AFTER_DELETE listeners see the
        // reduced count.
        getWindowManager().setArrayCount(--currentArrayCount);

        arrayReferenceManager.deleteRow(currentArrayIndex);

        // Focus requests from the AFTER_DELETE and AFTER_ROW listeners are held back until both
        // have run.
        arrayFocusController.setDelayFocusTransfer(true);
        fireInputEvent(InputArrayEvent.AFTER_DELETE);
        fireInputEvent(InputArrayEvent.AFTER_ROW);

        // When a listener asked for focus, that request is replayed, RESUME_NEXT_FIELD from it is
        // absorbed, and the method ends after a refresh.
        if (arrayFocusController.hasFocusTransferPending()) {
            try {
                arrayFocusController.setDelayFocusTransfer(false);
            }
            catch (ResumeException e) {
                if (e.getCode() != RESUME_NEXT_FIELD) throw e;
            }
            refreshFields();
            return;
        }

        arrayFocusController.setDelayFocusTransfer(false);
        boolean passFocus = true;

        // The record now at the current index is either a later record that moved up, which gets
        // BEFORE_ROW, or an empty slot, which gets a new record. With count 3, deleting index 2
        // drops the count to 2, then insertNewRow at 2 fires BEFORE_ROW and BEFORE_INSERT and
        // brings it back to 3 with a blank row.
        if (arrayReferenceManager.isRowInserted(currentArrayIndex)) {
            resetCurrentRowStatus(false);
            if (fireInputEvent(InputArrayEvent.BEFORE_ROW) == RESUME_NEXT_FIELD &&
                !((ArrayFocusController)getFocusController()).isDelayFocusTransfer()) {
                passFocus = false;
            }
        }
        else {
            arrayFocusController.setDelayFocusTransfer(true);
            insertNewRow(currentArrayIndex, currentArrayIndex, currentArrayLine);
            // Focus is not moved here when the insertion left a focus request, because releasing
            // the hold replays that request.
            passFocus = !arrayFocusController.hasFocusTransferPending();
            try {
                arrayFocusController.setDelayFocusTransfer(false);
            }
            catch (ResumeException e) {
                if (e.getCode() != RESUME_NEXT_FIELD) throw e;
            }
        }

        refreshFields();

        if (passFocus) {
            focusComponent(FocusController.CURRENTLY_FOCUSED_COMPONENT, null);
        }
    }

    /**
     * Always empties the visited set. With init false the row's modified flags are cleared; with
     * init true every field is initialized again through a bag that stores nothing and restores
     * null. With no current row only the visited set is cleared.
     */
    void resetCurrentRowStatus(final boolean init) {
        Iterator it = arrayFocusController.currentRowIterator();
        visitedFields.clear();
        if (it != null) {
            if (!init) {
                while (it.hasNext()) {
                    FormField fld = (FormField) it.next();
                    fld.getAdapter().setModified(false);
                }
            }
            else {
                final Iterator it2 = arrayFocusController.currentRowUFKIterator();
                final FormFieldAdapter.Bag bag = new FormFieldAdapter.Bag() {
                    public void save(Object data) {
                    }
                    public Object restore() {
                        return null;
                    }
                };
                FormField fld;
                Object ufk;
                while (it.hasNext() && it2.hasNext()) {
                    fld = (FormField) it.next();
                    ufk = it2.next();
                    initializeField(fld, ufk, bag, false);
                }
            }
        }
    }

    /**
     * Create a new record at the given row if there is space left in the array,
     * otherwise restore the old position and report that there is no more space.
     *
     * BEFOREROW is fired when appending at the end, then BEFOREINSERT.
     */
    protected boolean insertNewRow(int row, int oldCurrentArrayIndex, int oldCurrentArrayLine) {
        // Room is judged against the capacity: with capacity 5 and 5 records used, the cursor goes
        // back to its old index and line, BEFORE_ROW fires for that row again, and the no-space
        // error is reported.
        final int currentCount = arrayReferenceManager.getCount();
        if (currentCount < arrayReferenceManager.getRows()) {
            arrayReferenceManager.insertRow(row);

            // Only the call that set the hold releases it, so nested calls from rowChanged or
            // onFirstFocusTransfer leave the outer hold in place.
            boolean doDelay = !arrayFocusController.isDelayFocusTransfer();
            if (doDelay) {
                arrayFocusController.setDelayFocusTransfer(true);
            }

            // BEFORE_ROW fires only when appending after the last record; inserting in the middle
            // fires only BEFORE_INSERT.
            if (row == currentCount) {
                fireInputEvent(InputArrayEvent.BEFORE_ROW);
            }
            boolean tmp = beforeInsert(row, oldCurrentArrayIndex, oldCurrentArrayLine);
            // A stopped input keeps the hold, so a stored focus request is not replayed.
            if (doDelay && !isStopped()) {
                try {
                    arrayFocusController.setDelayFocusTransfer(false);
                }
                catch (ResumeException e) {
                    if (e.getCode() != RESUME_NEXT_FIELD) throw e;
                }
            }
            return tmp;
        }
        else {
            resetCurrentRowStatus(false);
            getWindowManager().setArrayIndex(currentArrayIndex = oldCurrentArrayIndex);
            getWindowManager().setArrayLine(currentArrayLine = oldCurrentArrayLine);
            if (fireInputEvent(InputArrayEvent.BEFORE_ROW) == RESUME_NEXT_FIELD &&
                !((ArrayFocusController)getFocusController()).isDelayFocusTransfer()) {
                resume();
            }
            noMoreSpace();
        }
        return false;
    }

    boolean beforeInsert(int row, int oldCurrentArrayIndex, int oldCurrentArrayLine) {
        // The count rises before BEFORE_INSERT so listeners see the new record counted.
        getWindowManager().setArrayCount(++currentArrayCount);

        // On cancellation the count, index and line are restored and the data row just inserted is
        // removed, leaving the array as it was.
        if (fireInputEvent(InputArrayEvent.BEFORE_INSERT) == RESUME_FOR_CANCEL_INSERT) {
            getWindowManager().setArrayCount(--currentArrayCount);
            getWindowManager().setArrayIndex(currentArrayIndex = oldCurrentArrayIndex);
            getWindowManager().setArrayLine(currentArrayLine = oldCurrentArrayLine);
            arrayReferenceManager.deleteRow(row);
            initializeCurrentRow = false;
            return false;
        }
        // The new row's fields are initialized on the next focus event, unless a listener has
        // already asked for focus elsewhere.
        initializeCurrentRow = !((ArrayFocusController)getFocusController()).hasFocusTransferPending();
        return true;
    }

    protected void refreshFields() {
        // Handed to GUIUtilities.inDispatchThread; repaints are suspended while every field of
        // every visible row is refreshed, then one full repaint is requested.
        GUIUtilities.inDispatchThread(true, new java.lang.Runnable() {
            public void run() {
                final AbstractWindow w = getWindow();
                RepaintManager.currentManager(w.getComponent()).markCompletelyClean(w.getComponent());
                arrayFocusController.forEach(new ArrayFocusController.ForEach() {
                    public void forEach(FormField field, Object fieldUFK) {
                        refreshFieldInAWT(field, fieldUFK, FormFieldAdapter.REFRESH);
                    }
                });
                RepaintManager.currentManager(w.getComponent()).markCompletelyDirty(w.getComponent());
            }
        });
    }

    protected void refreshFieldInAWT(FormField field, Object fieldUFK, int condition) {
        // Gaining focus is what marks a field as visited for isRowTouched.
        if (condition == FormFieldAdapter.FOCUS_GAINED) {
            visitedFields.add(fieldUFK);
        }
        super.refreshFieldInAWT(field, fieldUFK, condition);
    }

    public void cancelInsert() {
        // Has an effect only while BEFORE_INSERT is firing; beforeInsert compares the event result
        // with this code.
        if (getCurrentEventCode() == InputArrayEvent.BEFORE_INSERT) {
            throw new ResumeException(RESUME_FOR_CANCEL_INSERT);
        }
    }

    public void cancelDelete() {
        // Same for BEFORE_DELETE; deleteCurrentRow returns early on this code.
        if (getCurrentEventCode() == InputArrayEvent.BEFORE_DELETE) {
            throw new ResumeException(RESUME_FOR_CANCEL_DELETE);
        }
    }

    /**
     * Resume codes 5 and 6 for the two cancellations; RESUME_LAST equals the highest of them.
     */
    protected static int RESUME_FOR_CANCEL_INSERT = 5;
    protected static int RESUME_FOR_CANCEL_DELETE = RESUME_FOR_CANCEL_INSERT + 1;
    protected static int RESUME_LAST = RESUME_FOR_CANCEL_DELETE;

    /**
     * Bit flags returned by rowChanged and combined with OR: a move onto a new record gives
     * ROW_CHANGED | ROW_INSERTED, which is 3.
     */
    protected static final int ROW_INSERTED = 1;
    protected static final int ROW_CHANGED = 1 << 1;
    protected static final int ABORT_PROCESSING = 1 << 2;

    /**
     * Without field validation no cancellation code is built, so the left row goes through insert
     * verification in rowChanged.
     */
    protected void oneUp(boolean validateField, boolean passFocus) {
        if (validateField) {
            if (3 != afterFieldProcessing(3)) {
                return;
            }
        }
        final Runnable cancellationCode = validateField ? cancelRowInsert() : null;
        // Record 0 has nothing above it: rowChanged on the same position reruns AFTER_ROW and
        // BEFORE_ROW, focus stays on the current field, and the error is reported.
        if (currentArrayIndex == 0) {
            if ((rowChanged(currentArrayIndex, currentArrayLine, cancellationCode) & ABORT_PROCESSING) != 0) {
                resume();
            }
            if (passFocus) {
                focusComponent(FocusController.CURRENTLY_FOCUSED_COMPONENT, null);
            }
            noMoreRows();
        }
        else {
            int result;
            // At the top screen line the line stays 0 and the view scrolls up by one, but only
            // when the row change went through.
            if (currentArrayLine == 0) {
                result = rowChanged(currentArrayIndex - 1, currentArrayLine, cancellationCode);
                if ((result & ROW_CHANGED) != 0) {
                    arrayReferenceManager.scroll(-1);
                    refreshFields();
                }
            }
            else {
                result = rowChanged(currentArrayIndex - 1, currentArrayLine - 1, cancellationCode);
            }
            // Focus is moved anyway after an abort only if resume returns.
            if ((result & ABORT_PROCESSING) != 0) {
                resume();
            }
            if (passFocus) {
                focusComponent(ArrayFocusController.UP_DIRECTION, null);
            }
        }
    }

    /**
     * Builds cleanup for leaving a blank trailing record: more than one record, the cursor on the
     * last one, never inserted and untouched. Run by rowChanged after AFTER_ROW and in place of
     * insert verification, it drops the count (3 to 2, say), clears the row's fields and removes
     * the data row.
     */
    Runnable cancelRowInsert() {
        // an untouched, not yet inserted last row is dropped when leaving it
        if (currentArrayCount > 1 &&
            currentArrayIndex == currentArrayCount - 1 &&
            !arrayReferenceManager.isRowInserted(currentArrayIndex) &&
            !isRowTouched()
            ) {
            return new Runnable() {
                public void run() {
                    getWindowManager().setArrayCount(--currentArrayCount);
                    Iterator it = arrayFocusController.currentRowIterator();
                    while (it.hasNext()) {
                        ((FormField)it.next()).getAdapter().clear();
                    }
                    arrayReferenceManager.deleteRow(currentArrayIndex);
                }
            };
        }
        return null;
    }

    /**
     * The bound is the array capacity, not the used count, so moving below the last used record
     * creates a new one through rowChanged.
     */
    protected void oneDown(boolean validateField, boolean passFocus) {
        if (validateField) {
            if (3 != afterFieldProcessing(3)) {
                return;
            }
        }
        if (currentArrayIndex == arrayReferenceManager.getRows() - 1) {
            if ((rowChanged(currentArrayIndex, currentArrayLine) & ABORT_PROCESSING) != 0) {
                resume();
            }
            if (passFocus) {
                focusComponent(FocusController.CURRENTLY_FOCUSED_COMPONENT, null);
            }
            noMoreRows();
        }
        else {
            int result;
            // At the bottom screen line the line stays put and the view scrolls down by one when
            // the row change went through.
            if (currentArrayLine == arrayFocusController.getRows() - 1) {
                result = rowChanged(currentArrayIndex + 1, currentArrayLine);
                if ((result & ROW_CHANGED) != 0) {
                    arrayReferenceManager.scroll(1);
                    refreshFields();
                }
            }
            else {
                result = rowChanged(currentArrayIndex + 1, currentArrayLine + 1);
            }
            if ((result & ABORT_PROCESSING) != 0) {
                resume();
            }
            if (passFocus) {
                // A freshly inserted record starts at its first column; an existing one keeps the
                // down search.
                if ((result & ROW_INSERTED) != 0) {
                    // down to the first column
                    focusComponent(ArrayFocusController.DOWN_DIRECTION_1ST_COL, null);
                }
                else {
                    // down and ignore eventual first column ufk
                    focusComponent(ArrayFocusController.DOWN_DIRECTION, null);
                }
            }
        }
    }

    protected void pageUp() {
        // AFTER_ROW fires here and again inside rowChanged.
        if (3 != afterFieldProcessing(3)) {
            return;
        }
        Runnable cancellationCode = cancelRowInsert();
        if (fireInputEvent(InputArrayEvent.AFTER_ROW) == RESUME_NEXT_FIELD &&
            !((ArrayFocusController)getFocusController()).isDelayFocusTransfer()) {
            resume();
        }
        int currentScroll = currentArrayIndex - currentArrayLine;
        if (currentScroll > 0) {
            int rowsToScroll = Math.min(currentScroll, arrayFocusController.getRows());
            int result;
            int focusDirection;
            if (currentScroll > currentArrayLine) {
                result = rowChanged(currentArrayIndex - rowsToScroll, currentArrayLine, cancellationCode);
                focusDirection = FocusController.CURRENTLY_FOCUSED_COMPONENT;
            }
            else {
                result = rowChanged(0, 0, cancellationCode);
                focusDirection = ArrayFocusController.FIRST_ROW;
            }
            if ((result & ROW_CHANGED) != 0) {
                arrayReferenceManager.scroll(-rowsToScroll);
                refreshFields();
            }
            if ((result & ABORT_PROCESSING) != 0) {
                resume();
            }
            // Leaves the row reached with clean modified flags before focus moves.
            resetCurrentRowStatus(false);
            focusComponent(focusDirection, null);
        }
        else {
            // Already at the top of the array: the row events rerun in place and the no-more-rows
            // error is reported.
            if ((rowChanged(currentArrayIndex, currentArrayLine, cancellationCode) & ABORT_PROCESSING) != 0) {
                resume();
            }
            resetCurrentRowStatus(false);
            focusComponent(FocusController.CURRENTLY_FOCUSED_COMPONENT, null);
            noMoreRows();
        }
    }

    protected void pageDown() {
        if (3 != afterFieldProcessing(3)) {
            return;
        }
        if (fireInputEvent(InputArrayEvent.AFTER_ROW) == RESUME_NEXT_FIELD &&
            !((ArrayFocusController)getFocusController()).isDelayFocusTransfer()) {
            resume();
        }
        int pendingScroll = currentArrayCount - currentArrayIndex -
            (arrayFocusController.getRows() - currentArrayLine);
        resetCurrentRowStatus(false);
        if (pendingScroll > 0) {
            final int rowsToScroll = arrayFocusController.getRows();
            final int result;
            final int focusDirection;
            if (pendingScroll > currentArrayLine) {
                result = rowChanged(currentArrayIndex + rowsToScroll, currentArrayLine);
                focusDirection = FocusController.CURRENTLY_FOCUSED_COMPONENT;
            }
            else {
                // The target is the last record counted by the reference manager, placed on the
                // screen line that a full-page scroll leaves it on.
                result = rowChanged(arrayReferenceManager.getCount() - 1, pendingScroll - 1);
                focusDirection = currentArrayLine == 0 ? ArrayFocusController.FIRST_ROW :
                    ArrayFocusController.LAST_ROW;
            }
            if ((result & ROW_CHANGED) != 0) {
                // The reference manager's scroll rejects an offset beyond its range and leaves the
                // view unchanged.
                arrayReferenceManager.scroll(rowsToScroll);
                refreshFields();
            }
            if ((result & ABORT_PROCESSING) != 0) {
                resume();
            }
            resetCurrentRowStatus(false);
            focusComponent(focusDirection, null);
        }
        else {
            if ((rowChanged(currentArrayIndex, currentArrayLine) & ABORT_PROCESSING) != 0) {
                resume();
            }
            resetCurrentRowStatus(false);
            focusComponent(FocusController.CURRENTLY_FOCUSED_COMPONENT, null);
            noMoreRows();
        }
    }

    void noMoreRows() {
        // Reports through the window manager the text the error handler gives for this code;
        // called when a move can go no further.
        getWindowManager().error(getErrorHandler().getErrorText(-200018));
    }

    void noMoreSpace() {
        // Same reporting, used when the array has no free slot for a new record.
        getWindowManager().error(getErrorHandler().getErrorText(-200019));
    }

    /**
     * Acts only on a record inside the count that is not yet inserted. On accept, validation runs
     * only if the row was touched; otherwise the row is always validated. Success marks the record
     * inserted and fires AFTER_INSERT.
     */
    protected void afterInsertVerification(int row, boolean onAccept) {
        if (row < arrayReferenceManager.getCount() &&
           !arrayReferenceManager.isRowInserted(row)) {
            if ((!onAccept && currentRowValidation()) ||
                (onAccept && acceptValidation())) {

                arrayReferenceManager.setRowInserted(row);
                if (fireInputEvent(InputArrayEvent.AFTER_INSERT) == RESUME_NEXT_FIELD &&
                    !((ArrayFocusController)getFocusController()).isDelayFocusTransfer()) {
                    resume();
                }
            } else {
                // Before resume the hold is released, which replays any stored focus request.
                if (((ArrayFocusController)getFocusController()).isDelayFocusTransfer()) {
                    ((ArrayFocusController)getFocusController()).setDelayFocusTransfer(false);
                }
                resume();
            }
        }
    }

    /**
     * Returns ABORT_PROCESSING without moving when a listener asked for focus during AFTER_ROW.
     * Otherwise the index and line move to the target, which then gets a new record if not yet
     * inserted, or BEFORE_ROW. ROW_CHANGED is always set after the move and ABORT_PROCESSING is
     * added if a focus request arrived meanwhile.
     */
    protected int rowChanged(final int newArrayIndex, final int newRow,
        final Runnable insertCancellationCode) {
        boolean doDelay = !arrayFocusController.isDelayFocusTransfer();
        if (doDelay) {
            arrayFocusController.setDelayFocusTransfer(true);
        }
        if (insertCancellationCode == null) {
            afterInsertVerification(currentArrayIndex, false);
        }
        fireInputEvent(InputArrayEvent.AFTER_ROW);
        if (doDelay && arrayFocusController.hasFocusTransferPending()) {
            try {
                arrayFocusController.setDelayFocusTransfer(false);
            }
            catch (ResumeException e) {
                if (e.getCode() != RESUME_NEXT_FIELD) throw e;
            }
            return ABORT_PROCESSING;
        }
        int result = ROW_CHANGED;
        // The cleanup runs before the index changes, so it removes the record being left rather
        // than the target.
        if (insertCancellationCode != null) {
            insertCancellationCode.run();
        }
        try {
            // The old position goes to insertNewRow so that a full array can return the cursor
            // there.
            final int oldCurrentArrayIndex = currentArrayIndex;
            final int oldCurrentArrayLine = currentArrayLine;
            getWindowManager().setArrayIndex(currentArrayIndex = newArrayIndex);
            getWindowManager().setArrayLine(currentArrayLine = newRow);
            if (!arrayReferenceManager.isRowInserted(newArrayIndex)) {
                if (insertNewRow(newArrayIndex, oldCurrentArrayIndex, oldCurrentArrayLine)) {
                    refreshFields();
                    result |= ROW_INSERTED;
                }
            }
            else {
                fireInputEvent(InputArrayEvent.BEFORE_ROW);
            }
        }
        finally {
            // The finally releases the hold even if an event throws, absorbing RESUME_NEXT_FIELD
            // from the replayed request.
            if (doDelay) {
                final boolean focusTransferPending = arrayFocusController.hasFocusTransferPending();
                try {
                    arrayFocusController.setDelayFocusTransfer(false);
                }
                catch (ResumeException e) {
                    if (e.getCode() != RESUME_NEXT_FIELD) throw e;
                }
                if (focusTransferPending) {
                    result |= ABORT_PROCESSING;
                }
            }
        }
        return result;
    }

    /**
     * Without cleanup code the row being left always goes through insert verification.
     */
    protected int rowChanged(int newArrayIndex, int newRow) {
        return rowChanged(newArrayIndex, newRow, null);
    }

    //======================================================================
    // focus array handler

    /**
     * Override DefaultFocusController to provide a new focus structure handler for arrays
     */
    protected FocusController createFocusController() {
        // Keeps a typed handle on the controller while handing it to the base class.
        return arrayFocusController = createInputArrayFocusController();
    }

    protected ArrayFocusController createInputArrayFocusController() {
        // Factory hook; a subclass can return its own controller.
        return new DefaultArrayFocusController();
    }

    /**
     * Add new focus structure methods to handle the same row or whole array.
     */
    protected interface ArrayFocusController extends FocusController {
        /**
         * Extra direction codes; DIRECTION_LAST equals the highest, 10.
         */
        int UP_DIRECTION = 5;
        int DOWN_DIRECTION = 6;
        int FIRST_COLUMN_IN_ROW = 7;
        int FIRST_ROW = 8;
        int LAST_ROW = 9;
        int DOWN_DIRECTION_1ST_COL = 10;
        int DIRECTION_LAST = DOWN_DIRECTION_1ST_COL;

        Iterator/*<FormField>*/ currentRowIterator();

        Iterator/*<Object>*/ currentRowUFKIterator();

        Iterator/*<FormField>*/ getRowIterator(int row);

        int getRows();

        int getColumns();

        void setDelayFocusTransfer(boolean delay);

        boolean isDelayFocusTransfer();

        boolean hasFocusTransferPending();
    }

    /**
     * Implement the Array focus search algorithm: automatic
     * scrolling when moving the focus.
     */
    protected class DefaultArrayFocusController extends InputFocusController implements ArrayFocusController {
        /**
         * While true, focus requests are stored in focusTransferData instead of being carried out;
         * the array holds field, key and a copy of the focus data, and a newer request replaces an
         * older one.
         */
        boolean delayFocusTransfer;
        Object[] focusTransferData;

        protected DefaultArrayFocusController() {
        }

        /**
         * Releasing the hold replays the stored request; the slot is emptied before the replay, so
         * a nested release doesn't run it a second time. Setting the hold never drops a stored
         * request.
         */
        public void setDelayFocusTransfer(boolean delay) {
            this.delayFocusTransfer = delay;
            if (!delay && focusTransferData != null) {
                final FormField f = (FormField) focusTransferData[0];
                final Object ufk = focusTransferData[1];
                final FocusData fd = (FocusData) focusTransferData[2];
                focusTransferData = null;
                focusComponent(f, ufk, fd);
            }
        }

        public boolean hasFocusTransferPending() {
            if (focusTransferData != null) {
                return true;
            }
            return false;
        }

        public boolean isDelayFocusTransfer() {
            return delayFocusTransfer;
        }

        /**
         * Iterates the single screen row [row, row + 1); a negative row gives null.
         */
        public Iterator/*<FormField>*/ getRowIterator(final int rowToIterate) {
            if (rowToIterate < 0) {
                return null;
            }
            return new DefaultFocusControllerIterator(rowToIterate,
                rowToIterate + 1) {
                public Object nextImpl(int col, int row) {
                    return DefaultArrayFocusController.this.getField(col, row);
                }
            };
        }

        public Iterator/*<FormField>*/ currentRowIterator() {
            final int currentRow = getCurrentRow();
            // A current row of -1 means no row has focus, and null is returned.
            if (currentRow == -1) {
                return null;
            }
            return new DefaultFocusControllerIterator(currentRow, currentRow + 1) {
                public Object nextImpl(int col, int row) {
                    return DefaultArrayFocusController.this.getField(col, row);
                }
            };
        }

        public Iterator/*<Object>*/ currentRowUFKIterator() {
            final int currentRow = getCurrentRow();
            if (currentRow == -1) {
                return null;
            }
            return new DefaultFocusControllerIterator(currentRow, currentRow + 1) {
                public Object nextImpl(int col, int row) {
                    return DefaultArrayFocusController.this.getFieldUFK(col, row);
                }
            };
        }

        public int maxRows() {
            // The base row limit is lifted; rows are bounded by the clamp in getNextField instead.
            return Integer.MAX_VALUE;
        }

        public int getRows() {
            return rows;
        }

        public int getColumns() {
            return columns;
        }

        protected boolean doWrap(int maxCol, int maxRow, FocusData focusData) {
            switch (focusData.getDirection()) {
                // Moving forward past the row grid goes down one record without validation or
                // focus, then restarts at column 0 of the line now current.
                case FORWARD_DIRECTION:
                    // next row first column
                    oneDown(false, false);
                    focusData.row = currentArrayLine;
                    focusData.col = 0;
                    return true;
                case BACKWARD_DIRECTION:
                    // previous row first column
                    oneUp(false, false);
                    focusData.row = currentArrayLine;
                    focusData.col = 0;
                    focusData.setDirection(FIRST_COLUMN_IN_ROW);
                    return true;

                // Directions from user code wrap within the current line without changing record.
                case FORWARD_DIRECTION_USER_CODE:
                    focusData.row = currentArrayLine;
                    focusData.col = 0;
                    return true;
                case BACKWARD_DIRECTION_USER_CODE:
                    focusData.row = currentArrayLine;
                    focusData.col = maxCol;
                    return true;
                default:
                    //nothing to do here
            }
            return false;
        }

        protected boolean isFocusable(final int direction, final FormField field,
            final Object fieldUFK) {
            // A field with no reference is skipped; retrieve below gives null for rows at or past
            // the count after scrolling.
            return (arrayReferenceManager.getReference(fieldUFK) != null &&
                super.isFocusable(direction, field, fieldUFK));
        }

        // focus data row number is always relative to the array line
        protected void focusComponent(FormField field, Object fieldUFK,
            FocusData focusData) {
            if (delayFocusTransfer) {
                // The focus data is cloned, so changes the caller makes to it later don't alter
                // the stored request.
                focusTransferData = new Object[] { field, fieldUFK, focusData.clone() };
            }
            else {
                // A direct move onto another screen row is turned into a row change: index 7 on
                // screen row 2 moving to row 4 becomes record 9.
                if (focusData.getDirection() == NO_DIRECTION) {
                    int currentRow = getCurrentRow();
                    if (currentRow != -1 && currentRow != focusData.row) {
                        if ((rowChanged(currentArrayIndex - currentRow + focusData.row,
                            focusData.row) & ABORT_PROCESSING) != 0) {
                            resume();
                        }
                    }
                }
                super.focusComponent(field, fieldUFK, focusData);
            }
        }

        protected boolean getNextField(int maxCol, int maxRow, FocusData focusData) {
            // Clamps the search so it does not reach unused rows; with no scroll and the focus
            // data on the current row, the bound is count - 1, so a count of 3 gives 2.
            maxRow = Math.min(currentArrayCount - getCurrentRow() - 1 +
                focusData.row, maxRow);
            if (!super.getNextField(maxCol, maxRow, focusData)) {
                switch (focusData.getDirection()) {
                    case UP_DIRECTION:
                        // Moving up from screen row 0 or down from the bound reports failure, and
                        // the callers then scroll instead.
                        if (focusData.row == 0) {
                            return false;
                        }
                        focusData.row--;
                        break;
                    case DOWN_DIRECTION:
                        if (focusData.row == maxRow) {
                            return false;
                        }
                        focusData.row++;
                        break;
                    case FIRST_COLUMN_IN_ROW:
                        focusData.setDirection(FORWARD_DIRECTION);
                        // Already on column 0, the direction turns to forward and the search
                        // repeats from there.
                        if (focusData.col == 0) {
                            return getNextField(maxCol, maxRow, focusData);
                        }
                        focusData.col = 0;
                        break;
                    case FIRST_ROW:
                        focusData.row = 0;
                        break;
                    // Starts at the bottom row and searches upward from it.
                    case LAST_ROW:
                        focusData.row = maxRow;
                        focusData.setDirection(UP_DIRECTION);
                        break;
                    case DOWN_DIRECTION_1ST_COL:
                        if (focusData.row == maxRow) {
                            return false;
                        }
                        focusData.row++;
                        focusData.col = 0;
                        focusData.setDirection(FORWARD_DIRECTION);
                        break;
                    default:
                        return false;
                }
            }
            else {
                //check current array pointing.
                //if the array scroll, recalculate the array pointing line

                if (focusData.row != currentArrayLine) {
                    // scrolling into the array ?
                    int currDiff = currentArrayIndex - currentArrayLine;
                    // The base moved onto another screen line; index - line is the record at the
                    // top of the view, so the new record is that plus the line.
                    if ((rowChanged(focusData.row + currDiff, focusData.row) &
                        ABORT_PROCESSING) != 0) {
                        resume();
                    }
                    switch (focusData.getDirection()) {
                        case BACKWARD_DIRECTION:
                        case BACKWARD_DIRECTION_USER_CODE:
                            // Entering a new row backward continues from its first column.
                            focusData.setDirection(FIRST_COLUMN_IN_ROW);
                            break;
                        default:
                    }
                }
            }
            return true;
        }

        int getDefaultRow() {
            // The default focus row is the current screen line.
            return currentArrayLine;
        }
    }

    //======================================================================

    /**
     * Implement the ArrayReferenceManager.
     *
     */
    protected class DefaultArrayReferenceManager extends DefaultReferenceManager implements ArrayReferenceManager {
        /**
         * Offset added to the screen row in retrieve, limited to 0..maxScroll, and maxScroll is
         * capacity - 1.
         */
        private int scroll = 0;
        private int maxScroll = 0;
        /**
         * Inserted flags, one per record slot.
         */
        private boolean[] rowsStatus;
        /**
         * Java array accessed through java.lang.reflect.Array, so any component type works.
         */
        private Object dataArray;
        private int count;

        protected void init(Object dataArray) {
            this.dataArray = dataArray;
            rowsStatus = new boolean[getRows()];
            // Without defaults the leading records up to the capacity count as inserted: capacity
            // 10 and a window manager count of 4 mark records 0 to 3 and set the count to 4.
            if (isWithoutDefaults()) {
                //update count
                count = Math.min(getWindowManager().getArrayCount(),
                    getRows());
                for (int i = 0, len = count; i < len; i++) {
                    rowsStatus[i] = true;
                }
            }
            else {
                count = 0;
            }
            maxScroll = getRows() - 1;
        }

        public void setReferences(Object ... refs) {
            super.setReferences(refs);
            // The first reference is taken as the data array.
            init(refs[0]);
        }

        public void setRowInserted(int row) {
            rowsStatus[row] = true;
        }

        public boolean isRowInserted(int row) {
            // Rows beyond the flag array report false rather than failing.
            if (row < rowsStatus.length) {
                if (rowsStatus[row]) {
                    return true;
                }
            }
            return false;
        }

        public boolean scroll(final int rows) {
            int newValue = scroll + rows;
            // An offset outside 0..maxScroll is rejected, returning false and leaving the offset
            // unchanged.
            if (newValue >= 0 && newValue <= maxScroll) {
                scroll = newValue;
                return true;
            }
            return false;
        }

        public void insertRow(int row) {
            // Needs count below capacity, which insertNewRow checks. With count 3, inserting at 1
            // moves slots 1 and 2 to 2 and 3, and the object from slot 3 is reused at slot 1 and
            // cleared.
            scrollData(row, row + 1, count - row, count, row);
            count++;
        }

        public void deleteRow(int row) {
            // With count 3, deleting row 0 drops the count to 2 and moves slots 1 and 2 up to 0
            // and 1; the object from slot 0 goes to slot 2 and is cleared.
            count--;
            scrollData(row + 1, row, count - row, row, count);
        }

        /**
         * Scroll data of the internal array.
         * scrollFrom => scrollTo will move data from the current index to the
         * destination index.
         * Insert is scrollFrom=row, scrollTo=row+1
         * Delete is scrollFrom=row+1, scrollTo=row
         *
         * The dataArray is shared between the client and the ReferenceManager
         * because the client create the array.
         */
        protected void scrollData(final int scrollFrom, final int scrollTo,
            final int rowsToScroll, final int reusableRow, final int gapRow) {
            // A zero length (an insert or delete at the end) only clears the gap row.
            if (rowsToScroll != 0) {
                System.arraycopy(rowsStatus, scrollFrom, rowsStatus, scrollTo, rowsToScroll);
                // After arraycopy the gap slot duplicates its neighbour, so the displaced element
                // and reference row are put there instead; each object thus stays in the array
                // exactly once.
                final Object dataRow = Array.get(dataArray, reusableRow);
                System.arraycopy(dataArray, scrollFrom, dataArray, scrollTo, rowsToScroll);
                Array.set(dataArray, gapRow, dataRow);
                final Reference[] refRow = references[reusableRow];
                System.arraycopy(references, scrollFrom, references, scrollTo, rowsToScroll);
                references[gapRow] = refRow;
            }
            // The gap row's references are all set null and its inserted flag cleared, so it reads
            // as an empty record.
            for (int i = 0, len = references[gapRow].length; i < len; i++) {
                references[gapRow][i].setNull();
            }
            rowsStatus[gapRow] = false;
        }

        public int getRows() {
            // Same as the base; the array capacity.
            return super.getRows();
        }

        public int getCount() {
            // Records in use, as changed by insertRow and deleteRow.
            return count;
        }

        /** Return the scrolled version of the references */
        protected Reference retrieve(int row, int col) {
            // Screen row 2 with offset 4 reads record 6; any row at or past the count gives null.
            row += scroll;
            if (row < count) {
                return super.retrieve(row, col);
            }
            return null;
        }
    }

    /**
     * Returns the current array line.
     */
    protected int getFormFieldIndex(FormFieldList en) {
        // The current screen line, not the record index, locates the field list.
        return currentArrayLine;
    }
}
