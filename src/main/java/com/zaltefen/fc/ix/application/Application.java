/*
 * Defines the services an application offers its modules: initialization, a start call that
 * returns an exit code, layered property lookup, a module registry, a key-value store, database
 * helpers, external command execution, and report and UI helpers.
 */
package com.zaltefen.fc.ix.application;

import com.zaltefen.fc.ix.ui.UIHelper;

public interface Application {

  /**
   * AppFactory.create stores a fresh HashMap under this key in every application it creates.
   */
  public final static String GLOBALS_KEY = "globals-key";

  void init(String appName, String[] args);

  int start(Runnable startup);

  void setName(String name);

  String getName();

  String[] getArguments();

  String getProperty(String property);

  String putProperty(String property, String value);

  void sleep(int seconds);

  void exit(int code);

  int getExitCode();

  int execute(boolean wait, String cmd);

  int execute(boolean wait, String... cmd);

  ErrorHandler getErrorHandler();

  void setDB(com.zaltefen.fc.ix.sql.DBHelper db);

  com.zaltefen.fc.ix.sql.DBHelper getDB();

  com.zaltefen.fc.ix.sql.DBHelper getDB(String dbName);

  com.zaltefen.fc.ix.report.Report.OutputFactory getReportOutputFactory();

  Object addModule(Object key, Object module);

  Object addModule(Object key, String implementingClass);

  Object getModule(Object key);

  Object getModule(String key);

  void putValue(Object key, Object value);

  Object getValue(Object key);

  UIHelper getUIHelper();

}
