package com.zaltefen.fc.ix.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.KeyStroke;

/**
 * The Key class. Class for keyboard shortcuts.
 *
 */
public class KeyImpl implements Key
{
   private KeyStroke keyStroke;
   private boolean predefined; // Whether this is one of the predefined function keys.
  /**
   * Created when the first listener is added; null means nobody is listening.
   */
  private ArrayList listeners;

  /**
   * Shared placeholder with key code 0 and no modifiers. DefaultUIHelper uses it as the starting
   * last key.
   */
  public static final KeyImpl UNDEFINED = new KeyImpl(KeyStroke.getKeyStroke(0, 0));

   /**
    * Constructs a non-predefined <code>KeyImpl</code> object.
    *
    */
   KeyImpl(KeyStroke keyStroke)
   {
      // Keys made here are not predefined; all the static getKey factories use this form.
      this(keyStroke, false);
   }

   /**
    * Construct a <code>KeyImpl</code> object with the given key stroke.
    *
    */
   public KeyImpl(KeyStroke keyStroke, boolean predefined)
   {
      this.keyStroke = keyStroke;
      this.predefined = predefined;
   }

   /**
    * Update the key stroke stored by this object.
    *
    */
   public void set(KeyStroke key)
   {
      // The current stroke must not be null, since equals is called on it. An equal stroke changes
      // nothing and fires no event.
      if (!keyStroke.equals(key))
      {
         KeyStroke oldKeyStroke = keyStroke;
         keyStroke = key;
         firePropertyChange("key-stroke", oldKeyStroke, key);
      }
   }

   static public KeyImpl getKey(KeyStroke ks)
   {
      return new KeyImpl(ks);
   }

   static public KeyImpl getKey(int keyCode, int modifiers)
   {
      return new KeyImpl(KeyStroke.getKeyStroke(keyCode, modifiers));
   }

   static public KeyImpl getKey(int keyCode)
   {
      return new KeyImpl(KeyStroke.getKeyStroke(keyCode, 0));
   }

   /**
    * Return true if and only if this {@code KeyImpl} instance represents a predefined key.
    */
   public final boolean isPredefined()
   {
      return predefined;
   }

   /**
    * Compares a <code>KeyImpl</code> object to another for equality.
    *
    * @param other the <code>KeyImpl</code> to compare.
    *
    * @return <code>true</code> if and only if the two keys are identical
    */
   public boolean equals(KeyImpl other)
   {
      // other must not be null. Keys with the same stroke but a different predefined mark are not
      // equal.
      if (this.keyStroke.equals(other.keyStroke) && this.predefined == other.predefined)
         return true;
      else
         return false;
   }

   /**
    * Compares a <code>KeyImpl</code> object to a Object for equality.
    *
    * @param other the object to compare.
    *
    * @return <code>true</code> if and only if the two objects are identical
    */
   @Override
   public boolean equals(Object other)
   {
      if (other instanceof KeyImpl && equals((KeyImpl)other))
         return true;
      else
         return false;
   }

   @Override
   public int hashCode()
   {
      // Predefined keys use the identity hash, which stays fixed while set changes their stroke;
      // other keys hash by their stroke.
      return predefined ? super.hashCode() : keyStroke.hashCode();
   }

   /**
    * Get the <code>KeyStroke</code> object.
    */
   public KeyStroke getKeyStroke()
   {
      return keyStroke;
   }

   /**
     * Registers a listener for the PropertyChange event.  The property
     * that's changing as well as the old and new values are contained in
     * the event.
     * If the <code>l</code> parameter is
     * <code>null</code>, no exception is thrown and nothing happens.
     * 
     * @param l  the <code>PropertyChangeListener</code> object
     * @see #removePropertyChangeListener
     * @see PropertyChangeEvent
     */
  public synchronized void addPropertyChangeListener(PropertyChangeListener l)
  {
    if (l == null)
      return;
    if (listeners == null)
      listeners = new ArrayList(5);
    listeners.add(l);
  }

    /**
     * Removes a <code>PropertyChangeListener</code> object from this key.
     * <p>
     * If <code>l</code> is <code>null</code>,
     * no exception is thrown and no action is taken.
     *
     * @param l  the <code>PropertyChangeListener</code> to be removed
     * @see #addPropertyChangeListener
     * @see PropertyChangeEvent
     */
  public synchronized void removePropertyChangeListener(PropertyChangeListener l)
  {
    if (l == null || listeners == null)
      return;
    listeners.remove(l);
  }

    /**
     * Reports old and new key stroke values to the registered listeners.
     */
  protected synchronized void firePropertyChange(String propName, KeyStroke oldKeyStroke, KeyStroke newKeyStroke)
  {
    if (listeners == null)
      return;
    PropertyChangeEvent e = new PropertyChangeEvent(this, propName, oldKeyStroke, newKeyStroke);
    // Listeners run on the caller's thread, in registration order, while this object's lock is
    // held; the listener list is copied once before the loop.
    Object[] snapshot = listeners.toArray();
    for (int i = 0; i < snapshot.length; i++)
      ((PropertyChangeListener)snapshot[i]).propertyChange(e);
  }
}
