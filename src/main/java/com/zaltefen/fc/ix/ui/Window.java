package com.zaltefen.fc.ix.ui;

/**
 * The Window interface declares methods for containers and windows.
 * <p>
 * In this interface, only contracts are declared so that implementation may be
 * based on different components.
 *
 */
public interface Window
{
   /**
    * Menu constraint used to display a menu into a container.
    */
   public static final Integer MENU_CONSTRAINT = new Integer( 1000 );

   /**
    * Prompt constraint used to display a prompt into a container.
    */
   public static final Integer PROMPT_CONSTRAINT = new Integer( 1001 );

   /**
    * Form constraint used to display a form into a container.
    */
   public static final Integer FORM_CONSTRAINT = new Integer( 1002 );

   /**
    * A negative line value; DEFAULT_COMMENT_LINE uses the same -1.
    */
   public static final int LAST_LINE = -1;

   /**
    * Default comment line from where fields comments are written.
   */
   public static final int DEFAULT_COMMENT_LINE = -1;

   /**
    * Default form line from which forms are displayed.
    */
   public static final int DEFAULT_FORM_LINE = 2;

   /**
    * Default menu line on which a menu is displayed.
    */
   public static final int DEFAULT_MENU_LINE = 0;

   /**
    * Default message line on which messages are displayed.
    */
   public static final int DEFAULT_MESSAGE_LINE = 1;

   /**
    * Default prompt line on which the prompt are displayed.
    */
   public static final int DEFAULT_PROMPT_LINE = 0;

  /**
   *  Marks a line that has not been set.
  */
  public static final int LINE_NOT_SET = Integer.MAX_VALUE;

   /**
    * These line codes are slot numbers, not screen lines, unlike the DEFAULT_*_LINE values.
    * DefaultUIHelper uses them to index its five-slot lines array, so they must stay distinct and
    * within 0 to 4, and a new code would need that array enlarged.
    */
   public static final int COMMENT_LINE = 0;
   public static final int FORM_LINE = 1;
   public static final int MENU_LINE = 2;
   public static final int MESSAGE_LINE = 3;
   public static final int PROMPT_LINE = 4;


  /**
   * Adds the given object under the given key.
   *
   * @param key the key.
   * @param value the value.
   */
  public void add(String key, Object value);

  /**
   * Clears all data from the current window.
   */
  public void clear();

  /**
   * Get the <code>Form</code> that is currently active in this
   * <code>Window</code>.
   */
  public Form getCurrentForm();

  /**
   * Set the line at which comments will be displayed. The default value is
   * <code>Window.DEFAULT_COMMENT_LINE</code>.
   *
   * @param line the line to display comments on.
   */
  public void setCommentLine(int line);

  /**
   * Sets the line at which the form will be displayed. The default value is
   * <code>Window.DEFAULT_FORM_LINE</code>.
   *
   * @param line the line to display the form on.
   */
  public void setFormLine(int line);

  /**
   * Sets the line at which the menu will be displayed. The default value is
   * <code>Window.DEFAULT_MENU_LINE</code>.
   *
   * @param line the line to display the menu on.
   */
  public void setMenuLine(int line);

  /**
   * Sets the line at which messages will be displayed. The default value is
   * <code>Window.DEFAULT_MESSAGE_LINE</code>.
   *
   * @param line the line to display messages on.
   */
  public void setMessageLine(int line);

  /**
   * Sets the line at which prompts will be displayed. The default value is
   * <code>Window.DEFAULT_PROMPT_LINE</code>.
   *
   * @param line the line to display prompts on.
   */
  public void setPromptLine(int line);

  /**
   * Returns the name of this window.
   */
  public String getName();

  /**
   * Sets the property value for a given key.
   *
   * @param key a <code>String</code> key specifying the property to set.
   * @param value an <code>Object</code>that is the value desired for that property.
   */
  void setProperty(String key, Object value);

  /**
   * Returns the value associated with a given key.
   *
   * @param key a <code>String</code> key specifying the property to retrieve.
   */
  Object getProperty(String key);

  /**
   * Enables or disables the border of the current window.
   */
  void setBorder(boolean visible);
}
