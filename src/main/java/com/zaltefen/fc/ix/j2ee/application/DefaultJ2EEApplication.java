/*
 * Adapts the base application to run with a JNDI naming context. init reads command-line style
 * parameters from the context entry "application.params" and stores the context. It then runs the
 * base init and keeps the transaction manager proxy and attacher, which setupDBHelper hands to
 * each DBHelper. getProperty falls back to the context and stores what it finds there. Errors
 * reported to the handler are rethrown. Modules must be Serializable, and release detaches every
 * connection.
 */
package com.zaltefen.fc.ix.j2ee.application;

import com.zaltefen.fc.ix.application.DefaultApplication;
import com.zaltefen.fc.ix.application.ErrorHandler;
import com.zaltefen.fc.ix.lang.ExceptionListener;
import com.zaltefen.fc.ix.lang.Str;
import com.zaltefen.fc.ix.sql.Attacher;
import com.zaltefen.fc.ix.sql.DBHelper;
import com.zaltefen.fc.ix.sql.TransactionManagerProxy;
import com.zaltefen.fc.ix.ui.UIHelper;
import com.zaltefen.fc.utils.Util;

import java.io.Serializable;
import java.util.Iterator;

import javax.naming.Context;
import javax.naming.NamingException;

public class DefaultJ2EEApplication extends DefaultApplication implements J2EEApplication {

    protected Context env;

    protected TransactionManagerProxy transactionManagerProxy;

    protected Attacher attacher;

    public void init(String name, Context env, TransactionManagerProxy transactionManagerProxy, Attacher attacher) {
        String[] args = null;
        try {
            // If the lookup throws NamingException, args stays null and the base init gets an
            // empty array.
            String tmp = (String) env.lookup("application.params");
            if (null != tmp)
                args = Util.tokenizeCommandLine(tmp);
        }
        catch (NamingException e) {
        }
        // Set first: super.init already reads properties, and missing ones are looked up in env.
        this.env = env;
        super.init(name, null == args ? new String[0] : args);
        this.transactionManagerProxy = transactionManagerProxy;
        this.attacher = attacher;
        // Set after super.init so the base init cannot override them; startImpl sets them again.
        this.automaticDispose = false;
        this.disposeOnExit = true;
    }

    @Override
    protected ErrorHandler createErrorHandler() {
        ErrorHandler tmp = super.createErrorHandler();
        tmp.setExceptionListener(new ExceptionListener() {

            public void onException(Exception ex) {
                // Wraps every reported exception so it reaches the caller unchecked instead of
                // being handled.
                throw new RuntimeException(ex);
            }
        });
        return tmp;
    }

    @Override
    protected int startImpl(Runnable startup) {
        this.automaticDispose = false;
        this.disposeOnExit = true;
        // The startup Runnable is not run here; the method only resets the dispose flags.
        return 0;
    }

    public void release() {
        // Every connection value is cast to DBHelper, so a value of any other type throws
        // ClassCastException.
        Iterator it = this.connections.values().iterator();
        while (it.hasNext()) {
            ((DBHelper) it.next()).detach();
        }
    }

    @Override
    public String getProperty(String property) {
        String tmp = super.getProperty(property);
        if (Str.isNull(tmp)) {
            try {
                // The property name itself is used as the JNDI name; a NamingException leaves tmp
                // as the base returned it.
                tmp = (String) this.env.lookup(property);
            }
            catch (NamingException e) {
            }
            if (null != tmp)
                this.putProperty(property, tmp);
        }
        return tmp;
    }

    @Override
    public void exit(int code) {
        super.exit(code);
        this.dispose();
    }

    @Override
    public Object addModule(Object key, Object module) {
        if ((module instanceof Serializable) == false) {
            throw new RuntimeException("Stored modules must be Serializable. Failing module: " + module.getClass().getName());
        }
        // Checked before delegating, so a rejected module is never added.
        return super.addModule(key, module);
    }

    @Override
    protected void setupDBHelper(DBHelper db) {
        // Base setup runs first, then the attacher and proxy are applied on top.
        super.setupDBHelper(db);
        db.setAttacher(attacher);
        db.setTransactionManagerProxy(transactionManagerProxy);
    }

    public UIHelper getUIHelper() {
        throw new RuntimeException("method not implemented");
    }
}
