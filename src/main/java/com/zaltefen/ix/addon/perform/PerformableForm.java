/*
 * Describes a form to be performed: implementers supply its records, join links between component
 * groups, lookup fields and master-detail pairs, each through an array getter. The nested classes
 * only hold constructor values in package-private fields, so code in this package reads them
 * directly.
 */
package com.zaltefen.ix.addon.perform;

import com.zaltefen.fc.ix.swing.ui.ScreenRecord;

import java.awt.Component;

public interface PerformableForm {

    ScreenRecord[] getTables();
    JoinAttribute[] getJoinFields();
    LookupAttribute[] getLookupFields();
    MasterDetailRelation[] getMasterDetailRelations();
    
    class JoinAttribute {
        /**
         * Values meant for joinType; the constructor stores any int without checking it against
         * them.
         */
        final public static int NO_DOMINATING = 0;
        final public static int DOMINATING_LEFT = 1;
        final public static int DOMINANTING_RIGHT = 2;
        
        Component[] leftFields;
        Component[] rightFields;
        int joinType;
        
        public JoinAttribute(Component[] leftFields, Component[] rightFields, int joinType) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            this.joinType = joinType;
        }
    }
    
    class LookupAttribute {
        Component field;
        Component[] fieldsToFill;
        String joinedColumn;
        boolean verify;
        
        public LookupAttribute(Component field, Component[] fieldsToFill, String joinedColumn, boolean verify) {
            this.field = field;
            this.fieldsToFill = fieldsToFill;
            
            // Rejects a column with no dot (-1) or a leading dot (0): "name" and ".name" throw,
            // "cust.name" passes; a null column throws NullPointerException here.
            if (joinedColumn.indexOf('.') <= 0) {
                throw new IllegalArgumentException("The joined column must be qualified");
            }
            this.joinedColumn = joinedColumn;
            this.verify = verify;
        }
    }
    
    class MasterDetailRelation {
        ScreenRecord master;
        ScreenRecord[] detail;
        
        public MasterDetailRelation(ScreenRecord master, ScreenRecord...detail) {
            this.master = master;
            this.detail = detail;
        }
    }
}
