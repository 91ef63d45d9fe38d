package com.zaltefen.ix.addon.perform;

import com.zaltefen.fc.ix.input.event.FieldAdapter;
import com.zaltefen.fc.ix.input.event.InputAdapter;
import com.zaltefen.fc.ix.input.event.InputEvent;
import com.zaltefen.fc.ix.lang.I4GLType;
import com.zaltefen.fc.ix.lang.Record;
import com.zaltefen.fc.ix.lang.Ref;
import com.zaltefen.fc.ix.lang.Reference;
import com.zaltefen.fc.ix.lang.Str;
import com.zaltefen.fc.ix.sql.DBHelper;
import com.zaltefen.fc.ix.swing.application.WindowManager;
import com.zaltefen.fc.ix.swing.input.Construct;
import com.zaltefen.fc.ix.swing.input.Input;
import com.zaltefen.fc.ix.swing.ui.Form;
import com.zaltefen.fc.ix.swing.ui.FormField;
import com.zaltefen.fc.ix.swing.ui.FormFieldAdapter;
import com.zaltefen.fc.ix.swing.ui.ScreenRecord;
import com.zaltefen.fc.ix.swing.utils.GUIUtilities;

import java.awt.Component;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.RepaintManager;

/**
 * Supports one table of a {@link PerformableForm}.
 */
public class TableData {

    /** Default reference creator. */
    static ReferenceCreator defaultReferenceCreator;

    /**
     * Helper for some SQL operations.
     */
    private DBHelper dbHelper;

    /**
     * Table being supported.
     */
    private ScreenRecord table;

    /**
     * Joins for updating/inserting.
     */
    private List joins = Collections.EMPTY_LIST;

    /**
     * Lookups for updating/inserting.
     */
    private List lookups = Collections.EMPTY_LIST;

    /**
     * 1st row -> fields for table; other rows -> fields for lookups.
     */
    private Component[][] fields;

    /**
     * Columns corresponding to fields.
     */
    private String[] columns;

    /**
     * Initial values for column -- will be used to generate automatic queries.
     */
    private Reference[] initValues;

    /**
     * Reference creators for columns -- 1st row -> fields for table; other rows
     * -> fields for lookups.
     */
    private ReferenceCreator[][] refCreator;

    /**
     * Queries for joins.
     */
    private PreparedStatement[] joinStats;

    /**
     * Reference creators for joins -- one row per join.
     */
    private ReferenceCreator[][] joinRefCreator;

    /**
     * Indexes for joins -- for my fields on other tables.
     */
    private int[][] joinIndexes;

    /**
     * Indexes for lookup -- my field.
     */
    private int[] lookupIndexes;

    /**
     * List with rowdata.
     */
    private ArrayList currentList = new ArrayList();

    /**
     * Index for currentList.
     */
    private int listIndex = -1;

    /**
     * Query without order by.
     */
    private String query;

    /**
     * Order by clause using table's primary key.
     */
    private String orderBy;

    /**
     * Used to update fields on joined tables for lookup clauses.
     */
    private PreparedStatement[] lookupQueries;

    /**
     * Link TableData with index on fields.
     */
    private Map table2idx;

    /**
     * Query using the ROWID instead of the filters.
     */
    private Object queryForUpdate; // String or PreparedStatement
    
    /**
     * Used for INSERT operations.
     */
    private PreparedStatement insertStat;

    /**
     * Used for DELETE operations.
     */
    private PreparedStatement deleteStat;

    /**
     * Used for UPDATE operations.
     */
    private PreparedStatement updateStat;

    /**
     * Fields that must be cleared when a new query is performed.
     */
    private Set fieldsToClear;

    /** Max rows to load. */
    private int maxRows;

    /**
     * Creates a TableData for the given ScreenRecord.
     * 
     * @param dbHelper Helper for some SQL operations.
     * @param table Table being supported.
     * @param maxRows Max rows to load.
     */
    protected TableData(DBHelper dbHelper, ScreenRecord table, int maxRows) {
        this.dbHelper = dbHelper;
        this.table = table;
        this.maxRows = maxRows;
    }

    /**
     * Initialize the joins/lookups for all TableData instances. This method
     * must be called before loading any row from the tables.
     * 
     * @param joins Join attributes in the form.
     * @param lookups Lookups attributes for the form.
     * @param tables Tables mentioned in the form.
     * @param tableData TableData created for each table.
     */
    static void initJoins(PerformableForm.JoinAttribute[] joins, PerformableForm.LookupAttribute[] lookups,
            ScreenRecord[] tables, TableData... tableData) {
        if (joins != null) {
            for (PerformableForm.JoinAttribute join : joins) {
                // Only the first field of each side locates its table, so all fields of one side
                // must belong to the same table.
                TableData leftTable = findTable(join.leftFields[0], tables, tableData);
                TableData rightTable = findTable(join.rightFields[0], tables, tableData);
                // EMPTY_LIST is the shared immutable sentinel for no joins; it is tested by
                // identity and replaced before the first add. table2idx is created only here, so
                // it stays null for tables without joins.
                if (leftTable.joins == Collections.EMPTY_LIST) {
                    leftTable.joins = new ArrayList();
                    leftTable.table2idx = new HashMap();
                }
                // Every join is stored on both tables with the sides swapped. verify is set on the
                // left side when joinType is 2 and on the right side when it is 1.
                leftTable.joins.add(new JoinInfo(join.leftFields, rightTable, join.rightFields,
                        join.joinType == PerformableForm.JoinAttribute.DOMINANTING_RIGHT));
                if (rightTable.joins == Collections.EMPTY_LIST) {
                    rightTable.joins = new ArrayList();
                    rightTable.table2idx = new HashMap();
                }
                rightTable.joins.add(new JoinInfo(join.rightFields, leftTable, join.leftFields,
                        join.joinType == PerformableForm.JoinAttribute.DOMINATING_LEFT));
            }
        }

        if (lookups != null) {
            for (PerformableForm.LookupAttribute lookup : lookups) {
                TableData td = findTable(lookup.field, tables, tableData);
                if (td.lookups == Collections.EMPTY_LIST) {
                    td.lookups = new ArrayList();
                }
                td.lookups.add(lookup);
            }
        }
    }

    /**
     * Find the Table where the specified form field is declared.
     * 
     * @param c Field to be searched.
     * @param tables Tables to be searched.
     * @param tableData TableData for tables.
     * @return The TableData where the field was found.
     */
    static TableData findTable(Component c, ScreenRecord[] tables, TableData... tableData) {
        // tables and tableData are parallel arrays. The first table the field belongs to wins, and
        // no match throws.
        FormFieldAdapter adapter = FormFieldAdapter.getFormField(c).getAdapter();
        for (int i = 0, len = tables.length; i < len; i++) {
            if (adapter.belongsTo(tables[i].getName())) {
                return tableData[i];
            }
        }

        throw new IllegalArgumentException("Field " + c.getName()
                + " does not belongs to any table");
    }

    /**
     * Initialize the components used by the TableData instance and returns the
     * fields for the table.
     * 
     * @return the fields for the table.
     */
    protected Component[] getFields() {
        init();
        return fields[0];
    }

    /**
     * Initialize the components used by the TableData instance and returns the
     * table columns.
     * 
     * @return the table columns.
     */
    protected String[] getColumns() {
        init();
        return columns;
    }

    /**
     * Creates an empty row for this table.
     * 
     * @return A row with the table fields and optionally other fields of lookups
     *         defined for this table.
     */
    protected RowData createEmptyRow() {
        init();
        initLookups();

        RowData row = new RowData();
        // Row 0 creators are built on first use. Lookup rows come from initLookups, called just
        // above. Lookups without creators stay null in row.lookups.
        if (refCreator[0] == null) {
            refCreator[0] = createReferenceCreator(fields[0]);
        }

        row.references = createReferences(refCreator[0]);
        int len = lookups.size();
        row.lookups = new Reference[len][];
        for (int i = 0; i < len; i++) {
            ReferenceCreator[] tmp = refCreator[i + 1];
            if (tmp != null) {
                row.lookups[i] = createReferences(tmp);
            }
        }

        return row;
    }

    /**
     * Creates one reference with each of the given creators.
     * 
     * @param refCreator Creators to be used.
     * @return the created references.
     */
    Reference[] createReferences(ReferenceCreator... refCreator) {
        // New references on every call, so rows never share buffers.
        int len = refCreator.length;
        Reference[] references = new Reference[len];
        for (int i = 0; i < len; i++) {
            references[i] = refCreator[i].createReference();
        }
        return references;
    }

    /**
     * Adds a custom row to the holding rows.
     * 
     * @param row Row to be added.
     */
    protected void addRowToList(Object... row) {
        this.currentList.add(row);
    }

    /**
     * @return True if the holding list is empty.
     */
    protected boolean isListEmpty() {
        return this.currentList.isEmpty();
    }

    /**
     * @return The number of rows loaded in the holding list.
     */
    protected int getRowCount() {
        return this.currentList.size();
    }

    /**
     * @return The current row from the holding list.
     */
    protected RowData getCurrentRow() {
        // Returns null when the current row was deleted.
        return (RowData) this.currentList.get(this.listIndex);
    }

    /**
     * Changes the current row to the previous on the holding list.
     * 
     * @return True if it was successfully changed or false if it already was the
     *         first row.
     */
    protected boolean previousRow() {
        int listIndex = this.listIndex - 1;

        // Null slots are rows deleted by deleteCurrentRow. When no earlier row exists, listIndex
        // is left unchanged.
        while (listIndex >= 0 && this.currentList.get(listIndex) == null) {
            listIndex--;
        }

        if (listIndex < 0) {
            return false;
        } else {
            this.listIndex = listIndex;
            return true;
        }
    }

    /**
     * Changes the current row to the next on the holding list.
     * 
     * @return True if it was successfully changed or false if it already was the
     *         last row.
     */
    protected boolean nextRow() {
        int size = this.currentList.size();
        int listIndex = this.listIndex + 1;
        while (listIndex < size && this.currentList.get(listIndex) == null) {
            listIndex++;
        }

        if (listIndex >= size) {
            return false;
        } else {
            this.listIndex = listIndex;
            return true;
        }
    }

    /**
     * Clears the list of rows.
     */
    protected void clearList() {
        this.currentList.clear();
        // After clearing, index 0 addresses the first row the next load appends.
        this.listIndex = 0;
    }

    /**
     * Returns the query.
     * 
     * @return the query.
     */
    protected String getQuery() {
        return this.query;
    }

    /**
     * Returns the order by clause.
     * 
     * @return the order by clause.
     */
    protected String getOrderBy() {
        return this.orderBy;
    }

    /**
     * Loads the next values of the given record into the given references.
     * 
     * @param rec Record supplying the values.
     * @param references References to be loaded.
     */
    protected void loadReferences(Record rec, Object... references) {
        // Each I4GLType or supported array reference takes the next column of rec, so references
        // must follow the select-list order.
        for (int i = 0, len = references.length; i < len; i++) {
            Object ref = references[i];
            if (ref instanceof I4GLType) {
                ((I4GLType) ref).set(rec.getObject());
            } else {
                ArrayRef arr = (ArrayRef) ref;
                Class c = arr.array.getClass().getComponentType();
                Object value = null;
                if (c == Integer.TYPE) {
                    value = new Integer(rec.getInt());
                } else if (c == String.class) {
                    value = rec.getString();
                } else if (c == Short.TYPE) {
                    value = new Short(rec.getShort());
                } else if (c == Float.TYPE) {
                    value = new Float(rec.getFloat());
                } else if (c == Double.TYPE) {
                    value = new Double(rec.getDouble());
                } else {
                    // if nothing is suitable, suppose a null value.
                    value = null;
                }
                // Writes straight into the one-element array backing the reference, bypassing
                // store.
                Array.set(arr.array, 0, value);
            }
        }
    }

    /**
     * Shows the joined fields of this table and hides their counterparts.
     * 
     * @param form Form holding the fields.
     */
    protected void setupJoinedFields(Form form) {
        int size = joins.size();
        if (size > 0) {
            RepaintManager rm = RepaintManager.currentManager(form);
            for (int i = 0; i < size; i++) {
                JoinInfo ji = (JoinInfo) joins.get(i);
                Component[] myFields = ji.myFields;
                Component[] otherFields = ji.otherFields;
                for (int j = 0, len = myFields.length; j < len; j++) {
                    Component c1 = myFields[j];
                    Component c2 = otherFields[j];
                    // Only fields still hidden are switched. The form is invalidated for a new
                    // layout, and the counterpart's area is marked dirty so it repaints without
                    // that field.
                    if (!c1.isVisible()) {
                        form.invalidate();
                        c1.setVisible(true);
                        c2.setVisible(false);
                        rm.addDirtyRegion(form, c2.getX(), c2.getY(), c2.getWidth(), c2.getHeight());
                    }
                }
            }
        }
    }

    /**
     * Initializes fields, columns, reference creators and initial values from
     * {@link #table}.
     */
    protected void init() {
        if (this.fields != null) {
            return;
        }

        // Runs once. The number of rows of fields and refCreator is fixed here from the lookups,
        // so the static initJoins must have registered them before the first call.
        int count = this.table.getCount();
        int tmp = this.lookups.size() + 1;
        this.fields = new Component[tmp][];
        this.refCreator = new ReferenceCreator[tmp][];

        Component[] fields0 = this.fields[0] = new Component[count];
        this.columns = new String[count];
        this.initValues = new Reference[count];

        String tableName = this.table.getName();
        for (int i = 0; i < count; i++) {
            Component field = this.table.getField(i);
            fields0[i] = field;
            // Columns are qualified as table.field.
            this.columns[i] = tableName + '.' + field.getName();
        }
    }

    /**
     * Initializes the INSERT statement.
     */
    protected void initInsert() {
        if (insertStat != null) {
            return;
        }

        String tableName = table.getName();
        StringBuffer insertBuffer = new StringBuffer(50).append("INSERT INTO ").append(tableName)
                .append("(");
        StringBuffer paramBuffer = new StringBuffer(30);
        Component[] fields0 = fields[0];
        for (int i = 0, count = fields0.length; i < count; i++) {
            // Column order here is fields[0] order, which insertRow follows when it binds values.
            insertBuffer.append(fields0[i].getName()).append(", ");
            paramBuffer.append("?, ");
        }
        // Drops the trailing ', '. The table needs at least one field, or setLength gets a
        // negative length and throws.
        insertBuffer.setLength(insertBuffer.length() - 2);
        paramBuffer.setLength(paramBuffer.length() - 2);
        insertBuffer.append(") VALUES (").append(paramBuffer).append(')');

        insertStat = dbHelper.prepareStatement(insertBuffer.toString());
    }

    /**
     * Initializes the DELETE statement.
     */
    protected void initDelete() {
        if (deleteStat != null) {
            return;
        }

        deleteStat = dbHelper.prepareStatement("DELETE FROM " + table.getName() + " WHERE ROWID = ?");
    }

    /**
     * Initializes the query and the order by clauses.
     */
    protected void initQueries() {
        if (query != null) {
            return;
        }

        String tableName = table.getName();

        // build query.
        StringBuffer queryBuffer = buildSelectList(fields[0], tableName);
        int len = queryBuffer.length();
        // ROWID is selected last, after the table fields, which is where loadRow reads it. len
        // marks the end of the field list so the FOR UPDATE query below can reuse it without
        // ROWID.
        queryBuffer.append(", ROWID FROM ").append(tableName).append(" WHERE 1 = 1 ");
        query = queryBuffer.toString();

        // build order by clause.
        orderBy = buildOrderByClause(tableName);

        // build query used in update.
        queryBuffer.setLength(len);
        // Same columns as the main query but without ROWID, keyed by the ROWID bound at execution.
        // It is kept as text and prepared on first use in initUpdate.
        queryBuffer.append(" FROM ").append(tableName).append(" WHERE rowid = ? FOR UPDATE");
        queryForUpdate = queryBuffer.toString();
    }

    /**
     * Retrieves the keys from the table to build the order by clause.
     * 
     * @param tableName Table to be analyzed.
     * @return The order by clause to be used in queries.
     */
    private String buildOrderByClause(String tableName) {
        Connection conn = dbHelper.getConnection();
        try {
            DatabaseMetaData dmd = conn.getMetaData();
            // Metadata lookups match names as the database stores them, so the name is folded to
            // the stored case first. Mixed-case storage leaves it unchanged.
            if (dmd.storesLowerCaseIdentifiers()) {
                tableName = tableName.toLowerCase();
            } else if (dmd.storesUpperCaseIdentifiers()) {
                tableName = tableName.toUpperCase();
            }

            // we may use a more generic (LIKE) instead = operator
            // but can we handle using _ % wildcards on a table name ?
            String catalog = conn.getCatalog();
            ResultSet rs = dmd.getTables(catalog, null, tableName, new String[] { "TABLE" });
            String schema = null;
            if (rs != null) {
                if (rs.next()) {
                    // Column 2 of getTables is TABLE_SCHEM. It stays null when the table is not
                    // found, and a null schema does not narrow getIndexInfo.
                    schema = rs.getString(2);
                }
                rs.close();
            }

            // Are any of the main table's columns specified as PRIMARY KEY,
            // or otherwise separately indexed as UNIQUE?
            rs = dmd.getIndexInfo(catalog, schema, tableName, true, true);
            // Unique indexes are tried first, then any index. Either way the result set is already
            // on its first row when the loop below starts.
            if (!rs.next()) {
                // Couldn't find a suitable column -- try the non-unique indices.
                rs.close();
                rs = dmd.getIndexInfo(catalog, schema, tableName, false, true);
                if (!rs.next()) {
                    // No index at all -- no ordering.
                    rs.close();
                    return "";
                }
            }

            StringBuffer sb = null;
            int ordinal = -1;
            // JDBC orders index info by NON_UNIQUE, TYPE, INDEX_NAME and ORDINAL_POSITION, so the
            // columns of one index arrive together with rising ordinals. Only the first index is
            // used: an index on (a, b) followed by one on (c) gives ordinals 1, 2, 1 and the
            // clause ' ORDER BY a,b'.
            try {
            do {
                // Column 7 is TYPE. Statistic rows describe the table, not an index column, and
                // are skipped. Column 8 is ORDINAL_POSITION and column 9 is COLUMN_NAME.
                if (rs.getShort(7) != DatabaseMetaData.tableIndexStatistic) {
                    int colOrdinal = rs.getShort(8);
                    if (colOrdinal <= ordinal) {
                        // another index starts here
                        break;
                    }
                    ordinal = colOrdinal;
                    if (sb == null) {
                        sb = new StringBuffer();
                        sb.append(" ORDER BY ");
                    } else {
                        sb.append(',');
                    }
                    sb.append(rs.getString(9));
                }
            } while (rs.next());
            } finally {
                rs.close();
            }
            // Empty when only statistic rows were returned, so callers can always append the
            // result.
            return sb == null ? "" : sb.toString();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Initializes the UPDATE statement.
     */
    protected void initUpdate() {
        if (updateStat != null) {
            return;
        }

        if (queryForUpdate instanceof String) {
            queryForUpdate = dbHelper.prepareStatement((String) queryForUpdate);
        }
        StringBuffer sb = new StringBuffer(50);
        sb.append("UPDATE ").append(table.getName()).append(" SET ");
        Component[] fields0 = fields[0];
        for (int i = 0, len = fields0.length; i < len; i++) {
            Component field = fields0[i];
            FormFieldAdapter ffa = FormFieldAdapter.getFormField(field).getAdapter();
            // A field is left out of the SET list only when it is both no-entry and not-null.
            // updateRow applies the same test in the same order so its parameters line up.
            if (!ffa.isNoEntry() || !ffa.isNotNull()) {
                sb.append(field.getName()).append(" = ?, ");
            }
        }
        sb.setLength(sb.length() - 2);
        sb.append(" WHERE ROWID = ?");

        updateStat = dbHelper.prepareStatement(sb.toString());
    }

    /**
     * Initializes the joins on this TableData. This implies creating PreparedStatements
     * on the current table plus select all columns of others joined tables.
     */
    protected void initJoins() {
        if (joinIndexes != null) {
            return;
        }

        int count = joins.size();
        if (count == 0) {
            return;
        }

        // build join clauses -- one per join path.
        String tableName = table.getName();
        joinIndexes = new int[count][];
        joinRefCreator = new ReferenceCreator[count][];
        joinStats = new PreparedStatement[count];

        Component[] fields0 = fields[0];
        for (int i = 0; i < count; i++) {
            JoinInfo ji = (JoinInfo) joins.get(i);
            ReferenceCreator[] creators = createReferenceCreator(fields0);

            StringBuffer sb = buildSelectList(fields0, tableName);
            sb.append(" FROM ").append(tableName).append(" WHERE ");

            // The WHERE names are those of this table's join fields, used unqualified as its
            // columns. loadJoinedRow binds the caller's key values in the same order.
            for (int j = 0, mlen = ji.myFields.length; j < mlen; j++) {
                sb.append(ji.myFields[j].getName()).append(" = ? AND ");
            }
            // Drops the trailing ' AND '.
            sb.setLength(sb.length() - 5);

            joinStats[i] = dbHelper.prepareStatement(sb.toString());
            joinRefCreator[i] = creators;
            // Maps the other table to this join's position. loadJoinedRow uses it to pick the
            // statement when that table asks for a row of this one.
            table2idx.put(ji.otherTable, new Integer(i));
            // Positions of this table's join fields in row.references, used as keys when loading
            // the other table.
            joinIndexes[i] = getIndexes(ji.myFields);
        }
    }

    /**
     * Initializes the lookups on this TableData. This implies creating PreparedStatements
     * on the looked up tables.
     */
    protected void initLookups() {
        if (lookupQueries != null) {
            return;
        }

        int count = lookups.size();
        if (count == 0) {
            return;
        }

        // build lookup queries -- one per lookup.
        String tableName = table.getName();
        // Row 0 of fields and refCreator belongs to this table, so lookups start at row 1.
        int fieldsRow = 1;
        lookupIndexes = new int[count];
        lookupQueries = new PreparedStatement[count];

        for (int i = 0; i < count; i++) {
            PerformableForm.LookupAttribute la = (PerformableForm.LookupAttribute) lookups.get(i);
            Component[] fieldsN = fields[fieldsRow] = la.fieldsToFill;
            refCreator[fieldsRow] = createReferenceCreator(fieldsN);
            fieldsRow++;

            // joinedColumn is table.column, and the table is the text before the first '.'; for
            // example 'stock.code' gives 'stock'. Without a '.', substring throws.
            tableName = la.joinedColumn.substring(0, la.joinedColumn.indexOf('.'));
            StringBuffer sb = buildSelectList(fieldsN, tableName);
            sb.append(" FROM ").append(tableName).append(" WHERE ").append(la.joinedColumn).append(
                    " = ?");

            lookupQueries[i] = dbHelper.prepareStatement(sb.toString());
            // Position of the lookup's own field in this table, whose value is the lookup key.
            lookupIndexes[i] = getIndexes(la.field)[0];
        }
    }

    /**
     * Return the indexes of the specified fields on {@link #table}.
     * 
     * @param fields Fields searched.
     * @return The indexes on the table.
     */
    int[] getIndexes(Component... fields) {
        // A field not found on the table keeps index 0.
        int[] tmp = new int[fields.length];

        for (int i = 0, len = table.getCount(); i < len; i++) {
            Component f = table.getField(i);
            for (int j = 0, myLen = tmp.length; j < myLen; j++) {
                if (fields[j] == f) {
                    tmp[j] = i;
                    break;
                }
            }
        }

        return tmp;
    }

    /**
     * Creates reference creators for the given fields.
     * 
     * @param fields Fields used to create the arrays.
     * @return Reference creators for fields.
     */
    ReferenceCreator[] createReferenceCreator(Component... fields) {
        int len = fields.length;
        ReferenceCreator[] tmp = new ReferenceCreator[len];
        for (int i = 0; i < len; i++) {
            tmp[i] = createReferenceCreator(FormFieldAdapter.getFormField(fields[i]).getAdapter()
                    .getType());
        }
        return tmp;
    }

    /**
     * Starts building the select list (with one column for each field) to the
     * given table (and corresponding fields).
     * 
     * @param fields Fields to be searched.
     * @param tableName Table to be searched.
     * @return The select list builder.
     */
    StringBuffer buildSelectList(Component[] fields, String tableName) {
        StringBuffer queryBuffer = new StringBuffer(100).append("SELECT ");
        for (int i = 0, len = fields.length; i < len; i++) {
            // Each column is qualified with tableName; for example fields a and b of t give
            // 'SELECT t.a, t.b'.
            String columnName = tableName + '.' + fields[i].getName();
            queryBuffer.append(columnName).append(", ");
        }

        // Needs at least one field, as for the INSERT list.
        queryBuffer.setLength(queryBuffer.length() - 2);
        return queryBuffer;
    }

    /**
     * Deletes the current row stored in {@link #currentList} -- if the DELETE
     * operation does not affect exactly one row the transaction is rolled back.
     * 
     * @return null if the DELETE completes successfully -- or any error message
     *         (otherwise).
     */
    protected String deleteCurrentRow() {
        initDelete();
        RowData row = (RowData) this.currentList.get(listIndex);

        dbHelper.beginTransaction();
        dbHelper.executeUpdate(deleteStat, row.rowid);

        if (dbHelper.getProcessedRows() == 1) {
            dbHelper.commitTransaction();
            // The slot is set to null rather than removed, so other rows keep their indexes and
            // listIndex stays valid. previousRow, nextRow and writeRow skip null slots.
            this.currentList.set(this.listIndex, null);
            this.clearFields();
            return null;
        }

        Exception e = dbHelper.getLastException();
        dbHelper.rollbackTransaction();

        return returnMessage("Delete failed", e);
    }

    /**
     * Removes data from the table fields (except the joined ones) and the
     * lookup fields.
     */
    private void clearFields() {
        // Built once and cached: this table's fields minus its own join fields, plus every lookup
        // fill field. Join fields keep their values.
        if (fieldsToClear == null) {
            fieldsToClear = new HashSet();
            Component[] fields0 = this.fields[0];
            for (int i = 0, len = fields0.length; i < len; i++) {
                fieldsToClear.add(fields0[i]);
            }
            for (int i = 0, size = joins.size(); i < size; i++) {
                JoinInfo ji = (JoinInfo) joins.get(i);
                for (int j = 0, len = ji.myFields.length; j < len; j++) {
                    fieldsToClear.remove(ji.myFields[j]);
                }
            }
            for (int i = 0, size = lookups.size(); i < size; i++) {
                Component[] fieldsToFill = ((PerformableForm.LookupAttribute) lookups.get(i)).fieldsToFill;
                for (int j = 0, len = fieldsToFill.length; j < len; j++) {
                    fieldsToClear.add(fieldsToFill[j]);
                }
            }
        }

        // Field adapters are cleared on the event dispatch thread.
        GUIUtilities.inDispatchThread(true, new Runnable() {
            public void run() {
                for (Iterator it = fieldsToClear.iterator(); it.hasNext();) {
                    FormField ff = FormFieldAdapter.getFormField((Component) it.next());
                    ff.getAdapter().clear();
                }
            }

        });
    }

    /**
     * Reads the current database row (identified by its ROWID) to the given row.
     * 
     * @param input Input used for the update.
     * @param row row to be set.
     */
    protected void setupUpdate(Input input, RowData row) {
        // Listeners are set up first. setupInput also runs initJoins, which the join loading below
        // needs for joinIndexes.
        setupInput(input, row);

        // Prepares queryForUpdate and updateStat. initQueries must have run so queryForUpdate
        // holds the query text.
        initUpdate();

        // Rereads the row by ROWID with FOR UPDATE into the same RowData. rowid is kept because
        // loadRow only sets it when null.
        ResultSet rs = dbHelper.executeQuery((PreparedStatement) queryForUpdate, row.rowid);

        if (dbHelper.moveNext(rs)) {
            loadRow(rs, row);
            Set loadedTables = new HashSet();
            loadedTables.add(this);

            for (int i = 0, size = joins.size(); i < size; i++) {
                JoinInfo ji = (JoinInfo) joins.get(i);
                ji.otherTable.loadJoinedRow(this, row.references, joinIndexes[i], row, loadedTables);
            }
        } else {
            ((WindowManager) input.getUIHelper()).error("The current row is missing");
        }

        dbHelper.close(rs);
    }

    /**
     * Updates the table with data from the given row.
     * 
     * @param row Row supplying data to be updated.
     * @return null if the UPDATE completes successfully -- or any error message
     *         (otherwise).
     */
    protected String updateRow(RowData row) {
        ArrayList params = new ArrayList();

        Component[] fields0 = fields[0];
        for (int i = 0, len = fields0.length; i < len; i++) {
            FormFieldAdapter ffa = FormFieldAdapter.getFormField(fields0[i]).getAdapter();
            if (!ffa.isNoEntry() || !ffa.isNotNull()) {
                params.add(row.references[i].retrieve());
            }
        }
        // ROWID binds the final WHERE ROWID = ? parameter. updateStat is prepared only by
        // initUpdate, so setupUpdate must run before this method.
        params.add(row.rowid);

        dbHelper.executeUpdate(updateStat, params.toArray());

        if (dbHelper.getProcessedRows() == 1) {
            dbHelper.commitTransaction();
            return null;
        }

        Exception e = dbHelper.getLastException();
        dbHelper.rollbackTransaction();

        return returnMessage("Update failed", e);
    }

    /**
     * Setup the input listeners for joins.
     * 
     * @param input Input setups the listeners.
     * @param row Row where all results are stored.
     */
    protected void setupInput(final Input input, final RowData row) {
        initJoins();

        for (int i = 0, size = joins.size(); i < size; i++) {
            final JoinInfo ji = (JoinInfo) joins.get(i);
            final int joinIndex = i;

            if (ji.verify) {
                // Only single-field joins are checked field by field. Composite joins are checked
                // once, after input.
                if (ji.myFields.length == 1) {
                    input.addFieldListener(new FieldAdapter() {
                        public void afterField(EventObject ev) {
                            FormField ff = FormFieldAdapter.getFormField(ji.myFields[0]);
                            if (ff.getAdapter().isModified()
                                    && !validate(ji.otherTable, row, joinIndex,
                                            (Form) input.getUIHelper().getCurrentWindow()
                                                    .getCurrentForm())) {
                                notInTableError(ji.otherTable.table.getName(),
                                        (WindowManager) input.getUIHelper());
                                // After a failed check, ff is named as the next field.
                                input.nextField(ff);
                            }
                        }
                    }, ji.myFields[0]);
                }
            } else {
                if (ji.myFields.length == 1) {
                    input.addFieldListener(new FieldAdapter() {
                        public void afterField(EventObject ev) {
                            FormField ff = FormFieldAdapter.getFormField(ji.myFields[0]);
                            if (ff.getAdapter().isModified()) {
                                validate(ji.otherTable, row, joinIndex,
                                        (Form) input.getUIHelper().getCurrentWindow()
                                                .getCurrentForm());
                            }
                        }
                    }, ji.myFields[0]);
                }

            }

            // validate the join after the input, unless it was interrupted.
            input.addInputListener(new InputAdapter() {
                public void afterInput(InputEvent ie) {
                    // Skipped when input was interrupted.
                    if (!input.getUIHelper().isInterruptFlag()) {
                        if (ji.verify) {
                            if (!validate(ji.otherTable, row, joinIndex,
                                    (Form) input.getUIHelper().getCurrentWindow().getCurrentForm())) {
                                // The message depends on how many joins this table has, not on how
                                // many fields this join uses.
                                if (TableData.this.joinIndexes.length == 1) {
                                    notInTableError(ji.otherTable.table.getName(),
                                            (WindowManager) input.getUIHelper());
                                } else {
                                    invalidValueError(ji.otherTable.table.getName(),
                                            (WindowManager) input.getUIHelper());
                                }
                            }
                        } else {
                            validate(ji.otherTable, row, joinIndex, (Form) input.getUIHelper()
                                    .getCurrentWindow().getCurrentForm());
                        }
                    }

                }
            });

        }

        initLookups();

        for (int i = 0, size = lookups.size(); i < size; i++) {
            final PerformableForm.LookupAttribute la = (PerformableForm.LookupAttribute) lookups.get(i);
            final int lookupIndex = i;
            final String tableName = la.joinedColumn.substring(0, la.joinedColumn.indexOf('.'));

            input.addFieldListener(new FieldAdapter() {
                public void afterField(EventObject ev) {
                    FormField ff = FormFieldAdapter.getFormField(la.field);
                    if (ff.getAdapter().isModified()) {
                        lookupField(input, row, la, lookupIndex, tableName, ff, true);
                    }
                }
            }, la.field);

        }

        input.addInputListener(new InputAdapter() {
            public void beforeInput(InputEvent ie) {
                for (int i = 0, size = joins.size(); i < size; i++) {
                    JoinInfo ji = (JoinInfo) joins.get(i);
                    if (ji.myFields.length == 1) {
                        FormField ff = FormFieldAdapter.getFormField(ji.myFields[0]);
                        // Single-field joins and lookups whose field has a default value are
                        // resolved before input starts, so related rows show at once. lookupField
                        // is called with verify false, so a missing lookup row raises no error
                        // here.
                        if (ff.getAdapter().getDefaultValue() != null) {
                            validate(ji.otherTable, row, i, (Form) input.getUIHelper()
                                    .getCurrentWindow().getCurrentForm());
                        }
                    }
                }

                for (int i = 0, size = lookups.size(); i < size; i++) {
                    PerformableForm.LookupAttribute la = (PerformableForm.LookupAttribute) lookups.get(i);
                    FormField ff = FormFieldAdapter.getFormField(la.field);
                    if (ff.getAdapter().getDefaultValue() != null) {
                        lookupField(input, row, la, i, la.joinedColumn.substring(0,
                                la.joinedColumn.indexOf('.')), ff, false);
                    }
                }

                // initValues holds the join keys set by displayKeys; they are copied into the row
                // and shown on the dispatch thread. Each initial value must be the same kind of
                // reference, I4GLType or ArrayRef, as the row's.
                GUIUtilities.inDispatchThread(true, new Runnable() {
                    public void run() {
                        Component[] fields0 = fields[0];
                        for (int i = 0, len = initValues.length; i < len; i++) {
                            Reference initRef = initValues[i];
                            if (initRef != null) {
                                Reference ref = row.references[i];
                                if (ref instanceof I4GLType) {
                                    ((I4GLType) ref).set(initRef);
                                } else {
                                    Array.set(((ArrayRef) ref).array, 0, Array
                                            .get(((ArrayRef) initRef).array, 0));
                                }
                                FormField ff = FormFieldAdapter.getFormField(fields0[i]);
                                ff.getAdapter().setValue(ref.retrieve());
                            }
                        }
                    }

                });
            }

        });

    }

    /**
     * Executes the given lookup.
     * 
     * @param input Input to setup listeners.
     * @param row Row to be searched.
     * @param la LookupAttribute with info to perform the lookup.
     * @param lookupIndex Index of <code>la</code> in the query.
     * @param tableName Table to be searched.
     * @param ff Field from the table.
     * @param verify If the lookup must be verified.
     */
    private void lookupField(Input input, RowData row, PerformableForm.LookupAttribute la, int lookupIndex,
            String tableName, FormField ff, boolean verify) {
        // The key is the current value of the lookup field in row.
        ResultSet rs = dbHelper.executeQuery(lookupQueries[lookupIndex],
                row.references[lookupIndexes[lookupIndex]].retrieve());
        // When no row is found, the earlier lookup values stay in row.lookups. The error shows
        // only when both the caller's verify and la.verify are true.
        if (dbHelper.moveNext(rs)) {
            loadReferences(new Record(rs), row.lookups[lookupIndex]);
            display(row.lookups[lookupIndex], this.fields[lookupIndex + 1], (Form) input
                    .getUIHelper().getCurrentWindow().getCurrentForm());
        } else if (verify && la.verify) {
            notInTableError(tableName, (WindowManager) input.getUIHelper());
            input.nextField(ff);
        }
        dbHelper.close(rs);
    }

    /**
     * Inserts a new row in the table with data from the given row.
     * 
     * @param row Row to be inserted.
     * @return null if the INSERT completes successfully -- or any error message
     *         (otherwise).
     */
    protected String insertRow(RowData row) {
        initInsert();
        int len = row.references.length;
        Object[] values = new Object[len];
        for (int i = 0; i < len; i++) {
            values[i] = row.references[i].retrieve();
        }

        dbHelper.beginTransaction();
        dbHelper.executeUpdate(insertStat, values);

        if (dbHelper.getProcessedRows() == 1) {
            dbHelper.commitTransaction();
            // The new row goes to the end of the list. listIndex moves only from -1 to 0, not to
            // the new row.
            if (listIndex < 0) {
                listIndex = 0;
            }

            currentList.add(row);
            return null;
        }

        Exception e = dbHelper.getLastException();
        dbHelper.rollbackTransaction();
        return returnMessage("Insert failed", e);
    }

    /**
     * Displays a message saying that the given value must be in the given table
     * (and it wasn't).
     * 
     * @param tableName Table name recommending a value.
     * @param wm WindowManager to display the message.
     */
    protected void notInTableError(String tableName, WindowManager wm) {
        wm.error("This is an invalid value -- it does not exist in '" + tableName + "' table");
    }

    /**
     * Displays a message saying that the given value does not exist for all the
     * join keys.
     * 
     * @param tableName Table name recommending a value.
     * @param wm WindowManager to display the message.
     */
    protected void invalidValueError(String tableName, WindowManager wm) {
        wm.error("Invalid value -- its composite value does not exist in '" + tableName
                + "'table");
    }

    /**
     * Validate if the current join values (on the given row) exists on another
     * table -- and displays the joined row.
     * 
     * @param otherTable Table being verified.
     * @param row Row being check.
     * @param joinIndex Index on indexes where the join reference is stored.
     * @param form Form where the joined row will be displayed.
     * @return False if the joined row could not be found.
     */
    protected boolean validate(TableData otherTable, RowData row, int joinIndex, Form form) {
        Set loadedTables = new HashSet();
        // Seeded with this table so the walk does not come back to it.
        loadedTables.add(this);
        int pos = row.joins == null ? 0 : row.joins.size();
        boolean result = otherTable.loadJoinedRow(this, row.references, joinIndexes[joinIndex],
                row, loadedTables);

        Set displayedTables = new HashSet();
        displayedTables.add(this);
        otherTable.displayRow(row.joins, pos, displayedTables, form);

        return result;
    }

    /**
     * @return Name of the managed table.
     */
    protected String getTableName() {
        return table.getName();
    }

    /**
     * Outputs all rows to the given file.
     * 
     * @param outputFile File to dump rows.
     * @param append If must append to the file (otherwise it creates it).
     * @param allRows If all rows must be written (or only the current one).
     * @param outputFields List of fields to be dumped.
     * @param form form where all fields are displayed.
     */
    protected void output(File outputFile, boolean append, boolean allRows, List outputFields,
            Form form) {
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(outputFile, append));
            try {
            final int size = this.currentList.size();
            // With one row or fewer, the form already shows the only row, so the displayed values
            // are written once.
            if (allRows && size > 1) {
                for (int i = 0; i < size; i++) {
                    // Values are read back from the form, so each row is displayed before it is
                    // written, and the current row is shown again afterwards. Null slots are
                    // deleted rows and are skipped.
                    RowData row = (RowData) this.currentList.get(i);
                    if (row != null) {
                        displayRow(row, form);
                        writeRow(outputFields, out);
                    }
                }
                if (getCurrentRow() != null) {
                    displayCurrentRow(form);
                } else {
                    clearFields();
                }
            } else {
                writeRow(outputFields, out);
            }
            } finally {
                out.close();
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Writes the displayed values of the given fields as one line.
     * 
     * @param outputFields Fields to be written.
     * @param out Output to be used.
     * @throws IOException If something fails.
     */
    protected void writeRow(List outputFields, BufferedWriter out) throws IOException {
        for (Iterator it = outputFields.iterator(); it.hasNext();) {
            FormField ff = (FormField) it.next();
            out.write(Str.rTrim(Str.valueOf(ff.getAdapter().getValue())));
            // Each value is right-trimmed and followed by '|', the last one too.
            out.write('|');
        }
        out.newLine();
    }

    /**
     * Dumps all rows on the list.
     * 
     * @param outputFile File on output.
     * @param append If must append to the output file.
     * @param allRows If all rows must be written.
     * @param allTables Tables that supplies the fields that must be dumped.
     */
    protected void output(File outputFile, boolean append, boolean allRows,
            final TableData... allTables) {
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(outputFile, append));
            try {
            if (allRows) {
                for (int i = 0, size = this.currentList.size(); i < size; i++) {
                    writeRow((RowData) this.currentList.get(i), allTables, out);
                }
            } else {
                writeRow((RowData) this.currentList.get(listIndex), allTables, out);
            }
            } finally {
                out.close();
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Writes the given row, with the data of all given tables, as one line.
     * 
     * @param row Row to be written (deleted rows are null and skipped).
     * @param allTables Tables whose fields are written.
     * @param out Output to be used.
     * @throws IOException If something fails.
     */
    private void writeRow(RowData row, final TableData[] allTables, BufferedWriter out)
            throws IOException {
        // Null slots are deleted rows.
        if (row == null) {
            return;
        }

        for (int j = 0, len = allTables.length; j < len; j++) {
            TableData td = allTables[j];
            if (td != this) {
                boolean joined = false;
                for (int k = 0, size2 = joins.size(); k < size2; k++) {
                    final JoinInfo ji = (JoinInfo) joins.get(k);
                    if (ji.otherTable == td) {
                        Object[] data = (Object[]) row.joins.get(k);
                        writeRefs(td, (Reference[]) data[0], (Reference[][]) data[1],
                                getIndexes(ji.otherFields), out);
                        joined = true;
                        break;
                    }
                }

                if (!joined) {
                    // A table not joined to this one contributes its own current row, or one empty
                    // column per field when it has no rows.
                    if (td.isListEmpty()) {
                        for (int k = 0, count = td.table.getCount(); k < count; k++) {
                            out.write('|');
                        }
                    } else {
                        RowData otherRow = td.getCurrentRow();
                        writeRefs(td, otherRow.references, otherRow.lookups, null, out);
                    }
                }
            } else {
                writeRefs(td, row.references, row.lookups, null, out);
            }
        }
        out.newLine();
    }

    /**
     * Write fields from the given row to the output.
     * 
     * @param td Table to be used as base.
     * @param refs References belonging to <code>td</code>.
     * @param lookups References to lookups fields on <code>refs</code>.
     * @param keys Indices to be used.
     * @param out Output to be used.
     * @throws IOException If something fails.
     */
    private void writeRefs(TableData td, Reference[] refs, Reference[][] lookups, int[] keys,
            BufferedWriter out) throws IOException {
        for (int i = 0, len = refs.length; i < len; i++) {
            // Null values are written as empty columns.
            if (!refs[i].isNull()) {
                out.write(Str.rTrim(Str.valueOf(refs[i].retrieve())));
            }
            out.write('|');
            for (int j = 0, size = td.lookups.size(); j < size; j++) {
                PerformableForm.LookupAttribute la = (PerformableForm.LookupAttribute) td.lookups.get(j);
                // Right after a lookup field come the values it looked up, each with its own
                // separator.
                if (td.table.getField(i) == la.field) {
                    Reference[] refs2 = lookups[j];
                    for (int k = 0, len2 = la.fieldsToFill.length; k < len2; k++) {
                        if (refs2 != null && !refs2[k].isNull()) {
                            out.write(Str.rTrim(Str.valueOf(refs2[k].retrieve())));
                        }
                        out.write('|');
                    }
                    break;
                }
            }
        }
    }

    /**
     * Setup the query on the given input.
     * 
     * @param input Input being used.
     * @param form Form being used.
     */
    protected void setupQuery(Construct input, Form form) {
        clearFields();
    }

    /**
     * Load a query using filters from {@link #initValues}.
     */
    protected void loadAutomaticQuery() {
        StringBuffer sb = new StringBuffer();

        boolean params = false;
        ArrayList values = new ArrayList();
        Component[] fields0 = this.fields[0];
        for (int i = 0, len = initValues.length; i < len; i++) {
            if (initValues[i] != null) {
                // values are bound as statement parameters
                sb.append(fields0[i].getName()).append("=? and ");
                values.add(Str.rTrim(Str.valueOf(initValues[i].retrieve())));
                params = true;
            }
        }

        if (params) {
            // Drops the trailing ' and '. With one value on field x, the filter is 'x=?'.
            sb.setLength(sb.length() - 5);
            loadQuery(sb.toString(), values.toArray());
        } else {
            // Without initial values nothing is queried and the list is emptied.
            clearList();
        }
    }

    /**
     * Loads a query to the table.
     * 
     * @param query Query whose results will be read.
     * @return true if there are more rows than {@link #maxRows} (so there are
     *         pending rows).
     */
    protected boolean loadQuery(String query) {
        return loadQuery(query, new Object[0]);
    }

    /**
     * Loads a query to the table, binding the given values to its parameters.
     * 
     * @param query Query whose results will be read.
     * @param values Values for the parameters of <code>query</code>.
     * @return true if there are more rows than {@link #maxRows}.
     */
    private boolean loadQuery(String query, Object[] values) {
        // initQueries reads fields[0] and does not call init, so init must already have run,
        // through getFields, getColumns or createEmptyRow.
        initQueries();
        initJoins();
        initLookups();

        // The base query ends with WHERE 1 = 1, so any filter can be attached with and. The filter
        // text is concatenated as is and only values are bound as parameters. The order by clause,
        // possibly empty, always comes last.
        query = getQuery() + " and (" + query + ')' + getOrderBy();

        PreparedStatement ps = dbHelper.prepareStatement(query);
        ResultSet rs = dbHelper.executeQuery(ps, values);

        clearList();
        int i = 0;
        boolean moreRows;
        // moveNext runs before the count check, so after maxRows rows one more row is fetched only
        // to learn whether it exists, and that row is not loaded. With maxRows 2 and three
        // matching rows, two rows are loaded and moreRows stays true. With exactly two rows,
        // moreRows ends false.
        while ((moreRows = dbHelper.moveNext(rs)) && i++ < this.maxRows) {
            RowData row = createEmptyRow();
            loadRow(rs, row);
            this.currentList.add(row);
        }
        dbHelper.close(rs);
        dbHelper.close(ps);

        Set loadedTables = new HashSet();

        // Joined rows are loaded after the result set is closed. loadedTables is reset per row so
        // each row walks every join.
        for (int j = 0, size = this.currentList.size(); j < size; j++) {
            RowData row = (RowData) this.currentList.get(j);
            loadedTables.clear();
            loadedTables.add(this);
            for (int k = 0, len = joins.size(); k < len; k++) {
                JoinInfo ji = (JoinInfo) joins.get(k);
                ji.otherTable.loadJoinedRow(this, row.references, joinIndexes[k], row, loadedTables);
            }
        }
        return moreRows;
    }

    /**
     * Load the given row from the ResultSet <code>rs</code>.
     * 
     * @param rs result set containing all data.
     * @param row to be receive data.
     */
    void loadRow(ResultSet rs, RowData row) {
        // Record hands out columns in select-list order, so row.references must line up with
        // fields[0], which built the select list.
        Record rec = new Record(rs);
        loadReferences(rec, row.references);
        // ROWID follows the table fields only in the main query. The FOR UPDATE query has no ROWID
        // column, and setupUpdate passes a row whose rowid is already set, so the read is skipped
        // there.
        if (row.rowid == null) {
            row.rowid = rec.getObject();
        }
        for (int i = 0, len = lookups.size(); i < len; i++) {
            ResultSet rs2 = dbHelper.executeQuery(lookupQueries[i], getParams(row.references,
                    lookupIndexes[i]));
            if (dbHelper.moveNext(rs2)) {
                loadReferences(new Record(rs2), row.lookups[i]);
            }
            dbHelper.close(rs2);
        }
    }

    /**
     * Load a row from this table based on the previous loaded value.
     * 
     * @param otherTable Previously loaded TableData.
     * @param otherTableRefs {@link com.zaltefen.fc.ix.lang.Ref} where data was
     *          previously read on <code>otherTable</code>.
     * @param otherTableKeys Key indexes used as join keys.
     * @param row Row where all data will be stored.
     * @param loadedTables Tables loaded on the path.
     * @return false if the joined row could not be loaded (true if this table
     *         was already loaded on the path).
     */
    boolean loadJoinedRow(TableData otherTable, Reference[] otherTableRefs, int[] otherTableKeys,
            RowData row, Set loadedTables) {
        // Joins are registered in both directions, so the walk would loop back. A table already on
        // the path adds no entry to row.joins and counts as loaded.
        if (!loadedTables.contains(this)) {
            Object[] params = getParams(otherTableRefs, otherTableKeys);
            init();
            initJoins();
            initLookups();
            // Marked before recursing so the tables reached from here do not come back to this
            // one.
            loadedTables.add(this);

            // table2idx is filled by initJoins() just above. otherTable has an entry because every
            // join is registered on both of its tables.
            int idx = ((Integer) table2idx.get(otherTable)).intValue();
            return loadJoinedRow(row, joinStats[idx], joinRefCreator[idx], params, loadedTables);
        }
        return true;
    }

    /**
     * Load the given join.
     * 
     * @param row Row where data will be stored.
     * @param ps Statement used for load the row.
     * @param rowCreator Reference creators used to retrieve values.
     * @param params Keys to perform a search on this table.
     * @param loadedTables Tables previously loaded.
     * @return If a row was loaded.
     */
    boolean loadJoinedRow(RowData row, PreparedStatement ps, ReferenceCreator[] rowCreator,
            Object[] params, Set loadedTables) {
        boolean result = true;
        // Fresh references per call, so entries in row.joins never share buffers.
        Reference[] localReferences = createReferences(rowCreator);
        ArrayList rowJoins;
        if ((rowJoins = row.joins) == null) {
            rowJoins = row.joins = new ArrayList();
        }
        ResultSet rs = dbHelper.executeQuery(ps, params);
        if (dbHelper.moveNext(rs)) {
            loadReferences(new Record(rs), localReferences);
        } else {
            result = false;
        }

        dbHelper.close(rs);

        // One slot per lookup of this table. A slot stays null when its lookup finds no row, and
        // displayRow turns that into cleared fields.
        Reference[][] lookupData = new Reference[lookups.size()][];
        for (int j = 0, len = lookupData.length; j < len; j++) {
            rs = dbHelper.executeQuery(lookupQueries[j], getParams(localReferences,
                    lookupIndexes[j]));
            if (dbHelper.moveNext(rs)) {
                loadReferences(new Record(rs), lookupData[j] = createReferences(refCreator[j + 1]));
            }
            dbHelper.close(rs);
        }

        // An entry is added even when no joined row was found, holding the empty references.
        // row.joins is filled depth first: this table's entry comes before those of the tables
        // reached from it, which is the order displayRow(ArrayList, int, Set, Form) consumes.
        rowJoins.add(new Object[] { localReferences, lookupData });

        // Tables beyond this one are loaded only when this row was found. A missing row leaves
        // them without entries.
        if (result) {
            for (int i = 0, size = joins.size(); i < size; i++) {
                JoinInfo ji = (JoinInfo) joins.get(i);
                if (!ji.otherTable.loadJoinedRow(this, localReferences, joinIndexes[i], row,
                        loadedTables)) {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Returns the parameters formed by using the specified references and
     * indexes.
     * 
     * @param references References to be searched.
     * @param indexes Indexes to be eligible to the params.
     * @return the parameters formed by using the specified references and
     *         indexes.
     */
    static Object[] getParams(Reference[] references, int... indexes) {
        // Example: indexes {2, 0} give the values of references[2] and references[0], in that
        // order.
        int len = indexes.length;
        Object[] tmp = new Object[len];
        for (int i = 0; i < len; i++) {
            tmp[i] = references[indexes[i]].retrieve();
        }
        return tmp;
    }

    /**
     * Display the current row to the given form.
     * 
     * @param form form that will receive the data.
     */
    protected void displayCurrentRow(Form form) {
        displayRow((RowData) this.currentList.get(this.listIndex), form);
    }

    /**
     * Displays the given row.
     * 
     * @param row row to be displayed.
     * @param form form where the row will be displayed.
     */
    protected void displayRow(RowData row, Form form) {
        display(row.references, this.fields[0], form);
        // Lookup i is shown in fields row i + 1. A lookup with no data clears its fields.
        int i = 0, len = row.lookups.length;
        for (int j = 1; i < len; i++, j++) {
            Reference[] references = row.lookups[i];
            if (references != null) {
                display(references, this.fields[j], form);
            } else {
                clear(this.fields[j]);
            }
        }

        Set displayedTables = new HashSet();
        displayedTables.add(this);
        int pos = 0;
        for (int i2 = 0, size = joins.size(); i2 < size; i2++) {
            JoinInfo ji = (JoinInfo) joins.get(i2);
            pos = ji.otherTable.displayRow(row.joins, pos, displayedTables, form);
        }

        if (form instanceof PerformableFormWithEvents) {
            ((PerformableFormWithEvents) form).onPerformEvent(PerformableFormWithEvents.AFTER_DISPLAY,
                    this.table.getName());
        }
    }

    /**
     * Display all previously loaded joins on joins.
     * 
     * @param rowJoins Joins already loaded as is.
     * @param pos Position to be iterated on it.
     * @param displayedTables Tables already displayed.
     * @param form form where the row will be displayed.
     * @return The last position on <code>pos</code>.
     */
    protected int displayRow(ArrayList rowJoins, int pos, Set displayedTables, Form form) {
        // A table already displayed consumes no entry. This matches loadJoinedRow, which adds none
        // for a table already loaded on the path. The returned position is the next unread entry.
        if (!displayedTables.contains(this)) {
            displayedTables.add(this);
            Object[] row = (Object[]) rowJoins.get(pos++);
            display((Reference[]) row[0], this.fields[0], form);
            Reference[][] lookupData = (Reference[][]) row[1];
            for (int i = 0, len = lookupData.length; i < len; i++) {
                Reference[] tmp = lookupData[i];
                if (tmp != null) {
                    display(tmp, this.fields[i + 1], form);
                } else {
                    clear(this.fields[i + 1]);
                }
            }
            for (int i = 0, size = joins.size(); i < size; i++) {
                JoinInfo ji = (JoinInfo) joins.get(i);
                pos = ji.otherTable.displayRow(rowJoins, pos, displayedTables, form);
            }
            return pos;
        }
        return pos;
    }

    /**
     * Display the given {@link com.zaltefen.fc.ix.lang.Ref}s on the given fields.
     * 
     * @param references References to be displayed.
     * @param fields Fields where references will be displayed.
     * @param form Form where all fields will be displayed.
     */
    protected void display(Reference[] references, Component[] fields, Form form) {
        int len = references.length;
        Object[] values = new Object[len];
        for (int i = 0; i < len; i++) {
            values[i] = references[i].retrieve();
        }
        form.displayTo(fields, values);
    }

    /**
     * Displays the joined keys of the given TableData instance.
     * 
     * @param oldTable TableData whose current row supplies the keys.
     * @param form Form to displays the keys.
     */
    protected void displayKeys(TableData oldTable, Form form) {
        // table2idx is null for a table without joins. Nothing is shown when there is no join to
        // oldTable or oldTable has no rows.
        Integer idx = this.table2idx == null ? null : (Integer) this.table2idx.get(oldTable);
        if (idx == null || oldTable.isListEmpty()) {
            return;
        }

        JoinInfo ji = (JoinInfo) joins.get(idx.intValue());

        int[] indexes1 = oldTable.getIndexes(ji.otherFields);
        int[] indexes2 = getIndexes(ji.myFields);
        int len = indexes1.length;
        Object[] values = new Object[len];
        RowData row = oldTable.getCurrentRow();
        // Afterwards only the keys of this join remain as initial values.
        Arrays.fill(initValues, null);
        for (int i = 0; i < len; i++) {
            // initValues keeps oldTable's reference objects themselves. loadAutomaticQuery and
            // beforeInput read them later.
            values[i] = (initValues[indexes2[i]] = row.references[indexes1[i]]).retrieve();
        }
        form.displayTo(ji.myFields, values);
    }

    /**
     * Clear the given fields.
     * 
     * @param fields fields to be cleared.
     */
    protected void clear(final Component... fields) {
        GUIUtilities.inDispatchThread(true, new Runnable() {
            public void run() {
                for (int i = 0, len = fields.length; i < len; i++) {
                    FormFieldAdapter.getFormField(fields[i]).getAdapter().clear();
                }
            }

        });
    }

    /**
     * Returns the exception message or a default one if none couldn't be found.
     * 
     * @param defaultMessage Message to be returned if the given exception can not
     *          produce one.
     * @param ex Exception to be analyzed.
     * @return The exception message or a default one.
     */
    static String returnMessage(String defaultMessage, Exception ex) {
        // Falls back to the default when there is no exception or it has no message.
        if (ex != null) {
            String msg = ex.getMessage();
            if (msg != null) {
                return msg;
            }
        }
        return defaultMessage;
    }

    /**
     * Creates and returns a ReferenceCreator for the given type. Dates fields
     * are recognized as String. Empty array of String should be used to assure a
     * result != null if the String type is used.
     * 
     * @param type Type to be created.
     * @return A ReferenceCreator for the given type.
     */
    protected ReferenceCreator createReferenceCreator(final Object type) {
        if (type instanceof I4GLType) {
            return new ReferenceCreator() {
                public Reference createReference() {
                    // Cloned so each reference has its own value.
                    return (Reference) ((I4GLType) type).clone();
                }
            };
        } else if (type instanceof Short || type instanceof Integer || type instanceof Float
                || type instanceof Double || type instanceof Boolean) {
            // form fields do not call the I4GL API - so we use their
            // respective wrappers -- but must create an array of them.
            try {
                // Reads the primitive class from the wrapper's static TYPE field; for example
                // Integer gives int.class.
                final Class clazz = (Class) type.getClass().getField("TYPE").get(null);
                return new ReferenceCreator() {
                    public Reference createReference() {
                        Object array = Array.newInstance(clazz, 1);
                        // Each reference wraps a new one-element array. The array is also kept so
                        // loaders can write element 0 directly.
                        return new ArrayRef(Ref.create(array, new int[1]), array);
                    }
                };
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (SecurityException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            }
        }

        // Date fields and others will be returned as String -- so let
        // Ref decide what to do with the given types.
        if (defaultReferenceCreator == null) {
            // Created once and shared by every instance.
            defaultReferenceCreator = new ReferenceCreator() {
                public Reference createReference() {
                    String[] array = new String[] { "" };
                    return new ArrayRef(Ref.create(array, new int[1]), array);
                }
            };
        }
        return defaultReferenceCreator;
    }

    /**
     * Creates Reference instances for the given objects.
     */
    static interface ReferenceCreator {
        /**
         * Creates a buffer Reference for the given Object.
         * 
         * @return a buffer Reference for the given Object.
         */
        Reference createReference();
    }

    /**
     * Stores all join attributes for a given table.
     */
    static class JoinInfo {

        /**
         * Fields on this table -- those handled by the owning TableData.
         */
        Component[] myFields;

        /**
         * Table to be joined.
         */
        TableData otherTable;

        /**
         * Fields on other table.
         */
        Component[] otherFields;

        /**
         * Query for this join (not set).
         */
        String query;

        /**
         * If the join destination (and not the source) must be verified.
         */
        boolean verify;

        /**
         * Creates a JoinInfo instance.
         * 
         * @param myFields Fields on source table (this).
         * @param otherTable Table supporting the destination table.
         * @param otherFields Fields on destination table.
         * @param verify If <code>otherTable</code> must be verified.
         */
        JoinInfo(Component[] myFields, TableData otherTable, Component[] otherFields, boolean verify) {
            this.myFields = myFields;
            this.otherTable = otherTable;
            this.otherFields = otherFields;
            this.verify = verify;
        }

        void init(TableData table) {
        }
    }

    /**
     * Stores (on References) the data from a table row.
     */
    static class RowData {

        /**
         * Value of the ROWID column.
         */
        public Object rowid;

        /**
         * References for values from the row.
         */
        public Reference[] references;

        /**
         * Other rows reachable by joins.
         */
        private ArrayList joins;

        /**
         * Fields from lookups.
         */
        private Reference[][] lookups;
    }

    /**
     * Pairs a Reference over a one-element array with that array, so code here can read and write
     * element 0 directly. All Reference calls go to ref.
     */
    static class ArrayRef implements Reference {
        Reference ref;

        Object array;

        ArrayRef(Reference ref, Object array) {
            this.ref = ref;
            this.array = array;
        }

        public boolean isNull() {
            return ref.isNull();
        }

        public boolean isValidValue(Object value) {
            return ref.isValidValue(value);
        }

        public Object retrieve() {
            return ref.retrieve();
        }

        public void setNull() {
            ref.setNull();
        }

        public boolean store(Object value) {
            return ref.store(value);
        }
    }

}
