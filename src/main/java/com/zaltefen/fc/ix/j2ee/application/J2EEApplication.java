/*
 * Contract for an application started from a naming context with a transaction manager proxy and
 * attacher, with release to detach its connections.
 */
package com.zaltefen.fc.ix.j2ee.application;

import com.zaltefen.fc.ix.application.Application;
import com.zaltefen.fc.ix.sql.Attacher;
import com.zaltefen.fc.ix.sql.TransactionManagerProxy;

import java.io.Serializable;

import javax.naming.Context;

public interface J2EEApplication extends Application, Serializable {

    public void init(String name, Context env, TransactionManagerProxy transactionManagerProxy, Attacher attacher);

    public void release();
}
