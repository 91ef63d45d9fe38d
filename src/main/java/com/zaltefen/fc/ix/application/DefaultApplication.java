/*
 * Abstract base for applications that gathers configuration at init, builds modules and database
 * helpers on demand, and runs a startup Runnable. init keeps a list of property file names in the
 * value store and lets parseArguments add to it and set -var properties. It then loads the files
 * in order, after which startupInit applies number and date formats and creates the error handler.
 * getProperty looks in the environment, then system properties, then the loaded files, and
 * getModule and getDB build and cache objects named by those properties. startImpl runs the
 * startup code, logs failures, and then disposes modules, the log and connections, or defers that
 * to exit().
 */
package com.zaltefen.fc.ix.application;

import com.zaltefen.fc.ix.lang.Date;
import com.zaltefen.fc.ix.lang.Decimal;
import com.zaltefen.fc.ix.lang.Money;
import com.zaltefen.fc.ix.lang.Str;
import com.zaltefen.fc.ix.report.Report;
import com.zaltefen.fc.ix.sql.DBHelper;
import com.zaltefen.fc.utils.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public abstract class DefaultApplication implements
  com.zaltefen.fc.ix.application.Application, java.io.Serializable {

  private String applicationName;
  private int returnCode;
  private String[] arguments;
  /**
   * Module registry keyed by any object; getModule(String) fills it lazily and dispose clears it.
   */
  private HashMap map = new HashMap();
  /**
   * Starts as the shared immutable empty map, and putValue swaps in a HashMap on first use. Until
   * then, getValue returns null.
   */
  private Map values = Collections.EMPTY_MAP;
  private ErrorHandler errorHandler;
  protected Properties properties;
  private DBHelper db;

  public static String APP_NAME = "application.name";
  public static String APP_NUMBER_FORMAT ="application.numberformat";
  public static String APP_DB_DELIMITER ="application.dbdelimiter";
  public static String APP_DATE_FORMAT ="application.dateformat";

  /**
   * The file-name list and the Properties object must exist before parseArguments, because it
   * appends -name and -prop values to the list and writes -var values into properties.
   * loadProperties runs afterwards, so a file that sets the same key overwrites a -var value.
   */
  public void init(String appName, String... args) {
    LinkedList propertiesToLoad = new LinkedList();
    putValue("properties-to-load", propertiesToLoad);
    propertiesToLoad.add("default");
    propertiesToLoad.add("module-mapping");
    propertiesToLoad.add(applicationName);
    applicationName = appName;
    properties = new Properties();
    arguments = parseArguments(args);
    putProperty("jfclix.version", "@jfclix.version@@build.number@");
    loadProperties(this.getClass());
    try {
        // Because getProperty checks the environment first, an environment variable named LOGNAME
        // wins over this stored value. If reading user.name is denied, LOGNAME is simply not
        // stored.
        putProperty("LOGNAME", (String)AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        return System.getProperty("user.name");
                    }}));
    } catch(SecurityException e) {}

    // Runs last so the formats and the error handler see the fully loaded properties.
    startupInit();
  }

  public void setName(String name) {
    this.applicationName = name;
  }

  public String getName() {
    return applicationName;
  }

  /**
   * Quote stripping applies only to values from the loaded files, and the stripped value is
   * written back. For example, 'abc' or "abc" becomes abc, while 'abc" is left as is because both
   * ends must be the same quote character.
   */
  public String getProperty (String property) {
    final String propertyName = property.trim();
    String value = (String)AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
            return System.getenv(propertyName);
        }
    });
    if (value == null) {
        value = (String)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty(propertyName);
            }
        });
        if (value == null) {
            value = properties.getProperty(propertyName);
            if (value != null) {
                int len = value.length();
                if (len >= 2) {
                    char first;
                    if ((first = value.charAt(0)) == value.charAt(len - 1) &&
                        (first == '\'' || first == '"')) {
                        properties.setProperty(property, value = value.substring(1, len - 1));
                    }
                }
            }
        }
    }

    // An empty value returns Str.NON_NULL_EMPTY_STRING instead of the plain empty string.
    if (value == null) {
      return Str.getNull();
    } else if (value.length() == 0) {
      return Str.NON_NULL_EMPTY_STRING;
    } else {
      return value;
    }
  }

  public String[] getArguments() {
    return arguments;
  }

  public String putProperty(String property, String value) {
    // Removing a present key returns the key name, not the old value. A null value for an absent
    // key reaches Properties.put, which throws NullPointerException.
    if (value == null && properties.get(property) != null) {
      properties.remove(property);
      return property;
    } else {
      return (String)properties.put(property, value);
    }
  }

  public ErrorHandler getErrorHandler() {
    return errorHandler;
  }

  /**
   * Also marks the application as exiting, and disposes now if startImpl deferred disposal because
   * automaticDispose was false.
   */
  public void exit() {
    exit(0);
    applicationExiting = true;
    if (disposeOnExit) dispose();
  }

  /**
   * Only records the code; running code is not stopped and nothing is disposed.
   */
  public void exit(int code) {
    returnCode = code;
  }


  public int getExitCode() {
    return returnCode;
  }


  public void setDB(DBHelper newdb) {
    // The old helper is detached only if it still reports to this application's error handler, so
    // a listener set elsewhere is left alone.
    if (db != null && db.getExceptionListener() == errorHandler) {
    	db.setExceptionListener(null);
    }
    if (newdb != null) newdb.setExceptionListener(errorHandler);
    db = newdb;
  }

  public DBHelper getDB() {
    return db;
  }

  public Object addModule(Object key, Object module) {
    map.put(key, module);
    return module;
  }

  public Object addModule(Object key, String implementingClass) {
    return this.addModule(key,
			  getImplementingClass(implementingClass,
					       implementingClass));
  }

  /**
   * The class needs a public constructor taking an Application, and this application is passed to
   * it. When implementingClass is blank per Str.isNull, the key is tried as the class name
   * instead. An exception thrown by the constructor is unwrapped and rethrown inside a
   * RuntimeException, and every other reflection failure is wrapped the same way.
   */
  public Object getImplementingClass(String implementingClass, String key){

    try {
      if (!Str.isNull(implementingClass)) {

	// Create Object with the application as constructor parameter...
	Class c = Class.forName(implementingClass);
	Constructor init = c.getConstructor(new Class[] {
	   com.zaltefen.fc.ix.application.Application.class });
	return init.newInstance(new Object[] { this });

      } else {

	// no implementing class given, try the key itself as class name
	try {
	  return getImplementingClass(key, null);
	} catch(Exception error){
	  throw new RuntimeException(error);
	}

      }
    } catch (java.lang.reflect.InvocationTargetException e) {
      throw new RuntimeException(e.getTargetException());
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    } catch (java.lang.NoSuchMethodException e) {
      throw new RuntimeException(e);
    } catch (InstantiationException e) {
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }


  public Object getModule(Object key) {
    return map.get(key);
  }

  public Object getModule(String key) {
    Object value = map.get(key);
    // For example, if the properties hold printer=some.pkg.Printer, getModule("printer") builds
    // Printer(this) and caches it under "printer". With no such property, the key itself is used
    // as the class name.
    if (value == null) {
      return addModule(key,
		       getImplementingClass(getProperty(key),
					    key));
    } else {
      return value;
    }
  }

  public Object removeModule(Object key) {
    return map.remove(key);
  }

  public final int start(Runnable startup) {
    return startImpl(startup);
  }

  protected void startupInit() {
	  setNumberFormat();
	  setDateFormat();
    errorHandler = createErrorHandler();
  }

  /**
   * Requires the error handler created in startupInit. The connections field is reset to the empty
   * map before the loop, so a later getDB call starts a new map instead of reusing disconnected
   * helpers.
   */
  protected void dispose() {
    map.clear();
    getErrorHandler().closeLog();
    Map conns = connections;
    connections = Collections.EMPTY_MAP;
    Iterator it = conns.values().iterator();
    while (it.hasNext()) {
		((DBHelper)it.next()).disconnect();
    }
  }

  public void putValue(Object key, Object value) {
	  if (values == Collections.EMPTY_MAP) values = new HashMap();
	  values.put(key, value);
  }

  public Object getValue(Object key) {
	  return values.get(key);
  }

  public Object removeValue(Object key) {
	  return values.remove(key);
  }

  /**
   * startImpl sets disposeOnExit when automaticDispose is false, which postpones disposal until
   * exit().
   */
  protected boolean disposeOnExit = false;
  protected boolean automaticDispose = true;
  private Object linkage;

  /**
   * An ApplicationExitException ends the run quietly. Any other Throwable is logged through a
   * DefaultErrorHandler if one is installed and then printed, and failures while logging are
   * ignored. Either way the finally block disposes or defers disposal, and the code last passed to
   * exit(int) is returned.
   */
  protected int startImpl(Runnable startup) {
    try {
      try {
	startApp(startup);
      } catch (ApplicationExitException e) {  // only care about Application Exceptions!
      } catch (Throwable t) {
	try {
	    ErrorHandler eh = getErrorHandler();
            if (eh instanceof DefaultErrorHandler) ((DefaultErrorHandler)eh).logException(t);
        } catch (Throwable et) {}
	t.printStackTrace();
      }
    } finally {
      if (automaticDispose)
	dispose();
      else
	disposeOnExit = true;
    }
    return getExitCode();
  }

  /**
   * ApplicationExitException is rethrown so startImpl can end the run quietly. Other Exceptions go
   * to the error handler, or become a RuntimeException when there is none, and Errors pass
   * straight up to startImpl.
   */
  protected void startApp(Runnable startup)
    throws ApplicationExitException {
    try {
	startup.run();
    } catch (ApplicationExitException e) {
	throw e;
    } catch (Exception e) {
      ErrorHandler eh = getErrorHandler();
      if (eh != null) {
	eh.handleException(e);
      } else {
	throw new RuntimeException(e);
      }
    }
  }

  protected  ErrorHandler createErrorHandler() {
    return new DefaultErrorHandler(this);
  }

  public boolean isExiting() {
	  return applicationExiting;
  }

  /**
   * Works as a small state machine. -name and -prop append the next token to the files to load,
   * and -name also renames the application. -arguments switches to collecting application
   * arguments, and -var KEY collects the following tokens into KEY, joined by spaces. For example,
   * -var X a b -arguments p q sets X to "a b" and returns [p, q]. Null entries are skipped, and a
   * plain token before any -arguments or -var throws IllegalArgumentException.
   */
  protected String[] parseArguments(String... args) {
    boolean nameFound = false;
    ArrayList array = new ArrayList();
    String currentKey = "";
    int state = 0;
    for (int i = 0, len = args.length; i < len; ++i) {
      if (args[i] == null) continue;
      if ("-name".equals(args[i]) && len >= (++i) && !nameFound) {
	setName(args[i]);
	((List)getValue("properties-to-load")).add(args[i]);
	nameFound = true;
	state = 0;
      } else if ("-prop".equals(args[i]) && len >= (++i)) {
	((List)getValue("properties-to-load")).add(args[i]);
	state = 0;
      } else if ("-arguments".equals(args[i])) {
	state = 1;
      } else if ("-var".equals(args[i]) && len >= (++i)) {
	currentKey = args[i];
	state = 2;
      } else if (state == 1) {
	array.add(args[i]);
      } else if (state == 2) {
	String t = properties.getProperty(currentKey);
	if (t == null) {
	  properties.setProperty(currentKey, args[i]);
	} else {
	  properties.setProperty(currentKey, t + " " + args[i]);
	}
      } else {
	throw new IllegalArgumentException(args[i]);
      }

    }

    String[] appArgs = new String[array.size()];
    array.toArray(appArgs);
    return appArgs;
  }

  public int execute(boolean wait, String cmd) {
    if (Str.isNull(cmd)) return 0;
    // Splits on whitespace only, with no quote handling, so "ls -l /tmp" becomes three arguments.
    // A blank command returns 0 without running anything.
    StringTokenizer st = new StringTokenizer(cmd);
    String[] tmp = new String[st.countTokens()];
    for (int i = 0; st.hasMoreTokens(); ++i) {
      tmp[i] = st.nextToken();
    }
    return execute(wait, tmp);
  }

  public int execute(boolean wait, String... cmd) {
    if (cmd.length == 0) return 0;
    Process process = null;
    try {
      process = Runtime.getRuntime().exec(cmd);
    } catch (IOException e) {
		// file not found, not executable, etc.
      return 32512;
    }
    Util.drain(process.getInputStream());
    Util.drain(process.getErrorStream());
    if (wait) {
      try {
        process.waitFor();
      } catch (InterruptedException e) {
				// On interruption the child is destroyed and waited for, the thread's interrupt
				// flag is restored, and exit() marks the application as exiting before the exit
				// value is returned.
				process.destroy();
				try {
					process.waitFor();
				} catch (InterruptedException ie) {}
				AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
						Thread.currentThread().interrupt();
						return null;
                    }});
				exit();
			}
      // The exit value is shifted left eight bits, so an exit status of 1 returns 256. Without
      // wait, the method returns 0 at once.
      return process.exitValue() << 8;
    }
    return 0;
  }

  public void sleep(int seconds) {
    try {
      // The delay is computed in int arithmetic, so values above 2147483 overflow, and a negative
      // product makes Thread.sleep throw IllegalArgumentException. An interrupt ends the sleep
      // early.
      Thread.sleep(seconds * 1000);
    } catch (InterruptedException e) {
      if (applicationExiting) exit(0);
    }
  }


    public Object getLinkage() {
	return linkage;
    }

    /**
     * The class may take an Application in its constructor or have a no-arg constructor. Any
     * failure goes to the error handler and leaves the previous linkage in place.
     */
    public void setLinkage(String className) {
	try {
		Class c = Class.forName(className);
		try {
			Constructor init = c.getConstructor(new Class[] { com.zaltefen.fc.ix.application.Application.class });
			linkage = init.newInstance(new Object[] { this });
		} catch (NoSuchMethodException e) {
			linkage = c.newInstance();
		}
	} catch (InvocationTargetException e) {
		Throwable t = e.getTargetException();
		getErrorHandler().handleException( t instanceof Exception ? (Exception)t : e);
	} catch (IllegalAccessException e) {
		getErrorHandler().handleException(e);
	} catch (InstantiationException e) {
		getErrorHandler().handleException(e);
	} catch (ClassNotFoundException e) {
		getErrorHandler().handleException(e);
	}
    }

	/**
	 * Reads application.numberformat as leading:thousand:decimal:trailing. For "DM:.:,:" the trace
	 * gives leading DM, thousand '.', decimal ',' and an empty trailing currency. Only the first
	 * character of a separator field is used, an empty field keeps its default, and fields that
	 * are absent keep $, ',', '.' and *.
	 */
	protected void setNumberFormat() {
		String numberformat = getProperty(APP_NUMBER_FORMAT);
		String leadingCurrency = "$";
		String trailingCurrency = "*";
		char thousandSeparator = ',';
		char decimalSeparator = '.';
		if (!Str.isNull(numberformat)) {
			int idx = numberformat.indexOf(':');
			if (idx>=0) {
				leadingCurrency = numberformat.substring(0,idx);
				int start = idx+1;
				idx = numberformat.indexOf(':',start);
				if (idx>=0) {
					if ((idx-start)>0) {
						thousandSeparator = numberformat.charAt(start);
					}
					start = idx+1;
					idx = numberformat.indexOf(':',start);
					if (idx>=0) {
						if ((idx-start)>0) {
							decimalSeparator = numberformat.charAt(start);
						}
						start = idx+1;
						trailingCurrency = numberformat.substring(start);
					}
				}
			}
		}
		Money.setLeadingCurrency(leadingCurrency);
		Money.setTrailingCurrency(trailingCurrency);
		Decimal.setDecimalSeparator(decimalSeparator);
		Decimal.setThousandSeparator(thousandSeparator);
	}

	/**
	 * When the property is absent, the format already set on Date stays as it is.
	 */
	protected void setDateFormat() {
		String dateformat = getProperty(APP_DATE_FORMAT);
		if (!Str.isNull(dateformat)) {
			Date.setDateFormat(dateformat);
		}
	}


	protected Report.OutputFactory reportOutputFactory;
	public Report.OutputFactory getReportOutputFactory() {
		if (reportOutputFactory == null) {
			reportOutputFactory = new Report.DefaultOutputFactory();
		}
		return reportOutputFactory;
	}

	/**
	 * The list is read once and then removed from the value store. Its order is default,
	 * module-mapping, the name set before init, and then any -name and -prop entries; later files
	 * overwrite keys from earlier ones.
	 */
	protected void loadProperties(Class startupClass) {
		List l = (List)getValue("properties-to-load");
		removeValue("properties-to-load");
		Set loadedProps = new HashSet();
		Iterator it = l.iterator();
		while (it.hasNext()) {
			loadPropertyFile((String)it.next(), loadedProps, startupClass);
		}
	}

	/**
	 * Each name is loaded at most once. If a file sets application.name, the application is
	 * renamed and that file is loaded at once, before the rest of the list; the key is removed so
	 * the next file does not trigger it again. For example, a default file containing
	 * application.name=sales loads sales next.
	 */
	void loadPropertyFile(final String propFile,Set loadedProps,Class startupClass) {
		if (loadedProps.contains(propFile)) return;
		loadedProps.add(propFile);
		loadPropertyFile(properties, propFile, startupClass);
		String appName = properties.getProperty(APP_NAME);
		properties.remove(APP_NAME);
		if (appName != null) {
			setName(appName);
			loadPropertyFile(appName, loadedProps, startupClass);
		}
	}

	/**
	 * Looks for a file named exactly name, then name plus .properties, then a resource relative to
	 * startupClass's package, then one at the class loader's root. A missing source, an I/O error
	 * or denied access leaves properties unchanged.
	 */
	protected void loadPropertyFile(Properties properties, final String name, Class startupClass) {
		InputStream in = null;
		File file = new File(name);
		try {
			if ( file.exists() ) {
				in = new FileInputStream( file );
			} else {
				file = new File(name + ".properties");
				if (file.exists()) {
					in = new FileInputStream( file );
				}
			}
		} catch (SecurityException e) {
		} catch (IOException e ) {
		}

		try {
			if (in == null) {
				in = startupClass.getResourceAsStream(name + ".properties");
				if ( in == null ) {
					ClassLoader loader = AppFactory.getClassLoader(startupClass);
					in = loader.getResourceAsStream(name + ".properties");
				}
			}
			if (in != null) {
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
		} catch (SecurityException e) {
		}
	}

	/**
	 * Helpers by database name, created by getDB and disconnected by dispose.
	 */
	protected Map connections = Collections.EMPTY_MAP;

	/**
	 * Each name gets one helper, created and configured on first request and reused afterwards.
	 */
	public DBHelper getDB(String dbName) {
		DBHelper db = (DBHelper)connections.get(dbName);
		if (db == null) {
			db = createDBHelper(dbName);
			setupDBHelper(db);
			if (connections == Collections.EMPTY_MAP)
				connections = new HashMap();
			connections.put(dbName, db);
		}
		return db;
	}

	/**
	 * The property names a DBHelper class with a public constructor taking the database name, and
	 * an empty value selects the Informix helper. Any failure becomes a RuntimeException with a
	 * fixed message.
	 */
	protected DBHelper createDBHelper(String dbName) {
		String dbhelper = getProperty("com.zaltefen.fc.ix.sql.DBHelper");
		if (dbhelper.equals(""))
		 	dbhelper = "com.zaltefen.fc.ix.sql.informix.InformixDBHelper";
		try {
			return (DBHelper)Class.forName(dbhelper).getConstructor(
				new Class[] {String.class })
			.newInstance(new Object[] {dbName});
		} catch ( Exception error ) {
			throw new RuntimeException("couldn't load any DBHelper");
		}
	}

	/**
	 * Only the first character of the trimmed delimiter is used, so " | " sets '|'. A blank value
	 * leaves the helper's delimiter unchanged.
	 */
	protected void setupDBHelper(DBHelper db) {
		String delimiter = getProperty(APP_DB_DELIMITER);
		if (delimiter != null) {
			delimiter = delimiter.trim();
			if (delimiter.length()>0)
				db.setDBDelimiter(delimiter.charAt(0));
		}
	}

    protected boolean applicationExiting;

    // helper Method -- used by linkages for loading Mapping information.
    public static void loadLinkageMappings( HashMap hm, InputStream in) {
	// Each non-blank line that does not start with # is read as key=value with an integer value,
	// and lines without = are skipped. A non-integer value throws NumberFormatException, and an
	// IOException is wrapped in a RuntimeException. Both the reader and the given stream are
	// closed when reading ends.
	try {
		BufferedReader handle = new BufferedReader(new InputStreamReader(in));
		try {
		String line = null;
		int equalPos = -1;

		while( (line = handle.readLine()) != null ) {
		    	line = line.trim();
	    		if( line.length() > 0
		    		&& line.charAt(0) != '#'  ) {
				equalPos = line.indexOf('=');
				if( equalPos != -1 ) {
					hm.put( line.substring(0,equalPos).trim(),
						new Integer(line.substring(equalPos+1).trim()) );
		    		}
	    		}
		}
		} finally {
			handle.close();
			in.close();
		}
	} catch(IOException e) {
		throw new RuntimeException(e);
    	}
    }

}
