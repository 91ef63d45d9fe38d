package com.zaltefen.fc.ix.swing.ui;

import java.awt.Component;

/**
 * <p/>
 * A field name which includes an reference to the record to which it belongs.
 */
abstract class FullyNamedField extends NamedField {
    /**
     * The name of the record.
     */
    String record;

    /**
     * Create a new <code>FullyNamedField</code> with record and field names.
     *
     * @param record name of the record.
     * @param field  name of the field.
     */
    FullyNamedField(String record, String field) {
        super(field);
        this.record = record;
    }

    /**
     * Determines if the named field is the specified Component.
     *
     * @param c the component.
     * @return <code>true</code> if the named field is the component,
     *         otherwise <code>false</code>.
     */
    public boolean isReferent(Component c) {
        // Matches only when the NamedField check passes and the component's adapter belongs to
        // this record; the adapter lookup runs only after the name check succeeds.
        if (super.isReferent(c)
                && FormFieldAdapter.getFormField(c).getAdapter().belongsTo(record))
            return true;
        return false;
    }
}
