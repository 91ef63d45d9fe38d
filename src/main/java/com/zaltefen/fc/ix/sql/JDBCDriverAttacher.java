package com.zaltefen.fc.ix.sql;

import com.zaltefen.fc.utils.PropertyReader;

import java.io.StringReader;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * JDBCDriverAttacher.
 *
 * This attacher loads the driver class specified in the properties << name.jdbc.driver >> and
 * then creates the JDBC Connection using the properties << name.jdbc.url >> and << name.jdbc.properties >>
 *
 */

public class JDBCDriverAttacher implements Attacher {

	Properties properties;

/**
 * Class constructor.
 *
 * @param properties contains the JDBC connection properties.
 */ 

	public JDBCDriverAttacher(Properties properties) {
		
		if (properties == null)
			throw new IllegalArgumentException("properties");
			
		this.properties = properties;
		
		}

/**
 * Attach a DBHelper instance to a JDBC Connection.
 *
 * @param db DBHelper instance.
 * @exception Exception if the driver class could not be found. 
 */ 

	public void attach(DBHelper db) throws Exception {
	
		// Every key is prefixed with the helper's name, so a helper named orders reads
		// orders.jdbc.driver and orders.jdbc.url.
		String name = db.getName();
	
		String propName = name + ".jdbc.driver";
		String driver = properties.getProperty(propName);
		if (driver == null)
			throw new RuntimeException("Property '" + propName + "' is missing");
		
		propName = name + ".jdbc.url";
		String url = properties.getProperty(propName);
		if (url == null)
			throw new RuntimeException("Property '" + propName + "' is missing");
		
		propName = name + ".jdbc.properties";
		String propString = properties.getProperty(propName);
		Properties props;
		// The properties entry is optional; when absent the driver gets an empty set.
		if (propString == null)
			props = new Properties();
		else
			props = new PropertyReader(new StringReader(propString)).readProperties();

		// Loading the driver class lets it register with DriverManager before getConnection looks
		// up the URL.
		Class.forName(driver);

		db.attach(DriverManager.getConnection(url, props));
	
		}

}
