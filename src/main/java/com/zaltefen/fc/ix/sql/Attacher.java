package com.zaltefen.fc.ix.sql;

import java.io.Serializable;

/**
 * Attacher.
 *
 * Implement this interface to attach a DBHelper instance to a JDBC Connection.
 *
 */

public interface Attacher extends Serializable {

	/**
	 * Implementations open a connection for the helper and pass it to db.attach; any failure
	 * reaches the caller.
	 */
	void attach(DBHelper db) throws Exception;

}
