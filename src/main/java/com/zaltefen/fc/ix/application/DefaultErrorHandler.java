package com.zaltefen.fc.ix.application;

import com.zaltefen.fc.ix.lang.CodedException;
import com.zaltefen.fc.ix.lang.ExceptionListener;
import com.zaltefen.fc.ix.lang.ExitBlockException;
import com.zaltefen.fc.ix.lang.Str;
import com.zaltefen.fc.ix.sql.NotFoundException;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

/**
 * Default implementation of the {@link ErrorHandler} interface that handles the Application
 * exceptions.
 */
public class DefaultErrorHandler implements ErrorHandler {

	/**
	 * Base name of the error message bundle.
	 */
	static final String ERROR_BASE_FILENAME = "com.zaltefen.fc.ix.lang.application.messages.errorMessages";
	static final String DEFAULT_ERROR_MESSAGE = "Error {0}. The error description cannot be found. Please contact your system administrator.";

	protected DefaultApplication application;
	protected ExceptionListener currentListener;
	protected int actionType = 0;
	protected int errorStatus = 0;
	/**
	 * Both flags start false and are replaced only when readProperties finds a matching property.
	 */
	private boolean logExceptions = false; // default
	private boolean throwExceptions = false; // default

	protected PrintWriter logFile;
	protected Exception lastException;

	public DefaultErrorHandler(DefaultApplication app) {

		application = app;
		// Must run after application is assigned, since it reads the properties from it.
		readProperties();
		// Goes through setExceptionListener so the default listener is also stored in the
		// application's values, not only in the field.
		setExceptionListener(new DefaultListener());
	}

	/*
	 * Reads the application "error" parameters.
	 */
	void readProperties() {

		String tmp;
		tmp = application.getProperty("error.logexceptions");
		if (!Str.isNull(tmp)) {
			// Any value other than "true" (any case) turns the flag off; a value Str.isNull
			// rejects keeps the current setting.
			logExceptions = (tmp.equalsIgnoreCase("true"));
		}

		tmp = application.getProperty("error.throwexceptions");
		if (!Str.isNull(tmp)) {
			throwExceptions = (tmp.equalsIgnoreCase("true"));
		}
	}

	/**
	 * Closes the {@link DefaultApplication}'s error logging file.
	 */
	public void closeLog() {

		if (logFile != null) {
			try {
				logFile.close();
				// Clearing the field makes errorLog and logException skip writing after the log is
				// closed.
				logFile = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sets this {@link ErrorHandler}'s "onException" handler.
	 * 
	 * @param l
	 *            error listener
	 */
	public void setExceptionListener(ExceptionListener l) {

		// The application value and currentListener are updated together, so both always name the
		// same listener.
		application.putValue("application.errorListener", l);
		currentListener = l;
	}

	/**
	 * Retrieves this {@link ErrorHandler}'s "onException" handler.
	 * 
	 * @return error listener
	 */
	public ExceptionListener getExceptionListener() {

		return currentListener;
	}

	/**
	 * Changes the current behaviour of this ErrorHandler to throw the exceptions it handles.
	 * <p>
	 * Default is not to throw handled exception.
	 * 
	 * @param flag
	 */
	public void setThrowExceptions(boolean flag) {

		throwExceptions = flag;
	}

	/**
	 * @return <code>true</code> if exceptions are to be throw; <code>false</code> otherwise.
	 */
	public boolean isThowingExceptions() {

		return throwExceptions;
	}

	/**
	 * Changes the current behaviour of this ErrorHandler when dealing with caught exceptions.
	 * <p>
	 * Default is not to log caught excpetions.
	 * 
	 * @param flag
	 */
	public void setLogExceptions(boolean flag) {

		logExceptions = flag;
	}

	public boolean isLoggingExceptions() {

		return logExceptions;
	}

	/**
	 * Called when an instance of an {@link CodedException} has to be handled.
	 * 
	 * @param e
	 *            {@link CodedException}
	 */
	protected void handleException(CodedException e) {

		// the error code of the specific exception
		setStatus(e.getCode());
		// A NotFoundException only updates the status: it is not logged, not rethrown and not
		// passed to the listener.
		lastException = e;
		if (e instanceof NotFoundException)
			actionOnException((NotFoundException) e);
		else {
			// The order matters. When throwExceptions is on, the stack trace is logged but the
			// message line and the listener call are skipped. The SQL handler writes its message
			// before throwing instead.
			logException(e);
			throwException(e);
			errorLog(e.getMessage());
			actionOnException(e);
		}
	}

	/**
	 * Generic action to perform when an {@link CodedException} has occurred. Can be refined by subclasses when a special behaviour
	 * or action has to be performed for a less generic exception .
	 * 
	 * @param e
	 *            Exception
	 */
	protected void actionOnException(CodedException e) {

		// calls the default on_exception event routine
		if (currentListener != null)
			currentListener.onException(e);
	}

	/**
	 * Refines applying <code>actionOnException</code> to {@link NotFoundException}.
	 * 
	 * @param e
	 *            exception
	 */
	protected void actionOnException(NotFoundException e) {

		// Sets the same code that handleException(CodedException) already set.
		setStatus(e.getCode());
	}

	/**
	 * Called when an instance of an {@link java.sql.SQLException} has to be handled.
	 * 
	 * @param e
	 *            SQLException
	 */
	protected void handleException(java.sql.SQLException e) {

		SQLException ee;
		// doPrivileged lets the separator be read even when a security manager limits property
		// access.
		String separator = (String) AccessController.doPrivileged(new PrivilegedAction() {

			public Object run() {

				return System.getProperty("line.separator");
			}
		});
		// the error code of the specific exception becomes the status
		setStatus(e.getErrorCode());

		// Build the log message with the SQL message
		String logMessage = "SQL statement error number " + errorStatus + separator + e.getMessage();

		// Append the message of the chained exception, if any
		ee = e.getNextException();
		if (ee != null) {
			// Both lines use the same status. For example, code -201 gives "SQL statement error
			// number -201", the message, "SYSTEM error number -201", then "ISAM error: " and the
			// next exception's message.
			logMessage += separator + "SYSTEM error number " + errorStatus + separator + "ISAM error: " + ee.getMessage();
		}
		lastException = e;
		logException(e);
		// The message is written before throwException, so it reaches the log even when the
		// exception is rethrown.
		errorLog(logMessage);
		throwException(e);
		if (currentListener != null)
			currentListener.onException(e);
	}

	/*
	 * Re-throws the exception.
	 * 
	 * @param e ExitBlockException
	 */
	protected void handleException(ExitBlockException e) {

		// don't handle this exception either, just let it go on
		throw e;
	}

	/*
	 * Exits the application.
	 * 
	 * @param e InterruptedIOException
	 */
	protected void handleException(InterruptedIOException e) {

		// Exits with status 0, unlike DefaultListener, which exits with 1.
		application.exit(0);
	}

	/*
	 * Exits the application.
	 * 
	 * @param e InterruptedException
	 */
	protected void handleException(InterruptedException e) {

		application.exit(0);
	}

	/*
	 * Called when an instance of an {@link Exception} has to be handled.
	 * 
	 * @param e Exception
	 */
	protected void defaultHandleException(Exception e) {

		lastException = e;
		logException(e);
		errorLog(e.getMessage());
		throwException(e);
		if (currentListener != null)
			currentListener.onException(e);
	}

	/*
	 * The exceptions handler.
	 * 
	 * @param e Exception
	 */
	public void handleException(Exception e) {

		if (e instanceof java.sql.SQLException) {
			// An SQLException is handled as it is, without looking at its cause.
			handleException((SQLException) e);
		} else {
			// Let's see if the cause exception belongs to some special
			// exception class, and if not, then just use the
			// defaultHandleException method for whatever comes up
			Throwable t = e.getCause();
			// Only one level of cause is unwrapped, and only if it is an Exception. From here on,
			// the cause replaces the wrapper, so lastException and the log show the cause.
			if (t != null && t instanceof Exception)
				e = (Exception) t;

			if (e instanceof CodedException)
				handleException((CodedException) e);
			else if (e instanceof java.sql.SQLException)
				handleException((SQLException) e);
			else if (e instanceof ExitBlockException)
				handleException((ExitBlockException) e);
			else if (e instanceof InterruptedIOException)
				handleException((InterruptedIOException) e);
			else if (e instanceof InterruptedException)
				handleException((InterruptedException) e);
			else
				defaultHandleException(e);
		}
	}

	/*
	 * The default <code>onException</code> handler.
	 * 
	 * If e belongs to a specific exception class, then we have to pass it to its corresponding <code>handleException</code> and
	 * otherwise we can just let <code>defaultHandleException</code> do whatever it is programmed to do.
	 * 
	 * @param e Exception
	 */
	public void onException(Exception e) {

		// just reset status
		if (e == null)
			setStatus(0);
		else
			handleException(e);
	}

	/*
	 * Writes the exception stack trace to current error log
	 * 
	 * @param e
	 */
	protected void logException(Throwable e) {

		// Even when logging is on, nothing is written until startLog has opened a file.
		if (logExceptions)
			logException(e, logFile);
	}

	/*
	 * Writes the exception stack trace to error log
	 * 
	 * @param e
	 * 
	 * @param err PrintWriter (output)
	 */
	protected void logException(Throwable e, PrintWriter err) {

		if (err != null) {
			errorLog(err, "Exception stack trace:", false);
			e.printStackTrace(logFile);
			logFile.println();
		}
	}

	public void resetErrorStatus() {

		// Same effect as setStatus(0).
		errorStatus = 0;
	}

	public void setStatus(int code) {

		this.errorStatus = code;
	}

	public int getStatus() {

		return errorStatus;
	}

	/**
	 * Uses the SQL message only when the last exception was an SQLException with this code.
	 * Otherwise the text is looked up with no parameters.
	 */
	public String getErrorText(int code) {

		// the last SQL exception with the same code carries its own message
		if ((lastException instanceof SQLException) && (((SQLException) lastException).getErrorCode() == code))
			return (lastException.getMessage());
		else
			return CodedException.getErrorText(code, null);
	}

	public Exception getLastException() {

		return lastException;
	}

	public String getErrorText(int code, String... parm) {

		return CodedException.getErrorText(code, parm);
	}

	/*
	 * Rethrows the exception wrapped in a RuntimeException if throwing exceptions is enabled.
	 * 
	 * @param e Exception
	 */
	protected void throwException(Exception e) {

		// Every exception is wrapped, including runtime ones, so callers always get a
		// RuntimeException whose cause is e.
		if (throwExceptions)
			throw new RuntimeException(e);
	}

	/*
	 * Writes error info to the standard application error logging file.
	 * 
	 * @param m error message line
	 */
	public void errorLog(String m) {

		// Does nothing until startLog has succeeded or after closeLog.
		if (logFile != null)
			errorLog(logFile, m, true);
	}

	/*
	 * Writes error info to the standard application error logging file.
	 * 
	 * @param err PrintWriter
	 * 
	 * @param m error message
	 */
	protected void errorLog(PrintWriter err, String m, boolean newLineAtTheEnd) {

		// A single timestamp feeds both the date and the time, so the two always agree.
		long millis = System.currentTimeMillis();

		logFile.print("Date: ");
		logFile.print(new Date(millis));
		logFile.print("    Time: ");
		// java.sql.Date and Time print as yyyy-mm-dd and hh:mm:ss.
		logFile.println(new Time(millis));
		logFile.println(m);
		if (newLineAtTheEnd)
			logFile.println();
		logFile.flush();
	}

	/*
	 * Start the standard application error logging file.
	 * 
	 * @param fileName
	 */
	public void startLog(String fileName) {

		closeLog();
		try {
			// Opens in append mode, so earlier entries are kept. Trailing blanks are trimmed from
			// the name first.
			logFile = new PrintWriter(new BufferedWriter(new FileWriter(Str.rTrim(fileName), true)));
		} catch (IOException ee) {
			// If the file cannot be opened, logging stays off without any error being raised.
			logFile = null;
		}
	}

	/*
	 * Default ExceptionListener class.
	 */
	class DefaultListener implements ExceptionListener {

		public void onException(final Exception e) {

			// print the stack trace and exit the application
			e.printStackTrace();
			// Any exception reaching the default listener ends the application with status 1.
			application.exit(1);
		}
	}
}
