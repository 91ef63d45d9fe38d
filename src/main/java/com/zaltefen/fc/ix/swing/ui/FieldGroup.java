/*
 * Stacks form fields vertically and repeats one field a chosen number of times as lines. The first
 * FormField added becomes the template and gives the panel its border, font and background;
 * setFieldCount rebuilds the lines from it, cloning it for each extra line. The static scroll
 * shifts values between the lines of any FormFieldList.
 */
package com.zaltefen.fc.ix.swing.ui;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FieldGroup extends JPanel implements FormFieldList {
    /**
     * Lines in display order, template first; empty while the count is zero.
     */
    ArrayList fields;
    private int fieldCount;
    private FormField firstField;

    public FieldGroup(){
        super(null);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        fields = new ArrayList(5);
    }

    /**
     * Only the first FormField is a template; its component's border moves to the panel. addImpl
     * is used so this override is not re-entered.
     */
    public Component add(Component component){
        //Assume this will be called first for the first field
        if ((firstField == null) && (component instanceof FormField)){
            FormField field = (FormField) component;
            firstField = field;
            Component c = field.getComponent();
            if (c instanceof JComponent) {
                JComponent comp = (JComponent) c;
                setBorder(comp.getBorder());
                comp.setBorder(null);
            }
            setFont(c.getFont());
            setBackground(c.getBackground());
            if (fieldCount > 0) {
                replicateFields(field);
            } else {
                super.addImpl(c, null, -1);
            }
            return component;
        }
        return super.add(component);
    }

    void replicateFields(FormField f){
            fields.add(f);
            super.addImpl(f.getComponent(), null, -1);
            for (int i = 1; i < fieldCount; ++i){
                FormField clone = (FormField) f.clone();
                fields.add(clone);
                super.addImpl(clone.getComponent(), null, -1);
            }
    }

    /**
     * Removes every line and the template's component, then rebuilds; before a template exists
     * only the count is stored.
     */
    public void setFieldCount(int count){
        fieldCount = count;
        if (firstField != null){
            for (int i = 0; i < fields.size(); ++i){
                remove(((FormField)fields.get(i)).getComponent());
            }
            remove(firstField.getComponent());
            fields.clear();
            replicateFields(firstField);
        }
    }

    public Component get(int position){
        return ((FormField)fields.get(position)).getComponent();
    }

    /**
     * Counts built lines, not the stored count.
     */
    public int getFieldCount(){
        return fields.size();
    }

    public void scroll(int lines, boolean up){
        scroll(this,lines,up);
    }
    
    /**
     * Each line takes the value of the line `lines` away; up walks ascending and down descending,
     * so every source is read before it is overwritten. A line whose source is out of range,
     * caught as IndexOutOfBoundsException from get, or yields no form field is cleared; e.g. A B C
     * D scrolled up by 1 becomes B C D and an empty line. Text fields also copy the source's
     * alignment.
     */
    static void scroll(FormFieldList ffl, int lines, boolean up){
        int size = ffl.getFieldCount() - 1;
        if (up){
            for(int lineNo = 0; lineNo <= size; lineNo++){
                FormField ff;
                try{
                    ff = FormFieldAdapter.getFormField(ffl.get(lineNo + lines));
                }catch(IndexOutOfBoundsException ex){
                    ff = null;
                }
                if(ff != null){
                    FormField ff0 = FormFieldAdapter.getFormField(ffl.get(lineNo));
                    ff0.getAdapter().setValue(ff.getAdapter().getValue());
                    if (ff0.getComponent() instanceof JTextField && ff.getComponent() instanceof JTextField)
                        ((JTextField)ff0.getComponent()).setHorizontalAlignment(((JTextField)ff.getComponent()).getHorizontalAlignment());
                }else{
                    FormFieldAdapter.getFormField(ffl.get(lineNo)).getAdapter().clear();
                }
            }
        }else{
            for(int lineNo = size; lineNo >= 0; lineNo--){
                FormField ff;
                try{
                    ff = FormFieldAdapter.getFormField(ffl.get(lineNo - lines));
                }catch(IndexOutOfBoundsException ex){
                    ff = null;
                }
                if(ff != null){
                    FormField ff0 = FormFieldAdapter.getFormField(ffl.get(lineNo));
                    ff0.getAdapter().setValue(ff.getAdapter().getValue());
                    if (ff0.getComponent() instanceof JTextField && ff.getComponent() instanceof JTextField)
                        ((JTextField)ff0.getComponent()).setHorizontalAlignment(((JTextField)ff.getComponent()).getHorizontalAlignment());
                 }else{
                    FormFieldAdapter.getFormField(ffl.get(lineNo)).getAdapter().clear();
                }
            }
        }
    }

}
