package com.zaltefen.fc.ix.sql;

import com.zaltefen.fc.ix.lang.CodedException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * StatementManager.
 *
 * Loads SQL statements from a resource file.
 * This resource file contain a key=value pair for property key.
 * These strings are kept in memory.
 */

public class StatementManager {

	/**
	 * Keyed weakly by caller object, so an entry disappears once its caller is collected; keys
	 * match by equals and hashCode.
	 */
	private static WeakHashMap currentStrings = new WeakHashMap();
	private static String defaultLocation = "/";
	private static String defaultExtension = ".sql";

/**
 * Set the default location the SQL statements.
 *
 * @param location The default location.
 */ 

	public static void setDefaultLocation(String location) {
		defaultLocation = location;
	}

/**
 * Set the default extension of the SQL file.
 *
 * @param extension The default extension.
 */ 
	public static void setDefaultExtension(String extension) {
		defaultExtension = extension;
	}

/**
 * Load SQL statements for the calling class.
 *
 * @param o Reference of the calling class.
 * @param fileName file name to load.
 *
 * @return a boolean that indicates that the load was OK.
 */ 

	public static synchronized boolean loadStatements(Object o, String fileName) {
	
		// Reuses the caller's cached set, so each loaded file adds keys and overrides ones already
		// there.
		Properties sqlStrings = (Properties)currentStrings.get(o);

		if (sqlStrings == null) {
			currentStrings.put(o, sqlStrings = new Properties());
			}
		return loadStatements(o, fileName, sqlStrings);
	
		}

	static boolean loadStatements(Object o, String fileName, Properties sqlStrings) {
	
		try {
		
			InputStream is = o.getClass().getResourceAsStream(fileName);
			
			// A missing resource returns false and leaves the set unchanged.
			if (is == null) {
				return false;
				}

			sqlStrings.load(is);
			is.close();

			return true;

			}
		catch (IOException e) {
			}
		
		return false;

		}

/**
 * Get the SQL statement.
 *
 * @param o Reference of the calling class.
 * @param statName Statement name.
 *
 * @return SQL statement.
 */ 

	public static String getStatementString(Object o, String statName) {
		
		return getStatementString(o, statName, null);
		
		}

	public static synchronized String getStatementString(Object o, String statName, String... statParts) {

		Properties sqlStrings = (Properties)currentStrings.get(o);

		if (sqlStrings == null) {
			// The class hierarchy is searched only when the caller has no entry yet; after an
			// explicit loadStatements call it is skipped.
			currentStrings.put(o, sqlStrings = new Properties());
			// Use the statements file of the nearest class in the hierarchy that has one
			for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
				// With the defaults, class a.b.C looks for the resource /a.b.C.sql.
				if (loadStatements(o, defaultLocation + c.getName() + defaultExtension, sqlStrings)) {
					break;
					}
				}
			}

		String stat = sqlStrings.getProperty(statName);
		// An unknown name throws instead of returning null.
		if (stat == null) {
			throw new CodedException(-100079, statName, o.getClass().getName());
			}
		return stat;
	
		}

}
