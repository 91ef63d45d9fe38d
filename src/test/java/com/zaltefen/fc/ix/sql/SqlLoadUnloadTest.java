/*
 * Writes unload files into a JUnit temporary directory and loads them through loadFromFile or
 * ColumnLoader, or unloads queries through unloadToFile or ColumnUnloader, then compares table
 * rows or file text. Files are written and read as ISO-8859-1, so each character is one byte and
 * the comparisons are exact. Each field, including the last, is followed by the delimiter, and
 * each line ends with the platform line separator. The tests cover escaped delimiters and
 * backslashes, empty fields as nulls, rollback of a failed load, and TEXT and BYTE columns.
 */
package com.zaltefen.fc.ix.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltefen.fc.ix.lang.CodedException;
import com.zaltefen.fc.ix.lang.Record;
import com.zaltefen.fc.ix.lang.Str;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * LOAD FROM and UNLOAD TO.
 */
public class SqlLoadUnloadTest extends SqlJobsBase
{
    /**
     * Unloaded lines end with the platform separator, so expected text is built with it.
     */
    static final String EOL = System.lineSeparator();

    /**
     * The loaders receive only this insert head with its six columns; column types are derived
     * from it through getColumnTypes, as the override in the docs test shows.
     */
    static final String ORDERS = "insert into orders(num, amount, code, note, shipped, stamp)";

    @TempDir
    File dir;

    String write(String name, String text) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
        return f.getPath();
    }

    String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), "ISO-8859-1");
    }

    @Test
    public void loadReadsEscapesAndNullsInItsOwnTransaction() throws Exception {
        // In the file the note field reads pipe\|back\\slash, which loads as pipe|back\slash; row
        // 5 leaves every field after num empty, and each of those is stored as null.
        String good = write("good.unl", "4|4.25|D|pipe\\|back\\\\slash|2024-04-01|2024-04-01 08:00:00|" + EOL
          + "5||||||" + EOL);
        db.loadFromFile(good, ORDERS);
        assertEquals(0, status());
        // Outside a program transaction the load runs in its own and leaves none open.
        assertFalse(db.isInTransaction());
        assertEquals(Arrays.asList("4:pipe|back\\slash", "5:"), rows("select num, note from orders where num > ?", 3));
        Record r = db.selectInto("select amount, code, shipped, stamp from orders where num = ?", 5);
        // The stamp column is read with getObject and is null.
        assertTrue(r.getDecimal().isNull() && Str.isNull(r.getString()) && r.getDate().isNull() && r.getObject() == null);

        // a bad row rolls back the loader's own transaction, so no row of the file stays
        DBHelper.ColumnLoader bad = db.new ColumnLoader(write("bad.unl", "6;1;;;;;" + EOL + "x;2;;;;;" + EOL), ORDERS, ';');
        // The second line's num is "x", which fails; execute reports this through the status
        // instead of throwing, and closes the file.
        bad.execute();
        assertTrue(status() != 0);
        assertFalse(bad.file.getChannel().isOpen());
        assertEquals(Collections.EMPTY_LIST, rows("select num, note from orders where num > ?", 5));

        // so does a line with more fields than columns, which stops the load with an error
        DBHelper.ColumnLoader overlong = db.new ColumnLoader(write("long.unl", "6;1;;;;;" + EOL + "7;2;;;;;;x" + EOL), ORDERS, ';');
        // The second line carries more fields than the six columns, so execute throws
        // CodedException -200017, yet it still closes the file and ends its transaction, so row 6
        // does not remain.
        assertEquals(-200017, assertThrows(CodedException.class, overlong::execute).getCode());
        assertFalse(overlong.file.getChannel().isOpen());
        assertFalse(db.isInTransaction());
        assertEquals(Collections.EMPTY_LIST, rows("select num, note from orders where num > ?", 5));

        // inside the program's transaction the rows are the program's to keep or roll back
        db.executeUpdate("delete from orders where num > ?", 3);
        db.beginTransaction();
        db.loadFromFile(good, ORDERS);
        // Inside the program's transaction the load neither commits nor ends it.
        assertTrue(db.isInTransaction());
        db.rollbackTransaction();
        assertEquals(3, rows("select num, note from orders").size());
    }

    @Test
    public void unloadWithParametersAndDelimiterLoadsBackTheSameRows() throws Exception {
        String sql = "select num, amount, code, note, shipped, stamp from orders where num >= ? order by num";
        String first = new File(dir, "first.unl").getPath();
        // The parameter binds as in a query. With ';' as delimiter, a ';' in the data is written
        // as \; while '|' is left plain. The amount gets two decimals and the stamp a .0 fraction.
        db.unloadToFile(first, sql, new Object[] {2}, ';');
        assertEquals("2;20.00;B;pipe|semi\\;back\\\\slash;2024-02-29;2024-02-29 23:59:59.0;" + EOL
          + "3;;;;;;" + EOL, read(first));

        // Deleting, reloading and unloading again must give identical text, so load reads back
        // every escape and null that unload wrote.
        db.executeUpdate("delete from orders where num >= ?", 2);
        db.loadFromFile(first, ORDERS, ';');
        String second = new File(dir, "second.unl").getPath();
        db.unloadToFile(second, sql, new Object[] {2}, ';');
        assertEquals(read(first), read(second));
        assertEquals(0, status());
    }

    /**
     * H2 reports TEXT and BYTE columns as CLOB and BLOB, which LOAD and UNLOAD pass on as plain
     * values; Informix's driver reports LONGVARCHAR and LONGVARBINARY. This loader and unloader
     * take the Informix types, so their TEXT and BYTE code runs against H2.
     */
    @Test
    public void textAndByteRoundTripEscapedAndWhole() throws Exception {
        // The file holds x\\y\|z\ followed by a line end, which loads as x\y|z and a newline, then
        // 10,000 digits, then "end"; the trailing blanks come after it in the field.
        String longText = "x\\\\y\\|z\\" + EOL + "0123456789".repeat(1000) + "end";
        String text = "1|a\\|b|000aff|" + EOL + "2|" + longText + "   |0a|" + EOL + "3|||" + EOL;
        // The override hands the loader the LONGVARCHAR and LONGVARBINARY types, so its TEXT and
        // BYTE branches run on H2.
        db.new ColumnLoader(write("docs.unl", text), "insert into docs(id, body, pic)", '|')
            {
                protected int[] getColumnTypes(String insertClause) {
                    return new int[] {Types.INTEGER, Types.LONGVARCHAR, Types.LONGVARBINARY};
                }
            }.execute();
        assertEquals(0, status());
        // The body is cast to varchar to read it as a string; the escaped pipe was stored as a
        // plain "|".
        assertEquals("a|b", db.selectInto("select cast(body as varchar(9)) from docs where id = ?", 1).getString());

        String out = new File(dir, "out.unl").getPath();
        db.new ColumnUnloader(out, "select id, body, pic from docs order by id", null, '|')
            {
                // H2 hands back Clob and Blob values; these are passed on as a character or binary
                // stream under the Informix types, and an SQLException from the accessors is
                // wrapped because unloadColumn declares only IOException.
                protected void unloadColumn(int type, Object value) throws IOException {
                    try {
                        if (value instanceof Clob) {
                            super.unloadColumn(Types.LONGVARCHAR, ((Clob)value).getCharacterStream());
                        } else if (value instanceof Blob) {
                            super.unloadColumn(Types.LONGVARBINARY, ((Blob)value).getBinaryStream());
                        } else {
                            super.unloadColumn(type, value);
                        }
                    } catch (SQLException e) {
                        throw new IOException(e);
                    }
                }
            }.execute();
        // TEXT loses only its trailing blanks
        assertEquals(text.replace("end   |", "end|"), read(out));

        // a driver may give TEXT as a String
        String one = new File(dir, "one.unl").getPath();
        db.new ColumnUnloader(one, "select cast(body as varchar(9)) from docs where id = 1", null, '|')
            {
                protected void unloadColumn(int type, Object value) throws IOException {
                    // Forcing LONGVARCHAR on a plain String checks that the TEXT branch accepts it
                    // and still escapes the pipe.
                    super.unloadColumn(Types.LONGVARCHAR, value);
                }
            }.execute();
        assertEquals("a\\|b|" + EOL, read(one));
    }
}
