package com.zaltefen.fc.ix.ui;

import com.zaltefen.fc.ix.application.Application;
import com.zaltefen.fc.ix.input.BaseInput;
import com.zaltefen.fc.ix.lang.CodedException;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.LinkedList;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

/**
 * The DefaultUIHelper class. This class is a central point where user interface
 * components meet.
 * <p>
 * This class can provide cursor positioning services as well as methods that
 * will cause inputs and constructs to be created and managed.
 */
public abstract class DefaultUIHelper implements UIHelper
{
   /**
    * The window stack, newest first: index 0 is the top window. add pushes at the head, setCurrent
    * moves a window to the head, and remove makes whatever is left at index 0 current.
    */
   protected LinkedList          stack = new LinkedList();

   /**
    * Initial capacity of the message buffers, one text-mode screen width. Longer messages still
    * fit because StringBuffer grows as needed.
    */
   private static final int      MAX_COLUMNS_TEXT_MODE  = 80;

   protected Application         application;
   /**
    * Holds the *_FLAG values below as single bits. volatile makes each whole read or write visible
    * across threads, but the |= and &= in setFlag are a read followed by a write, not one atomic
    * step.
    */
   protected volatile int        flags;
   /**
    * Each constant is a bit position, not a mask: INPUT_WRAP_FLAG = 6 selects 1 << 6 = 64.
    * Positions must stay distinct and below 32 to fit in the int.
    */
   protected static final int    INTERRUPT_FLAG         = 0;
   protected static final int    QUIT_FLAG              = 1;
   protected static final int    MOUSE_CONSTRAINED_FLAG = 2;
   protected static final int    WM_INITIALIZED_FLAG    = 3;
   protected static final int    DEFER_INTERRUPT_FLAG   = 4;
   protected static final int    DEFER_QUIT_FLAG        = 5;
   protected static final int    INPUT_WRAP_FLAG        = 6;

   /**
    * Determine the current window.
    */
   public Window getCurrentWindow()
   {
      // Until some window is made current, output goes to the screen window.
      if (currentWindow == null)
      {
         return getScreen();
      }
      return currentWindow;
   }

   /**
    * Displays an error message on the current window.
    *
    * @param msg the error message text.
    */
   public void error(String msg)
   {
      // Red foreground and a null background; the three-argument overload decides what a null
      // color means.
      error(Color.red, null, msg);
   }

   /**
    * Displays an error message on the current window. The error text is
    * concatenated before being output.
    *
    * @param msgs the list of strings for the error message text.
    */
   public void error(String ... msgs)
   {
      // An empty msgs array gives an empty message, and a null element is appended as the text
      // "null".
      StringBuffer msg = new StringBuffer(MAX_COLUMNS_TEXT_MODE);
      for (int i = 0; i < msgs.length; i++)
      {
         msg.append(msgs[i]);
      }
      // A single String argument binds to the non-varargs error(Color, Color, String), so this
      // call does not come back here.
      error(Color.red, null, msg.toString());
   }

   /**
    * Displays an error message on the current window in the given colors.
    * The error text is concatenated before being output.
    *
    * @param fore the error foreground color.
    * @param back the error background color.
    * @param msgs the list of strings for the error message text.
    */
   public void error(Color fore, Color back, String ... msgs)
   {
      StringBuffer msg = new StringBuffer(MAX_COLUMNS_TEXT_MODE);
      for (int i = 0; i < msgs.length; i++)
      {
         msg.append(msgs[i]);
      }
      // The same binding applies: the joined text goes to error(Color, Color, String), which this
      // class leaves to subclasses.
      error(fore, back, msg.toString());
   }

   /**
    * Displays a message on the current window.
    *
    * @param msg the message text.
    */
   public void message(String msg)
   {
      message(null, null, msg);
   }

   /**
    * Displays a message on the current window. Message text is concatenated
    * before being output.
    *
    * @param msgs the list of strings for the message text.
    */
   public void message(String ... msgs)
   {
      StringBuffer str = new StringBuffer(MAX_COLUMNS_TEXT_MODE);
      for (int i = 0; i < msgs.length; i++)
      {
         str.append(msgs[i]);
      }
      // This binds to message(Color, Color, String) with null colors, not back to a varargs
      // overload.
      message(null, null, str.toString());
   }

   /**
    * Displays a message on the current window in the given colors.
    * Message text is concatenated before being output.
    *
    * @param fore foreground color.
    * @param back background color.
    * @param msgs the list of strings for the message text.
    */
   public void message(Color fore, Color back, String ... msgs)
   {
      StringBuffer str = new StringBuffer(MAX_COLUMNS_TEXT_MODE);
      for (int i = 0; i < msgs.length; i++)
      {
         str.append(msgs[i]);
      }
      message(fore, back, str.toString());
   }

   /**
    * Returns the screen window.
    */
   public Window getScreen()
   {
      return screen;
   }

   /**
    * Sets the current window and moves it to the top of the window stack.
    *
    * @param w the current window
    */
   public void setCurrent(Window w)
   {
      // currentWindow is set even when w is already on top, and w need not be on the stack yet.
      currentWindow = w;
      // stack.getFirst() throws NoSuchElementException on an empty stack, so a window must have
      // been added first. The test is by identity. Otherwise the first equal entry, if any, is
      // removed and w goes on top.
      if (stack.getFirst() != w)
      {
         stack.remove(w);
         stack.addFirst(w);
      }
   }

   public void setApplication(Application application)
   {
      this.application = application;
   }

   /**
    * Get the associated application.
    */
   public Application getApplication()
   {
      return application;
   }

   // flags helpers
   protected boolean getFlag(int flag) {
      // Tests one bit. For example, flag 4 checks mask 1 << 4 = 16.
      if ((flags & (1 << flag)) != 0)
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   protected void setFlag(int flag, boolean value) {
      if (value)
      {
         // Sets or clears only this bit and leaves the other flags unchanged.
         flags |= (1 << flag);
      }
      else
      {
         flags &= ~(1 << flag);
      }
   }

   //
   // Key methods
   //
   /**
    * Gets a key object which represents the named IX keystroke.
    * 
    * @param keyName a KeyStroke given in any Swing KeyStroke.getKeyStroke
    * acceptable form or one of the ACCEPT, DELETE, INSERT, NEXT, NEXTPAGE,
    * PREVIOUS, PREVPAGE, HELP, INTERRUPT, QUIT, ESC, RETURN constants.
    */
   public KeyImpl getKey(String keyName)
   {
      // First we check for character strings of length 1:
      if (keyName.length() == 1 && !Character.isLetter(keyName.charAt(0)))
      {
         // Only single characters that are not letters take this path; single letters, and
         // characters with no key code such as return, fall through to the name lookup below. The
         // character becomes a key code through KeyEvent.getExtendedKeyCodeForChar, so '5' gives
         // VK_5.
         char c = keyName.charAt(0);

         // It is of course possible that some of these do not exist, or are
         // weird at best...
         int code = KeyEvent.getExtendedKeyCodeForChar(c);
         KeyStroke ks = (code == KeyEvent.VK_UNDEFINED) ? null : KeyStroke.getKeyStroke(code, 0);
         if (ks != null)
            return KeyImpl.getKey(ks);
      }

      // Then for predefined names:
      String name = keyName.toUpperCase();
      // The earlier keyName.length() call already requires a non-null keyName. Names are compared
      // in upper case, so "accept" and "Accept" both match. The shared predefined instances are
      // returned, not copies, so their strokes follow later setter calls.
      if ("ACCEPT".equals(name))
         return acceptKey;
      if ("DELETE".equals(name))
         return deleteKey;
      if ("INSERT".equals(name))
         return insertKey;
      // NEXTPAGE and PREVPAGE are aliases of NEXT and PREVIOUS.
      if ("NEXT".equals(name) || "NEXTPAGE".equals(name))
         return nextKey;
      if ("PREVIOUS".equals(name) || "PREVPAGE".equals(name))
         return previousKey;
      if ("HELP".equals(name))
         return helpKey;
      if ("INTERRUPT".equals(name))
         return interruptKey;
      if ("QUIT".equals(name))
         return quitKey;

      // For real KeyStroke keys:

      // ESCAPE and its possible variations:
      if ("ESC".equals(name))
         name = "ESCAPE";

      // ENTER and variations:
      else if ("RETURN".equals(name) || "\r".equals(name))
         name = "ENTER";

      // CTRL and its possible variations:
      else if (name.startsWith("CONTROL-"))
         name = "control " + name.substring(8);

      // BACK_SPACE and its variation:
      else if ("\b".equals(name))
         name = "BACK_SPACE";

      // TAB and its variation:
      else if ("\t".equals(name))
         name = "TAB";

      // Try to get a Swing KeyStroke:
      KeyStroke ks = KeyStroke.getKeyStroke(name);

      // getKeyStroke(String) returns null for text it cannot parse. Worked case: "control-x" is
      // upper-cased to "CONTROL-X" and rewritten as "control X", dropping the eight characters of
      // "CONTROL-". Names that still do not parse raise coded exception -100083 carrying the
      // original keyName.
      if (ks != null)
         return KeyImpl.getKey(ks);
      
      // Else throw a coded exception
      throw new CodedException(-100083, keyName);
   }

   //
   //  DEFAULT KEYS
   //

   /** The last key input from the user. */
   protected Key                   lastKey        = KeyImpl.UNDEFINED;
   /**
    * Each function key is one long-lived instance marked predefined. Setters change its stroke in
    * place rather than replacing the object, so references obtained from the getters stay current
    * and registered listeners see a property change.
    */
   private KeyImpl               acceptKey      = new KeyImpl(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), true);
   private KeyImpl               deleteKey      = new KeyImpl(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), true);
   private KeyImpl               insertKey      = new KeyImpl(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), true);
   private KeyImpl               nextKey        = new KeyImpl(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), true);
   private KeyImpl               previousKey    = new KeyImpl(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), true);
   /**
    * helpKey is built with the one-argument constructor. It is therefore not marked predefined and
    * compares equal to any non-predefined key with the same stroke.
    */
   private KeyImpl               helpKey        = new KeyImpl(KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyEvent.CTRL_MASK));
   private KeyImpl               interruptKey   = new KeyImpl(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK), true);
   private KeyImpl               quitKey        = new KeyImpl(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, KeyEvent.CTRL_MASK), true);

   /**
    * Get an IX accept key object for this application.
    */
   public Key getAcceptKey()
   {
      return acceptKey;
   }

   /**
    * Get an IX delete key object for this application.
    */
   public Key getDeleteKey()
   {
      return deleteKey;
   }

   /**
    * Get an IX insert key object for this application.
    */
   public Key getInsertKey()
   {
      return insertKey;
   }

   /**
    * Get the last key input from the user.
    */
   public Key getLastKey()
   {
      return lastKey;
   }

   /**
    * Get an IX next key object for this application.
    */
   public Key getNextKey()
   {
      return nextKey;
   }

   /**
    * Get an IX previous key object for this application.
    */
   public Key getPreviousKey()
   {
      return previousKey;
   }

   /**
    * Get an IX help key object for this application.
    */
   public Key getHelpKey()
   {
      return helpKey;
   }

   /**
    * Get an IX interrupt key object for this application.
    */
   public Key getInterruptKey()
   {
      return interruptKey;
   }

   /**
    * Get an IX quit key object for this application.
    */
   public Key getQuitKey()
   {
      return quitKey;
   }

   /**
    * Set an IX accept key object for this application.
    */
   public void setAcceptKey(Key key)
   {
      // Copies only the stroke of key into the existing accept key, so key must not be null. An
      // equal stroke leaves everything unchanged and fires no event.
      acceptKey.set(key.getKeyStroke());
   }
   
   /**
    * Set an IX interrupt key object for this application.
    */
   public void setInterruptKey(Key key)
   {
      interruptKey.set(key.getKeyStroke());
   }

   /**
    * Set an IX quit key object for this application.
    */
   public void setQuitKey(Key key)
   {
      quitKey.set(key.getKeyStroke());
   }

   /**
    * Set an IX delete key object for this application.
    */
   public void setDeleteKey(Key key)
   {
      deleteKey.set(key.getKeyStroke());
   }

   /**
    * Set an IX insert key object for this application.
    */
   public void setInsertKey(Key key)
   {
      insertKey.set(key.getKeyStroke());
   }

   /**
    * Set an IX next key object for this application.
    */
   public void setNextKey(Key key)
   {
      nextKey.set(key.getKeyStroke());
   }

   /**
    * Set an IX previous key object for this application.
    */
   public void setPreviousKey(Key key)
   {
      previousKey.set(key.getKeyStroke());
   }

   /**
    * Set an IX help key object for this application.
    */
   public void setHelpKey(Key key)
   {
      helpKey.set(key.getKeyStroke());
   }

   /**
    * Set the last key that was input from the user.
    */
   public void setLastKey(Key key)
   {
      // A null key is ignored, so this setter never replaces lastKey with null. lastKey starts as
      // KeyImpl.UNDEFINED.
      if (key != null) {
         lastKey = key;
      }
   }

   /**
    * Initialize function keys and attributes.
    */
   public synchronized void initialize()
   {
      // Each key is offered to setKey(KeyImpl, String) under a resource-style name. The base
      // version does nothing, so keys keep their built-in strokes unless a subclass overrides it.
      // The method is synchronized, so two initializations do not interleave on this object.
      setKey(acceptKey, "key.accept");
      setKey(deleteKey, "key.delete");
      setKey(insertKey, "key.insert");
      setKey(nextKey, "key.next");
      setKey(previousKey, "key.previous");
      setKey(helpKey, "key.help");
      setKey(interruptKey, "key.interrupt");
      setKey(quitKey, "key.quit");
   }

   /**
    * Empty here. An override can map name to a stroke and apply it with setKey(KeyImpl,
    * KeyStroke).
    */
   protected void setKey(KeyImpl k, String name) {}

   /**
    * Set a KeyStroke for a function key to a specified key code.
    */
   protected void setKey(KeyImpl k, KeyStroke ks)
   {
      k.set(ks);
   }

   /**
    * Display character strings on the current window.
    */
   public void display(String ... items)
   {
      for (int i = 0; i < items.length; i++)
      {
         // Each item binds to display(String). Items are written in order with no separator, and
         // an empty array writes nothing.
         display(items[i]);
      }
   }

   /**
    * Display a character string on the current window and close the line.
    */
   public void displayln(String item)
   {
      display(item);
      displayln();
   }

   /**
    * Display character strings on the current window and close the line.
    */
   public void displayln(String ... items)
   {
      // A String[] argument binds to the varargs display, not to display(String).
      display(items);
      displayln();
   }

   /**
    * Write a character string.
    *
    * @param str The string to write.
    */
   public abstract void display(String str);

   /**
    * Write an end-of-line.
    */
   public abstract void displayln();

   //
   // ARRAYS FEATURES
   //
   protected int                 arrayCount = 0;
   protected int                 arrayLine  = 0;
   protected int                 arrayIndex = 0;

   public int getArrayIndex()
   {
      return arrayIndex;
   }

   public void setArrayIndex(int index)
   {
      // Negative values are stored as 0; larger values are stored unchanged, with no check against
      // arrayCount.
      arrayIndex = (index < 0  ? 0 : index);
   }

   public int getArrayLine()
   {
      return arrayLine;
   }

   public void setArrayLine(int line)
   {
      // Negative values are stored as 0; there is no upper limit here.
      arrayLine = (line < 0 ? 0 : line);
   }

   public int getArrayCount()
   {
      return arrayCount;
   }

   public void setArrayCount(int count)
   {
      // Negative counts are stored as 0.
      arrayCount = count < 0 ? 0 : count;
   }


   // fields
   protected int[]                     lines = new int[5];
   /**
    * Kept apart from lines[] and never passed to the current window; -1 is its starting value.
    */
   protected int                       errorLine = -1;
   protected Window                    currentWindow;
   protected Window                    screen;
   protected ResourceBundle            helpBundle;

   public int getCommentLine()
   {
      // lines is indexed by the Window line codes 0 to 4, hence its five slots. Every slot starts
      // at 0, not at the Window.DEFAULT_* values.
      return lines[Window.COMMENT_LINE];
   }

   public int getErrorLine()
   {
      return errorLine;
   }

   public int getFormLine()
   {
      return lines[Window.FORM_LINE];
   }

   public int getMenuLine()
   {
      return lines[Window.MENU_LINE];
   }

   public int getMessageLine()
   {
      return lines[Window.MESSAGE_LINE];
   }

   public int getPromptLine()
   {
      return lines[Window.PROMPT_LINE];
   }

   /**
    * Set the line at which comments will be displayed.
    *
    * @param line the line to display comments on.
    */
   public void setCommentLine(int line)
   {
      // The current window, if any, gets the value first; the helper keeps its own copy either
      // way. setCurrent does not pass stored lines to a window made current later.
      if (currentWindow != null)
      {
         currentWindow.setCommentLine(line);
      }
      setLine(Window.COMMENT_LINE, line);
   }

   /**
    * Set the line at which errors will be displayed. The default value is
    * <code>-1</code>.
    *
    * @param line the line to display errors on.
    */
   public void setErrorLine(int line)
   {
      errorLine = line;
   }

   /**
    * Set the line at which the form will be displayed.
    *
    * @param line the line to display the form on.
    */
   public void setFormLine(int line)
   {
      if (currentWindow != null)
      {
         currentWindow.setFormLine(line);
      }
      setLine(Window.FORM_LINE, line);
   }

   /**
    * Set the line at which the menu will be displayed.
    *
    * @param line the line to display the menu on.
    */
   public void setMenuLine(int line)
   {
      if (currentWindow != null)
      {
         currentWindow.setMenuLine(line);
      }
      setLine(Window.MENU_LINE, line);
   }

   /**
    * Set the line at which messages will be displayed.
    *
    * @param line the line to display messages on.
    */
   public void setMessageLine(int line)
   {
      if (currentWindow != null)
      {
         currentWindow.setMessageLine(line);
      }
      setLine(Window.MESSAGE_LINE, line);
   }

   /**
    * Set the line at which prompts will be displayed.
    *
    * @param line the line to display prompts on.
    */
   public void setPromptLine(int line)
   {
      if (currentWindow != null)
      {
         currentWindow.setPromptLine(line);
      }
      setLine(Window.PROMPT_LINE, line);
   }

   private void setLine(int lineCode, int line)
   {
      // lineCode must be one of Window.COMMENT_LINE to PROMPT_LINE; any other value throws
      // ArrayIndexOutOfBoundsException.
      lines[lineCode] = line;
   }

   /**
    * Set to the requested bundle name only when loading that bundle fails; empty until then.
    */
   protected String                    helpName = "";


   /**
    * Set the resource name from which help information is read, using the
    * default locale and the class loader of the given class.
    *
    * @param loader the class whose class loader loads the bundle.
    * @param name The name of the resource bundle to be used.
    */
   public void setHelpFile(final Class loader, String name)
   {
      try
      {
         // The class loader is fetched inside doPrivileged so the lookup can succeed under a
         // security manager even when callers lack permission to read it. The bundle uses the
         // default locale in effect at the time of this call.
         helpBundle = ResourceBundle.getBundle(name, Locale.getDefault(),
            (ClassLoader)AccessController.doPrivileged(new PrivilegedAction(){
            public Object run()
            {
               return loader.getClassLoader();
            }
            }));
      }
      catch (Exception e)
      {
         // Any failure, such as a missing bundle, clears helpBundle and records the requested
         // name, so an earlier bundle does not survive a failed reload.
         helpBundle = null;
         helpName = name;
      }
   }

   /**
    * Get the name of the help bundle for this application.
    *
    * @return The class name of the help bundle.
    */
   public String getHelpFile()
   {
      // Needs a loaded bundle; after a failed setHelpFile, helpBundle is null. The result is the
      // bundle's class name, which need not match the name given to setHelpFile.
      return helpBundle.getClass().getName();
   }

   /**
    * Set the input wrap flag.
    *
    * @param isInputWrap the input wrap flag.
    */
   public void setInputWrap(boolean isInputWrap)
   {
      setFlag(INPUT_WRAP_FLAG, isInputWrap);
   }

   /**
    * Check the input wrap flag.
    *
    * @return the input wrap flag.
    */
   public boolean isInputWrap()
   {
      return getFlag(INPUT_WRAP_FLAG);
   }

   /**
    * Check the interrupt flag.
    *
    * @return the interrupt flag.
    */
   public boolean isInterruptFlag()
   {
      return getFlag(INTERRUPT_FLAG);
   }


   /**
    * Check the quit flag.
    *
    * @return the quit flag.
    */
   public boolean isQuitFlag()
   {
      return getFlag(QUIT_FLAG);
   }


   /**
    * Set the interrupt flag.
    *
    * @param interruptFlag the interrupt flag.
    */
   public void setInterruptFlag(boolean interruptFlag)
   {
      setFlag(INTERRUPT_FLAG, interruptFlag);
   }


   /**
    * Set the quit flag.
    *
    * @param quitFlag the quit flag.
    */
   public void setQuitFlag(boolean quitFlag)
   {
      setFlag(QUIT_FLAG, quitFlag);
   }

   /**
    * Set the mouse constraints for inputs and constructs.
    *
    * @param mouseConstrained the mouse constraints flag.
    */
   public void setMouseConstrained(boolean mouseConstrained)
   {
      setFlag(MOUSE_CONSTRAINED_FLAG, mouseConstrained);
   }

   /**
    * Returns the state of the mouse constraints flag.
    *
    * @return the mouse constraints flag.
    */
   public boolean isMouseConstrained()
   {
      return getFlag(MOUSE_CONSTRAINED_FLAG);
   }

   /**
    * Enable or disable deferred interrupt processing.
    */
   public void setDeferInterrupt(boolean deferInterrupt)
   {
      setFlag(DEFER_INTERRUPT_FLAG, deferInterrupt);
   }

   /**
    * Return state of deferred interrupt processing.
    *
    * @return interrupt processing mode.
    */
   public boolean isDeferInterrupt()
   {
      return getFlag(DEFER_INTERRUPT_FLAG);
   }

   /**
    * Enable or disable deferred quit processing.
    */
   public void setDeferQuit(boolean deferQuit)
   {
      setFlag(DEFER_QUIT_FLAG, deferQuit);
   }

   /**
    * Return state of deferred quit processing.
    *
    * @return Quit processing mode.
    */
   public boolean isDeferQuit()
   {
      return getFlag(DEFER_QUIT_FLAG);
   }

  /**
   * Display text at given coordinates: concatenate all items to provide the
   * string.
   *
   * @param x    the x coordinate to output the items.
   * @param y    the y coordinate to output the items.
   * @param items the items to display.
   */
  public void displayAt(int x, int y, String ... items)
  {
     // The casts select the (Color, Color, int, int, String...) overload; null colors are how the
     // current colors are requested.
     displayAt( (Color)null, (Color)null, x, y, items);
  }

  /**
   * Display text at given coordinates.
   *
   * @param x    the x coordinate to output the items.
   * @param y    the y coordinate to output the items.
   * @param str  the character string to display
   */
  public void displayAt(int x, int y, String str)
  {
     // The casts select displayAt(Color, Color, int, int, String) rather than the varargs form.
     displayAt( (Color)null, (Color)null, x, y, str);
  }

  /**
   * Clear the given <code>Field</code>.
   *
   * @param field the <code>Field</code>.
   */
  public void clearField(Field field)
  {
     // Wraps the single field in a one-element array for clearFields.
     clearFields(new Field[] { field });
  }

  /**
   * Scroll field in upward direction.
   *
   * @param field the field to scroll.
   * @param count the number of lines to scroll.
   */
  public void scrollUp(Field field, int count)
  {
     // The direction travels as a flag: true scrolls up, false scrolls down.
     scroll(field, count, true);
  }

  /**
   * Scroll field in downward direction.
   *
   * @param field the field to scroll.
   * @param count the number of lines to scroll.
   */
  public void scrollDown(Field field, int count)
  {
     scroll(field, count, false);
  }

  /**
   * Scroll field.
   *
   * @param field the field to scroll.
   * @param count the number of lines to scroll.
   * @param up    if <code>true</code> scroll up, down otherwise.
   */
  public abstract void scroll(Field field, int count, boolean up);

  /**
   * Update field values.
   * @param f the list of fields to update.
   * @param values the values to display.
   */
  public void displayTo(Field[] f, Object ... values)
  {
     // Note the argument order: the target overload takes values before fields, unlike this
     // method.
     displayTo((Color)null, (Color)null, values, f);
  }

  /**
   * Add a given window to this background and set it the current window.
   *
   * @param w the window to add.
   * @param constraints the constraints on the window.
   */
  public void add(Window w, Object constraints)
  {
    // w is pushed before setCurrent runs, so the stack is not empty there and w is already first,
    // which makes setCurrent only record it as current. addImpl runs before w becomes current.
    // Adding a window that is already stacked leaves a second entry for it.
    stack.addFirst(w);
    addImpl(w, constraints);
    setCurrent(w);
  }

  /**
   * Add a given window to this background and set it the current window.
   *
   * @param w the window to add.
   * @param x the x coordinate in character coordinates.
   * @param y the y coordinate in character coordinates.
   */
  public void add(Window w, int x, int y)
  {
     // Same order as add(Window, Object): push, place, then make current.
     stack.addFirst(w);
     addImpl(w, x, y);
     setCurrent(w);
  }

  /**
   * Add a given window to this background and set it the current window.
   *
   * @param w the window to add.
   * @param x the x coordinate in character coordinates.
   * @param y the y coordinate in character coordinates.
   * @param width  the window width in number of characters.
   * @param height the window height in number of characters.
   */
  public void add(Window w, int x, int y, int width, int height)
  {
     // Same order again; width and height are in characters and go to addImpl unchanged.
     stack.addFirst(w);
     addImpl(w, x, y, width, height);
     setCurrent(w);
  }

  /**
   * Add a given window to this background.
   *
   * @param w the window to add.
   * @param constraints the constraints on the window.
   */
  protected abstract void addImpl(Window w, Object constraints);

  /**
   * Add a given window to this background.
   *
   * @param w the window to add.
   * @param x the x coordinate.
   * @param y the y coordinate.
   */
  protected abstract void addImpl(Window w, int x, int y);

  /**
   * Add a given window to this background.
   *
   * @param w the window to add.
   * @param x the x coordinate.
   * @param y the y coordinate.
   * @param width  the window width.
   * @param height the window height.
   */
  protected abstract void addImpl(Window w, int x, int y, int width, int height);

  /**
   * Remove a window from the list of windows managed by this application.
   *
   * @param w the <code>Window</code>to remove.
   */
  public void remove(Window w)
  {
     // Only the first entry for w is removed. When windows remain, the new top becomes current.
     // When none remain, currentWindow still holds w, so getCurrentWindow keeps returning it
     // rather than the screen.
     stack.remove(w);
     removeImpl(w);
     if (!stack.isEmpty())
     {
        setCurrent((Window)stack.get(0));
     }
  }

  /**
   * Remove a window from the list of windows managed by this application.
   *
   * @param w the <code>Window</code>to remove.
   */
  protected abstract void removeImpl(Window w);

  /**
   * The current input.
   */
  LinkedList currentInput = new LinkedList();

  /**
   * Returns the current input, or <code>null</code> if there is none.
   */
  public BaseInput getCurrentInput()
  {
     // currentInput is a stack with the newest input at index 0.
     if (currentInput.size() > 0)
     {
        return (BaseInput)currentInput.get(0);
     }
     return null;
  }

  public void setCurrentInput(BaseInput input)
  {
     // Replaces the top input instead of stacking a new one; on an empty stack the input is simply
     // pushed.
     if (currentInput.size() > 0)
        popInput();
     pushInput(input);
  }

  public void pushInput(BaseInput input)
  {
     currentInput.add(0, input);
  }

  public void popInput()
  {
     // LinkedList.remove(0) throws IndexOutOfBoundsException when nothing is stacked, so each pop
     // needs a matching push.
     currentInput.remove(0);
  }

   /**
    * Each call creates a new non-predefined KeyImpl, so compare results with equals, never with
    * ==.
    */
   public Key getKey(KeyStroke ks)
  {
    return KeyImpl.getKey(ks);
  }

  public Key getKey(int keyCode, int modifiers)
  {
    return KeyImpl.getKey(keyCode, modifiers);
  }

  public Key getKey(int keyCode)
  {
    return KeyImpl.getKey(keyCode);
  }

}
