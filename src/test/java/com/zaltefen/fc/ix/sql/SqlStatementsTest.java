/*
 * Runs DBHelper's immediate and prepared statements, SELECT INTO and StatementManager resources
 * against the "stores" database. The outcomes are checked through the processed-row count,
 * status() and the errors the listener from SqlJobsBase collects. Error-handler state is checked
 * as well: the last exception and the error log file.
 */
package com.zaltefen.fc.ix.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltefen.fc.ix.application.ErrorHandler;
import com.zaltefen.fc.ix.lang.CodedException;
import com.zaltefen.fc.ix.lang.Record;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DATABASE, immediate SQL and its errors, SELECT INTO, PREPARE/EXECUTE/FREE and SQL kept in
 * resources.
 */
public class SqlStatementsTest extends SqlJobsBase
{
    @TempDir
    File dir;

    @Test
    public void databaseConnectsOnTheFirstStatementAndCloses() {
        // The connection is made by the first statement, not when the helper is obtained.
        assertFalse(db.isConnected());
        db.executeUpdate("update orders set note = ? where num = ?", "x", 1);
        assertTrue(db.isConnected());
        assertEquals(Arrays.asList("1:x"), rows("select num, note from orders where num = ?", 1));
        // After disconnect, the next statement reconnects by itself.
        db.disconnect();
        assertFalse(db.isConnected());
        // the next statement connects again (and the stand-in makes its tables anew)
        assertEquals(Arrays.asList("1:first"), rows("select num, note from orders where num = ?", 1));

        // This alias has no JDBC URL in the properties, so getConnection gives null and the
        // message reaches both the listener and the handler's last exception.
        DBHelper nourl = app.getDB("nourl");
        app.setDB(nourl);
        assertNull(nourl.getConnection());
        assertEquals("Property 'nourl.jdbc.url' is missing", ((Exception)errors.get(0)).getMessage());
        assertSame(errors.get(0), app.getErrorHandler().getLastException());
    }

    @Test
    public void immediateSqlSetsRowsAndErrorsSetTheStatusAndTheLog() throws Exception {
        ErrorHandler handler = app.getErrorHandler();
        File log = new File(dir, "errors.log");
        // The log is started first, so the failing statement's entry is written after "started".
        handler.startLog(log.getPath());
        handler.errorLog("started");

        db.executeUpdate("update orders set note = ? where num < ?", "cheap", 3);
        // num < 3 matches rows 1 and 2, so the processed count is 2.
        assertEquals(2, db.getProcessedRows());
        assertEquals(0, status());

        db.executeUpdate("insert into nosuch values (?)", 1);
        // A failed statement sets the status to the SQLException's vendor error code, which is
        // nonzero here.
        SQLException e = (SQLException)errors.get(0);
        assertEquals(e.getErrorCode(), status());
        assertTrue(status() != 0);
        // Closing the log before reading its file.
        handler.closeLog();
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("started"));
        assertTrue(text.contains("SQL statement error number " + status()));

        // A following successful statement resets the status to 0 and the row count to 1.
        db.executeUpdate("delete from orders where num = ?", 3);
        assertEquals(0, status());
        assertEquals(1, db.getProcessedRows());
    }

    @Test
    public void selectIntoGivesOneRowOrStatus100OrTheManyRowsError() {
        Record r = db.selectInto("select num, note from orders where num = ?", 1);
        assertEquals(1, r.getInt());
        assertEquals("first", r.getString());
        assertEquals(1, db.getProcessedRows());

        // No matching row gives null and status 100 without recording an error.
        assertNull(db.selectInto("select num from orders where num = ?", 9));
        assertEquals(100, status());

        // All three rows match, which gives null and status 284, and this is the only error
        // collected in the test.
        assertNull(db.selectInto("select num from orders"));
        assertEquals(284, status());
        assertEquals(1, errors.size());
    }

    @Test
    public void preparedStatementsRunAgainWithOtherValues() {
        PreparedStatement ins = db.prepareStatement("insert into orders(num, note) values (?, ?)");
        // The same prepared statement runs twice; the processed count reflects only the last run,
        // 1.
        db.executeUpdate(ins, 7, "seventh");
        db.executeUpdate(ins, 8, "eighth");
        assertEquals(1, db.getProcessedRows());
        db.close(ins);

        PreparedStatement sel = db.prepareStatement("select note from orders where num = ?");
        assertEquals("seventh", db.selectInto(sel, 7).getString());
        assertEquals("eighth", db.selectInto(sel, 8).getString());
        db.close(sel);
        assertEquals(0, status());
    }

    @Test
    public void statementsComeFromSqlResources() {
        // getStatementString reads <location><class name>.sql, loadStatements a file beside the class
        StatementManager.setDefaultLocation("/sql-test/");
        // The default location is set through a static call, so finally puts back "/" for the rest
        // of the run.
        try {
            assertEquals("first", db.selectInto(StatementManager.getStatementString(this, "note"), 1).getString());
        } finally {
            StatementManager.setDefaultLocation("/");
        }
        // loadStatements returns true when the file is found and false for none.sql.
        assertTrue(StatementManager.loadStatements(this, "orders.sql"));
        db.executeUpdate(StatementManager.getStatementString(this, "insert"), 5, "fifth");
        assertEquals("fifth", db.selectInto(StatementManager.getStatementString(this, "note"), 5).getString());
        assertFalse(StatementManager.loadStatements(this, "none.sql"));
        CodedException e = assertThrows(CodedException.class,
          () -> StatementManager.getStatementString(this, "nosuch"));
        // A key no source defines throws CodedException -100079.
        assertEquals(-100079, e.getCode());
    }
}
