/*
 * Wraps one JDBC Connection for an abstract database session that is serializable. The connection
 * is either attached directly or obtained on demand through an Attacher. Updates and queries run
 * through overridable executeQueryImpl and executeUpdateImpl hooks. Parameters and result values
 * are converted by a TypeMapper. Every statement and result set is tracked in weak sets so that
 * disconnect can close any the caller left open. Most failures are not thrown: an operation first
 * calls resetErrorStatus, and each error goes to handleException, which stores it as lastException
 * and passes it to an optional ExceptionListener. The inner ColumnLoader and ColumnUnloader copy
 * rows between tables and delimited text files, using backslash escapes for text and hex digits
 * for binary data.
 */
package com.zaltefen.fc.ix.sql;

import com.zaltefen.fc.ix.lang.CodedException;
import com.zaltefen.fc.ix.lang.Date;
import com.zaltefen.fc.ix.lang.Datetime;
import com.zaltefen.fc.ix.lang.ExceptionListener;
import com.zaltefen.fc.ix.lang.Lng;
import com.zaltefen.fc.ix.lang.Record;
import com.zaltefen.fc.ix.lang.Str;
import com.zaltefen.fc.ix.lang.Time;
import com.zaltefen.fc.utils.IOFile;
import com.zaltefen.fc.utils.WeakHashSet;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The connection and all tracking sets are transient. writeObject disconnects before writing, and
 * readObject rebuilds empty tracking sets. A deserialized helper therefore has to be attached
 * again, either directly or through its attacher, before it can run anything.
 */
public
abstract class DBHelper implements Serializable {
  /*--------------------------- constants ----------------------------------*/

  protected final static int CONNECTED      = 0;
  /**
   * These constants are bit indexes, not masks. getFlag and setFlag shift 1 left by them, so
   * CONNECTED uses mask 1, IN_TRANSACTION mask 2 and INITIALIZED mask 4, all packed into the flags
   * field.
   */
  protected final static int IN_TRANSACTION = 1;
  protected final static int INITIALIZED    = 2;

  /*-------------------------- fields --------------------------------------*/

    protected int flags;

    /**
     * Stays null until attach is given a non-null connection, and detach sets it back to null.
     * disconnect closes it but keeps the reference. The code decides whether a connection is
     * usable from the CONNECTED flag, not from whether this field is null.
     */
    protected transient Connection connection;
    /**
     * Used both to bind parameters and updated column values, and to convert fetched values.
     * Subclasses extend it through addMappings.
     */
    protected       TypeMapper     typeMapper = new TypeMapper();
    protected       String         dbName;

    /**
     * Most operations reset both counters to zero. processedRows then takes the count returned by
     * an update, or becomes 1 after a successful selectInto.
     */
    protected int processedRows      = 0;
    protected int lastSerialNumber   = 0;
    /**
     * The delimiter that loadFromFile and unloadToFile use when the caller does not pass one.
     */
    protected char   dbDelimiter     = '|';

    /**
     * ensureAttached consults the attacher only while the CONNECTED flag is clear.
     */
    protected Attacher                  attacher;
    protected TransactionManagerProxy   transactionManagerProxy;

    /**
     * resetErrorStatus stores null here, so after an operation that succeeds this field reads
     * null.
     */
    protected Exception lastException;

    /**
     * Receives every value passed to handleException, including the null sent by each
     * resetErrorStatus call.
     */
    protected ExceptionListener exceptionListener;


    /*------------------------------- globals --------------------------------*/

    // shared instance reported for every not found case
    protected static NotFoundException notFound = new NotFoundException();

    /*--------------------------- public methods ---------------------------*/

    public DBHelper(String name) {
        // The helper stays unconnected until attach is called or the attacher connects it.
        this(name, null);
    }

    public DBHelper(String name, Connection connection) {
        // A null name is rejected at once. A null connection is allowed, because attach ignores
        // it.
        if (name == null) {
            throw new IllegalArgumentException("name");
        }

        dbName = Str.rTrim(name);
        attach(connection);
    }

    public
    void setAttacher(Attacher attacher) {
        this.attacher = attacher;
    }

    public
    void attach(Connection conn) {
        // A null connection changes no state: the flags stay as they were and the current
        // connection is kept.
        if (conn == null) {
            return;
        }

        setFlag(CONNECTED, true);
        connection = conn;

        // additionalInit(true) runs only on the first attach in the helper's lifetime. INITIALIZED
        // lives in the non-transient flags field, so after deserialization a new attach calls
        // additionalInit(false).
        if (!getFlag(INITIALIZED)) {
            additionalInit(true);
            setFlag(INITIALIZED, true);
        } else {
            additionalInit(false);
        }
    }

    public
    void detach() {
        // Unlike disconnect, this closes only the connection. It does not roll back an open
        // transaction or close tracked statements. If close throws, the flag and the reference are
        // both kept and the error is recorded.
        if (getFlag(CONNECTED)) {
            try {
                connection.close();
                connection = null;
                setFlag(CONNECTED, false);
            } catch (SQLException e) {
                handleException(e);
            }
        }
    }

    /** 
     * Attaches to the database if not already attached and
     * if attacher has been specified.
     */
    protected 
    void ensureAttached() {
        // The helper passes itself to the attacher. Any exception is recorded rather than thrown,
        // so callers go on to use connection, which may still be null if the attacher did not
        // connect.
        if (!getFlag(CONNECTED) && attacher != null) {
            try {
                attacher.attach(this);
            } catch (Exception e) {
                handleException(e);
            }
        }
    }

    public
    String getName() {
        return dbName;
    }

    protected
    boolean getFlag(int flag) {
        // For example, getFlag(IN_TRANSACTION) tests bit mask 1 << 1 = 2.
        if ((flags & (1 << flag)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    protected
    void setFlag(int flag, boolean value) {
        if (value) {
            flags |=  (1 << flag);
        } else {
            flags &= ~(1 << flag);
        }
    }

    public
    void setDBDelimiter(char delimiter) {
        dbDelimiter = delimiter;
    }

    /*------------------------- connection establishment -------------------*/

    protected
    void additionalInit(boolean firstTime) {
    }
 
    protected
    void addMappings(Object... mappings) {
        // The loop advances i twice per pass, so the arguments are read as pairs: a Class at each
        // even index and its Mapping at the next odd index. An odd-length array fails on its last
        // element with ArrayIndexOutOfBoundsException.
        for (int i = 0, len = mappings.length; i < len; i++) {
            typeMapper.addMapping((Class)mappings[i++], 
                                  (TypeMapper.Mapping)mappings[i]);
        }
    }


    /*-------------------------------------- disconnection -----------------*/

    public
    void disconnect() {
        // The public form clears the error status first. The protected form called by writeObject
        // passes false and skips that step.
        disconnect(true);
    }

    protected
    void disconnect(boolean dispose) {
        // With dispose false, the current lastException is kept, unless a rollback below resets
        // it.
        if (dispose) {
            resetErrorStatus();
        }

        try {
            // Any open transaction is rolled back before the connection closes, so pending work is
            // discarded rather than left to the driver.
            if (getFlag(IN_TRANSACTION)) {
                rollbackTransaction();
            }

            // Result sets are closed first because closeResultSets registers each one's statement.
            // closeStatements then closes those statements together with the ones already tracked.
            closeResultSets();
            closeStatements();

            if (getFlag(CONNECTED)) {
                connection.close();
                setFlag(CONNECTED, false);
            }

        } catch (SQLException e) {
            // Any SQLException during shutdown is replaced by a CodedException that carries the
            // database name. The driver's original exception is not kept.
            handleException(new CodedException(-200002, dbName));
        }
    }

    /*-------------------------------------- command execution -------------*/

    public
    void executeUpdate(String sql) {
        // Runs the SQL through a plain Statement that is closed afterwards. If execution throws,
        // internalClose is skipped and the statement stays registered until disconnect closes it.
        resetErrorStatus();
        lastSerialNumber = 0;
        processedRows = 0;
        try {
            Statement stat = internalCreateStatement(sql);
            processedRows = executeUpdateImpl(stat, sql);
            internalClose(stat, sql);
        } catch (SQLException e) {
            handleException(e);
        }
    }

    public
    void executeUpdate(String sql, Object... params) {
        // A null or empty parameter list takes the plain Statement path. Otherwise the SQL is
        // prepared and the parameters are bound.
        if (params == null || params.length == 0) {
            executeUpdate(sql);
        } else {
            try {
                PreparedStatement stat = internalPrepareStatement(sql);
                // The prepared-statement overload resets the counters itself and records its own
                // errors. Because it does not throw, the internalClose call that follows still
                // runs.
                executeUpdate(stat, params);
                internalClose(stat, sql);
            } catch (SQLException e) {
                handleException(e);
            }
        }
    }

    protected
    PreparedStatement internalPrepareStatement(String sql)
        throws SQLException 
    {
        // If no connection is attached after this call, the call on connection throws a
        // NullPointerException, which is not a SQLException and so escapes the caller's catch.
        ensureAttached();

        PreparedStatement ps = connection.prepareStatement(sql);
        // Registration lets disconnect close the statement if the caller never does.
        registerStatement(ps);

        return ps;
    }

    protected
    PreparedStatement internalPrepareStatement(String sql,
                                               int resultSetType,
                                               int resultSetConcurrency)
        throws SQLException 
    {
        ensureAttached();

        PreparedStatement ps = connection.prepareStatement
            (sql, resultSetType, resultSetConcurrency);

        registerStatement(ps);

        return ps;
    }

    protected
    PreparedStatement internalPrepareStatement(String sql,
                                               int resultSetType,
                                               int resultSetConcurrency,
                                               int resultSetHoldability)
        throws SQLException 
    {
        ensureAttached();

        PreparedStatement ps = connection.prepareStatement
            (sql, resultSetType, resultSetConcurrency, resultSetHoldability);

        registerStatement(ps);

        return ps;
    }

    protected
    Statement internalCreateStatement(String sql)
        throws SQLException 
    {
        ensureAttached();

        return registerStatement(connection.createStatement());
    }

    protected
    Statement internalCreateStatement(String sql,
                                      int resultSetType,
                                      int resultSetConcurrency)
        throws SQLException 
    {
        ensureAttached();

        return registerStatement
            (connection.createStatement(resultSetType, resultSetConcurrency));
    }

    protected
    void internalClose(Statement p, String sql)
        throws SQLException 
    {
        // unregisterStatement also drops the statement from setupStatements, so setupCursor state
        // does not outlive it.
        unregisterStatement(p);
        p.close();
    }

    public
    void executeUpdate(PreparedStatement stat) {
        // The null array reaches the varargs overload as a null params value, so the statement
        // runs with whatever parameters are already bound.
        executeUpdate(stat, null);
    }

    public
    void executeUpdate(PreparedStatement stat, Object... params) {
        try {
            resetErrorStatus();
            lastSerialNumber = 0;
            processedRows = 0;

            // Both null and empty parameter lists execute directly. Only a non-empty list is
            // bound, and paramCleanup then runs the cleanup tasks that the mappings queued during
            // binding, even if execution throws.
            if (params == null) {
                processedRows  = executeUpdateImpl(stat);
            } else {
                if (params.length == 0) {
                    processedRows = executeUpdateImpl(stat);
                } else {
                    try {
                        setStatementParams(stat, params);
                        processedRows = executeUpdateImpl(stat);
                    } finally {
                        paramCleanup();
                    }
                }
            }
        } catch (SQLException _ee) {
            handleException(_ee);
        }
    }

    public
    PreparedStatement prepareStatement(String sql) {
        // On failure this returns null and the cause is available from getLastException.
        resetErrorStatus();
        lastSerialNumber = 0;
        processedRows = 0;

        try {
            return internalPrepareStatement(sql);
        } catch (SQLException e) {
            handleException(e);
            return null;
        }
    }

    public
    PreparedStatement prepareStatement(String sql,
                                       int resultSetType,
                                       int resultSetConcurrency)
    {
        resetErrorStatus();
        lastSerialNumber = 0;
        processedRows = 0;

        try {
            return internalPrepareStatement(sql, resultSetType, resultSetConcurrency);
        } catch (SQLException e) {
            handleException(e);
            return null;
        }
    }

    public
    PreparedStatement prepareStatement(String sql,
                                       int resultSetType,
                                       int resultSetConcurrency,
                                       int resultSetHoldability)
    {
        resetErrorStatus();
        lastSerialNumber = 0;
        processedRows = 0;

        try {
            return internalPrepareStatement(sql, resultSetType, 
                                            resultSetConcurrency, resultSetHoldability);
        } catch (SQLException ex) {
            handleException(ex);
            return null;
        }
    }

    public
    ResultSet executeQuery(PreparedStatement stat) {
        // The cast makes the call pass a null array rather than an array holding one null element.
        return executeQuery(stat, (Object[])null);
    }

    public
    ResultSet executeQuery(PreparedStatement stat, Object... params) {
        resetErrorStatus();
        lastSerialNumber = 0;
        processedRows = 0;

        try {
            // Cursor setup runs before the parameters are bound, and only once per statement;
            // setupCursor records which statements are already done.
            setupCursor(stat);
            try {
                if (params != null && params.length != 0) {
                    setStatementParams(stat, params);
                }

                ResultSet res = executeQueryImpl(stat);
                // Registration records this helper as the owner of the result set. The static
                // loadValues relies on that to find this helper's typeMapper when no mapper is
                // passed.
                return registerResultSet(res);
            } finally {
                paramCleanup();
            }
        } catch (SQLException ee) {
            handleException(ee);
            return null;
        } catch (NullPointerException ee) {
            handleException(new SQLException("", "", 404));
            return null;
        }
    }

    public
    void loadFromFile(String filename, String insertClause) {

        loadFromFile(filename, insertClause, dbDelimiter);
    }

    public
    void loadFromFile(String filename, String insertClause, char delimiter) {

        // The file name is right-trimmed. Subclasses can return a specialised loader from
        // createColumnLoader.
        ColumnLoader loader = 
            createColumnLoader(Str.rTrim(filename), insertClause, delimiter);

        loader.execute();
    }

    protected
    ColumnLoader createColumnLoader(String filename, 
                                    String insertClause, 
                                    char delimiter) {
        return new ColumnLoader(filename, insertClause, delimiter);
    }

    /**
     * Reads the file through a 4096-char buffer. Each line holds one value per column, separated
     * by the delimiter and ended by the platform line separator. Column types come from a query
     * that returns no rows. CHAR, VARCHAR, TIMESTAMP and other plain columns are collected into
     * StringBuffers. LONGVARCHAR and LONGVARBINARY values are not copied: their start and end file
     * offsets are computed using byteCharFactor and the bytes are streamed back from the file.
     */
    public class ColumnLoader {

        /**
         * loadBufferPos is the index of the next unread char, and loadBufferLen is how many chars
         * of loadBuffer are valid.
         */
        protected char[] loadBuffer;

        protected int    loadBufferPos;
        protected int    loadBufferLen;
           
        protected char delimiter;

        protected PreparedStatement p;
           
        protected IOFile file;

        protected char[] eol;
        /**
         * Set when a column reader has already consumed the whole line separator, so that skipEOL
         * does not look for it a second time.
         */
        protected boolean eolFound = false;

        protected int  byteCharFactor = 0;

        protected String insertClause;
        protected String filename;

        protected
        ColumnLoader(String filename, String insertClause, char delimiter) {
            this.filename = filename;
            this.insertClause = insertClause;
            this.delimiter = delimiter;

            loadBuffer = new char[4096];
            // The file must use the line separator of the machine that loads it. Lines ending in
            // another separator fail the skipEOL check.
            eol = getLineSeparator().toCharArray();
        }

        protected
        void execute() {
            ensureAttached();

            boolean doTransaction = false;

            try {
                
                // The loader opens its own transaction only when none is open and the driver
                // supports transactions. Otherwise the inserted rows join the caller's transaction
                // or are auto-committed.
                doTransaction = !getFlag(IN_TRANSACTION) && 
                    connection.getMetaData().supportsTransactions();

                resetErrorStatus();
                lastSerialNumber = 0;
                processedRows = 0;

                if (doTransaction) {
                    beginTransaction();
                }

                file = new IOFile(filename, "r");

                // Column types are read from the clause as the caller wrote it, before
                // completeInsertClause appends the VALUES list.
                int[] columnTypes = getColumnTypes(insertClause);
                int columnCount   = columnTypes.length;

                insertClause = completeInsertClause(insertClause, columnTypes);
                p = internalPrepareStatement(insertClause);

                int rowCount = 0;

                // i is declared outside the inner try so that the EOF handler can tell how many
                // columns of the current line were read.
                for (int i;;) {
                    i = 1;
                    try {
                        for (; i <= columnCount; i++) {
                            loadColumn(i, columnTypes[i - 1]);
                        }

                        // The driver's count is not used. rowCount is kept only to number rows in
                        // error messages.
                        executeUpdateImpl(p);

                        rowCount++;

                        // When skipEOL returns false, the line has more characters after its last
                        // column than the separator, and the load aborts with the file name and
                        // the row count.
                        if (!skipEOL()) {
                            throw new CodedException(-200017, filename, String.valueOf(rowCount));
                        }

                    } catch (EOFException e) {
                        // EOF at column 1 means the file ended cleanly between lines. If i - 1
                        // equals columnCount, EOF came from skipEOL after a complete row had
                        // already been inserted. With 3 columns that gives i = 4, which happens
                        // when the last line ends in a delimiter but has no separator.
                        if (i == 1 || i - 1 == columnCount) {
                            break;
                        }

                        // EOF partway through a line. With 3 columns and EOF while reading column
                        // 2, i is 2 and the error names row rowCount + 1.
                        if (i <= columnCount) {
                            throw new CodedException(-200016, String.valueOf(rowCount + 1), filename);
                        }
                    }
                }

                // These closes are on the success path only. The finally block closes again on
                // every path.
                file.close();
                internalClose(p, insertClause);

                if (doTransaction) {
                    commitTransaction();
                }

            } catch (SQLException e) {
                // rollbackTransaction resets the error status itself, so the load error is
                // recorded after the rollback and is what getLastException returns.
                if (doTransaction) {
                    rollbackTransaction();
                }

                handleException(e);
            } catch (FileNotFoundException e) {
                if (doTransaction) {
                    rollbackTransaction();
                }

                handleException(e);
            } catch (IOException e) {
                if (doTransaction) {
                    rollbackTransaction();
                }

                handleException(e);
            } catch (CodedException e) {
                // A truncated or overlong line ends the load like an error: the rows loaded so far
                // go back with the loader's own transaction before the error reaches the caller.
                if (doTransaction) {
                    rollbackTransaction();
                }

                throw e;
            } finally {
                // Every way out closes the file and the statement; closing them twice does no
                // harm.
                try {
                    if (file != null) {
                        file.close();
                    }
                    if (p != null) {
                        internalClose(p, insertClause);
                    }
                } catch (Exception e) {
                }
            }
        }

        protected
        String completeInsertClause(String insertClause, int[] columnTypes) 
            throws SQLException
        {
            // For example, "INSERT INTO t(a,b)" with two column types becomes "INSERT INTO t(a,b)
            // VALUES(?,?)". setLength removes the comma after the last placeholder.
            StringBuffer sql = new StringBuffer(100);

            sql.append(insertClause);
            sql.append(" VALUES(");
            
            for (int i = 0, len = columnTypes.length; i < len; i++) {
                appendParameter(sql, columnTypes[i]);
                sql.append(',');
            }

            sql.setLength(sql.length() - 1);
            sql.append(')');

            return sql.toString();
        }

        protected
        void appendParameter(StringBuffer sql, int columnType) {
            // A hook that lets subclasses write a different placeholder for each column type.
            sql.append('?');
        }

        protected
        int[] getColumnTypes(String insertClause) throws SQLException {
            // Skips the first 7 characters after trimming and then 4 more, so the clause must
            // start with a keyword shaped like "INSERT INTO". For "INSERT INTO cust(id,name)" the
            // table is " cust" and the columns are "id,name": the last character of the clause is
            // dropped as the closing parenthesis. Without a parenthesis, all of the table's
            // columns are used in table order.
            insertClause = insertClause.trim().substring(7).trim().substring(4);
            String tableName, columns;

            int parenthesisPos;

            if ((parenthesisPos = insertClause.indexOf('(')) != -1) {
                tableName = insertClause.substring(0, parenthesisPos);
                columns   = insertClause.substring(parenthesisPos + 1, 
                                                   insertClause.length() - 1);
            } else {
                tableName = insertClause;
                columns   = "*";
            }

            // The condition 1 = 0 matches no rows, so the query yields only metadata for the
            // listed columns.
            String sql = "select " + columns + " from " + tableName + " where 1 = 0";

            Statement s = internalCreateStatement(sql);
            ResultSet r = executeQueryImpl(s, sql);


            ResultSetMetaData md = r.getMetaData();

            int   columnCount = md.getColumnCount();
            int[] types = new int[columnCount];

            for (int i = 0; i < columnCount; i++) { 
                types[i] = md.getColumnType(i + 1);
            }

            r.close();
            internalClose(s, sql);

            return types;
        }

        protected
        boolean skipEOL() throws IOException {
            // If a column reader already consumed the separator, the flag is cleared and the line
            // counts as ended without reading anything.
            if (eolFound) {
                eolFound = false;
                return true;
            }

            // Matches the separator one char at a time and refills the buffer as needed. The first
            // char that does not match has already been consumed when false is returned. At end of
            // file, read throws EOFException rather than returning.
            for (int i = 0, len = eol.length; ;) {
                if (loadBufferPos >= loadBufferLen) {
                    read();
                }
                if (eol[i++] != loadBuffer[loadBufferPos++]) {
                    return false;
                }
                if (i == len) {
                    return true;
                }
            }
        }

        // byteCharFactor is the number of file bytes per char, measured on
        // the first read; it maps buffer positions back to file offsets.
        
        protected
        void read() throws IOException {
            // Refilling always restarts at the front of the buffer. Any chars the caller had not
            // copied out must be saved before calling read.
            loadBufferPos = 0;

            if (byteCharFactor == 0) {
                // returns -1 on EOF just like Reader.read(char[])
                long before = file.getFilePointer();
                int charsRead = file.asReader().read(loadBuffer);
                if (charsRead == -1) {
                    throw new EOFException();
                }
                loadBufferLen = charsRead;
                long after = file.getFilePointer();

                // This uses integer division. For example, 4096 chars that advance the file
                // pointer by 4096 bytes give a factor of 1. The factor is fixed from then on and
                // scales every offset computed by loadByte and loadText.
                byteCharFactor = (int)((after - before) / charsRead);
            } else {
                if ((loadBufferLen = file.asReader().read(loadBuffer)) == -1) {
                    throw new EOFException();
                }
            }
        }

        protected
        void loadColumn(int columnPosition, int columnType)
            throws IOException, SQLException
        {
            // LONGVARBINARY is read as hex digits and LONGVARCHAR as escaped streamed text. CHAR
            // and VARCHAR are read as escaped strings, and TIMESTAMP is parsed. Every other type
            // is passed as a string with no escape handling.
            switch (columnType) {
            case Types.LONGVARBINARY:
                loadByte(columnPosition, columnType);
                break;
            case Types.LONGVARCHAR:
                loadText(columnPosition, columnType);
                break;
            case Types.CHAR:
            case Types.VARCHAR:
                loadString(columnPosition, columnType);
                break;
            case Types.TIMESTAMP:
                loadDatetime(columnPosition, columnType);
                break;
                        
            default:
                loadDefault(columnPosition, columnType);
            }
        }

        protected
        int convertDigit (char n) {
            // Returns the value of a hex digit in either case. Any other char counts as 0, so 'g'
            // gives 0.
            if (n >= '0' && n <= '9')
                return n - '0';
            
            n = Character.toLowerCase(n);
            if (n >= 'a' && n <= 'f')
                return (n - 'a') + 10;

            return 0;
        }

        protected
        void loadByte(int columnPosition, int columnType) 
            throws IOException, SQLException
        {
            // The file pointer sits at the end of the buffered data, so the current char's offset
            // is that pointer minus the unconsumed chars times byteCharFactor. For example, with
            // the pointer at 8192, loadBufferLen 4096, loadBufferPos 100 and a factor of 1, start
            // is 8192 - 3996 = 4196.
            long start    = file.getFilePointer() - 
                (loadBufferLen - loadBufferPos) * byteCharFactor;
            long finish   = 0;
            int position = 0;
            int eolPos = 0;

            for (;;) {
                // Scans forward to the delimiter or the full separator without copying anything.
                // The value is re-read from the file between the two offsets when the statement
                // executes.
                if (loadBufferPos < loadBufferLen) {
                    if (loadBuffer[loadBufferPos] == delimiter) {
                        finish = file.getFilePointer() - 
                            (loadBufferLen - loadBufferPos) * byteCharFactor;
                        loadBufferPos++;
                        break;
                    } else if (loadBuffer[loadBufferPos] == eol[eolPos]) {
                        eolPos++;
                        if (eolPos == eol.length) {
                            eolFound = true;
                            loadBufferPos++;
                            // loadBufferPos has already moved past the separator, so adding
                            // eol.length back puts finish at the separator's first byte. With
                            // "\n", pointer 8192, loadBufferLen 4096 and loadBufferPos 201, finish
                            // is 8192 - 3896 = 4296.
                            finish = file.getFilePointer() - 
                                (loadBufferLen - loadBufferPos + eol.length) * byteCharFactor;
                            break;
                        }
                    }

                    loadBufferPos++;
                    position++;
                    continue;
                }
                read();
            }
            // An empty field, such as two adjacent delimiters, is bound as SQL NULL.
            if (finish - start == 0L) {
                p.setNull(columnPosition, columnType);
            } else {
                // The stream length passed to the driver is half the byte span, because two hex
                // digits make one byte: 10 digits give 5 bytes. The stream reads from the file,
                // which is why execute keeps the file open until after executeUpdateImpl.
                final long lenInBytes = finish - start;

                // the column is stored as hex digits, two per byte
                p.setBinaryStream(columnPosition, 
                                  new FilterInputStream(file.asInputStream(start, lenInBytes))
                {
                    byte[] buffer;

                    public int read() throws IOException {
                        // Each returned byte consumes two hex chars. A single trailing char with
                        // no partner makes this return -1.
                        int upper = super.read();
                        if (upper != -1) {
                            int lower = super.read();
                            if (lower == -1) {
                                return -1;
                            }
                            upper = convertDigit((char)upper) * 16 + convertDigit((char)lower);
                        }
                        return upper;
                    }

                    public int read(byte[] cbuf, int off, int len) 
                        throws IOException
                    {
                        // Reads twice as many hex chars as the bytes requested, combines them in
                        // pairs, and reports half the number of chars read.
                        final int bytesToRead = len * 2;

                        if (buffer == null || buffer.length < bytesToRead) {
                            buffer = new byte[bytesToRead];
                        }

                        int charsRead = super.read(buffer, 0, bytesToRead);
                        if (charsRead != -1) {
                            for (int i = 0, j = off; i < charsRead;) {
                                cbuf[j++] = (byte)(convertDigit((char)buffer[i++]) * 16 + 
                                                   convertDigit((char)buffer[i++]));
                            }
                            return charsRead / 2;
                        } else {
                            return charsRead;
                        }
                    }
                }, (int)(lenInBytes / 2));
            }
        }

        protected
        void loadText(int columnPosition, int columnType)
            throws IOException, SQLException
        {
            // The start offset is computed the same way as in loadByte. Each value recorded in
            // escapeCharPositions is an index in the unescaped output at which a backslash must be
            // dropped.
            final long start    = file.getFilePointer() - 
                (loadBufferLen - loadBufferPos) * byteCharFactor;
            long finish   = 0;
            char lastChar = 0;

            // The anonymous stream below consumes this list as it reads, so its size has to be
            // taken for the length before any reading happens.
            final LinkedList escapeCharPositions = new LinkedList();

            int position = 0;
            int eolPos = 0;

            for (;;) {
                if (loadBufferPos < loadBufferLen) {
                    char curr = loadBuffer[loadBufferPos];
                    // A char that follows an unescaped backslash is handled in the else branch
                    // below. Only there can it escape a delimiter, newline or backslash.
                    if (lastChar != '\\') {
                        if (curr == delimiter) {
                            eolPos = 0;
                            finish = file.getFilePointer() - 
                                (loadBufferLen - loadBufferPos) * byteCharFactor;
                            loadBufferPos++;
                            break;
                        } else if (curr == eol[eolPos] && lastChar != '\\') {
                            eolPos++;
                            if (eolPos == eol.length) {
                                eolFound = true;
                                loadBufferPos++;
                                finish = file.getFilePointer() - 
                                    (loadBufferLen - loadBufferPos + eol.length) * byteCharFactor;

                                break;
                            }
                        }
                    } else {
                        // escaped char: remember where the backslash is so the stream can skip it
                        eolPos = 0;
                        // Only a backslash, newline or delimiter can be escaped; after any other
                        // char the backslash stays in the value. Decrementing position makes later
                        // entries count output chars. For "a\|b" with delimiter '|', index 1 is
                        // recorded, and position ends at 3 because three chars remain. Setting
                        // curr to 0 stops an escaped backslash from escaping the next char.
                        if (curr == '\\' || curr == '\n' || curr == delimiter)  {
                            escapeCharPositions.add(new Integer(--position));
                            curr = 0;
                        }
                    }

                    loadBufferPos++;
                    position++;
                    lastChar = curr;
                } else {
                    read();
                }
            }

            if (finish - start == 0L) {
                p.setNull(columnPosition, columnType);
            } else {
                final long lenInBytes = finish - start;

                // With no escapes, the file bytes are streamed directly, and the length in chars
                // is the byte span divided by byteCharFactor.
                if (escapeCharPositions.size() == 0) {
                    p.setAsciiStream(columnPosition, file.asInputStream(start, lenInBytes), 
                                     (int)(lenInBytes/byteCharFactor));
                } else {
                    // The declared length is the number of chars minus the number of escapes.
                    // "a\|b" with a factor of 1 is 4 bytes with one escape, so the length is 3.
                    p.setAsciiStream(columnPosition, 
                                     new FilterInputStream(file.asInputStream(start, lenInBytes))
                    {
                        // Counts the chars already returned, in output terms, so it can be
                        // compared with the recorded escape indexes.
                        int position = 0;

                        public int read() throws IOException {
                            int value = super.read();
                            if (!escapeCharPositions.isEmpty() &&
                                position == ((Integer)escapeCharPositions.getFirst()).intValue())
                            {
                                escapeCharPositions.removeFirst();
                                value = super.read();
                            }
                            position++;
                            return value;
                        }

                        public int read(byte[] cbuf, int off, int len) 
                            throws IOException
                        {
                            int charsRead = super.read(cbuf, off, len);
                            if (charsRead != -1) {
                                int escapeChars = 0;
                                int nextEscape;

                                // An escape lies in this read when its index comes before the
                                // end of the chars kept so far; removing its backslash shifts
                                // the rest of the read, from off on, one to the left.
                                while ( ! escapeCharPositions.isEmpty() &&
                                        ((nextEscape = ((Integer)escapeCharPositions.getFirst()).intValue()) < position + charsRead - escapeChars))
                                    {
                                        escapeCharPositions.removeFirst();

                                        int posInBuffer = off + nextEscape - position;

                                        System.arraycopy(cbuf, 
                                                         posInBuffer + 1, 
                                                         cbuf, 
                                                         posInBuffer, 
                                                         off + charsRead - posInBuffer - 1);
                                        escapeChars++;
                                    }

                                // After the shift, charsRead counts only the chars kept. Advancing
                                // position by that count keeps it aligned with the output indexes
                                // of the remaining escapes.
                                charsRead -= escapeChars;
                                position += charsRead;

                                // Refills the chars the removed backslashes freed; with none
                                // removed there is nothing to refill.
                                int charsRead2;
                                charsRead2 = (escapeChars == 0) ? -1 : read(cbuf, off + charsRead, escapeChars);
                                if (charsRead2 != -1) {
                                    return charsRead + charsRead2; // we are reentering
                                } else {
                                    return charsRead;
                                }
                            } else {
                                return charsRead;
                            }
                        }
                    }, 
                                     (int)(lenInBytes/byteCharFactor - escapeCharPositions.size()));
                }
            }
        }

        protected
        void loadString(int columnPosition, int columnType)
            throws IOException, SQLException 
        {
            // The delimiter, newline and backslash can be escaped here. An empty value becomes
            // NULL.
            StringBuffer s = loadStringBuffer(50, 
                                              new char[] {delimiter, '\n', '\\'});
            if (s.length() == 0) {
                p.setNull(columnPosition, columnType);
            } else {
                p.setString(columnPosition, s.toString());
            } 
        }

        protected
        void loadDatetime(int columnPosition, int columnType) 
            throws IOException, SQLException 
        {
            // Passing null for the escape chars means backslashes are kept as they are in date and
            // time text.
            StringBuffer s = loadStringBuffer(30, null);

            if (s.length() == 0) {
                p.setNull(columnPosition, columnType);
            } else {
                String dt = s.toString();
                // Tries a full datetime first, then a date, then a time. If none of them parse,
                // the raw text is bound as a string and conversion is left to the driver.
                long millis = Datetime.getMillis(dt);
                if (Lng.isNull(millis)) {
                    millis = Date.getMillis(dt);
                    if (Lng.isNull(millis)) {
                        millis = Time.getMillis(dt);
                    }
                }
                if (!Lng.isNull(millis)) {
                    p.setTimestamp(columnPosition, new Timestamp(millis));
                } else {
                    p.setString(columnPosition, s.toString());
                }
            }
        }

        protected
        void loadDefault(int columnPosition, int columnType) 
            throws IOException, SQLException
        {
            // Numbers and other types are bound as text with no escape handling. An empty field
            // becomes NULL.
            StringBuffer s = loadStringBuffer(33, null);

            if (s.length() == 0) {
                p.setNull(columnPosition, columnType);
            } else {
                p.setString(columnPosition, s.toString());
            }
        }
        

        protected
        StringBuffer loadStringBuffer(int initSize, char[] escapeChars) 
            throws IOException
        {
            // start marks the beginning of the run of buffer chars not yet appended to s. Each run
            // is appended in one call when a delimiter, separator, escape or buffer refill ends
            // it.
            final StringBuffer s = new StringBuffer(initSize);
            int start = loadBufferPos;
            int escapeCharsLen = (escapeChars != null ? escapeChars.length : 0);
            char lastChar = 0;
            int eolPos = 0;

            for (;;) {
                if (loadBufferPos < loadBufferLen) {
                    char curr = loadBuffer[loadBufferPos];
                    if (escapeChars != null && lastChar == '\\') {
                        eolPos = 0;

                        for (int j = 0; j < escapeCharsLen; j++) {
                            if (curr == escapeChars[j]) {
                                // drop the backslash preceding the escaped char
                                if (start == loadBufferPos) {
                                    s.setLength(s.length() - 1);
                                } else {
                                    s.append(loadBuffer, start, loadBufferPos - start - 1);
                                    start = loadBufferPos;
                                }
                                
                                // Clearing curr keeps an escaped backslash from escaping the next
                                // char, so in "\\|" the '|' still ends the field.
                                curr = 0;
                                break;
                            }
                        }
                    } else {
                        // The delimiter is consumed but not added to the value.
                        if (curr == delimiter) {
                            eolPos = 0;
                            s.append(loadBuffer, start, loadBufferPos - start);
                            loadBufferPos++;
                            return s;
                        } else if (curr == eol[eolPos] && lastChar != '\\') {
                            eolPos++;
                            if (eolPos == eol.length) {
                                eolFound = true;
                                loadBufferPos++;
                                // Handles a separator split across a refill. In that case its
                                // first chars were already appended to s. For "\r\n" with '\r' at
                                // the end of the old buffer, loadBufferPos is 1 and eolPos is 2,
                                // so one char is removed from s. Otherwise the run is appended
                                // minus the separator's length.
                                if (eolPos > loadBufferPos) {
                                    s.setLength(s.length() - (eolPos - loadBufferPos));
                                } else {
                                    s.append(loadBuffer, start, loadBufferPos - start - eol.length);
                                }
                                return s;
                            }
                        }
                    }

                    loadBufferPos++;
                    lastChar = curr;
                } else {
                    // The pending run is saved before read overwrites the buffer. If read throws
                    // EOFException, the partial value is dropped along with s.
                    s.append(loadBuffer, start, loadBufferLen - start);

                    read();

                    start = loadBufferPos;
                }
            }
        }
    }

    public 
    void unloadToFile(String filename, String sql) {
        // A null parameter list makes the unloader run a plain Statement.
        unloadToFile(filename, sql, null, dbDelimiter);
    }

    public 
    void unloadToFile(String filename, String sql, char delimiter) {
        unloadToFile(filename, sql, null, delimiter);
    }

    public 
    void unloadToFile(String filename, String sql, Object... params) {
        unloadToFile(filename, sql, params, dbDelimiter);
    }

    public 
    void unloadToFile(String filename, String sql, 
                      Object[] params, 
                      char delimiter)
    {
        ColumnUnloader unloader = 
            createColumnUnloader(Str.rTrim(filename), sql, params, delimiter);

        unloader.execute();
    }

    protected 
    ColumnUnloader createColumnUnloader(String filename, String sql, 
                                        Object[] params, 
                                        char delimiter)
    {
        return new ColumnUnloader(filename, sql, params, delimiter);
    }

    /**
     * Runs the query and writes each row as its values, each followed by the delimiter, and then
     * the line separator; a NULL writes nothing. CHAR, VARCHAR and LONGVARCHAR values escape the
     * delimiter, backslash and newline. LONGVARBINARY values become lowercase hex digits, a DATE
     * is written through the Date class, and every other type uses toString. This is the layout
     * that ColumnLoader parses.
     */
    public class ColumnUnloader {
        protected char     delimiter;
        protected String   filename;
        protected IOFile   file; 
        protected String   sql;
        protected Object[] params;

        protected
        ColumnUnloader(String filename, String sql, 
                       Object[] params, 
                       char delimiter)
        {
            this.filename = filename;
            this.sql = sql;
            this.params = params;
            this.delimiter = delimiter;
        }

        protected
        void execute() {
            try {
                // The writer field is wrapped once in a BufferedWriter and reused. Because of this
                // buffering, unloadText and unloadByte flush before reading the file pointer.
                file = new IOFile(filename, "rw")
                    {
                        public Writer asWriter() {
                            return (writer == null) ? 
                                (writer = new BufferedWriter(super.asWriter())) :
                                writer;
                        }
                    };

                // Any existing content of the file is discarded before writing begins.
                file.setLength(0L);   // truncate it 

                resetErrorStatus();
                lastSerialNumber = 0;
                processedRows = 0;

                try {
                    Statement stat;
                    ResultSet rs;

                    if (params == null || params.length == 0) {
                        stat = internalCreateStatement(sql);
                        rs = executeQueryImpl(stat, sql);
                    } else {
                        PreparedStatement ps = internalPrepareStatement(sql);
                        try {
                            setStatementParams(ps, params);
                            stat = ps;
                            rs = executeQueryImpl(ps);
                        } finally {
                            paramCleanup();
                        }
                    }
                    ResultSetMetaData md = rs.getMetaData();

                    int columnCount = md.getColumnCount();

                    final char[] lineSeparator = getLineSeparator().toCharArray();
                    int[] columnTypes = new int[columnCount];
          
                    for (int i = 0; i < columnCount; i++) {
                        columnTypes[i] = md.getColumnType(i + 1);
                    }

                    while (rs.next()) {
                        for (int i = 0; i < columnCount; i++) {
                            Object value = rs.getObject(i + 1);
                            // A NULL column writes nothing before its delimiter. The empty field
                            // that results loads back as NULL.
                            if (value != null && !rs.wasNull()) {
                                unloadColumn(columnTypes[i], value);
                            }
                            file.asWriter().write(delimiter);
                        }
                        file.asWriter().write(lineSeparator);
                    }

                    // Flushing pushes the buffered rows to the file before the statement and the
                    // file are closed.
                    file.asWriter().flush();

                    rs.close();
                    internalClose(stat, sql);

                } catch (SQLException e) {
                    // After a SQL error, the rows already written stay in the file and the file is
                    // still closed.
                    handleException(e);
                }

                file.close();
            } catch (IOException e) {
                handleException(e);
            }
        }

        protected
        int unloadBuffer(char[] buf, int off, int len, char[] escapeChars) 
            throws IOException
        {
            Writer out = file.asWriter();

            int escapeWritten = 0;
            int charsLen = escapeChars.length;

            // len is used as an end index, not a count. The only caller passes off 0, so the two
            // agree. A backslash is written before each escaped char, so "a|b" is written as
            // "a\|b" and the method returns 1.
            for (int i = off; i < len; i++) {
                char currChar = buf[i];
                for (int j = 0; j < charsLen; j++) {
                    if (currChar == escapeChars[j]) {
                        out.write(buf, off, i - off);
                        out.write('\\');
                        out.write(currChar);
                        escapeWritten++;
                        off = i + 1;
                        break;
                    }
                }
            }
            out.write(buf, off, len - off);
            
            return escapeWritten;
        }

        protected
        int unloadString(String value, char[] escapeChars) 
            throws IOException
        {
            // This is the same escaping as unloadBuffer, applied to a String. It returns the
            // number of backslashes added.
            Writer out = file.asWriter();

            int escapeWritten = 0;
            int charsLen = escapeChars.length;
            int off = 0;

            for (int i = 0, len = value.length(); i < len; i++) {
                char currChar = value.charAt(i);
                for (int j = 0; j < charsLen; j++) {
                    if (currChar == escapeChars[j]) {
                        out.write(value, off, i - off);
                        out.write('\\');
                        out.write(currChar);
                        escapeWritten++;
                        off = i + 1;
                        break;
                    }
                }
            }
            out.write(value, off, value.length() - off);
            
            return escapeWritten;
        }

        protected
        void unloadText(Object value) throws IOException {
            Writer writer = file.asWriter();

            Reader in;

            // Byte sources are decoded with the platform default charset. Any other value type
            // leaves in null.
            if (value instanceof InputStream) {
                in = new InputStreamReader((InputStream)value);
            } else if (value instanceof Reader) {
                in = (Reader)value;
            } else if (value instanceof byte[]) {
                in = new InputStreamReader(new ByteArrayInputStream((byte[])value));
            } else if (value instanceof char[]) {
                in = new CharArrayReader((char[])value);
            } else if (value instanceof String) {
                in = new StringReader((String)value);
            } else {
                in = null;
            }

            char[] buffer = new char[1024];
            char[] escapeChars = {delimiter, '\\', '\n'};
            int charsRead;

            // The buffered writer is flushed so that the file pointer marks where this value's
            // bytes begin.
            writer.flush();

            long startPosition = file.getFilePointer();
            long trimPosition  = 0L;
            long totalChars    = 0L;

            while ((charsRead = in.read(buffer)) > 0) {
                totalChars += charsRead + unloadBuffer(buffer, 
                                                       0, charsRead, 
                                                       escapeChars);

                // position just after the last non-blank char of the value so far, counted in
                // chars written, escapes included: the chunk's trailing blanks are the last written
                int i;
                for (i = charsRead - 1; i >= 0 && buffer[i] == ' '; i--) {
                }
                if (++i != 0) {
                    // Counts chars written, escapes included. For a chunk "ab  " with no escapes,
                    // totalChars is 4, the blanks begin at index 2, and trimPosition becomes 2.
                    trimPosition = totalChars - (charsRead - i);
                }
            }

            in.close();
            writer.flush();

            // An empty or all-blank value is cut back to nothing, which gives an empty field.
            if (trimPosition == 0L) {                    // just position it back to start position
                file.setLength(startPosition);
            } else {                                     // interpolate average chars per byte and trim position
                // Bytes per char come from integer division. For example, 4 bytes written for 4
                // chars gives 1, and the file is truncated at start + 1 × 2, which drops the two
                // trailing blanks.
                file.setLength(startPosition + 
                               (((file.getFilePointer() - startPosition)  / totalChars)) * 
                               trimPosition); 
            }
        }
            
        protected
        void unloadByte(Object value) throws IOException {
            Writer writer = file.asWriter();
            InputStream in;

            if (value instanceof InputStream) {
                in = (InputStream)value;
            } else if (value instanceof byte[]) {
                in = new ByteArrayInputStream((byte[])value);
            } else {
                in = null;
            }

            // 1026 is a multiple of 3, so full chunks are converted in 3-byte groups. The char
            // buffer holds two hex digits per byte.
            byte[] byteBuffer = new byte[1026];
            char[] charBuffer = new char[2052];
            int    bytesRead;
            int    i;
            int    charPos;

            writer.flush();

            while ((bytesRead = in.read(byteBuffer)) > 0) {
                // each byte becomes two hex digits, converted up to three bytes at a time
                for (i = 0, charPos = 0; i < bytesRead;) {
                    // Converts three bytes at a time when at least three remain, and otherwise one
                    // or two. For example, 0x01, 0xAB, 0xFF form 0x01ABFF and are written as
                    // "01abff" right-aligned into six chars.
                    switch (bytesRead - i) {
                    case 1: 
                        toHex(charBuffer, charPos + 1, 2, 
                              (byteBuffer[i++] & 0xFF));
                        charPos += 2;
                        break;
                    case 2: 
                        toHex(charBuffer, charPos + 3, 4, 
                              (byteBuffer[i++] & 0xFF) << 8  |
                              (byteBuffer[i++] & 0xFF));
                        charPos += 4;
                        break;
                    default:
                        toHex(charBuffer, charPos + 5, 6, 
                              (byteBuffer[i++] & 0xFF) << 16 |
                              (byteBuffer[i++] & 0xFF) << 8  |
                              (byteBuffer[i++] & 0xFF));
                        charPos += 6;
                        break;
                    }
                }
                // Exactly two chars are written for each byte read.
                writer.write(charBuffer, 0, bytesRead * 2);
            }

            in.close();
        }
            
        protected
        void unloadColumn(int type, Object value) throws IOException {
            Writer writer = file.asWriter();

            switch (type) {
            case Types.LONGVARBINARY:
                unloadByte(value);
                break;
            case Types.LONGVARCHAR:
                unloadText(value);
                break;
            case Types.CHAR:
                // CHAR values are right-trimmed to drop their fixed-width padding, while VARCHAR
                // values keep their trailing blanks.
                unloadString(Str.rTrim(value.toString()), 
                             new char[]{delimiter, '\\', '\n'});
                break;
            case Types.VARCHAR:
                unloadString(value.toString(),
                             new char[]{delimiter, '\\', '\n'});
                break;
            case Types.DATE:
                // A DATE column is converted to this package's Date so its text form is written by
                // the default branch.
                value = new Date().set((java.util.Date)value);
                // falls through
            default:
                writer.write(value.toString());
            }
        }

        /**
         * Writes i as exactly size hex digits, right-aligned and ending at charPos, filling
         * leftward with '0'. The digits are built on the negative side, as Integer.toString does,
         * so Integer.MIN_VALUE does not overflow. Callers pass non-negative values of at most 24
         * bits.
         */
        protected
        void toHex(char[] buf, int charPos, int size, int i) {
            int radix = 16;

            boolean negative = i < 0;

            if (!negative) {
                i = -i;
            }

            // For example, with i = 10 and size 2, the value is held as -10 and skips this loop.
            // 'a' is then stored at charPos and one '0' before it, giving "0a".
            while (i <= -radix) {
                size--;
                buf[charPos--] = digits[-(i % radix)];
                i = i / radix;
            }

            size--;
            buf[charPos--] = digits[-i];

            while (size-- > 0)
                buf[charPos--] = '0';
        }
    }

    public
    void beginTransaction() {
        resetErrorStatus();
        lastSerialNumber = 0;

        try {
            // The flag is set only if the proxy starts the transaction without throwing.
            getTransactionManager().beginTransaction(this);
            setFlag(IN_TRANSACTION, true);
        } catch (Exception e) {
            handleException(e);
        }
    }

    public
    void commitTransaction() {
        resetErrorStatus();
        lastSerialNumber = 0;

        try {
            getTransactionManager().commitTransaction(this);
            // A failed commit leaves IN_TRANSACTION set, so a later disconnect will still roll
            // back.
            setFlag(IN_TRANSACTION, false);
        } catch (Exception e) {
            handleException(e);
        }
    }

    public
    void rollbackTransaction() {
        resetErrorStatus();
        lastSerialNumber = 0;

        try {
            getTransactionManager().rollbackTransaction(this);
            setFlag(IN_TRANSACTION, false);
        } catch (Exception e) {
            handleException(e);
        }
    }

    public
    void setTransactionIsolation(int level) {
        ensureAttached();

        resetErrorStatus();
        lastSerialNumber = 0;

        try {
            // Set directly on the connection, with no transaction manager involved.
            connection.setTransactionIsolation(level);
        } catch (SQLException e) {
            handleException(e);
        }
    }

    /*----------------------------------- SELECT-related -------------------*/

    public
    Record selectInto(String sql) {
        // The cast sends a null array, which selects the plain Statement branch.
        return selectInto(sql, (Object[])null);
    }

    public
    Record selectInto(String sql, Object... params) {
        try {
            // Only null takes the plain path. An empty array is prepared and executed with no
            // parameters bound.
            if (params == null) {
                Statement stat = internalCreateStatement(sql);
                try {
                    setupSelectInto(stat, sql);
                    return selectInto( executeQueryImpl(stat, sql), stat, sql);
                } finally {
                    internalClose(stat, sql);
                }
            }

            PreparedStatement ps = internalPrepareStatement(sql);
            try {
                setupSelectInto(ps, sql);
                return selectInto(ps, params);
            } finally {
                internalClose(ps, sql);
            }
        } catch (SQLException e) {
            handleException(e);
        }

        return null;
    }

    public
    Record selectInto(PreparedStatement ps) {
        return selectInto(ps, (Object[])null);
    }

    public
    Record selectInto(PreparedStatement ps, Object... params) {
        try {
            if (params != null && params.length != 0) {
                setStatementParams(ps, params);
            }

            // Unlike the String overloads, this form does not close the statement. The caller owns
            // it. The result set is closed by the three-argument selectInto.
            return selectInto(executeQueryImpl(ps), ps, null);
        } catch (SQLException e) {
            handleException(e);
            return null;
        } finally {
            paramCleanup();
        }
    }

// setupSelectInto
// ===============
//
// Limits the statement to two rows, enough for selectInto to tell a
// single-row result from a multi-row one without fetching a big dataset.

    public
    void setupSelectInto(Statement s, String sql) throws SQLException {
        s.setFetchSize(2); // determine if there is more than one row
        s.setMaxRows  (2); // return only two rows
    }

    protected
    Record selectInto(ResultSet rs, Statement stat, String sql)
        throws SQLException 
    {
        // The status is reset only after the query ran, so errors raised while running it stay
        // visible unless this point is reached.
        resetErrorStatus();
        lastSerialNumber = 0;
        processedRows = 0;

        try {
            // No row records the shared notFound instance and returns null.
            if (!rs.next()) {
                handleException(notFound);
                return null;
            }

            Object[] outBuffer = loadValues(rs, typeMapper);
            // A second row is an error, recorded with vendor code 284, and null is returned.
            // setupSelectInto limits the fetch so that at most two rows are read.
            if (rs.next()) {
                handleException(new SQLException("Query returned not exactly one record",
                                                 "", 
                                                 284));
                return null;
            }

            processedRows = 1;

            return new Record(outBuffer);
         } finally {
            rs.close();
        }
    }

    /**
     * Cache entry for one result set: the mapper that converts its values and one resolved mapping
     * per column.
     */
    static final class MappingCacheEntry {
        TypeMapper mapper;
        TypeMapper.MappingFromJDBC[] mappings;

        MappingCacheEntry(TypeMapper mapper, 
                          TypeMapper.MappingFromJDBC ...mappings) {
            this.mapper = mapper;
            this.mappings = mappings;
        }
    }

    /**
     * Starts as the immutable shared empty map and is replaced by a WeakHashMap on first use. Keys
     * are result sets, so entries go away once a result set is unreachable, and
     * unregisterResultSet removes them explicitly.
     */
    private static Map mappingsCache = Collections.EMPTY_MAP;
    private static final Object mappingsCacheLock = new byte[0];

    public static
    Object[] loadValues(ResultSet rs, TypeMapper mapper) throws SQLException {
        // With a cached entry, the column count comes from the mappings array and no metadata call
        // is made.
        MappingCacheEntry entry;
        synchronized(mappingsCacheLock) {
            entry = (MappingCacheEntry)mappingsCache.get(rs);
        }

        int len = (entry == null) ? 
            rs.getMetaData().getColumnCount() :
            entry.mappings.length;

        Object[] values = new Object[len];

        if (entry == null) {

            // With no mapper given, the helper that registered the result set supplies one. If
            // there is none, values are read raw and nothing is cached.
            if (mapper == null) {
                DBHelper db = getDatabaseConnection(rs);
                if (db == null) {
                    return loadValues(rs, values, len);
                } else {
                    mapper = db.typeMapper;
                }
            }

            // Starting with null mappings makes the four-argument overload build the per-column
            // mappings and cache the entry.
            entry = new MappingCacheEntry(mapper, (TypeMapper.MappingFromJDBC[])null);
        }

        return loadValues(rs, values, len, entry);
    }

    static
    Object[] loadValues(ResultSet rs, Object[] values, int len) 
        throws SQLException { 
        Object o;
        for (int i = 0; i < len; i++) {
            // getObject may return null for a NULL column. wasNull confirms that before null is
            // stored.
            if ((o = rs.getObject(i + 1)) == null && rs.wasNull()) {
                values[i] = null;
            } else {
                values[i] = o;
            }
        }
        return values;
    }

    /**
     * Returns values unchanged. It is used for columns whose value class has no mapping in the
     * mapper.
     */
    static TypeMapper.MappingFromJDBC defaultMapping =
        new TypeMapper.MappingFromJDBC() {
            public 
            Object fromJDBC(Object value) throws SQLException {
                return value;
            }

            public
            Object fromJDBC(ResultSet rs, int column) throws SQLException {
                Object tmp = rs.getObject(column);
                if (tmp == null && rs.wasNull()) {
                    return null;
                } else {
                    return tmp;
                }
            }
        };

    static
    Object[] loadValues(ResultSet rs, Object[] values, int len, MappingCacheEntry entry) 
        throws SQLException 
    {
        TypeMapper mapper = entry.mapper;
        TypeMapper.MappingFromJDBC[] mappings;

        if ((mappings = entry.mappings) == null) {

            // The first time a result set is read, every column gets the same caching mapping.
            // Each column then replaces that with its own resolved mapping on its first non-null
            // value.
            entry.mappings = mappings = new TypeMapper.MappingFromJDBC[len];

            synchronized(mappingsCacheLock) {
                if (mappingsCache == Collections.EMPTY_MAP) {
                    mappingsCache = new WeakHashMap();
                }
                mappingsCache.put(rs, entry);
            }

            // each column resolves its mapping on first use and stores it here
            final TypeMapper.MappingFromJDBC[] mappingsCopy = mappings;

            TypeMapper.MappingFromJDBC cachingMapping =
                new TypeMapper.MappingFromJDBC() {
                    public 
                    Object fromJDBC(Object value) throws SQLException {
                        return value;
                    }

                    public
                    Object fromJDBC(ResultSet rs, int column) throws SQLException {
                        Object tmp = rs.getObject(column);
                        if (tmp == null && rs.wasNull()) {
                            return null;
                        }

                        // The mapping is chosen by the runtime class of the first non-null value
                        // in that column. NULL values leave the caching mapping in place for the
                        // next row.
                        TypeMapper.MappingFromJDBC mapping = 
                            mapper.getMappingFromJDBC(tmp.getClass());

                        if (mapping == null) {
                            mapping = defaultMapping;
                        }

                        // Later rows call the resolved mapping directly and skip the lookup.
                        mappingsCopy[column - 1] = mapping;

                        return mapping.fromJDBC(tmp);
                    }
                };

            for (int i = 0; i < len; i++) {
                mappings[i] = cachingMapping;
            }
        }

        for (int i = 0; i < len;) {
            // The array index is evaluated before ++i, so values[0] is filled from column 1: JDBC
            // columns are 1-based.
            values[i] = mappings[i].fromJDBC(rs, ++i);
        }

        return values;
    }

    public
    Connection getConnection() {
        // May return null if there is no attacher or the attacher does not connect.
        ensureAttached();
        return connection;
    }

    /*-------------------------------------- updatable resultset ops -------*/

    public
    void updateResultSet(ResultSet rs, String column1, String column2, 
                         Object... values) 
    {
        try {
            updateResultSet(rs, 
                            rs.findColumn(column1), 
                            rs.findColumn(column2),
                            values);
        } catch (SQLException e) {
            handleException(e);
        }
    }

    public
    void updateResultSet(ResultSet rs, int column1, int column2,
                         Object... values) {
        // The range is inclusive: columns 3 to 5 give 3, 4 and 5. If column2 is less than column1,
        // nothing happens and the error status is not reset.
        int colCount = column2 - column1 + 1;

        if (colCount > 0) {
            int[] columns = new int[colCount];
            for (int i = 0; i < colCount; i++) {
                columns[i] = column1++;
            }
            updateResultSet(rs, columns, values);
        }
    }

    public
    void updateResultSet(ResultSet rs, int[] columns, Object... values) {
        resetErrorStatus();
        // Each column takes the next record.getObject() value. Updating stops at the shorter of
        // the column list and the value list, so extra values or columns are ignored.
        Record record = new Record(values);

        try {
            for (int i = 0, j = 0, colCount = columns.length, valueCount = record.getSize();
                 i < colCount && j < valueCount; 
                 i++, j++)  
                {
                    updateAtomicParam(rs, columns[i], record.getObject());
                }

            // The row is written once, after every column has been set. On failure,
            // cancelRowUpdates discards the pending changes, and any error it raises itself is
            // ignored.
            rs.updateRow();

        } catch (SQLException e) {
            try {
                rs.cancelRowUpdates();
            } catch (SQLException ee) {
                // ignore
            }

            handleException(e);
        } finally {
            // Cleanup tasks queued by the mappings run whether or not the update succeeded.
            paramCleanup();
            record.reset();
        }
    }

    protected
    void updateAtomicParam(ResultSet rs, int position, Object value) 
        throws SQLException 
    { 
        // Each mapping may return a cleanup Runnable. It is queued to run in paramCleanup after
        // the statement or row update has used the value.
        if (value == null) {
            rs.updateNull(position);
        } else {
            TypeMapper.MappingToJDBC mapping = 
                typeMapper.getMappingToJDBC(value.getClass());

            Runnable cleanup;
            if ((cleanup = mapping.update(rs, position, value)) != null) {
                saveCleanup(cleanup);
            }
        }
    }

    /*-------------------------------------- miscellaneous commands --------*/

    protected ArrayList cleanupList;

    protected
    void saveCleanup(Runnable r) {
        // The list is created on first use and reused after being cleared.
        if (cleanupList == null) {
            cleanupList = new ArrayList(10);
        }
        cleanupList.add(r);
    }

    protected
    void paramCleanup() {
        // Tasks run in the order they were queued. If one throws, the rest are skipped, the list
        // is still cleared, and the exception propagates.
        if (cleanupList != null && cleanupList.size() > 0) {
            try {
                for (Iterator it = cleanupList.iterator(); it.hasNext();) {
                    ((Runnable)it.next()).run();
                }
            } finally {
                cleanupList.clear();
            }
        }
    }

    protected
    void setStatementParams(PreparedStatement stat, Object... params) {
        // A Record expands into consecutive placeholders. For (1, a Record of two values, "x"),
        // the bindings go to positions 1, 2–3 and 4. A failing parameter is recorded and binding
        // continues with the next one.
        int pos = 1;
        if (params != null) {
            for (int i = 0, len = params.length; i < len; i++) {
                Object p = params[i];
                try {
                    if (p instanceof Record) {
                        pos += setRecord(stat, pos, (Record)p);
                    } else {
                        setAtomicParam(stat, pos++, p);
                    }
                } catch (SQLException e) {
                    handleException(e);
                }
            }
        }
    }

    protected
    void setAtomicParam(PreparedStatement stat, int pos, Object param) 
        throws SQLException 
    {
        if (param == null) {
            setNullParam(stat, pos);
        } else { 
            TypeMapper.MappingToJDBC mapping = 
                typeMapper.getMappingToJDBC(param.getClass());

            Runnable cleanup;
            if ((cleanup = mapping.set(stat, pos, param)) != null) {
                saveCleanup(cleanup);
            }
        }
    }

    protected
    void setNullParam(PreparedStatement stat, int pos) throws SQLException {
        // Types.NULL is given as the SQL type for every null parameter.
        stat.setNull(pos, Types.NULL);
    }    
    
    protected
    int setRecord(PreparedStatement stat, int pos, Record record) 
        throws SQLException 
    {
        // reset is called before reading and again in the finally block. The returned count tells
        // setStatementParams how far to advance pos.
        record.reset();
        int count = record.getSize();
        try {
            for (int i = 0; i < count; i++) {
                setAtomicParam(stat, pos++, record.getObject());
            }

            return count;
        } finally {
            record.reset();
        }
    }

    public
    String getCursorName(ResultSet rs) {
        try {
            // On failure the error is recorded and the result is Str.getNull().
            return rs.getCursorName();
        } catch (SQLException e) {
            handleException(e);
            return Str.getNull();
        }
    }

    /*-------------------- statistics ---------------------------------*/

    public 
    boolean isInTransaction() {
        return getFlag(IN_TRANSACTION);
    }

    public 
    boolean isConnected() {
        return getFlag(CONNECTED);
    }

    public 
    int getProcessedRows() {
        return processedRows;
    }

    public 
    int getLastSerialNumber() {
        return lastSerialNumber;
    }

    public
    void setLastSerialNumber(int serial) {
        lastSerialNumber = serial;
    }

    public 
    void setProcessedRows(int rows) {
        processedRows = rows;
    }

    /**
     * A static map from each registered result set to a weak reference to its owning helper. All
     * helpers share it, and neither the result set nor the helper is kept alive by it.
     */
    static protected Map userResultSets = Collections.EMPTY_MAP;

    /**
     * Per-helper weak sets of open result sets and statements, used by closeResultSets and
     * closeStatements. They are transient and rebuilt empty by readObject.
     */
    protected transient Set connectionResultSets = Collections.EMPTY_SET;
    protected transient Set connectionStatements = Collections.EMPTY_SET;
    /**
     * A single weak reference to this helper, created lazily and reused as the map value for every
     * result set it registers.
     */
    protected transient WeakReference weakDB;

    protected
    ResultSet registerResultSet(ResultSet rs) {
        if (rs == null) {
            return rs;
        }

        if (weakDB == null) {
            weakDB = new WeakReference(this);
        }

        // Helpers in other threads share the map, so it is made once and synchronized.
        synchronized(DBHelper.class) {
            if (userResultSets == Collections.EMPTY_MAP) {
                userResultSets = Collections.synchronizedMap(new WeakHashMap());
            }
        }

        // The shared empty set is immutable, so it is replaced before the first add, which would
        // otherwise throw UnsupportedOperationException.
        if (connectionResultSets == Collections.EMPTY_SET) {
            connectionResultSets = new WeakHashSet();
        }

        userResultSets.put(rs, weakDB);
        connectionResultSets.add(rs);

        return rs;
    }

    protected
    void unregisterResultSet(ResultSet rs) {
        // Also drops any cached column mappings for the result set.
        userResultSets.remove(rs);
        connectionResultSets.remove(rs);
        synchronized(mappingsCacheLock) {
            mappingsCache.remove(rs);
        }
    }

    protected
    Statement registerStatement(Statement s) {
        if (s == null) {
            return s;
        }

        if (connectionStatements == Collections.EMPTY_SET) {
            connectionStatements = new WeakHashSet();
        }

        connectionStatements.add(s);

        return s;
    }

    protected
    void unregisterStatement(Statement s) {
        connectionStatements.remove(s);
        // Removing the statement here keeps setupStatements in step with the statements that are
        // actually open.
        setupStatements.remove(s);
    }

    protected
    void closeResultSets() {
        for (Iterator it = connectionResultSets.iterator(); it.hasNext();) {
            ResultSet r = (ResultSet)it.next(); 

            try {
                // The owning statement is registered so that closeStatements, which disconnect
                // calls next, closes it too.
                registerStatement(r.getStatement());
                r.close();
            } catch (SQLException e) {
                // do nothing
            }
        }
        connectionResultSets.clear();
    }

    protected
    void closeStatements() {
        for (Iterator it = connectionStatements.iterator(); it.hasNext();) {

            Statement s = (Statement)it.next();
            try {
                s.close();
            } catch (SQLException e) {
            }
        }
        connectionStatements.clear();
    }

    protected 
    static DBHelper getDatabaseConnection(ResultSet rs) {
        // Returns null when the result set was never registered or its helper has been
        // garbage-collected.
        WeakReference ref = (WeakReference)userResultSets.get(rs);
        return (ref == null) ? null : (DBHelper)ref.get();
    }

    public TypeMapper getTypeMapper() {
        return typeMapper;
    }

    public void setTransactionManagerProxy(TransactionManagerProxy tm) {
        transactionManagerProxy = tm;
    }
    
    public TransactionManagerProxy getTransactionManager() {
        // The proxy is created on first use, so setTransactionManagerProxy has to be called before
        // any transaction call to take effect.
        if (transactionManagerProxy == null) {
            transactionManagerProxy = createTransactionManagerProxy();
        }
        return transactionManagerProxy;
    }

    protected 
    TransactionManagerProxy createTransactionManagerProxy() {
        // Subclasses override this to provide a different transaction manager.
        return new JDBCTransactionManagerProxy();
    }

    /**
     * Holds the statements whose cursor setup has already run. It is weak, so closed statements
     * that are never unregistered do not pin memory.
     */
    private transient Set setupStatements = new WeakHashSet(); 

    public final void setupCursor(PreparedStatement ps) throws SQLException {
        // This method is final, so setup runs at most once per statement. Subclasses customise it
        // through setupCursorImpl.
        if (!setupStatements.contains(ps)) {
            setupStatements.add(ps);
            setupCursorImpl(ps);
        }
    }

    // default cursor setup does nothing
    protected
    void setupCursorImpl(PreparedStatement ps) throws SQLException {
    }

    protected
    ResultSet executeQueryImpl(PreparedStatement st) 
        throws SQLException {
        // All prepared and plain executions pass through these four hooks, so a subclass can
        // intercept every query and update in one place.
        return st.executeQuery();
    }

    protected
    ResultSet executeQueryImpl(Statement st, String sql) 
        throws SQLException {
        return st.executeQuery(sql);
    }

    protected
    int executeUpdateImpl(PreparedStatement st) 
        throws SQLException {
        return st.executeUpdate();
    }

    protected
    int executeUpdateImpl(Statement st, String sql) 
        throws SQLException {
        return st.executeUpdate(sql);
    }

    /**
     * A null statement still resets the status and counters before returning.
     */
    public
    void close(Statement stat) {
        resetErrorStatus();
        lastSerialNumber = 0;
        processedRows = 0;
        
        try {
            if (stat == null) {
                return;
            }
            internalClose(stat, null);
        } catch (SQLException e) {
            handleException(e);
        }
    }

    public
    void close(ResultSet cursor) {
        // Unlike close(Statement), a null cursor returns before the error status is reset.
        if (cursor == null) {
            return;
        }

        resetErrorStatus();
        lastSerialNumber = 0;
        processedRows = 0;

        // The result set is unregistered before close, so tracking is dropped even if close fails.
        unregisterResultSet(cursor);

        try {
            cursor.close();
        } catch (SQLException e) {
            handleException(e);
        }
    }

    public
    boolean moveFirst(ResultSet cursor) {
        resetErrorStatus();
        lastSerialNumber = 0;
        processedRows = 0;

        try {
            // Returns false on an empty result and records notFound. A null cursor is recorded
            // with vendor code 400.
            boolean b = cursor.first(); 
            if (!b) {
                handleException(notFound);
            }
            return b;
        } catch (SQLException e) {
            handleException(e);
            return false;
        } catch (NullPointerException ee) {
            handleException(new SQLException("", "", 400));
            return false;
        }
    }

    public
    boolean movePrior(ResultSet cursor) {
        resetErrorStatus();
        lastSerialNumber = 0;
        processedRows = 0;

        try {
            // The current row is remembered so a failed move can restore it.
            int current   = cursor.getRow();
            boolean b = cursor.previous();

            if (!b) {
                handleNotFound(cursor, current, notFound);
            }

            return b;
        } catch (SQLException e) {
            handleException(e);
            return false;
        } catch (NullPointerException ee) {
            handleException(new SQLException("", "", 400));
            return false;
        }
    }

    public
    boolean moveNext(ResultSet cursor) {
        resetErrorStatus();
        lastSerialNumber = 0;
        processedRows = 0;

        try {
            int current   = cursor.getRow();
            boolean b = cursor.next();

            if (!b) {
                handleNotFound(cursor, current, notFound);
            }

            return b;
        } catch (SQLException e) {
            handleException(e);
            return false;
        } catch (NullPointerException ee) {
            handleException(new SQLException("", "", 400));
            return false;
        }
    }

    /**
     * The error is recorded first. The finally block still restores the position if the listener
     * throws. It restores only when the cursor was on a row and is scrollable: for example,
     * previous() from row 1 moves before the first row and absolute(1) moves back.
     */
    void handleNotFound(ResultSet cursor, int current, NotFoundException e)
        throws SQLException
    {
        try {
            handleException(e);
        } finally {
            // go back to the row the cursor was on before the move
            if (current != 0 &&
                cursor.getType() != ResultSet.TYPE_FORWARD_ONLY) {
                cursor.absolute(current);
            }
        }
    }

    public
    boolean moveLast(ResultSet cursor) {
        resetErrorStatus();
        lastSerialNumber = 0;
        processedRows = 0;

        try {
            boolean b = cursor.last();
            if (!b) {
                handleException(notFound);
            }
            return b;
        } catch (SQLException e) {
            handleException(e);
            return false;
        } catch (NullPointerException ee) {
            handleException(new SQLException("", "", 400));
            return false;
        }
    }
    
    public
    boolean moveAbsolute(ResultSet cursor, int row) {

        resetErrorStatus();
        lastSerialNumber = 0;
        processedRows = 0;

        try {
            int current   = cursor.getRow();
            // Rows of 0 or less are refused without moving, although JDBC's absolute would count
            // negative rows from the end.
            boolean b = (row > 0) && cursor.absolute(row);
            if (!b) {
                handleNotFound(cursor, current, notFound);
            }
            return b;
        } catch (SQLException e) {
            handleException(e);
            return false;
        } catch (NullPointerException ee) {
            handleException(new SQLException("", "", 400));
            return false;
        }
    }
    
    public
    boolean moveRelative(ResultSet cursor, int rows) {
        resetErrorStatus();
        lastSerialNumber = 0;
        processedRows = 0;

        try {
            boolean b = true;
            int current = cursor.getRow();

            // From before the first row, a positive move first goes to row 1 and then moves one
            // fewer: 3 reaches row 3. From after the last row, a negative move goes to the last
            // row first. From anywhere else, the cursor must be on a row.
            if (cursor.isBeforeFirst()) {
                if (rows > 0) { 
                    b = cursor.first();
                    rows--;
                } else {
                    b = false;
                }
            } else if (cursor.isAfterLast()) {
                if (rows < 0) {
                    b = cursor.last();
                    rows++;
                } else {
                    b = false;
                }
            } else {
                b = (current != 0);
            }

            // Moves that would land on row 0 or before it are refused. For example, from row 2, a
            // move of -2 fails and the cursor returns to row 2.
            b = b && ((cursor.getRow() + rows) > 0) && cursor.relative(rows);

            if (!b) {
                handleNotFound(cursor, current, notFound);
            }

            return b;
        } catch (SQLException e) {
            handleException(e);
            return false;
        } catch (NullPointerException ee) {
            handleException(new SQLException("", "", 400));
            return false;
        }
    }
    /*-------------------- error handling ----------------------------*/

    protected
    void resetErrorStatus() {
        // Resetting sends null through the normal path, so the listener sees a null before each
        // operation.
        handleException(null);
    }

    protected
    void handleException(Exception e) {
        // Nothing is thrown. Callers check getLastException or rely on the listener.
        lastException = e;
        if (exceptionListener != null) {
            exceptionListener.onException(e);
        }
    }

    public
    Exception getLastException() {
        return lastException;
    }

    public 
    void setExceptionListener(ExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }

    public 
    ExceptionListener getExceptionListener() {
        return exceptionListener;
    }

    protected String getLineSeparator() {
        // Runs in a privileged block so the property read does not depend on the permissions of
        // the calling code.
        return (String)
            AccessController.doPrivileged(new PrivilegedAction() {
                    public
                    Object run() {
                        return System.getProperty("line.separator");
                    }
                });
    }

    /**
     * Lowercase hex digits used by toHex, so unloaded binary data appears as, for example, "0a".
     */
    final static char[] digits =
        { '0', '1', '2', '3', '4', '5', '6', '7',
          '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',
        };

    
    /*------------------------- serialization -------------------------*/

    private 
    void readObject(ObjectInputStream in) 
        throws IOException, ClassNotFoundException 
    {
        // The transient tracking sets are reset. connection stays null and CONNECTED is already
        // clear because writeObject disconnected first.
        in.defaultReadObject();

        setupStatements = new WeakHashSet();
        connectionResultSets = Collections.EMPTY_SET;
        connectionStatements = Collections.EMPTY_SET;
    }

    private 
    void  writeObject(ObjectOutputStream out) 
        throws IOException 
    {
        // Serializing closes the live helper's connection and rolls back any open transaction, so
        // the written flags show it as not connected.
        disconnect(false);
        out.defaultWriteObject();
    }
}
