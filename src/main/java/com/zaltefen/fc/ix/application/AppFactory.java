/*
 * Builds Application objects through a pluggable Factory that is chosen once and then cached in a
 * static field. The create overloads turn a command-line string into an argument array, ask the
 * factory for the application, and then store a new HashMap under Application.GLOBALS_KEY. execute
 * goes one step further: it looks up a module by name and starts it as the application's Runnable.
 * DefaultFactory resolves the application class from a system property, a classpath resource or a
 * built-in default, instantiates it reflectively, and then names and initializes it.
 * getClassLoader supplies the loader used for resource lookups here and in DefaultApplication.
 */
package com.zaltefen.fc.ix.application;

import com.zaltefen.fc.utils.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;

public class AppFactory {
    private static Factory factory;

    public static Application create(String name, String args) {
	return create(name, Util.tokenizeCommandLine(args));
    }

    public static Factory getFactory() {
	// The factory is chosen once, on first use. The class comes from the system property
	// "com.zaltefen.fc.ix.application.AppFactory", or DefaultFactory if unset, and needs a public
	// no-arg constructor.
	if (factory == null) {
		String appFactory = (String)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return System.getProperty("com.zaltefen.fc.ix.application.AppFactory",
				  "com.zaltefen.fc.ix.application.AppFactory$DefaultFactory");
			}
		});

	    try {
		// A class that is missing, inaccessible or lacks a usable no-arg constructor ends in a
		// RuntimeException that carries only the original message. A class that is not a Factory
		// fails the cast with ClassCastException.
		factory = (Factory)Class.forName(
		 appFactory).newInstance();
	    } catch (ClassNotFoundException e) {
		throw new RuntimeException("Exception creating default factory: " +
		  e.getMessage());
	    } catch (IllegalAccessException e) {
		throw new RuntimeException("Exception creating default factory: " +
		  e.getMessage());
	    } catch (InstantiationException e) {
		throw new RuntimeException("Exception creating default factory: " +
		  e.getMessage());
	    }
	}
	return factory;
    }

    public static int execute(String name, String runnable, String args) {
        return execute(name, runnable, Util.tokenizeCommandLine(args));
    }

    public static int execute(String name, String runnable, String... args) {
      Application app = create(name, args);
      // Because runnable is a String, the getModule(String) overload is chosen, so in
      // DefaultApplication a missing module is built from the property of that name. The result
      // must implement Runnable or the cast fails, and start returns the application's exit code.
      return app.start((Runnable) app.getModule(runnable));
    }


    public static Application create(String name, String... args) {
	Application app = getFactory().create(name, args);
        // Any value stored under the globals key during init is replaced by this empty map.
        app.putValue(Application.GLOBALS_KEY, new HashMap());
	return app;
    }

    /**
     * Setting null makes the next getFactory call choose a factory from the system property again.
     */
    public static void setFactory(Factory newFactory) {
	factory = newFactory;
    }

    public interface Factory {
	public Application create(String name, String[] args);
    }

    public static class DefaultFactory implements Factory {
	protected Class clazz;

	public Application create(String name, String... args) {
	    // The resolved class is cached in this factory instance, so later calls create the same
	    // class whatever name they pass.
	    if (clazz == null) {
		try {
		    clazz = Class.forName(getClassName(name));
		} catch (ClassNotFoundException e) {
		    throw new RuntimeException("Exception creating application: " +
		      e.getMessage());
		}
	    }
	    return create(name, args, clazz);
	}

	protected String getClassName(String name) {
            String appClass = (String)AccessController.doPrivileged(new PrivilegedAction() {
		    public Object run() {
			return System.getProperty("com.zaltefen.fc.ix.application.Application");
		    }
		});
		if (appClass == null) {
			// Only the first line of the resource is used as the class name. A missing resource or
			// a read error leaves appClass null and falls through to the GUIApplication default.
			InputStream in = AppFactory.getClassLoader(AppFactory.class).getResourceAsStream(
			"com.zaltefen.fc.ix.application.Application.properties");
			if (in != null) {
				BufferedReader rin = new BufferedReader(
				new InputStreamReader(in));
				try {
					appClass = rin.readLine();
				} catch (IOException e) {
				} finally {
					try {
						rin.close();
					} catch (IOException e) {
					}
				}
			}
			if (appClass == null)
				appClass = "com.zaltefen.fc.ix.swing.application.GUIApplication";
		}
		return appClass;
	}

	protected Application create(String name, String[] args, Class c) {
	    try {
		Application app = (Application)c.newInstance();
		initialize(app, name, args);
		return app;
	    } catch (IllegalAccessException e) {
		throw new RuntimeException("Exception creating application: " + e.getMessage());
	    } catch (InstantiationException e) {
		throw new RuntimeException("Exception creating application: " + e.getMessage());
	    }
	}

	protected void initialize(Application app, String name, String... args) {
	    app.setName(name);
	    // setName runs first, so the name is set even when args is null and init is skipped. The
	    // varargs overloads pass an empty array rather than null, so init still runs when no
	    // arguments are given.
	    if (args != null) app.init(name, args);
	}
    }

    /**
     * Takes the first non-null of: the thread's context class loader, the system class loader, and
     * the loader of startupClass.
     */
    static ClassLoader getClassLoader(Class startupClass) {
	ClassLoader loader = (ClassLoader) AccessController.doPrivileged(
	  new PrivilegedAction() {
	    public Object run() {
		return Thread.currentThread().getContextClassLoader();
	    }
	});
	if (loader == null) {
	    loader = (ClassLoader) AccessController.doPrivileged(
	      new PrivilegedAction() {
		public Object run() {
		    return ClassLoader.getSystemClassLoader();
		}
	    });
	}
	if (loader == null) {
	    loader = (ClassLoader) AccessController.doPrivileged(
	      new PrivilegedAction() {
		public Object run() {
		    return startupClass.getClassLoader();
		}
	    });
	}
	return loader;
    }
}
