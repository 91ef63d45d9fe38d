package com.zaltefen.fc.ix.swing.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;

/**
 * A container that keeps its fields pending and adds them to its parent
 * once it is attached to one.
 */
public class VirtualFieldGroup extends Container implements FormFieldList {

    /** A list of added components, constraints, and indexes. */
    ArrayList fields = new ArrayList();

    /**
     * Creates a new virtual field group container for pending (not yet visible)
     * fields.
     */
    public VirtualFieldGroup() {
        super();
        addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                // The listener reacts only when this group's own parent changes, not when an
                // ancestor changes.
                if (e.getChanged() == VirtualFieldGroup.this && (e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
                    Container parent = e.getChangedParent();
                    // On detach, the changed parent is the one being left, and the pending fields
                    // are removed from it.
                    if (getParent() == null) { // remove fields from parent
                        int count = fields.size();
                        for (int i = 0; i < count; i += 3) {
                            parent.remove((Component) fields.get(i));
                        }
                    } else { // add fields to parent
                        int count = fields.size();
                        // On attach, each field is added to the new parent with its recorded
                        // constraints and index.
                        for (int i = 0; i < count; i += 3) {
                            parent.add((Component) fields.get(i),
                                fields.get(i + 1), // constraints
                               ((Integer) fields.get(i + 2)).intValue() // index
                            );
                        }
                    }
                }
            }
        });
    }

    /** {@inheritDoc} */
    protected void addImpl(Component comp, Object constraints, int index) {
        // The component is never added to this container itself. It is stored as a triple
        // (component, constraints, Integer index) at list positions 3k, 3k+1 and 3k+2.
        fields.add(comp);
        fields.add(constraints);
        fields.add(new Integer(index));
        Container parent;
        if ((parent = getParent()) != null) {
            parent.add(comp, constraints, index);
        }
    }

    /** {@inheritDoc} */
    public void remove(int index) {
        // The field index is scaled to its triple. Each removal shifts the following entries down,
        // so the same position is removed three times. For example, index 2 clears positions 6, 7
        // and 8.
        Component comp = (Component) fields.remove(index *= 3);
        fields.remove(index);
        fields.remove(index);
        Container parent;
        if ((parent = getParent()) != null) {
            parent.remove(comp);
        }
    }

    /**{@inheritDoc}*/
    public void remove(Component comp) {
        Component c;
        int size = fields.size();
        for (int i = 0; i < size; i += 3) {
            if (comp == (c = (Component) fields.get(i))) {
                remove(i / 3);
                // The list shrank by one triple, so the position is rechecked and every occurrence
                // of comp is removed.
                i -= 3;
                size -= 3;
            }
        }
    }

    /** {@inheritDoc} */
    public void removeAll() {
        // The count is taken once because each remove(0) shortens the list.
        int size = fields.size() / 3;
        for (int i = 0; i < size; i++) {
            remove(0);
        }
    }

    /**
     * {@inheritDoc} Returns a component at index {@code x}.
     * @return Component at index {@code x}.
     */
    public Component get(int x) {
        // Here x is a field index, not a list position.
        return (Component) fields.get(x * 3);
    }

    /**
     * {@inheritDoc}Returns the number of added fields.
     * @return The number of fields added.
     */
    public int getFieldCount() {
        return fields.size() / 3;
    }

    /**
     * {@inheritDoc}Scrolls a set of fields, either up or down.
     * @param lines The number of lines (fields) to scroll.
     * @param up {@code true} scrolls up.
     */
    public void scroll(int lines, boolean up) {
        FieldGroup.scroll(this, lines, up);
    }

}
