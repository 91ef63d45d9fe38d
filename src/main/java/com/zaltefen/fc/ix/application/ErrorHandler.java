package com.zaltefen.fc.ix.application;

import com.zaltefen.fc.ix.lang.ExceptionListener;

import java.io.Serializable;

/**
 * The police of the {@link Application}
 * <p>
 * The ErroHandler is called every time there is a most relevant exception in the last try-catch block that for what reason got passed
 * the execution flow.
 * 
 * @see Application
 * @see SQLException
 * @see Exception
 * @see ExceptionListener
 */

public interface ErrorHandler extends Serializable, ExceptionListener {

	/**
	 * Retrieves the last message associated with the given error code.
	 * 
	 * @param theStatusCode
	 *            UDC status code
	 */
	public String getErrorText(int theStatusCode);

	/**
	 * Retrieves the last message associated with the given error code.
	 * 
	 * @param theStatusCode
	 *            UDC status code
	 */
	public String getErrorText(int theStatusCode, String[] parms);

	/**
	 * Start the standard application error logging file.
	 * 
	 * @param theFileName
	 */
	public void startLog(String theFileName);

	/**
	 * Write error message to log.
	 * 
	 * @param message
	 */
	public void errorLog(String message);

	/**
	 * Closes the application's error logging file.
	 */
	public void closeLog();

	/**
	 * Getst the current status code.
	 * 
	 * @return The current value of the global status.
	 */
	public int getStatus();

	/**
	 * Sets a new listener on exception for this {@link ErrorHandler}.
	 */
	public void setExceptionListener(ExceptionListener l);

	/**
	 * Changes the value of the global status.
	 * 
	 * @param code
	 *            A new status code.
	 */
	public void setStatus(int code);

	/**
	 * Handles an Existing Exceptions
	 * 
	 * @param e
	 *            The exception to be handled
	 * 
	 */
	public void handleException(Exception e);

	/**
	 * Returns the last {@link Exception} called {@link ErrorHandler}.
	 */
	public Exception getLastException();

	/**
	 * Returns the listener on exception of this {@link ErrorHandler}.
	 */
	public ExceptionListener getExceptionListener();
}
