package com.zaltefen.fc.ix.ui;

import com.zaltefen.fc.ix.application.Application;
import com.zaltefen.fc.ix.input.BaseInput;
import com.zaltefen.fc.ix.input.Construct;
import com.zaltefen.fc.ix.input.DisplayArray;
import com.zaltefen.fc.ix.input.Input;
import com.zaltefen.fc.ix.input.InputArray;
import com.zaltefen.fc.ix.input.Menu;
import com.zaltefen.fc.ix.input.Prompt;
import com.zaltefen.fc.ix.input.event.CommandListener;
import com.zaltefen.fc.ix.lang.Record;

import java.awt.Color;

import javax.swing.KeyStroke;

/**
 * The UIHelper interface.
 */

public interface UIHelper
{
   /**
    * Set the line at which comments will be displayed.
    *
    * @param line the line to display comments on.
    */
   public void setCommentLine(int line);

   /**
    * Set the line at which errors will be displayed.
    *
    * @param line the line to display errors on.
    */
   public void setErrorLine(int line);

   /**
    * Set the line at which the form will be displayed.
    *
    * @param line the line to display the form on.
    */
   public void setFormLine(int line);

   /**
    * Set the line at which the menu will be displayed.
    *
    * @param line the line to display the menu on.
    */
   public void setMenuLine(int line);

   /**
    * Set the line at which messages will be displayed.
    *
    * @param line the line to display messages on.
    */
   public void setMessageLine(int line);

   /**
    * Set the line at which prompts will be displayed.
    *
    * @param line the line to display prompts on.
    */
   public void setPromptLine(int line);

  /**
   * Determine the current window.
   */
  public Window getCurrentWindow();

  /**
   * Create a new input object.
   */
  public Input createInput(boolean editable, Object[] bind, Field ... toBind);

  /**
   * Creates an array traversal input.
   *
   * @param field the field of the array.
   */
  public InputArray createInputArray(boolean editable, Object toBind, Field field);

  /**
    * Creates an array display.
    *
    * @param field the field of the array.
    */
  public DisplayArray createDisplayArray(Object toBind, Field field);

  /**
    * Create a Construct over the given fields.
    */
  public Construct createConstruct(String[] constructInit, Field ... fields);


   /**
    * Creates a menu.
    *
    * @param text the title of the menu.
    */
   public Menu createMenu(String text);

   /**
    * Creates a prompt capable of displaying the message passed to the
    * <code>UIHelper</code>.
    * @param message the message to prompt.
    * @param returnOnAnyKey if <code>true</code> the prompt will return
    *        when any key is pressed.
    */
   public Prompt createPrompt(String message, boolean returnOnAnyKey);

  /**
   * Displays an error message on the current window.
   *
   * @param msg the error message text.
   */
  public void error(String msg);

  /**
   * Displays an error message on the current window in the given colors.
   *
   * @param fore the error foreground color.
   * @param back the error background color.
   * @param msg the error message text.
   */
  public void error(Color fore, Color back, String msg);

   /**
    * Displays an error message on the current window. The error text is
    * concatenated before being output.
    *
    * @param msgs the list of strings for the error message text.
    */
   public void error(String ... msgs);

   /**
    * Displays an error message on the current window in the given colors.
    * The error text is concatenated before being output.
    *
    * @param fore the error foreground color.
    * @param back the error background color.
    * @param msgs the list of strings for the error message text.
    */
   public void error(Color fore, Color back, String ... msgs);

   /**
    * Displays a message on the current window.
    *
    * @param msg the message text.
    */
   public void message(String msg);

   /**
    * Displays a message on the current window in the given colors.
    *
    * @param fore foreground color.
    * @param back background color.
    * @param msg the message text.
    */
   public void message(Color fore, Color back, String msg);

   /**
    * Displays a message on the current window. Message text is concatenated
    * before being output.
    *
    * @param msgs the list of strings for the message text.
    */
   public void message(String ... msgs);

   /**
    * Displays a message on the current window in the given colors.
    * Message text is concatenated before being output.
    *
    * @param fore foreground color.
    * @param back background color.
    * @param msgs the list of strings for the message text.
    */
   public void message(Color fore, Color back, String ... msgs);

   /**
    * Returns the screen window.
    */
   public Window getScreen();

   /**
    * Sets the current window to the specified one. 
    *
    * @param w the current window.
    */
   public void setCurrent(Window w);

   /**
    * Display the given strings on the current window. No newline will be added.
    *
    * @param objs the strings to display.
    */
   public void display(String[] objs);
   /**
    * Writes one string on the current window with no newline. A call with a single String binds
    * here, not to display(String[]). In DefaultUIHelper the array and varargs forms loop over this
    * method, so an implementation of it must not hand a single string back to them.
    */
   public void display(String obj);

   /**
    * Display the given strings on the current window and close the line.
    *
    * @param objs the strings to display.
    */
   public void displayln(String ... objs);
   /**
    * Writes obj and then ends the line. DefaultUIHelper builds this from display(String) followed
    * by its own abstract no-argument displayln(), which is not part of this interface.
    */
   public void displayln(String obj);

/**
 * Display text at given coordinates using the given foreground and
 * background colors.
 *
 * @param fore the foreground color of the items.
 * @param back the background color of the items.
 * @param x    the x coordinate to start the output.
 * @param y    the y coordinate to start the output.
 * @param items the strings to display.
 */
public void displayAt(Color fore, Color back, int x, int y, String ... items);

   /**
    * Display text at given coordinates, using the current foreground and
    * background colors.
    *
    * @param x    the x coordinate to start the output.
    * @param y    the y coordinate to start the output.
    * @param items the strings to display.
    */
   public void displayAt(int x, int y, String ... items);

   /**
    * Display text at given coordinates,
    * using the given foreground and background colors.
    *
    * @param fore the foreground color of the items.
    * @param back the background color of the items.
    * @param x    the x coordinate to start the output.
    * @param y    the y coordinate to start the output.
    * @param item  the character string to display
    */
   public void displayAt(Color fore, Color back, int x, int y, String item);

  /**
   * Display text at given coordinates.
   *
   * @param x    the x coordinate to output the items.
   * @param y    the y coordinate to output the items.
   * @param str  the character string to display
   */
  public void displayAt(int x, int y, String str);

   /**
    * Update multiple field values.
    *
    * @param values the list of values to display in the fields.
    * @param fields the list of fields to update.
    */
   public void displayTo(Object[] values, Field ... fields);

   /**
    * Update multiple fields values in the given colors.
    *
    * @param values the list of values to display in the fields.
    * @param fields the list of fields to update.
    */
   public void displayTo(Color fore, Color back, Object[] values, Field ... fields);

   /**
    * Set the input wrap flag.
    *
    * @param isInputWrap the input wrap flag.
    */
   public void setInputWrap(boolean isInputWrap);

   /**
    * Returns the state of the input wrap flag.
    *
    * @return the input wrap flag.
    */
   public boolean isInputWrap();

   /**
    * Returns the state of the interrupt flag.
    *
    * @return the interrupt flag.
    */
   public boolean isInterruptFlag();

   /**
    * Returns the state of the quit flag.
    *
    * @return the quit flag.
    */
   public boolean isQuitFlag();

   /**
    * Sets the state of the interrupt flag.
    *
    * @param interruptFlag the interrupt flag.
    */
   public void setInterruptFlag(boolean interruptFlag);

   /**
    * Sets the state of the quit flag.
    *
    * @param quitFlag the quit flag.
    */
   public void setQuitFlag(boolean quitFlag);

   /**
    * Enable or disable deferred interrupt processing.
    */
   public void setDeferInterrupt(boolean deferInterrupt);

   /**
    * Return state of deferred interrupt processing.
    *
    * @return interrupt processing mode.
    */
   public boolean isDeferInterrupt();

   /**
    * Enable or disable deferred quit processing.
    */
   public void setDeferQuit(boolean deferQuit);

   /**
    * Return state of deferred quit processing.
    *
    * @return Quit processing mode.
    */
   public boolean isDeferQuit();

   /**
    * Determine whether the cursor is in the given field.
    *
    * @param field the field.
    */
   public boolean inField(Field field);



   /**
    * Show the help string for the given key.
    *
    * @param key the number of the help text to show.
    */
   public void showHelp(int key);

  /**
    * Create a window.
   */
  public Window createWindow(String name, Form form);

  /**
   * Create a window.
   */
  public Window createWindow(String name);

   /**
   * Add a given window to this background and set it the current window.
   *
   * @param w the window to add.
   * @param constraints the constraints on the window.
   */
   public void add(Window w, Object constraints);

   /**
    * Adds w at character position x, y and makes it current. In DefaultUIHelper the window is
    * pushed on top of the window stack before the implementation places it, and setCurrent runs
    * last, so getCurrentWindow returns w afterwards.
    */
   public void add(Window w, int x, int y);

   /**
    * As above, with an explicit size in characters. DefaultUIHelper passes width and height to the
    * implementation unchanged, without a range check.
    */
   public void add(Window w, int x, int y, int width, int height);

   /**
   * Remove a window from the list of windows managed by this application.
   *
   * @param w the <code>Window</code>to remove.
   */
   public void remove(Window w);

   /**
    * Get the array index.
    */
   public int getArrayIndex();

   /**
    * Set the array index.
    */
   public void setArrayIndex(int index);

   /**
    * Get the array line.
    */
   public int getArrayLine();

   /**
    * Set the array line.
    */
   public void setArrayLine(int line);

   /**
    * Get the array count.
    */
   public int getArrayCount();

   /**
    * Set the array count.
    */
   public void setArrayCount(int count);

   /**
   * Clear the given <code>Field</code>.
   *
   * @param field the <code>Field</code>.
   */
   public void clearField(Field field);
   /**
    * Clears all error text on the current window.
    */
   public void clearError();

   /**
    * Clears all data in the range of fields.
    *
    * @param f the list of fields to clear.
    */
   public void clearFields(Field[] f);

   /**
    * Set the name of the help resource file for this application.
    *
    * @param cl a class object used to load the help file
    * @param name The name of the resource bundle to be used.
    */
  public void setHelpFile(Class cl, String name);

   /**
    * Get an accept key object for this application (Esc by default).
    */
   public Key getAcceptKey();

   /**
    * Get a delete key object for this application (F2 by default).
    */
   public Key getDeleteKey();

   /**
    * Get an insert key object for this application (F1 by default).
    */
   public Key getInsertKey();

   /**
    * Get the last key input from the user.
    */
   public Key getLastKey();

   /**
    * Get an IX next key object for this application (F3 by default).
    */
   public Key getNextKey();

   /**
    * Get an IX previous key object for this application (F4 by default).
    */
   public Key getPreviousKey();

   /**
    * Get an IX Help key object for this application (CTRL-W by default).
    */
   public Key getHelpKey();

   /**
    * Get an IX Interrupt key object for this application (CTRL-C by default).
    */
   public Key getInterruptKey();

   /**
    * Get an IX Quit key object for this application (CTRL-\ by default).
    */
   public Key getQuitKey();

   /**
    * Returns the state of the mouse constraints flag.
    */
   public boolean isMouseConstrained();

   /**
    * Set an IX accept key object for this application (Esc by default).
    */
   public void setAcceptKey(Key key);
   
   /**
    * Set an IX Interrupt key object for this application (CTRL-C by default).
    */
   public void setInterruptKey(Key key);

   /**
    * Set an IX Quit key object for this application (CTRL-\ by default).
    */
   public void setQuitKey(Key key);

   /**
    * Set an IX Delete key object for this application (F2 by default).
    */
   public void setDeleteKey(Key key);

   /**
    * Set an IX Insert key object for this application (F1 by default).
    */
   public void setInsertKey(Key key);

   /**
    * Set an IX Next key object for this application (F3 by default).
    */
   public void setNextKey(Key key);

   /**
    * Set an IX Previous key object for this application (F4 by default).
    */
   public void setPreviousKey(Key key);

   /**
    * Set an IX Help key object for this application (CTRL-W by default).
    */
   public void setHelpKey(Key key);

   /**
    * Get the associated application.
    */
   public Application getApplication();

   /**
   * Set the associated application.
   */
   public void setApplication(Application application);

   /**
    * Add a message for the user.
    *
    * @param msg the message to display to the user.
    */
   public void addMessage(String msg);

   /**
    * Flushes message buffer data.
    */
   public void flush();

 /**
  * Returns the current input, or <code>null</code> if there is none.
  */
 public BaseInput getCurrentInput();

 /**
  * Makes input the current input. The previous one stays underneath and becomes current again
  * after popInput. In DefaultUIHelper a null input is stored as is, so getCurrentInput can return
  * null even while the stack holds entries.
  */
 public void pushInput(BaseInput input);

 /**
  * Discards the current input. Calls must pair with pushInput, because DefaultUIHelper throws
  * IndexOutOfBoundsException when no input is stacked.
  */
 public void popInput();

  /**
   * Checks the window mode of this implementation.
   */
  void checkWindowMode();

  /**
   * Create a command with an <code>id</code> and display text for the current <code>UIHelper</code>.
   * @param id the execution id of this command.
   * @param text the text associated with this command.
   * @param scope scope of this command.
   */
  CommandListener createCommand(String id, String text, int scope);

  /**
   * Create a command with an <code>id</code> and display text for the current <code>UIHelper</code>.
   * @param id the execution id of this command.
   * @param text the text associated with this command.
   */
  CommandListener createCommand(String id, String text);

  /**
   * Create a command with an <code>id</code> for the current <code>UIHelper</code>.
   * @param id the execution id of this command.
   */
  CommandListener createCommand(String id);

  /**
   * Create a command for the current <code>UIHelper</code>.
   */
  CommandListener createCommand();

   /**
    * Get a key object which represents the given keystroke.
    * @param ks  a KeyStroke object
    */
   Key getKey(KeyStroke ks);

 /**
  * Get a key object which represents the given keystroke.
  */
  Key getKey(int keyCode, int modifiers);

  /**
   * Gets a key object which represents the given key code.
   * @param keyCode the int key code, such as KeyEvent.VK_ESCAPE.
   */
  Key getKey(int keyCode);


   /**
    * Find the fully qualified field name by name
    */
   Field getFldRef(String field_name);

   /**
    * Find the fully qualified field name by name
    */
   Field getFldRef(String module, String field_name);

   /**
    * Find the fully qualified field name by name
    */
   Field getFldRef(String record, String field_name, int index);

   /**
    * Find a record by name.
    */
   Field getRecRef(String name);

   /**
    * Find a record by position.
    */
   Field getRecRef(String name, int count);

   /**
    * Find the fully qualified field name by name
    */
   Field getRecRef(String record, String subRecord, String absNamePrefix);

   /**
    * Find the fully qualified field name by name
    */
   Field getRecRef(String record, int count, String subRecord, String absNamePrefix);

   /**
    * Find the fully qualified array name by name
    */
   Field getArrRef(String name);

   /**
    * Returns the value of the given field.
    *
    * @param f the field.
    * @return the field value.
    */
   String getFieldValue(Field f);

   /**
    * Returns the values of the given field as a record.
    *
    * @param f the field.
    * @return  the entire record
    */
   Record getFieldsValues(Field f);

   boolean isFieldModified(Field f);

   /**
    * Returns the <code>Form</code> which matches the given name.
    *
    * @param name the name of the form.
    */
   Form getForm(String name);

   /**
    * Returns the <code>Window</code> which matches the given name.
    *
    * @param name the name of the window.
    */
   Window getWindow(String name);
   
   void goToColumn(int mc);
}
