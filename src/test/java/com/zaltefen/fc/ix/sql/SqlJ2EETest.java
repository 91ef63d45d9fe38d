/*
 * Creates a DefaultJ2EEApplication through AppFactory and then initializes it with what a
 * container would supply: a JNDI Context answering from a map, a JDBC transaction proxy and a
 * driver attacher given the same JDBC properties file the other SQL tests use. It then checks
 * where properties come from, runs and commits a statement through the "stores" DBHelper, and
 * expects errors to be thrown rather than only recorded. Last, it checks that release closes the
 * connection.
 */
package com.zaltefen.fc.ix.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltefen.fc.ix.application.AppFactory;
import com.zaltefen.fc.ix.j2ee.application.DefaultJ2EEApplication;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.junit.jupiter.api.Test;

/**
 * The J2EE application, given what a container hands in: its JNDI context, a transaction proxy
 * and an attacher.
 */
public class SqlJ2EETest extends SqlJobsBase
{
    @Test
    public void j2eeApplicationRunsSqlThroughTheContainersParts() throws Exception {
        Properties jdbc = new Properties();
        // The attacher receives the raw JDBC settings, loaded here from the classpath resource.
        jdbc.load(getClass().getResourceAsStream("/sql-test/sqljobs.properties"));
        final Map names = new HashMap();
        names.put("application.params", "-prop sql-test/sqljobs");
        names.put("sqljobs.title", "Orders");
        // InitialContext(true) is the lazy constructor, so no naming provider is set up; only the
        // overridden lookup is used, and a name missing from the map throws NameNotFoundException
        // as a real context would.
        Context context = new InitialContext(true)
            {
                public Object lookup(String name) throws NamingException {
                    if (!names.containsKey(name)) {
                        throw new NameNotFoundException(name);
                    }
                    return names.get(name);
                }
            };
        // AppFactory names the application without initializing it; the container does that
        AppFactory.Factory factory = AppFactory.getFactory();
        DefaultJ2EEApplication j2ee;
        // The system property picks the class AppFactory instantiates; the finally block clears it
        // and restores the previous factory so later tests get the usual application type.
        System.setProperty("com.zaltefen.fc.ix.application.Application", DefaultJ2EEApplication.class.getName());
        try {
            AppFactory.setFactory(new AppFactory.DefaultFactory());
            j2ee = (DefaultJ2EEApplication)AppFactory.create("sqljobs", (String[])null);
        } finally {
            System.clearProperty("com.zaltefen.fc.ix.application.Application");
            AppFactory.setFactory(factory);
        }
        // init must follow create; application.dateformat is then found through the "-prop
        // sql-test/sqljobs" params the context supplies, while sqljobs.title comes straight from
        // the context map.
        j2ee.init("sqljobs", context, new JDBCTransactionManagerProxy(), new JDBCDriverAttacher(jdbc));
        assertEquals("yyyy-mm-dd", j2ee.getProperty("application.dateformat"));
        assertEquals("Orders", j2ee.getProperty("sqljobs.title"));

        DBHelper stores = j2ee.getDB("stores");
        j2ee.setDB(stores);
        stores.beginTransaction();
        stores.executeUpdate("update orders set note = ? where num = ?", "j2ee", 1);
        stores.commitTransaction();
        assertEquals("j2ee", stores.selectInto("select note from orders where num = ?", 1).getString());
        // the J2EE error handler hands every error back to the caller
        RuntimeException e = assertThrows(RuntimeException.class,
          () -> stores.executeUpdate("insert into nosuch values (?)", 1));
        // The thrown RuntimeException carries the driver's SQLException as its cause.
        assertTrue(e.getCause() instanceof SQLException);
        j2ee.release();
        // After release the stores connection is closed.
        assertFalse(stores.isConnected());
    }
}
