/*
 * Drives keyboard focus across the fields of a Swing form and runs field validation when focus
 * moves from one field to another. A FocusController supplied by the subclass holds the field set
 * and picks the target of each move. A FormFieldListener puts focus listeners, container listeners
 * and an InputVerifier on every component of each field tree, and maps each component to its
 * field's root. When focus crosses from one field root to another, onFocusLost and onFocusGained
 * post a FocusLostEvent and a focus-gained event through postEvent; focusTransferState, guarded by
 * FOCUS_TRANSFER_LOCK, makes validation of the old field finish before the new field is focused.
 * While a transfer runs, a transparent glass pane swallows mouse events, and a veto state sends
 * focus back when a second transfer arrives too early.
 */
package com.zaltefen.fc.ix.swing.input;

import com.zaltefen.fc.ix.input.FieldInput;
import com.zaltefen.fc.ix.input.event.FieldListener;
import com.zaltefen.fc.ix.lang.ExitBlockException;
import com.zaltefen.fc.ix.lang.Record;
import com.zaltefen.fc.ix.swing.application.WindowManager;
import com.zaltefen.fc.ix.swing.ui.AbstractWindow;
import com.zaltefen.fc.ix.swing.ui.FieldRef;
import com.zaltefen.fc.ix.swing.ui.Form;
import com.zaltefen.fc.ix.swing.ui.FormField;
import com.zaltefen.fc.ix.swing.ui.FormFieldAdapter;
import com.zaltefen.fc.ix.swing.utils.GUIUtilities;
import com.zaltefen.fc.ix.swing.utils.JDKSpec;
import com.zaltefen.fc.ix.ui.Field;
import com.zaltefen.fc.ix.ui.KeyImpl;

import java.awt.ActiveEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.WeakHashMap;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

/**
 * <p>FocusHandler is the base class for input blocks that manage the focus of the
 * input fields of a {@link Form}.  This implementation handles keyboard and focus events
 * of the form fields.
 *
 * @see BasicInput
 * @see com.zaltefen.fc.ix.swing.ui.Form
 */
public abstract class FocusHandler extends BasicInput
                                   implements FieldRef.FieldColumnContainer,
                                              FieldInput
{

   /** Make the next field (or first field) focused. */
   public static final int NEXT = FocusController.FORWARD_DIRECTION_USER_CODE;

   /** Make the previous field focused. */
   public static final int PREVIOUS = FocusController.BACKWARD_DIRECTION_USER_CODE;

   /**
    * Field references the handler was built from; kept so preFormChanged can resolve the same
    * references against a replacement form. Null when the handler was built from components.
    */
   private Field[] fieldReferences;

   /**
    * Form whose fields are bound; verifyForm compares it with the window's current form after each
    * event to detect a form swap.
    */
   private Form inputForm;

   /**
    * Maps each field component to the FieldListeners registered for it through addFieldListener;
    * read by fireFocusEvent.
    */
   private FocusListenerList focusListeners;

   private FocusController focusController;

   private KeyListener keyListener;

   private MouseListener mouseListener;

   /**
    * When false, the shared InputVerifier accepts every focus change; requestFocus and setEnabled
    * turn it off while they move focus themselves.
    */
   private boolean inputVerifierEnabled = true;

   /**
    * Installed on every field component; forwards to fieldsPropertyChangeListener behind a
    * re-entrance guard built in initializeFields.
    */
   private PropertyChangeListener pcl;
   protected PropertyChangeListener fieldsPropertyChangeListener;

   /**
    * Event type given in preDispatch to posted events that are neither key nor focus events.
    */
   protected static final int USER_EVENT = 1001;

   protected static final int INPUT_EVENT_FIRST = USER_EVENT;

   private FormFieldListener formFieldListener;

   /**
    * Binds the given components directly; no form or references are recorded, so verifyForm does
    * nothing for such a handler.
    */
   protected FocusHandler(JComponent owner, WindowManager wm, Component ... fields)
   {
      this(owner, wm);
      focusController.setFields(fields);
   }

   /**
    * Resolves the references against the current form of the window manager's current window, so
    * that window and form must exist here; the references are kept for rebinding later.
    */
   protected FocusHandler(WindowManager wm, Field ... refs)
   {
      this(null, wm);
      inputForm = (Form)getWindowManager().getCurrentWindow().getCurrentForm();
      fieldReferences = refs;
      focusController.setFields(inputForm.getFields(refs));
   }

   protected FocusHandler(JComponent owner, WindowManager wm)
   {
      super(owner, wm, true);
      // Both are assigned only after the superclass constructor returns, and createFocusController
      // runs while subclass fields still hold their default values, so implementations must not
      // depend on them.
      focusListeners = createFocusListenerList();
      focusController = createFocusController();
   }

   protected void setWindow(AbstractWindow window) {
      // Must run before super.setWindow: getWindow still returns the previous window here, and the
      // glass pane is moved from it to the new one.
      setupGlassPane(window, getWindow());
      super.setWindow(window);
   }

   protected abstract FocusController createFocusController();

   protected FocusController getFocusController()
   {
      return focusController;
   }

   protected void beforeInput()
   {
      // Listeners and input modes are installed before the superclass's before-input work; the
      // finally block focuses the first field even when that work throws, unless the input is
      // stopped.
      initializeFields();
      try {
         super.beforeInput();
      } finally {
         if(!isStopped()) {
            focusFirstComponent();
         }
      }
   }

   protected void preDispatch(ActiveEvent e)
   {
      // Key and focus events set their own event type, so only other events get USER_EVENT and
      // preEventFire here; postDispatch calls postEventFire for every event regardless.
      if(!(e instanceof KeyHandler.KeyActiveEvent || e instanceof FocusActiveEvent)) {
         setEventType(USER_EVENT);
         preEventFire();
      }
      super.preDispatch(e);
   }

   protected void postDispatch(ActiveEvent e)
   {
      postEventFire();
      super.postDispatch(e);
   }

   protected void focusFirstComponent()
   {
      // Focus moves only when no field is current yet, so a field already focused stays focused.
      if(focusController.getFocusedField()==null) {
         focusComponent(FocusController.FORWARD_DIRECTION_USER_CODE, null);
      }
   }

   protected boolean focusComponent(int direction, Object focusData) {
      // Without focus data the controller picks the target from the direction alone; with it, the
      // data, as returned by findComponent, names the target field.
      if(focusData==null) {
         return focusController.focusComponent(direction);
      } else {
         return focusController.focusComponent(direction, focusData);
      }
   }

   protected void restoreApplicationFocus()
   {
      // Focus goes back to the current field, descending to its first focusable subcomponent
      // through requestFocus; nothing happens when no field is current.
      FormField fld;
      if ((fld = focusController.getFocusedField()) != null)
         requestFocus(fld.getComponent(), null);
   }

   /**
    * FOCUS_LOST_IN_PROGRESS while the FocusLostEvent is queued or running, FOCUS_GAINED_PENDING
    * when the matching gain arrived meanwhile and waits in pendingFocusGained,
    * FOCUS_GAINED_IN_PROGRESS once that gain is posted. Changed under FOCUS_TRANSFER_LOCK.
    */
   int focusTransferState = NO_FOCUS_TRANSFER;
   /**
    * Static monitor, so transfers of all FocusHandler instances are serialized against each other.
    */
   static final Object FOCUS_TRANSFER_LOCK = new byte[0];

   static final int NO_FOCUS_TRANSFER = 0;
   static final int FOCUS_LOST_IN_PROGRESS = 1;
   static final int FOCUS_GAINED_PENDING = 2;
   static final int FOCUS_GAINED_IN_PROGRESS = 3;

   /**
    * Gain held back until the FocusLostEvent completes; dispatched by that event, dropped by
    * focusTransferDone and deinitialize.
    */
   ActiveEvent pendingFocusGained;

   /**
    * VETO_FOCUS_TRANSFER means the next focus gain must be undone by sending focus back to the
    * component that lost it; VETO_RESTORING_FOCUS means the next gain is that restoration and only
    * resets the state to NO_VETO.
    */
   static final int NO_VETO = 0;
   static final int VETO_FOCUS_TRANSFER = 1;
   static final int VETO_RESTORING_FOCUS = 2;
   
   protected FormFieldListener createFormFieldListener()
   {
      // The JDK 1.3 variant records the losing component itself and listens on the whole window;
      // the default listener reads the opposite component from each FocusEvent.
      if(JDKSpec.get()==JDKSpec.JDK_1_3) {
         return new FocusTransferControllerForJDK_1_3();
      } else {
         return new FormFieldListener();
      }
   }

   void focusTransferDone() {
      // Ends any transfer: mouse input comes back, the state returns to idle and any pending gain
      // is discarded.
      synchronized (FOCUS_TRANSFER_LOCK) {
         setMouseEventsEnabled(true);
         focusTransferState = NO_FOCUS_TRANSFER;
         pendingFocusGained = null;
      }
   }

   Component getRoot(Component c) {
      // Null before initializeFields has created the listener, and for components outside every
      // field tree.
      if(formFieldListener!=null) {
         return formFieldListener.getRoot(c);
      }
      return null;
   }

   /**
    * Set to VETO_FOCUS_TRANSFER by onFocusLost when a transfer is already running, and to
    * VETO_RESTORING_FOCUS whenever this class sends focus back itself.
    */
   int focusTransferVetoState = NO_VETO;

   /**
    * Created on the first focus loss and reused for each later one.
    */
   ActiveEvent focusLostEvent;
   /**
    * FIFO store passed to each adapter's handleInputMode, so state saved when entering the input
    * mode can be given back when leaving it.
    */
   protected FormFieldAdapter.Bag bag;
   /**
    * Set by resume and cleared in preEventFire; lets postEventFire restore the focus owner even
    * for event code 1007.
    */
   boolean resumingInput;
   /**
    * Component that should own focus when an event finishes; restoreFocusOwner brings focus back
    * to it.
    */
   private Component focusOwner;

   /**
    * Each component of a field tree gets this focus listener, this container listener when it is a
    * container, and the shared verifier; component2root maps it to the tree's root so moves inside
    * one field can be told from moves between fields.
    */
   protected class FormFieldListener implements FocusListener, ContainerListener
   {
      /**
       * Verifier each JComponent had before, put back when its listeners are removed.
       */
      HashMap previousVerifiers = new HashMap();
      HashMap component2root = new HashMap();
      Component root;

      /**
       * verify returns false only when afterFieldProcessing(DATA_VALIDATION) gives back a
       * different value; a disabled flag, an active veto or no current field let the change
       * through.
       */
      InputVerifier inputVerifier = new InputVerifier() {
            public boolean verify(JComponent c) {
               if (isInputVerifierEnabled() &&
                   focusTransferVetoState == NO_VETO &&
                   getFocusedField() != null &&
                   DATA_VALIDATION != FocusHandler.this.afterFieldProcessing(DATA_VALIDATION))
                  return false;

               return true;
            }
         };

      public void add(Component c) {
         installListenersOnTree(c, c);
      }

      public void remove(Component c) {
         removeListenersOnTree(c);
      }

      /**
       * Does nothing here; the JDK 1.3 variant uses it to attach listeners to the rest of the
       * window once every field is added.
       */
      public void closeFieldSet() {
      }

      Component getRoot(Component c) {
         return (Component)component2root.get(c);
      }

      void installListenersOnTree(Component root, Component c) {
         // root is shared state that installListeners reads; componentAdded sets it again before
         // each install.
         this.root = root;
         installListenersOnTree(c);
      }

      /**
       * Depth-first over the whole subtree, so every nested child of a field maps to the same
       * root.
       */
      void installListenersOnTree(Component c) {
         installListeners(c);
         if(c instanceof Container) {
            Container container = (Container)c;
            int len=container.getComponentCount();
            for(int i=0;i<len;i++) {
               installListenersOnTree(container.getComponent(i));
            }
         }
      }

      void installListeners(Component c) {
         component2root.put(c, root);
         c.addFocusListener(this);
         if(c instanceof Container) {
            ((Container)c).addContainerListener(this);
         } 
         if(c instanceof JComponent) {
            JComponent cc = (JComponent)c;
            previousVerifiers.put(cc, cc.getInputVerifier());
            cc.setInputVerifier(inputVerifier);
         }
      }

      void removeListenersOnTree(Component c) {
         removeListeners(c);
         if(c instanceof Container) {
            Container container = (Container)c;
            int len=container.getComponentCount();
            for(int i=0;i<len;i++) {
               removeListenersOnTree(container.getComponent(i));
            }
         }
      }

      void removeListeners(Component c) {
         component2root.remove(c);
         c.removeFocusListener(this);
         if(c instanceof Container) {
            ((Container)c).removeContainerListener(this);
         }
         // A component whose verifier was never recorded gets null back from the map.
         if(c instanceof JComponent) {
            ((JComponent)c).setInputVerifier((InputVerifier)previousVerifiers.remove(c));
         }
      }

      public void focusGained(FocusEvent e) {
         if(isEnabled()) {

            // Null when focus comes from another application or from no known component.
            Component componentLosingFocus = e.getOppositeComponent();

            switch(focusTransferVetoState) {
               case NO_VETO:
                  // Skipped while a focus move started by requestFocus is still arriving, so such
                  // moves are neither validated nor re-routed.
                  if(isFocusValidationEnabled(e.getComponent())) {

                     Component componentGainingFocus = e.getComponent();
                     onFocusGained(componentGainingFocus, getRoot(componentGainingFocus),
                                   componentLosingFocus, getRoot(componentLosingFocus));
                  }
                  break;

               case VETO_FOCUS_TRANSFER:
                  // This gain is the one onFocusLost vetoed: focus is sent back, and the gain that
                  // follows lands in VETO_RESTORING_FOCUS.
                  focusTransferVetoState = VETO_RESTORING_FOCUS;
                  if(componentLosingFocus != null) {
                     setFocusOwner(componentLosingFocus);
                     componentLosingFocus.requestFocus();
                  }
                  break;

               case VETO_RESTORING_FOCUS:
                  // Consumes the gain caused by a restoration without further work.
                  focusTransferVetoState = NO_VETO;
                  break;
            
            }
         }
      }

      public void focusLost(FocusEvent e) {
         // Passes null, so a pending requestFocusCaller is cleared only by the matching gain,
         // never by a loss.
         if(isEnabled() && focusTransferVetoState==NO_VETO
            && isFocusValidationEnabled(null)) {

            Component componentLosingFocus = e.getComponent();
            Component componentGainingFocus = e.getOppositeComponent();

            onFocusLost(componentLosingFocus, getRoot(componentLosingFocus),
                        componentGainingFocus, getRoot(componentGainingFocus));
         }
      }

      public void componentAdded(ContainerEvent e)
      {
         // A child added to a mapped container inherits its root; under an unmapped container the
         // root becomes null.
         root = (Component)component2root.get(e.getContainer());
         installListenersOnTree(e.getChild());
      }

      public void componentRemoved(ContainerEvent e)
      {
         removeListenersOnTree(e.getChild());
      }
   }

   void onFocusGained(final Component componentGainingFocus,
                      final Component rootOfCGF,
                      final Component componentLosingFocus,
                      final Component rootOfCLF) {
      // Moves inside one field's subtree need no transfer; this also covers both roots being null.
      if(rootOfCGF==rootOfCLF) {
         return;
      }
      // Focus came from a component of this input's window manager, so the gain goes through the
      // event queue to keep validation ordered.
      if(componentLosingFocus!=null &&
         inSameInputContext(componentLosingFocus)) {
         synchronized (FOCUS_TRANSFER_LOCK) {
            // Gains on components outside the controller's field set are ignored.
            if(focusController.contains(rootOfCGF)) {
               Object sourceField;
               {

                  // Resolved before posting, so the event targets the field holding the component
                  // that actually gained focus.
                  sourceField = focusController.findComponent(rootOfCGF,
                                                              componentGainingFocus);


               }
               ActiveEvent focusGained = new FocusActiveEvent() {
                  public void dispatch() {
                     try {
                        // If the controller refuses that field, focus returns to its current
                        // field; the finally block always ends the transfer.
                        if (!focusComponent(FocusController.NO_DIRECTION, sourceField)) {
                           focusComponent(FocusController.CURRENTLY_FOCUSED_COMPONENT, null);
                        }
                     } finally {
                        focusTransferDone();
                     }
                  }
               };
               // A FocusLostEvent for the old field is still queued or running, so this event is
               // parked for it to dispatch after validation; otherwise it is posted now and mouse
               // input is blocked until it finishes.
               if (focusTransferState == FOCUS_LOST_IN_PROGRESS) {
                  pendingFocusGained = focusGained;
                  focusGained = null;
                  focusTransferState = FOCUS_GAINED_PENDING;
               } else {
                  focusTransferState = FOCUS_GAINED_IN_PROGRESS;
                     setMouseEventsEnabled(false);
                     postEvent(focusGained);
               }
            }
         }
      } else {
         // Focus came from outside this input context or from nowhere: it is pulled back to the
         // current field's first focusable subcomponent, and the resulting gain is marked as a
         // restoration.
         FormField fld = getFocusController().getFocusedField();
         if(fld!=null) {
            Component c;
            if ((c = searchFocusableComponent(fld.getComponent())) == null)
               c = fld.getComponent();
            if(c.isShowing()) {
               focusTransferVetoState = VETO_RESTORING_FOCUS;
               setFocusOwner(c);
               c.requestFocus();
            }
         }
      }
   }

   void onFocusLost(Component componentLosingFocus,
                    Component rootOfCLF,
                    Component componentGainingFocus,
                    Component rootOfCGF) {
      // Only a move to a different field root counts; a move to the window's own component, used
      // by setEnabled to park focus, is ignored.
      if(rootOfCLF!=rootOfCGF && componentGainingFocus!=getWindow().getComponent()) {
         synchronized (FOCUS_TRANSFER_LOCK) {
            // A loss to a component outside this input's window manager, or to none, starts no
            // transfer.
            if(componentGainingFocus!=null && inSameInputContext(componentGainingFocus)) {
               // Recorded so restoreFocusOwner can hand focus to the target once the loss has been
               // processed.
               setFocusOwner(componentGainingFocus);
               // One transfer at a time, and none while an event is being dispatched; otherwise
               // the coming gain is vetoed and focus bounces back.
               if (focusTransferState == NO_FOCUS_TRANSFER && !isDispatching()) {
                  focusTransferState = FOCUS_LOST_IN_PROGRESS;
                  setMouseEventsEnabled(false);
                  if(focusLostEvent==null) {
                     focusLostEvent = new FocusLostEvent();
                  }
                  postEvent(focusLostEvent);
               } else
                  focusTransferVetoState = VETO_FOCUS_TRANSFER;
            }
         }
      }
   }

   /**
    * Runs event validation for the field being left, then finishes the transfer: with no gain
    * pending the transfer simply ends, with one pending that gain is dispatched here and ends it.
    * If validation throws, the transfer ends, the pending gain is dropped and the exception
    * propagates.
    */
   class FocusLostEvent implements FocusActiveEvent
   {

      public void dispatch()
      {
         boolean done = false;
         try {
            afterFieldProcessing(EVENT_VALIDATION);
            done = true;
         } finally {
            if (done) {
               ActiveEvent focusGained = null;
               synchronized (FOCUS_TRANSFER_LOCK) {
                  switch (focusTransferState) {
                     case FOCUS_LOST_IN_PROGRESS:
                        focusTransferDone();
                        break;
                     case FOCUS_GAINED_PENDING:
                        focusGained = pendingFocusGained;
                        pendingFocusGained = null;
                        break;
                     default:
                        // NO_FOCUS_TRANSFER and FOCUS_GAINED_IN_PROGRESS are not expected while
                        // this event runs.
                        throw new RuntimeException("Ivalid focus transfer state: " + focusTransferState);
                  }
               }
               // The gain for the new field runs after the lock is released.
               if (focusGained != null)
                  focusGained.dispatch();
            } else
               focusTransferDone();
         }
      }

   }

   /**
    * A component belongs to this input when WindowManager.getWindowManager resolves it to the same
    * manager instance.
    */
   boolean inSameInputContext(Component c)
   {
      if(WindowManager.getWindowManager(c)==getWindowManager())
         return true;

      return false;
   }

   protected void initializeFields() {
      // A fresh listener and bag are built on every call, including after a form change.
      formFieldListener = createFormFieldListener();
      // restore returns values in the order they were saved; LinkedList.removeFirst throws
      // NoSuchElementException when restore runs more often than save.
      bag = new FormFieldAdapter.Bag() {
         LinkedList bag = new LinkedList();
         public void save(Object data) {
            bag.addLast(data);
         }

         public Object restore() {
            return bag.removeFirst();
         }
      };

      // The inside flag drops property changes fired while fieldsPropertyChangeListener is still
      // handling one, so changes it makes to fields do not recurse into it.
      pcl = new PropertyChangeListener() {
         boolean inside = false;
         public void propertyChange(PropertyChangeEvent evt) {
            if(!inside && fieldsPropertyChangeListener!=null) {
               try {
                  inside=true;
                  fieldsPropertyChangeListener.propertyChange(evt);
               }finally {
                  inside=false;
               }
            }
         }
      };
      // Fields are set up through GUIUtilities.inDispatchThread; closeFieldSet runs after every
      // field has been added.
      GUIUtilities.inDispatchThread(true, new Runnable() {
         public void run() {
            focusController.forEach(new FocusController.ForEach() {
               public void forEach(FormField fld, Object fldUFK) {
                  initializeField(fld, fldUFK, bag);
               }
            });
         }
      });
      formFieldListener.closeFieldSet();
   }

   protected void initializeField(FormField field, Object fieldUFK, FormFieldAdapter.Bag bag) {
      // The property listener, the field listener tree and the adapter's input mode go on
      // together; deinitializeField undoes each of them.
      field.getComponent().addPropertyChangeListener(pcl);
      formFieldListener.add(field.getComponent());
      field.getAdapter().handleInputMode(getInputMode(), true, bag);

   }

   protected abstract int getInputMode();

   protected void deinitialize()
   {
      // Drop a focus gained event that may still be pending
      pendingFocusGained = null;
      removeGlassPane(getWindow());
      super.deinitialize();
      deinitializeFields();
   }

   protected void deinitializeFields() {
      // Uses the bag from the last initializeFields call, so saved adapter state is handed back to
      // the same adapters.
      if(focusController!=null) {
         GUIUtilities.inDispatchThread(true, new Runnable() {
            public void run() {
               focusController.forEach(new FocusController.ForEach() {
                  public void forEach(FormField fld, Object ufk) {
                     deinitializeField(fld, ufk, bag);
                  }
               });
            }
         });
      }
   }


   protected void deinitializeField(FormField field, Object fieldUFK, FormFieldAdapter.Bag bag)
   {
      // Mirrors initializeField and also removes the key and mouse listeners added through
      // addKeyListener and addMouseListener.
      field.getComponent().removePropertyChangeListener(pcl);
      field.getAdapter().handleInputMode(getInputMode(), false, bag);

      Component c = field.getComponent();
      if(formFieldListener!=null) {
         formFieldListener.remove(c);
      }
      if(keyListener!=null) {
         c.removeKeyListener(keyListener);
      }
      if(mouseListener!=null) {
         c.removeMouseListener(mouseListener);
      }
   }


   protected void preEventFire(int eventCode)
   {
      super.preEventFire(eventCode);
      // Cleared at the start of every event; only a resume during the event sets it again.
      resumingInput = false;
   }

   protected void postEventFire(int eventCode)
   {
      super.postEventFire(eventCode);
      // A swapped form is rebound before focus is restored to the recorded owner.
      verifyForm();
      // For event code 1007 the focus owner is restored only when the event resumed input.
      if(resumingInput || eventCode != 1007)
         restoreFocusOwner();
      // Clears the validating flag so the next afterFieldProcessing call runs.
      afterFieldProcessingDone();
   }

   public void resume() {
      resumingInput = true;
      super.resume();
   }

   Form getInputForm()
   {
      return inputForm;
   }

   void verifyForm()
   {
      Form newForm;
      // No change, or no bound form, does nothing. With no current form the old form is put back
      // into the window's container; with another form current the handler is rebound to it using
      // the stored references.
      if(inputForm != null  &&  inputForm != (newForm = (Form)getWindow().getCurrentForm())) {
         if(newForm==null) {
            Container container = getWindow().getContainer();
            container.add(inputForm, AbstractWindow.FORM_CONSTRAINT);
            GUIUtilities.revalidate(container);
         } else {
            preFormChanged(newForm, fieldReferences);
            inputForm = newForm;
            postFormChanged();
         }
      }
   }

   protected void preFormChanged(Form newForm, Field ... refs)
   {
      // Old fields are detached before the controller takes the new form's fields and is
      // re-enabled; postFormChanged attaches them.
      deinitializeFields();
      focusController.setFields(newForm.getFields(refs));
      {
         focusController.setEnabled(true);
      }
   }

   protected void postFormChanged() {
      initializeFields();
   }

   protected void restoreFocusOwner() {
      // focusOwner is passed as the sub component, so it gets focus itself rather than a
      // descendant.
      if(focusOwner!=null && !focusOwner.hasFocus()) {
         requestFocus(null, focusOwner);
      }

      if(focusOwner!=null && focusOwner.hasFocus() && focusOwner instanceof JTextComponent) {
         JTextComponent jtc = (JTextComponent)focusOwner;
         // The caret is forced visible only on an editable, enabled text component that owns
         // focus.
         if(!jtc.getCaret().isVisible() && jtc.isEditable() && jtc.isEnabled()) {
            jtc.getCaret().setVisible(true);
         }
      }
   }

   public void setFocusOwner(Component newOwner)
   {
      // Only records the component; focus moves later in restoreFocusOwner.
      this.focusOwner = newOwner;
   }

   public void setEnabled(boolean enabled) {
      boolean wasEnabled = isEnabled();
      super.setEnabled(enabled);

      boolean requestFocusChanged = false;
      // Validation is off for the whole method because disabling moves focus to the window
      // component; the earlier flag is restored at the end.
      boolean inputVerifierStatus = isInputVerifierEnabled();
      setInputVerifierEnabled(false);

      if(enabled) {
         // The glass pane is added or removed only on an actual change of state.
         if(!wasEnabled) {
            addGlassPane(getWindow());
         }
      } else {
         if(wasEnabled) {
            removeGlassPane(getWindow());
         }
         JComponent c = getWindow().getComponent();
         // The window component is made focus-requestable for the move if it was not, and switched
         // back after the controller is disabled.
         if(requestFocusChanged = !c.isRequestFocusEnabled()) {
            c.setRequestFocusEnabled(true);
         }
         // requestFocus overwrites focusOwner, so the earlier owner is saved and put back, letting
         // restoreFocusOwner return focus to it later.
         Component fo = focusOwner;
         requestFocus(c, null);
         setFocusOwner(fo);
      }
      
      focusController.setEnabled(enabled);

      if(!enabled && requestFocusChanged) {
         getWindow().getComponent().setRequestFocusEnabled(false);
      }
      setInputVerifierEnabled(inputVerifierStatus);
   }

   /**
    * <p>Get the actual component referred to by the given field reference.
    * @param field
    * @return an active Component for <code>field</code>.
    */
   public Component getField(String field) {
      FormField f = focusController.getField(field);
      return f==null ? null : f.getComponent();
   }

   /**
    * <p>Get all the components existing with the given field reference.
    * @param field
    * @return all components existing with <code>field</code>.
    */
   public Component [] getFields(String field) {
      // Null when the controller returns null; otherwise one component per field in the
      // controller's order.
      return copyAsComponent(focusController.getFields(field));
   }

   /**
    * <p>Get the actual component referred to by the given field reference.
    * @param field
    * @return an active Component for <code>field</code>.
    */
   public Component getField(String record, String field) {
      FormField f = focusController.getField(record, field);
      return f==null ? null : f.getComponent();
   }

   /**
    * <p>Get all the components existing with the given field reference.
    * @param field
    * @return all components existing with <code>field</code>.
    */
   public Component [] getFields(String record, String field) {
      return copyAsComponent(focusController.getFields(record, field));
   }

   public boolean isFieldTouched(FieldRef field)
   {
      // A null iterator counts as no touched fields; true when any touched field is both referred
      // to by field and modified.
      for(Iterator i=getFieldTouchedIterator(); i != null && i.hasNext(); ) {
         FormField f = (FormField)i.next();
         if(field.isReferent(f.getComponent()) && f.getAdapter().isModified()) {
            return true;
         }
      }
      return false;
   }

   public abstract String getFieldValue(FieldRef field);
   public abstract Record getFieldsValues(FieldRef field);

   protected abstract java.util.Iterator getFieldTouchedIterator();

   /**
    * Null gives null; a null element would throw NullPointerException.
    */
   static Component [] copyAsComponent(FormField ... fields) {
      if(fields==null) return null;
      final int len = fields.length;
      Component c [] = new Component[len];
      for(int i=0; i<len; i++) {
         c[i] = fields[i].getComponent();
      }
      return c;
   }

   public FormField getFocusedField()
   {
      return focusController.getFocusedField();
   }

   protected boolean beforeAcceptKey()
   {
      // Passes only when afterFieldProcessing gives back 3 unchanged and acceptValidation agrees;
      // afterFieldProcessing also returns 3 when it skips processing.
      if(3 == afterFieldProcessing(3) && acceptValidation()) {
         return true;
      }
      return false;
   }

   protected abstract boolean acceptValidation();

   protected boolean focusNextField()
   {
      return focusField(FocusController.FORWARD_DIRECTION);
   }

   protected boolean focusPreviousField()
   {
      return focusField(FocusController.BACKWARD_DIRECTION);
   }

   boolean focusField(int direction)
   {
      // After validation focus moves in the given direction; with no field left that way and
      // acceptValidation passing, input stops and false is still returned.
      if(3 == afterFieldProcessing(3)) {
         if(focusComponent(direction, null)) {
            return true;
         } else if(acceptValidation()) {
            inputStop();
         }
      }
      return false;
   }

   /**
    * Re-entrance guard for afterFieldProcessing; postEventFire clears it too.
    */
   private boolean validating = false;

   protected static final int DATA_VALIDATION = 1;

   protected static final int EVENT_VALIDATION = 2;

   /**
    * Target of the last requestFocus that lacked focus; while set, focus events skip validation.
    */
   Component requestFocusCaller;

   void afterFieldProcessingDone() {
      validating = false;
   }

   /**
    * A nested call, or one during event codes 1004 to 1007, returns its argument unchanged without
    * running afterFieldProcessingImpl; for example afterFieldProcessing(3) from inside a
    * validation returns 3.
    */
   protected final int afterFieldProcessing(int validation) {
      if (!validating && !alreadyValidCallingBlock()) {
         try {
            validating = true;
            return afterFieldProcessingImpl(validation);
         } finally {
            afterFieldProcessingDone();
         }
      }
      return validation;
   }

   protected abstract int afterFieldProcessingImpl(int validation);

   protected boolean alreadyValidCallingBlock() {
      // 1004 and 1005 are the IDs fireFocusEvent maps to beforeField and afterField; field
      // processing is not started again from within these event codes.
      switch(getCurrentEventCode()) {
         case 1004:
         case 1005:
         case 1006:
         case 1007:
            return true;
         default:
            return false;
      }
   }

   protected boolean isInputVerifierEnabled() {
      return inputVerifierEnabled;
   }

   protected void setInputVerifierEnabled(boolean flag) {
      inputVerifierEnabled = flag;
   }

   /**
    * <p>Set focus to the given component with the given sub component as the actual focus owner.
    * @param c
    * @param subComponent
    */
   protected void requestFocus(Component c, Component subComponent)
   {
      // The verifier is off during the move so focus changes made here are never vetoed; finally
      // restores its earlier setting.
      boolean inputVerifierStatus = isInputVerifierEnabled();
      try {
         setInputVerifierEnabled(false);
         GUIUtilities.inDispatchThread(true, new Runnable() {
            public void run() {
               Component cc;
               // Target is the explicit sub component, else the first focusable descendant of c,
               // else c itself.
               if(subComponent!=null) {
                  cc = subComponent;
               } else if((cc = searchFocusableComponent(c)) == null) {
                  cc = c;
               }

               // Cleared when the target already has focus, since no focus change is expected to
               // clear it.
               if(cc.hasFocus()) {
                  requestFocusCaller = null;
               } else {
                  requestFocusCaller = cc;
               }
               // Only a showing target is recorded as focus owner and asked for focus;
               // requestFocusCaller is set either way.
               if(cc.isShowing()) {
                  setFocusOwner(cc);
                  cc.requestFocus();
               }
            }
         });
      } finally {
         setInputVerifierEnabled(inputVerifierStatus);
      }
   }

   /**
    * Example: requestFocus(B) sets requestFocusCaller to B; the loss on A calls this with null and
    * gets false; the gain on B gets false and clears the caller; later focus events get true
    * again.
    */
   boolean isFocusValidationEnabled(Component componentGainingFocus)
   {
      boolean result;
      result = requestFocusCaller == null;
      if(componentGainingFocus == requestFocusCaller) {
         requestFocusCaller = null;
      }

      return result;
   }


   protected Component searchFocusableComponent(Component c)
   {
      // Depth-first, children in index order; a focusable container is returned before its
      // children, and a JComponent with requestFocusEnabled false is skipped while its children
      // are still searched.
      if(c.isVisible()  &&  c.isFocusTraversable()
         && (!(c instanceof JComponent) || ((JComponent)c).isRequestFocusEnabled())) {
         return c;
      } else if(c instanceof Container) {
         Container container = (Container)c;
         int len=container.getComponentCount();
         for(int i=0;i<len;i++) {
            c = searchFocusableComponent(container.getComponent(i));
            if(c != null)
               return c;
         }
      } else {
         return null;
      }
      return null;
   }

   /**
    * RESUME_NEXT_FIELD shares the value 4 with RESUME_LAST.
    */
   protected static final int RESUME_LAST = 4;

   protected final static int RESUME_NEXT_FIELD = RESUME_LAST;

   public void nextField(Field field)
   {
      // Ends the current event's processing, focuses exactly the field found for the component,
      // then resumes with RESUME_NEXT_FIELD.
      postEventFire();
      focusComponent(FocusController.NO_DIRECTION_USER_CODE,
                     focusController.findComponent(FormFieldAdapter.getFormField(((FieldRef)field).getField(this)).getComponent(), null));
      resume(RESUME_NEXT_FIELD);
   }

   public void nextField(FormField field)
   {
      postEventFire();
      focusComponent(FocusController.NO_DIRECTION_USER_CODE, focusController.findComponent(field.getComponent(), null));
      resume(RESUME_NEXT_FIELD);
   }

   public void nextField(int direction)
   {
      postEventFire();
      focusComponent(direction, null);
      resume(RESUME_NEXT_FIELD);
   }


   public void addKeyListener(KeyListener l)
   {
      // Only the first non-null listener is kept and later calls are ignored; it is attached to
      // the controller's fields at this moment and removed per field in deinitializeField.
      if(keyListener == null  &&  l != null) {
         keyListener = l;
         for(Iterator it = focusController.iterator(); it.hasNext();) {
            FormField fld = (FormField)it.next();
            fld.getComponent().addKeyListener(l);
         }
      }
   }

   public void addMouseListener(MouseListener l)
   {
      // Same single-listener rule as addKeyListener.
      if(mouseListener == null  &&  l != null) {
         mouseListener = l;
         for(Iterator it = focusController.iterator(); it.hasNext();) {
            FormField fld = (FormField)it.next();
            fld.getComponent().addMouseListener(l);
         }
      }
   }

   public void addFieldListener(FieldListener fl, Field ... fields)
   {
      final int len = fields.length;
      for(int i=0; i < len; i++)
         addFieldListener(fl, fields[i]);
   }

   public void addFieldListener(FieldListener fl, Component ... fields)
   {
      for(int i=0; i < fields.length; i++)
         addFieldListener(fl, fields[i]);
   }

   public void addFieldListener(FieldListener fl, Field field)
   {
      // A field reference may match several components; the listener is registered on each.
      Component[] flds = ((FieldRef)field).getFields(this);
      final int len = flds.length;
      for(int i=0; i < len; i++)
         addFieldListener(fl, flds[i]);
   }

   public void addFieldListener(FieldListener fl, Component field)
   {
      // Duplicates are not filtered: registering the same listener twice makes it run twice.
      focusListeners.put(fl, field);
   }

   protected void fireFocusEvent(int eventType, FormField source)
   {
      // Nothing fires when no listener is registered for the component or the event type yields no
      // FocusEvent.
      ArrayList l = focusListeners.get(source.getComponent());
      if(l != null) {
         FocusEvent e = createFocusEvent(eventType, source.getComponent());
         if(e != null) {
            try {
               setEventType(eventType);
               preEventFire();
               fireFocusEvent(l, e);
            } catch (ResumeException ex) {
               if(ex.getCode() != RESUME_EXECUTION) {
                  setEventType(NO_EVENT);
                  throw ex;
               }
            } catch (ExitBlockException ebe) {
               setEventType(NO_EVENT);
               throw ebe;
            } finally {
               postEventFire();
            }
         }
      }
   }

   /**
    * Only 1004 and 1005 yield an event; other types give null and fireFocusEvent then does
    * nothing.
    */
   protected FocusEvent createFocusEvent(int eventType, Component source)
   {
      switch(eventType) {
         case 1004:
         case 1005:
            return new FocusEvent(source, eventType);
         default:
            return null;
      }
   }

   protected void fireFocusEvent(ArrayList listeners, FocusEvent e)
   {
      for(Iterator iterator = listeners.iterator(); iterator.hasNext();) {
         // 1004 calls beforeField and 1005 afterField on each listener in registration order.
         switch(e.getID()) {
            case 1004:
               ((FieldListener)iterator.next()).beforeField(e);
               break;
            case 1005:
               ((FieldListener)iterator.next()).afterField(e);
               break;
            default:
         }
      }
   }

   protected FocusListenerList createFocusListenerList()
   {
      return new FocusListenerList();
   }

   protected boolean processKeyEvent(Component focusedComponent, KeyEvent anEvent) {
      // Every key press is recorded as the window manager's last key, whether or not it came from
      // a field.
      if(anEvent.getID()==KeyEvent.KEY_PRESSED)
         getWindowManager().setLastKey(KeyImpl.getKey(KeyStroke.getKeyStrokeForEvent(anEvent)));

      Component c;
      // True means the key event came from inside one of the controller's fields.
      if(focusController!=null && (c=getRoot(focusedComponent))!=null) {
         if(focusController.contains(c)) {
            return true;
         }
      }
      return false;
   }

   protected boolean focusNextComponent(Component comp) {
      Component c;
      if(focusController!=null && (c=getRoot(comp))!=null) {
         if(focusController.contains(c)) {
            // Posted rather than run inline; the window manager's error is cleared before the
            // move.
            postEvent(new ActiveEvent() {
               public void dispatch() {
                  getWindowManager().clearError();
                  focusNextField();
               }
            });
            return true;
         }
      }
      return false;
   }

   protected boolean focusPreviousComponent(Component comp) {
      Component c;
      if(focusController!=null && (c=getRoot(comp))!=null) {
         if(focusController.contains(c)) {
            postEvent(new ActiveEvent() {
               public void dispatch() {
                  // Unlike the forward move, the window manager's error is not cleared here.
                  focusPreviousField();
               }
            });
            return true;
         }
      }
      return false;
   }


   protected class FocusListenerList
   {
      /**
       * Keyed by component; each value lists listeners in registration order.
       */
      private HashMap entries;

      public FocusListenerList()
      {
         entries = new HashMap();
      }

      public void put(EventListener listener, Component field)
      {
         ArrayList<EventListener> listenersForField = (ArrayList<EventListener>) entries.get(field);
         if(listenersForField  ==  null) {
            listenersForField = new ArrayList<EventListener>(2);
            entries.put(field, listenersForField);
         }
         listenersForField.add(listener);
      }

      public ArrayList get(Object field)
      {
         return (ArrayList)entries.get(field);
      }
   }

   // The glass pane is shown and swallows mouse events while a focus transfer is in progress
   void setMouseEventsEnabled(boolean b)
   {
      // The pane is shown while mouse events are off and hidden when they come back; its own mouse
      // event mask is switched to match.
      glassPane.setVisible(!b);
      if(b) {
         glassPane.setEnabledEvents(MouseEvent.MOUSE_EVENT_MASK);
      } else {
         glassPane.setDisabledEvents(MouseEvent.MOUSE_EVENT_MASK);
      }
   }


   /**
    * Created once by setupGlassPane and moved between windows.
    */
   private GlassPane glassPane;
   private ComponentListener glassPaneResizer;
   private ContainerListener glassPaneRestorer;

   public GlassPane getGlassPane() {
      return glassPane;
   }

   void setupGlassPane(AbstractWindow owner, AbstractWindow oldOwner)
   {
      if(glassPane==null) {
         glassPane = new GlassPane();

         // Keeps the pane the same size as the container it covers.
         glassPaneResizer = new ComponentAdapter() {
            public void componentResized(ComponentEvent e)
            {
               Component c = e.getComponent();
               glassPane._setSize(c.getWidth(), c.getHeight());
            }
         };

         // Puts the pane back at index 0 whenever it is removed while this listener is installed,
         // keeping it in front of the other children.
         glassPaneRestorer = new ContainerAdapter() {
            public void componentRemoved(ContainerEvent e) {
               if(e.getChild()==glassPane) {
                  java.awt.Container c = e.getContainer();
                  c.add(glassPane, 0);
               }
            }
         };
      }
      // The old window is detached first; either window may be null.
      removeGlassPane(oldOwner);
      addGlassPane(owner);
   }

   void addGlassPane(AbstractWindow w)
   {
      if(w!=null) {
         java.awt.Container c = w.getContainer();
         c.addComponentListener(glassPaneResizer);
         c.addContainerListener(glassPaneRestorer);
         glassPane._setSize(c.getWidth(), c.getHeight());
         c.add(glassPane, 0);
      }
   }

   void removeGlassPane(AbstractWindow w)
   {
      if(w!=null) {
         java.awt.Container c = w.getContainer();
         // The restorer goes before the pane, otherwise it would add the pane straight back.
         c.removeComponentListener(glassPaneResizer);
         c.removeContainerListener(glassPaneRestorer);
         c.remove(glassPane);
      }
   }

   /**
    * Transparent, hidden at first and placed at the origin; setLocation and setSize do nothing, so
    * only _setSize changes its bounds.
    */
   public static class GlassPane extends javax.swing.JPanel {
      GlassPane() {
         super(null);
         super.setLocation(0,0);
         setOpaque(false);
         setVisible(false);
         putClientProperty("layeredContainerLayer", new Integer(1000));
      }

      public void setLocation(int x, int y) {}

      public void setSize(Dimension d) {}

      public void setSize(int w, int h) {}

      public void setBounds() {}

      void _setSize(int w, int h) {
         super.setBounds(0,0,w,h);
      }

      /**
       * Expose the protected Component.enableEvents and disableEvents.
       */
      public void setEnabledEvents(long events) {
         super.enableEvents(events);
      }

      public void setDisabledEvents(long events) {
         super.disableEvents(events);
      }


   }

   /**
    * Used when JDKSpec reports JDK 1.3. It records the losing component in focusLost, handles loss
    * and gain together in focusGained, and once all fields are added also listens on the rest of
    * the parent window in global mode, where components get no root mapping and no verifier.
    */
   class FocusTransferControllerForJDK_1_3 extends FormFieldListener {

      /**
       * Window holding the first added field; its whole tree gets listeners in closeFieldSet.
       */
      java.awt.Window parent;
      /**
       * When true, installListeners and removeListeners skip the root mapping and the input
       * verifier.
       */
      boolean global = false;

      /**
       * Roots seen while installing fields; weak keys let removed components be collected.
       */
      WeakHashMap roots = new WeakHashMap();

      Component componentLosingFocus;
      Component previousFocusOwner;

      FocusTransferControllerForJDK_1_3() {
         super();
      }

      public void add(Component c) {
         if(parent==null) {
            parent = com.zaltefen.fc.ix.swing.utils.GUIUtilities.getParentWindow(c);
         }
         super.add(c);
      }

      public void remove(Component c) {
         super.remove(c);
         // Once the last field component is unmapped, the window-wide listeners come off in global
         // mode, leaving verifiers alone, and the parent is forgotten.
         if(component2root.isEmpty()&&parent!=null) {
            global=true;
            super.remove(parent);
            parent = null;
            global= false;
         }
      }

      public void closeFieldSet() {
         // Walks the whole parent window; field components already mapped are skipped by
         // installListeners.
         global=true;
         installListenersOnTree(parent);
      }

      void installListenersOnTree(Component c) {
         // A known root with no mapped components is treated as a field again: installed with
         // itself as root and global off, then the earlier mode and root are restored.
         if(roots.containsKey(c) && !component2root.containsValue(c)) {
            boolean globalBackup = global;
            Component rootBackup = root;
            global=false;
            root = c;
            roots.remove(root);
            installListenersOnTree(c);
            global=globalBackup;
            root = rootBackup;
         } else {
            installListeners(c);
            if(c instanceof Container) {
               Container container = (Container)c;
               int len=container.getComponentCount();
               for(int i=0;i<len;i++) {
                  installListenersOnTree(container.getComponent(i));
               }
            }
         }
      }

      void installListeners(Component c) {
         if(c==null) return;
         if(!component2root.containsKey(c)) {
            if(!global) {
               component2root.put(c, root);
               roots.put(root, null);
            }
            if(c instanceof Container) {
               ((Container)c).addContainerListener(this);
            }
            // Windows get the container listener but no focus listener.
            if(c instanceof Window) {
            } else {
               c.addFocusListener(this);
            }
            if(!global && c instanceof JComponent) {
               JComponent cc = (JComponent)c;
               previousVerifiers.put(c, cc.getInputVerifier());
               cc.setInputVerifier(inputVerifier);
            }
         }
      }

      void removeListeners(Component c) {
         component2root.remove(c);
         if(!global && c instanceof JComponent) {
            ((JComponent)c).setInputVerifier((InputVerifier)previousVerifiers.remove(c));
         }

         c.removeFocusListener(this);
         if(c instanceof Container) {
            ((Container)c).removeContainerListener(this);
         }
      }

      public void focusGained(FocusEvent e) {
         if(isEnabled()) {
            switch(focusTransferVetoState) {
               case NO_VETO:

                  Component componentGainingFocus = e.getComponent();
                  // Handled only for components of this input context and when no programmatic
                  // move is pending.
                  if(inSameInputContext(componentGainingFocus) && isFocusValidationEnabled(componentGainingFocus)) {
                     synchronized (FOCUS_TRANSFER_LOCK) {
                        if(inSameInputContext(componentLosingFocus)) {
                           // The loss recorded by focusLost is replayed first, so onFocusLost can
                           // start a transfer or set a veto before the gain is handled.
                           onFocusLost(componentLosingFocus, getRoot(componentLosingFocus),
                                       componentGainingFocus, getRoot(componentGainingFocus));
                        }
                        if(focusTransferVetoState==NO_VETO) {
                           onFocusGained(componentGainingFocus, getRoot(componentGainingFocus),
                                         componentLosingFocus, getRoot(componentLosingFocus));
                        } else {
                           // onFocusLost vetoed the move: focus goes back to the losing component
                           // and the resulting gain only resets the veto.
                           focusTransferVetoState = VETO_RESTORING_FOCUS;
                           if(componentLosingFocus != null) {
                              setFocusOwner(componentLosingFocus);
                              componentLosingFocus.requestFocus();
                           }
                        }

                     }
                  }
                  break;

               case VETO_RESTORING_FOCUS:
                  focusTransferVetoState = NO_VETO;
                  break;
            }
         }
      }

      public void focusLost(FocusEvent e) {
         if(isEnabled()) {
            // Temporary losses are recorded as null.
            componentLosingFocus = e.isTemporary() ? null : e.getComponent();
         }
      }

      public void componentAdded(ContainerEvent e) {
         // Children added under a container outside the field trees are installed in global mode.
         global = !component2root.containsKey(e.getContainer());
         super.componentAdded(e);
         global = false;
      }
   }

   /**
    * Marker type; preDispatch skips the USER_EVENT setup for these events.
    */
   protected interface FocusActiveEvent extends ActiveEvent {
   }

   /**
    * Supplied by createFocusController; owns the field set, the current field and the choice of
    * target for a direction.
    */
   protected interface FocusController
   {
      /**
       * Powers of two, so several relations can be combined in one int.
       */
      int SAME_ROW_FIELDS          = 1;
      int SAME_COLUMN_FIELDS       = 2;
      int PREVIOUS_ROW_FIELD       = 4;
      int NEXT_ROW_FIELD           = 8;
      int PREVIOUS_COLUMN_FIELD    = 16;
      int NEXT_COLUMN_FIELD        = 32;

      int HIGHER_ROW_FIELD         = 64;
      int HIGHER_COLUMN_FIELD      = 128;
      int LOWER_ROW_FIELD          = 256;
      int LOWER_COLUMN_FIELD       = 512;

      /**
       * Flags ORed onto a direction code: FORWARD_DIRECTION_USER_CODE is 1|0x8000 = 0x8001.
       */
      int USER_CODE_FLAG           = 0x8000;
      int NO_FOCUS_EVENT_FLAG      = 0x4000;

      int FORWARD_DIRECTION        = 1;
      int BACKWARD_DIRECTION       = 2;
      /**
       * Both direction bits, 1|2 = 3.
       */
      int NO_DIRECTION             = FORWARD_DIRECTION | BACKWARD_DIRECTION;

      /**
       * Both are 4, the value after the direction codes.
       */
      int CURRENTLY_FOCUSED_COMPONENT = 4;
      int DIRECTION_LAST = 4;

      int FORWARD_DIRECTION_USER_CODE  = FORWARD_DIRECTION|USER_CODE_FLAG;
      int BACKWARD_DIRECTION_USER_CODE = BACKWARD_DIRECTION|USER_CODE_FLAG;
      int NO_DIRECTION_USER_CODE   = NO_DIRECTION|USER_CODE_FLAG;

      void setFields(Component fields[]);
      FormField getFocusedField();
      Object getFocusedFieldUFK();
      Object getFocusedData();
      /**
       * Result is the focus data that focusComponent(direction, focusData) accepts.
       */
      Object findComponent(Component root, Component subComponent);
      boolean focusComponent(int direction);
      boolean focusComponent(int direction, Object focusData);
      int getRelation(Object source, Object target);

      boolean contains(Component c);

      FormField getField(Object field);
      Object getFieldUFK(Object field);

      FormField getField(String string);
      FormField getField(String string, String string1);
      FormField [] getFields(String string);
      FormField [] getFields(String string, String string1);

      void setEnabled(boolean enabled);

      Iterator iterator();

      Iterator ufkIterator();

      void forEach(ForEach action);

      public static interface ForEach {
         void forEach(FormField fld, Object fldUFK);
      }
   }
}
