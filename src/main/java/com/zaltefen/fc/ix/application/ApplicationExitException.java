/*
 * Ends an application run; DefaultApplication.startImpl catches it without logging.
 */
package com.zaltefen.fc.ix.application;

import com.zaltefen.fc.ix.lang.ExitBlockException;

public class ApplicationExitException extends ExitBlockException {}
