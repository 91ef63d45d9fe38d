/*
 * Sets up a Swing application on top of DefaultApplication: at startup it turns "laf." properties
 * into UIManager defaults, creates the WindowManager and counts running instances. Colors, fonts,
 * keystrokes, input maps, icons, booleans and numbers are parsed by parseElement. Border values
 * are parsed by parseBorder, which calls parseElement again for each constructor argument. The
 * thread that runs startApp is recorded as the application thread. execute, exit and dispose
 * compare the caller against that thread, and exit unwinds it with ApplicationExitException. When
 * the last instance leaves startImpl, the JVM may be ended, depending on the terminateJVM setting
 * or property.
 */
package com.zaltefen.fc.ix.swing.application;

import com.zaltefen.fc.ix.application.ApplicationExitException;
import com.zaltefen.fc.ix.application.DefaultApplication;
import com.zaltefen.fc.ix.application.ErrorHandler;
import com.zaltefen.fc.ix.lang.Dbl;
import com.zaltefen.fc.ix.lang.Int;
import com.zaltefen.fc.ix.lang.Str;
import com.zaltefen.fc.ix.report.Report;
import com.zaltefen.fc.ix.sql.Attacher;
import com.zaltefen.fc.ix.sql.DBHelper;
import com.zaltefen.fc.ix.sql.JDBCDriverAttacher;
import com.zaltefen.fc.ix.swing.utils.GUIUtilities;
import com.zaltefen.fc.ix.swing.utils.JDKSpec;
import com.zaltefen.fc.ix.ui.UIHelper;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class GUIApplication extends DefaultApplication {
	/**
	 * Property key read by isTerminateJVM when setTerminateJVM has not been called.
	 */
	public static String APP_TERMINATE_JVM = "application.terminateJVM";
	public static String APP_DESKTOP_COLUMNS = "application.desktop.columns";
	public static String APP_DESKTOP_ROWS = "application.desktop.rows";

	/**
	 * Thread recorded by startApp; checkApplication, exit and dispose all compare the current
	 * thread against it.
	 */
	protected Thread thread;
	protected boolean started;
	/**
	 * Shared by every instance in the JVM and changed only under the GUIApplication.class lock; it
	 * goes up in startupInit and down in startImpl.
	 */
	protected static int instanceCount;

	/**
	 * Three states: 0 means unset and defers to the APP_TERMINATE_JVM property, 1 means true and 2
	 * means false.
	 */
	protected byte terminateJVM;

	private static final int ARGUMENTS_SIZE = 8;
	private static final String LAF_PREFIX = "laf.";

	WindowManager windowManager;

	/**
	 * Attacher installed into every DBHelper set up by this application.
	 */
	protected Attacher dbAttacher;

	@Override
	public void init(String appName, String... args) {
		super.init(appName, args);
	}
	

	/**
	 * Results are cached through putValue, so the property is decoded at most once per name. The
	 * cached value is the default whenever the property is missing or not a valid Color.decode
	 * string, and that default may be null.
	 */
	protected Color getColor(String colorName, Color defaultValue) {
		Color c = (Color) getValue(colorName);
		if (c != null) {
			return c;
		}
		String s = getProperty(colorName);
		if (!Str.isNull(s)) {
			try {
				c = Color.decode(s);
			} catch (NumberFormatException e) {
			}
		}
		if (c == null) {
			c = defaultValue;
		}
		putValue(colorName, c);
		return c;
	}

	protected WindowManager createWindowManager() {
		return new WindowManager();
	}

	/**
	 * Rejects callers outside the application thread before delegating.
	 */
	@Override
	public int execute(boolean wait, String cmd) {
		checkApplication();
		return super.execute(wait, cmd);
	}

	private Color parseColor(String colorString) {
		return Color.decode(colorString);
	}

	private Font parseFont(String fontString) {
		return Font.decode(fontString);
	}

	private KeyStroke parseKeyStroke(String keyString) {
		return KeyStroke.getKeyStroke(keyString);
	}

	/**
	 * Splits on commas and trims each entry; for example "ctrl C, copy" gives the pairs for
	 * LazyInputMap. An empty string yields null.
	 */
	private Object parseInputMap(String inputMapString) {
		UIDefaults.LazyInputMap lazyInputMap = null;
		StringTokenizer st = new StringTokenizer(inputMapString, ",");
		final int count = st.countTokens();
		if (count > 0) {
			final String[] inputMap = new String[count];
			for (int i = 0; i < count; i++) {
				inputMap[i] = st.nextToken().trim();
			}
			lazyInputMap = new UIDefaults.LazyInputMap(inputMap);
			return lazyInputMap;
		}
		return lazyInputMap;
	}

	/**
	 * An existing file path wins; otherwise the name is loaded as a classpath resource relative to
	 * the runtime class. The lazy forms defer loading until UIDefaults first asks for the value.
	 */
	private Object parseIcon(final String keyString, boolean useLazyObject) {
		File f = new File(keyString);
		if (f.exists()) {
			if (!useLazyObject)
				return new ImageIcon(keyString);
			return new UIDefaults.LazyValue() {
				public Object createValue(UIDefaults table) {
					return new ImageIcon(keyString);
				}
			};
		}
		if (useLazyObject)
			return new UIDefaults.LazyValue() {
				public Object createValue(UIDefaults table) {
					return GUIUtilities.createImageIcon(GUIApplication.this.getClass()
							.getResourceAsStream(keyString));
				}
			};
		return GUIUtilities.createImageIcon(getClass().getResourceAsStream(
				keyString));
	}

	/**
	 * Skips separators inside parentheses, so commas nested in an argument such as "color(...)" do
	 * not split it. '(' lowers the balance and ')' raises it, so only depth zero matches. Returns
	 * -1 when no top-level separator remains.
	 */
	private int findNextSeparator(char separator, String referrent, int start) {
		int parenthesisBalance = 0;
		for (int i = start; i < referrent.length(); i++) {
			final char c = referrent.charAt(i);
			if (c == '(') {
				parenthesisBalance--;
			} else if (c == ')') {
				parenthesisBalance++;
			} else if (c == separator && parenthesisBalance == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Receives everything after "border(", so the final element is cut one character short to drop
	 * the closing ')'. For example "javax.swing.border.LineBorder, color(#000000))" gives the
	 * class name and one Color argument. That in turn looks up a LineBorder(Color) constructor.
	 * The first element is always the class name, and the rest go through parseElement without
	 * lazy wrapping.
	 */
	private Object parseBorder(String borderString, boolean useLazyObject) {
		final ArrayList arguments = new ArrayList(ARGUMENTS_SIZE);
		String className = null;
		String element = null;
		int lastSeparator = -1;
		int nextSeparator = -1;
		boolean finished = false;

		while (true) {
			if (finished)
				break;

			nextSeparator = findNextSeparator(',', borderString,
					lastSeparator + 1);
			if (nextSeparator == -1) {
				nextSeparator = borderString.length() - 1;
				finished = true;
			}
			element = borderString.substring(lastSeparator + 1, nextSeparator);
			if (lastSeparator == -1)
				className = element;
			else
				arguments.add(parseElement(element.trim(), false));
			lastSeparator = nextSeparator;
		}

		if (className != null) {
			try {
				final Class borderClass = Class.forName(className);
				final Class[] argumentClasses = new Class[arguments.size()];
				Object o = null;
				int i = 0;
				// Constructor lookup needs exact parameter types, so values from Int.CLASS,
				// Boolean and Dbl.CLASS map to primitives and any Border to Border.class.
				for (Iterator it = arguments.iterator(); it.hasNext(); i++) {
					o = it.next();
					if (o.getClass() == Int.CLASS)
						argumentClasses[i] = int.class;
					else if (o.getClass() == Boolean.class)
						argumentClasses[i] = boolean.class;
					else if (o.getClass() == Dbl.CLASS)
						argumentClasses[i] = double.class;
					else if (o instanceof Border)
						argumentClasses[i] = Border.class;
					else
						argumentClasses[i] = o.getClass();
				}
				final Constructor c = borderClass
						.getConstructor(argumentClasses);
				// The lazy form reuses the same argument list each time the value is created; any
				// failure in either form is printed and yields null.
				if (c != null) {
					if (!useLazyObject)
						return c.newInstance(arguments.toArray());
					else {
						return new UIDefaults.LazyValue() {
							public Object createValue(UIDefaults table) {
								try {
									return c.newInstance(arguments.toArray());
								} catch (InvocationTargetException e) {
									e.printStackTrace();
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								} catch (InstantiationException e) {
									e.printStackTrace();
								}
								return null;
							}
						};
					}
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Dispatch goes by prefix, in order. For color, font, key, icon and inputmap, the argument
	 * runs only up to the first ')'. For border it runs to the end, because borders nest.
	 * Remaining values become Boolean for "true"/"false", Double if they contain a '.' and parse,
	 * Integer if they parse, else stay strings. For example "1.5" gives a Double, "12" an Integer
	 * and "abc" the string itself.
	 */
	private Object parseElement(final String keyString, boolean useLazyObject) {
		if (keyString.startsWith("color")) {
			return parseColor(keyString.substring(
					keyString.indexOf('(') + 1, keyString.indexOf(')')).trim());
		} else if (keyString.startsWith("font")) {
			return parseFont(keyString.substring(
					keyString.indexOf('(') + 1, keyString.indexOf(')')).trim());
		} else if (keyString.startsWith("key")) {
			return parseKeyStroke(keyString.substring(
					keyString.indexOf('(') + 1, keyString.indexOf(')')).trim());
		} else if (keyString.startsWith("border")) {
			return parseBorder(keyString.substring(keyString.indexOf('(') + 1),
					useLazyObject);
		} else if (keyString.startsWith("icon")) {
			return parseIcon(keyString.substring(keyString.indexOf('(') + 1,
					keyString.indexOf(')')).trim(), useLazyObject);
		} else if (keyString.startsWith("inputmap")) {
			return parseInputMap(keyString.substring(
					keyString.indexOf('(') + 1, keyString.indexOf(')')).trim());
		} else if (keyString.equalsIgnoreCase("true")
				|| keyString.equalsIgnoreCase("false")) {
			return Boolean.valueOf(keyString);
		} else if (keyString.indexOf('.') != -1) {
			try {
				final double d = Double.parseDouble(keyString);
				return new Double(d);
			} catch (NumberFormatException e) {
				return keyString;
			}
		} else {
			try {
				final int i = Integer.parseInt(keyString);
				return new Integer(i);
			} catch (NumberFormatException e) {
				return keyString;
			}
		}
	}

	/**
	 * Each "laf." property is parsed with lazy values and installed without the prefix. For
	 * example "laf.Button.background" with "color(#FFFFFF)" sets "Button.background" to a Color.
	 * Processed keys are removed from properties even when parsing gave null.
	 */
	private void initializeUIManager() {
		final Enumeration keys = properties.keys();
		String key;
		Object keyValue;

		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			if (key.startsWith(LAF_PREFIX)) {
				keyValue = parseElement((String) properties.get(key), true);
				if (keyValue != null)
					UIManager.put(key.substring(LAF_PREFIX.length()), keyValue);
				properties.remove(key);
			}
		}
	}

	protected void startupInit() {
		super.startupInit();
		synchronized (GUIApplication.class) {
			instanceCount++;
		}
		// Look-and-feel setup is skipped on headless JDKs newer than 1.3, but the window manager
		// is still created.
		boolean headLess = JDKSpec.get() > JDKSpec.JDK_1_3 && GraphicsEnvironment.isHeadless();
		if (!headLess) {
			initializeUIManager();
		}
		windowManager = createWindowManager();
		windowManager.setApplication(this);
		// Names the class to use for the com.zaltefen.fc.ix.ui.UI implementation through a system
		// property.
		System.setProperty("com.zaltefen.fc.ix.ui.UI",
				"com.zaltefen.fc.ix.swing.application.UIImpl");
	}

	protected int startImpl(Runnable r) {
		try {
			return super.startImpl(r);
		} finally {
			// Runs even if startup threw, so the count stays balanced. Only the last instance to
			// finish may call System.exit, and only if isTerminateJVM allows it.
			synchronized (GUIApplication.class) {
				if (--instanceCount == 0) {
					if (isTerminateJVM())
						System.exit(getExitCode());
				}
			}
		}
	}

	protected void startApp(Runnable startup)
			throws ApplicationExitException {
		if (started) {
			throw new RuntimeException("Already started application");
		}
		// ApplicationExitException is passed through unchanged, so exit can unwind the thread.
		// Other failures go to the error handler, or are wrapped when none is set.
		try {
			// Save application thread.
			thread = Thread.currentThread();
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

	protected void checkApplication() {
		if (thread != Thread.currentThread()) {
			throw new RuntimeException("ERROR: Not in Application's thread");
		}
	}

	public WindowManager getWindowManager() {
		return windowManager;
	}

	/**
	 * In the application thread, the thrown exception unwinds up to startApp. From any other
	 * thread, the application thread is interrupted instead, inside a privileged block.
	 */
	public void exit(int code) {
		super.exit(code);
		if (thread == Thread.currentThread()) {
			throw new ApplicationExitException();
		} else {
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					thread.interrupt();
					return null;
				}
			});
		}
	}

	public void setTerminateJVM(boolean terminateJVM) {
		if (terminateJVM) {
			this.terminateJVM = 1;
		} else {
			this.terminateJVM = 2;
		}
	}

	public boolean isTerminateJVM() {
		// An explicit setTerminateJVM value overrides the property; the property counts only when
		// it is exactly "true".
		if ((terminateJVM == 0 && "true".equals(getProperty(APP_TERMINATE_JVM)))
				|| terminateJVM == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Pending UI events are flushed after super.dispose and before the window manager is
	 * deinitialized.
	 */
	protected void dispose() {
		if (thread == Thread.currentThread()) {
			windowManager.setInterruptFlag(false);
			super.dispose();
			// Need to dispatch pending UI events here.
			dispatchPendingEvents();
			windowManager.deinitialize();
		} else {
			throw new RuntimeException(
					"dispose must run in the application thread");
		}
	}

	void dispatchPendingEvents() {
		if (windowManager.isInitialized()) {
			// The lock is held while the runnable is handed over, and the runnable must take the
			// same lock to call notify. Its notify therefore cannot happen before wait has
			// released the lock. An interrupt ends the wait early and is ignored.
			final byte[] lock = new byte[0];
			synchronized (lock) {
				GUIUtilities.inDispatchThread(false, new Runnable() {
					public void run() {
						synchronized (lock) {
							lock.notify();
						}
					}
				});

				try {
					lock.wait();
				} catch (InterruptedException e1) {
				}
			}
		}
	}
	
	/**
	 * The attacher is installed before the superclass setup runs.
	 */
	protected void setupDBHelper(DBHelper db) {
		setupAttacher(db);
		super.setupDBHelper(db);
	}
	
	/**
	 * Setup <code>Attacher</code> in 
	 * <code>{@link com.zaltefen.fc.ix.sql.DBHelper}</code>
	 * @param db the helper that receives the attacher
	 */
	protected void setupAttacher(DBHelper db) {
		// One attacher is built from the application properties on first use and shared by every
		// later helper, unless a subclass assigned dbAttacher first.
		if (dbAttacher == null) 
			dbAttacher =  new JDBCDriverAttacher(properties);
		db.setAttacher(dbAttacher);
		
	}

	public Report.OutputFactory getReportOutputFactory() {
		// Created lazily with the default factory; a factory passed to setReportOutputFactory
		// replaces it.
		if (reportOutputFactory == null) {
			reportOutputFactory = new Report.DefaultOutputFactory();
		}
		return reportOutputFactory;
	}

	public void setReportOutputFactory(Report.OutputFactory outputFactory) {
		reportOutputFactory = outputFactory;
	}

	/**
	 * The window manager doubles as the UIHelper, so this is null before startupInit.
	 */
	public UIHelper getUIHelper() {
		return windowManager;
	}	
}
