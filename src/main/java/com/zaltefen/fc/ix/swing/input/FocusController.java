package com.zaltefen.fc.ix.swing.input;

import com.zaltefen.fc.ix.swing.ui.FormField;

import java.awt.Component;
import java.util.Iterator;

/**
 * A <tt>FocusController</tt> manages focus among a window's set of
 * components.
 */
public interface FocusController
{
    /**
     * Relation bits are distinct powers of two, so getRelation() can OR several into one mask. The
     * direction codes reuse the same low values (0x1, 0x2, 0x4), so a code's meaning depends on
     * which method receives it.
     */
    int    SAME_ROW_FIELDS = 0x1;
    int    SAME_COLUMN_FIELDS = 0x2;
    int    PREVIOUS_ROW_FIELD = 0x4;
    int    NEXT_ROW_FIELD = 0x8;
    int    PREVIOUS_COLUMN_FIELD = 0x10;
    int    NEXT_COLUMN_FIELD = 0x20;

    /**
     * These continue the relation bits up to 0x200. USER_CODE_FLAG (0x8000) and
     * NO_FOCUS_EVENT_FLAG (0x4000) lie above them and can be ORed onto any code. Example:
     * FORWARD_DIRECTION_USER_CODE is 0x1 | 0x8000 = 0x8001. Direction codes are plain values, not
     * bits: NO_DIRECTION (3) equals FORWARD | BACKWARD, and CURRENTLY_FOCUSED_COMPONENT has the
     * same value as DIRECTION_LAST.
     */
    int    HIGHER_ROW_FIELD = 0x40;
    int    HIGHER_COLUMN_FIELD = 0x80;
    int    LOWER_ROW_FIELD = 0x100;
    int    LOWER_COLUMN_FIELD = 0x200;

    // The following flags are used by method focusComponent, getRelation.

    /**
     * Flag marking codes issued by user code.
     */
    int    USER_CODE_FLAG = 0x8000;

    /***
     * Flag used to inhibit <tt>FocusEvent</tt> generation.
     */
    int    NO_FOCUS_EVENT_FLAG = 0x4000;

    /**
     * This constant is used to indicate <tt>forward</tt> direction.
     */
    int FORWARD_DIRECTION = 0x1;

    /**
     * This constant is used to indicate <tt>backward</tt> direction. This direction is opposite to
     * <tt>forward</tt> direction.
     */
    int BACKWARD_DIRECTION = 0x2;

    /**
     * This constant is used to indicate lack of a given direction.
     */
    int NO_DIRECTION = 0x3;

    /**
     * Refers to the currently focused component.
     */
    int CURRENTLY_FOCUSED_COMPONENT = 0x4;

    /**
     * Value used to indicate last direction value.
     */

    int DIRECTION_LAST = 0x4;

    /**
     * <tt>FORWARD_DIRECTION</tt> with <tt>USER_CODE_FLAG</tt> flag set.
     */

    int    FORWARD_DIRECTION_USER_CODE = FORWARD_DIRECTION | USER_CODE_FLAG;

    /**
     * <tt>BACKWARD_DIRECTION</tt> with <tt>USER_CODE_FLAG</tt> flag set.
     */

    int    BACKWARD_DIRECTION_USER_CODE = BACKWARD_DIRECTION | USER_CODE_FLAG;

    /**
     * <tt>NO_DIRECTION</tt> with <tt>USER_CODE_FLAG</tt> flag set.
     */

    int    NO_DIRECTION_USER_CODE = NO_DIRECTION | USER_CODE_FLAG;


    /**
     * Sets the fields to navigate and focus.
     *
     * @param fields Fields to navigate and focus.
     *
     */
    void setFields(Component[] fields);

    /**
     * Returns currently focused <code>FormField</code> component.
     *
     * @return currently focused window component or null if none is focused.
     */
    FormField getFocusedField();

    /**
     * Returns the UFK of the currently focused field.
     *
     * @return UFK of the currently focused field or null if none is focused.
     */
    Object getFocusedFieldUFK();

    /**
     * Return focus data of the focused field.
     *
     * @return focus data.
     */
    Object getFocusedData();

    /**
     * Returns focus data for the component relative to another component.
     *
     * @param fromComponent Component to compare to.
     * @param toComponent Component to get.
     */
    Object findComponent(Component fromComponent, Component toComponent);

    /**
     * Moves focus according to the given direction code.
     *
     * @param focusMap Direction or relation code.
     *
     * @return Returns <code>true</code> if a valid focus navigation was performed.
     */
    boolean focusComponent(int focusMap);

    /**
     * Moves focus according to the given direction or relation code, starting
     * from the given focus data.
     *
     * @param focusMap Direction or relation code, built from the constants of
     *          this interface.
     * @param focusData Focus data from which navigation starts.
     *
     * @return Returns <code>true</code> if a valid focus navigation was performed.
     *
     * @see #findComponent
     */
    boolean focusComponent(int focusMap, Object focusData);

    /***
     * Returns a bit mask describing the relation between two fields, built from
     * the relation constants of this interface.
     *
     * @param firstFlev First field.
     * @param secondFlev Second field.
     *
     * @return Bit mask with the relations found.
     */
    int getRelation(Object firstFlev, Object secondFlev);

    /**
     * Returns <code>true</code> if <code>component</code> is currently held by
     * this focus controller.
     *
     * @param component Component to lookup.
     *
     * @return Returns <code>true</code> if <code>component</code> is currently held by
     *          this focus controller, otherwise <code>false</code>.
     */
    boolean contains(java.awt.Component component);

    /**
     * Gets the field associated with <code>UFK</code>.
     *
     * @param UFK Key object identifying the field.
     */
    FormField getField(Object UFK);

    /**
     * Gets the field UFK associated with <code>UFK</code>.
     *
     * @param UFK Key object identifying the field.
     *
     * @return Returns UFK found if any, or <tt>null</tt> otherwise.
     */
    Object getFieldUFK(Object UFK);

    /**
     * Returns <code>FormField</code> associated with <code>fieldName</code>.
     *
     * @param fieldName Field name to lookup for.
     *
     * @return A <code>FormField</code> component that matches specified
     *          parameters.
     */
    FormField getField(String fieldName);

    /**
     * Returns <code>FormField</code> associated with <code>fieldName</code>
     * and <code>subName</code> (if is applicable).
     *
     * @param fieldName Field name to lookup for.
     * @param subName Name to be used to lookup for a potential sub-array element.
     *
     * @return A <code>FormField</code> component that matches specified
     *          parameters.
     */
    FormField getField(String fieldName, String subName);

    /**
     * Returns all <code>FormField</code>s associated with <code>fieldName</code>.
     *
     * @param fieldName Field name to lookup for.
     *
     * @return All <code>FormField</code> components that match specified parameters.
     */
    FormField[] getFields(String fieldName);

    /**
     * Returns all <code>FormField</code>s associated with <code>fieldName</code>
     * and <code>subName</code> (if is applicable).
     *
     * @param fieldName Field name to lookup for.
     * @param subName Name to be used to lookup for a potential sub-array element.
     *
     * @return All <code>FormField</code> components that match specified parameters.
     */
    FormField[] getFields(String fieldName, String subName);

    /**
     * Changes <code>enabled</code> property of all components managed by
     * this focus controller.
     */
    void setEnabled(boolean isEnabled);

    /**
     * Iterates the fields held by this controller.
     */
    Iterator iterator();

    /**
     * Iterates the UFKs of the held fields.
     */
    Iterator ufkIterator();

    /**
     * Callback called for each component.
     */
    interface ForEach
    {
        /**
         * Receives each field together with its UFK.
         */
        void forEach(FormField field, Object UFK);
    }

    /**
     * Executes specified <code>foreach</code> callback for each field.
     *
     * @param foreach <code>foreach</code> callback.
     */
    void forEach(ForEach foreach);
}
