/*
 * Runs DBHelper cursor, positioned-update and transaction calls against the "stores" database that
 * SqlJobsBase opens before each test. Each test prepares a statement and executes it with
 * positional parameters. It then steps the ResultSet with DBHelper's move methods and reads the
 * current row through a fresh Record. The result set is closed before its statement. Not-found
 * outcomes are checked through status(), because the listener SqlJobsBase installs only collects
 * errors instead of ending the program.
 */
package com.zaltefen.fc.ix.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltefen.fc.ix.lang.Datetime;
import com.zaltefen.fc.ix.lang.Decimal;
import com.zaltefen.fc.ix.lang.Record;
import com.zaltefen.fc.ix.lang.Str;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Cursors (FOREACH and SCROLL), WHERE CURRENT OF and transactions.
 */
public class SqlCursorsTest extends SqlJobsBase
{
    @Test
    public void foreachReadsEveryRowIntoTheTypesThenStatus100() {
        PreparedStatement ps = db.prepareStatement(
          "select num, amount, code, shipped, stamp from orders where num >= ? order by num");
        // With 2 bound to num >= ?, only rows 2 and 3 qualify, so two moveNext calls succeed and
        // the third returns false.
        ResultSet rs = db.executeQuery(ps, 2);
        assertTrue(db.moveNext(rs));
        // The getters are called in select-list order, one per column: num, amount, code, shipped,
        // stamp.
        Record r = new Record(rs);
        assertEquals(2, r.getInt());
        assertEquals(Decimal.valueOf("20"), r.getDecimal());
        // The code value comes back padded with blanks to five characters.
        assertEquals("B    ", r.getString());
        assertEquals("2024-02-29", r.getDate().format("yyyy-mm-dd"));
        // The stamp value is set into a new Datetime and compared in its string form, down to
        // seconds.
        assertEquals("2024-02-29 23:59:59", new Datetime(1000, 1005).set(r.getDatetime()).toString());
        assertTrue(db.moveNext(rs));
        r = new Record(rs);
        assertEquals(3, r.getInt());
        // Row 3 is null in every column after num, and each type answers through its own null
        // check: isNull on Decimal, Date and Datetime, and Str.isNull on the string.
        assertTrue(r.getDecimal().isNull());
        assertTrue(Str.isNull(r.getString()));
        assertTrue(r.getDate().isNull());
        assertTrue(((Datetime)new Datetime().set(r.getDatetime())).isNull());
        assertFalse(db.moveNext(rs));
        // Moving past the last row sets status 100 without recording an error.
        assertEquals(100, status());
        db.close(rs);
        db.close(ps);
    }

    @Test
    public void scrollCursorMovesEveryWayAndStaysOnItsRowWhenNotFound() {
        // The scroll-insensitive type is what allows moveLast, movePrior and absolute or relative
        // moves, since JDBC lets a forward-only set move only to the next row.
        PreparedStatement ps = db.prepareStatement("select num from orders order by num",
          ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = db.executeQuery(ps);
        assertTrue(db.moveLast(rs));
        assertEquals(3, new Record(rs).getInt());
        assertTrue(db.movePrior(rs));
        assertEquals(2, new Record(rs).getInt());
        assertTrue(db.moveFirst(rs));
        assertEquals(1, new Record(rs).getInt());
        // Absolute 3 is row 3, and relative -1 lands on row 2; relative +2 from row 2 would be
        // position 4, past the three rows, so it fails with status 100 and the cursor stays on row
        // 2.
        assertTrue(db.moveAbsolute(rs, 3));
        assertTrue(db.moveRelative(rs, -1));
        assertEquals(2, new Record(rs).getInt());
        assertFalse(db.moveRelative(rs, 2));
        assertEquals(100, status());
        assertEquals(2, new Record(rs).getInt());
        // Absolute 0 fails too, and the following moveNext yields 3, so that failed move also left
        // the cursor on row 2.
        assertFalse(db.moveAbsolute(rs, 0));
        assertTrue(db.moveNext(rs));
        assertEquals(3, new Record(rs).getInt());
        db.close(rs);
        db.close(ps);
    }

    @Test
    public void whereCurrentOfUpdatesTheCursorRow() {
        // Forward-only but CONCUR_UPDATABLE with FOR UPDATE, so updateResultSet can write through
        // the current cursor row.
        PreparedStatement ps = db.prepareStatement("select num, note, code from orders where num = ? for update",
          ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
        ResultSet rs = db.executeQuery(ps, 2);
        assertTrue(db.moveNext(rs));
        // H2 names no cursors, so UPDATE ... WHERE CURRENT OF <name> needs the real server
        assertEquals("", db.getCursorName(rs));
        // getCursorName gives an empty string here and records an SQLException, whose vendor error
        // code becomes the status.
        assertEquals(((SQLException)errors.get(0)).getErrorCode(), status());
        // Column names come first, then their values in the same order: note gets "changed" and
        // code gets "Z"; success resets the status to 0.
        db.updateResultSet(rs, "note", "code", "changed", "Z");
        assertEquals(0, status());
        db.close(rs);
        db.close(ps);
        // The update is checked after the cursor is closed, by selecting rows on the new code
        // value.
        assertEquals(Arrays.asList("2:changed"), rows("select num, note from orders where code = ?", "Z"));
    }

    @Test
    public void transactionsCommitAndRollBack() {
        db.beginTransaction();
        assertTrue(db.isInTransaction());
        db.executeUpdate("delete from orders where num > ?", 1);
        // Inside the transaction the same connection already sees the delete, and the rollback
        // then restores all three rows.
        assertEquals(Arrays.asList("1:first"), rows("select num, note from orders order by num"));
        db.rollbackTransaction();
        assertFalse(db.isInTransaction());
        assertEquals(3, rows("select num, note from orders").size());

        db.beginTransaction();
        db.executeUpdate("delete from orders where num > ?", 1);
        db.commitTransaction();
        assertFalse(db.isInTransaction());
        // This rollback follows a commit, so there is nothing to undo and the committed delete
        // stays, leaving only row 1.
        db.rollbackTransaction();
        assertEquals(Arrays.asList("1:first"), rows("select num, note from orders order by num"));
    }
}
