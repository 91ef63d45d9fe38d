package com.zaltefen.fc.ix.sql;

import java.io.Serializable;

/**
 * TransactionManagerProxy.
 *
 * This interface must be implemented by every candidate Freedom data access components (see DBHelper).
 * The component proxy must support 3 operations: begin a transaction, commit a transaction and rollback a transaction.
 * It may be possible to support classic JDBC and one ore more JTS implementations.
 *
 */

public interface TransactionManagerProxy extends Serializable {

	/**
	 * Each call acts on the given helper's connection; begin is expected before commit or
	 * rollback.
	 */
	void beginTransaction(DBHelper db) throws Exception;
	void commitTransaction(DBHelper db) throws Exception;
	void rollbackTransaction(DBHelper db) throws Exception;

}
