package com.zaltefen.fc.ix.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * JDBCTransactionManagerProxy.
 *
 * This proxy starts, commits or rolls back JDBC transactions.
 *
 */

public class JDBCTransactionManagerProxy implements TransactionManagerProxy {
	
/**
 * Begin transaction.
 *
 * @param db DBHelper instance.
 * @exception SQLException.
 */
	
	public void beginTransaction(DBHelper db) throws SQLException {
		
		Connection conn = db.getConnection();
		// Switching auto-commit off starts the transaction; if it was already off, pending work is
		// committed first so the new transaction starts empty.
		if (conn.getAutoCommit())
			conn.setAutoCommit(false);
		else
			conn.commit();
		
		}

/**
 * Commit transaction.
 *
 * @param db DBHelper instance.
 * @exception SQLException.
 */
	
	public void commitTransaction(DBHelper db) throws SQLException {
		
		Connection conn = db.getConnection();
		conn.commit();
		conn.setAutoCommit(true);
		
		}

/**
 * Rollback transaction.
 *
 * @param db DBHelper instance.
 * @exception SQLException.
 */	
	
	public void rollbackTransaction(DBHelper db) throws SQLException {
		
		Connection conn = db.getConnection();
		conn.rollback();
		// Auto-commit is restored only if the rollback succeeds.
		conn.setAutoCommit(true);
		
		}

}
