package com.zaltefen.fc.ix.sql;

import com.zaltefen.fc.ix.application.AppFactory;
import com.zaltefen.fc.ix.application.Application;
import com.zaltefen.fc.ix.lang.Date;
import com.zaltefen.fc.ix.lang.Record;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the program as a translated one does: AppFactory with the properties file that points
 * the alias "stores" at H2 (sql-test/sqljobs.properties), then DATABASE stores.
 */
abstract class SqlJobsBase
{
    private static String dateFormat;

    protected Application app;
    protected DBHelper db;
    protected List errors = new ArrayList();

    @BeforeAll
    public static void saveDateFormat() {
        dateFormat = Date.getDateFormat();
    }

    @AfterAll
    public static void restoreDateFormat() {
        // the properties set the global DBDATE format
        Date.setDateFormat(dateFormat);
    }

    @BeforeEach
    public void startProgram() {
        app = AppFactory.create("sqljobs", "-prop", "sql-test/sqljobs");
        // the default listener exits the program
        app.getErrorHandler().setExceptionListener(e -> errors.add(e));
        db = app.getDB("stores");
        app.setDB(db);
    }

    @AfterEach
    public void closeDatabase() {
        db.disconnect();
    }

    protected int status() {
        return app.getErrorHandler().getStatus();
    }

    /** The rows of a query, one "num:note" string each, read through Record. */
    protected List rows(String sql, Object... params) {
        List rows = new ArrayList();
        PreparedStatement ps = db.prepareStatement(sql);
        ResultSet rs = db.executeQuery(ps, params);
        while (db.moveNext(rs)) {
            Record r = new Record(rs);
            rows.add(r.getInt() + ":" + r.getString());
        }
        db.close(rs);
        db.close(ps);
        return rows;
    }
}
