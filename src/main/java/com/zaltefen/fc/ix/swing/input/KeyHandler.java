/*
 * Manages keyboard bindings for an input processor and runs bound listeners through the
 * processor's event loop. Keys and listeners are collected in a KeyboardMap, where each listener
 * is wrapped in a KeyPostingAction. During initialize the handler links its own ActionMap and
 * InputMap into the owner component's map chains for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT. When a
 * bound keystroke fires, the action records the key, discards related buffered events and posts an
 * event, and the processor's dispatch of that event runs the listener between the pre- and
 * post-dispatch hooks. setOwner and deinitialize unlink the maps, and keys added after initialize
 * cause the maps to be rebuilt.
 */
package com.zaltefen.fc.ix.swing.input;

import com.zaltefen.fc.ix.input.KeyInput;
import com.zaltefen.fc.ix.input.event.InputAction;
import com.zaltefen.fc.ix.swing.application.BasicEventFilter;
import com.zaltefen.fc.ix.swing.application.KeyboardBuffer;
import com.zaltefen.fc.ix.swing.application.WindowManager;
import com.zaltefen.fc.ix.ui.Key;
import com.zaltefen.fc.ix.ui.KeyImpl;
import com.zaltefen.fc.ix.ui.UIHelper;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.KeyStroke;

/**
 * Base class providing support for keyboard and thread processor interaction.
 * 
 */
public abstract class KeyHandler extends FilteringProcessor implements KeyInput {

    
	/**
	 * Holds the merged bindings used by the installed maps; it is the table that setEnabled,
	 * installKeyboardBindings and the input-map rebuilds walk.
	 */
	private KeyboardMap bindings;
    /**
     * Collects keys added by addKeyAction before initialize; initialize merges it into bindings
     * and then sets it to null, and addKeyAction reads that null as "already initialized".
     */
    private KeyboardMap userBindings; 
    /**
     * Keeps the keys passed to addKeyAction in call order, duplicates included, so getUserActions
     * can report them; it stays null until the first call.
     */
    private LinkedList userKeys;
    
    /**
     * Create a new KeyHandler processor front-ended by the specified
     * component and WindowManager.
     * 
     * @param component The component that is generating events that this 
     *                  processor is handling.
     * @param windowManager The application's WindowManager.
     */
    public KeyHandler(JComponent component, UIHelper windowManager, boolean forceWMinit) {
        super(component, windowManager, forceWMinit);
        // createKeyboardMap runs from the constructor, so an override sees a subclass whose own
        // field initializers have not run yet.
        bindings = createKeyboardMap();
        userBindings = createKeyboardMap();
    }
  
    protected KeyboardMap createKeyboardMap() {
        return new KeyboardMap();
    }
    
    
    protected void initialize() {
        super.initialize();
        // Subclasses fill both the map and the defaultKeys list here; getDefaultActions and
        // getAction both return nothing while that list is empty.
        loadDefaultKeyboardBindings(bindings, defaultKeys);
        // User bindings are merged after the defaults, so a user key that equals a default key
        // replaces the default's entry.
        loadUserBindings(bindings, userBindings);
        userBindings = null;
        // Runs only after the merge, so the installed maps contain both default and user keys.
        installKeyboardBindings();
    }
    
    
    protected void beforeDispatchLoop() {
        super.beforeDispatchLoop();
    }
    
    protected void deinitialize() {
        super.deinitialize();
        // Unlinks the handler's maps from the owner so that the component stops routing keystrokes
        // to this handler.
        uninstallKeyboardBindings();
    }
    

    /**
     * Called during initialization; does nothing by default.
     * 
     * @param map
     *            the KeyboardMap into which default keyboard bindings are to be
     *            installed.
     */
    protected void loadDefaultKeyboardBindings(KeyboardMap map, List defaultKeys) {
    }
    
    
    /**
     * The equality check avoids walking every action again when the state does not change.
     */
    public void setEnabled(boolean flag) {
       if (isEnabled() != flag) {
           super.setEnabled(flag);
           if (bindings != null) {
                // Iterates the wrapper actions registered once per listener, and each wrapper
                // passes the flag on to a wrapped Action if it has one.
                Iterator it = bindings.uniqueSet();
                while (it.hasNext()) {
                    ((Action)it.next()).setEnabled(flag);
                }
            }
        }
    }
    
    
    /**
     * Filled by loadDefaultKeyboardBindings; getDefaultActions resolves its keys to actions
     * through the installed maps.
     */
    private LinkedList defaultKeys = new LinkedList();
    /**
     * Holds the KeyStrokes already placed in khInputMap during the current fill, so that a later
     * key mapped to the same stroke can be detected.
     */
    private HashSet installedKeyboardBindings;
    /**
     * Package-private so that input classes in this package can query the handler's maps; Prompt's
     * text box checks khInputMap to leave handler keys to the handler. The action map is keyed by
     * KeyImpl and holds the posting actions, while khInputMap maps each KeyStroke to the KeyImpl
     * bound to it.
     */
    ActionMap khActionMap;
    InputMap khInputMap;
    /**
     * Created in fillActionMap and attached to predefined keys; any property change on such a key
     * rebuilds the input map, since its KeyStroke may have changed.
     */
    private PropertyChangeListener keyChangeTracker;
    
    
    public Collection getDefaultActions() {
        // The maps are not consulted when no default keys exist, so an empty list is returned
        // without touching khActionMap.
        if (defaultKeys.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        LinkedList l = new LinkedList();
        loadActions(defaultKeys, l);
        return l;
    }
    
    
    public Action getAction(String actionName) {
        if (defaultKeys.isEmpty()) {
            return null;
        }
        // Any failure returns null, including a null khInputMap before installation or an unknown
        // action name.
        try {
            Key key = getWindowManager().getKey(actionName);
            // Resolves in two steps: the window manager maps the name to a Key, the input map maps
            // its KeyStroke to the installed KeyImpl, and the action map maps that KeyImpl to its
            // action.
            return (Action)khActionMap.get(khInputMap.get(key.getKeyStroke()));
        } catch(Exception error) {
            return null;
        }
    }
    

    public Collection getUserActions() {
        if (userKeys == null) {
            return Collections.EMPTY_LIST;
        }
        LinkedList l = new LinkedList();
        loadActions(userKeys, l);
        return l;
    }
    

    /**
     * Resolves each key through khInputMap and then khActionMap and keeps only the first
     * occurrence of each action. For example, keys A, B and A bound to actions X, Y and X give [X,
     * Y]; keys with no installed action are skipped.
     */
    protected void loadActions(List keys, List actions) {
        HashSet actionSet = new HashSet();
        for (Iterator it = keys.iterator(); it.hasNext();) {
            Key key = (Key)it.next();
            Action a = (Action)khActionMap.get(khInputMap.get(key.getKeyStroke()));
            if (a != null && !actionSet.contains(a) ) {
                actions.add(a);
                actionSet.add(a);
            }
        }
    }

    
    /**
     * Adds the user bindings in userBindings table to the specified 
     * keyboardBindings where user bindings are client key actions 
     * that have been added using the <code>addKeyAction</code> method.
     * 
     * @param map the map receiving the user bindings
     */
    protected void loadUserBindings(final KeyboardMap map, KeyboardMap userBindings) {
        // KeyboardMap.load replaces entries whose keys are equal, so the userBindings entries win
        // over existing ones.
        map.load(userBindings);
    }
    
    
    public void addKeyAction(final InputAction a, Key key) {
        // Remember this key so we can send to the WindowManager
        if (userKeys == null) {
            userKeys = new LinkedList();
        }
        // Recorded before the binding, and also when a subclass later ignores the key, so that
        // getUserActions can still list it.
        userKeys.addLast(key);

        // Add the key to the userBindings table with a listener
        // that simply executes the specified InputAction. After initialize that table is merged
        // already, so the key goes into bindings, and while the input runs the installed maps are
        // rebuilt to take it.
        ((userBindings != null) ? userBindings : bindings).put(key, new ActionListener() {
            // Each call creates a new listener, so every key receives its own wrapper action even
            // when the same InputAction is reused.
            public void actionPerformed(ActionEvent e) {
                a.actionPerformed(e);
            }
        });  
        // A stopped input skips the reinstall; the key is stored in bindings and appears the next
        // time the maps are installed.
        if (userBindings == null && !isStopped()) {
            uninstallKeyboardBindings();
            // Clearing the action map forces installKeyboardBindings to rebuild it from bindings.
            // Otherwise it only reattaches listeners, and the new key would have no action.
            khActionMap = null;
            installKeyboardBindings();
        }
    }
    
    public void addKeyAction(InputAction a, KeyStroke key) {
        // Converts the KeyStroke to the shared Key form and then follows the single-key path.
        addKeyAction(a, KeyImpl.getKey(key));
    }
    
    
    /**
     * Binds the same InputAction to each key in order, so each key gets its own wrapper and its
     * own entry in userKeys.
     */
    public void addKeyAction(InputAction a, Key... keys) {
        int len = keys.length;
        for (int i = 0; i < len; i++) {
            addKeyAction(a, keys[i]);
        }
    }
    
    public void addKeyAction(InputAction a, KeyStroke... keys) {
        int len = keys.length;
        for (int i = 0; i < len; i++) {
            addKeyAction(a, keys[i]);
        }
    }
    
    
    protected void setOwner(JComponent owner) {
        // Uninstalling before changing the owner is required, because the uninstall methods find
        // the maps through getOwner.
        uninstallKeyboardBindings();
        super.setOwner(owner);
        installKeyboardBindings();
    }
    
    protected void installKeyboardBindings() {
        JComponent owner = getOwner();
        // Nothing is installed when there is no owner or no binding, which leaves khActionMap
        // null.
        if (owner != null && bindings != null && !bindings.isEmpty()) {
            // A null action map means a first install or a forced rebuild; otherwise the existing
            // maps are reused and only the key listeners that uninstall removed are added again.
            if (khActionMap == null) {
                khActionMap = new ActionMap();
                khInputMap = new InputMap();
                installedKeyboardBindings = new HashSet();
                fillActionMap();
            } else if (keyChangeTracker != null) {
                for (Iterator i = bindings.keySet(); i.hasNext(); ) {
                    KeyImpl k = (KeyImpl)i.next();
                    if (k.isPredefined()) {
                        k.addPropertyChangeListener(keyChangeTracker);
                    }
                }
            }
            ActionMap ownerActionMap = owner.getActionMap();
            // Order matters: the handler map takes the owner's current parent before it becomes
            // the owner's parent. Reversing these steps would cut off the owner's original parent
            // chain.
            khActionMap.setParent(ownerActionMap.getParent());
            ownerActionMap.setParent(khActionMap);
            
            // Uses the ancestor-of-focused-component map, so the bindings fire while focus is on
            // the owner or on any component inside it.
            InputMap ownerInputMap = 
                owner.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            khInputMap.setParent(ownerInputMap.getParent());
            ownerInputMap.setParent(khInputMap);
            
            // Refilled on every install, so strokes of predefined keys that changed while the maps
            // were detached are picked up.
            fillInputMap();
        }
    }


    void fillActionMap() {
        // One shared listener rebuilds the whole input map, because a changed stroke can change
        // which key wins for both the old and the new stroke.
        keyChangeTracker = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                fillInputMap();
            }
        };
        
        for (Iterator i = bindings.entrySet(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry)i.next();
            KeyImpl k = (KeyImpl)entry.getKey();
            // Only predefined keys are tracked for changes; the strokes of other keys are read
            // once per fill.
            if (k.isPredefined()) {
                k.addPropertyChangeListener(keyChangeTracker);
            }
            // The action map is keyed by the KeyImpl object rather than by a stroke, so actions
            // survive rebinding and only the input map needs rebuilding.
            khActionMap.put(k, (Action)entry.getValue());
        }
    }
    
    
    /**
     * Synchronized on the handler so that a rebuild triggered by a key's property change cannot
     * interleave with another clear-and-fill.
     */
    synchronized void fillInputMap() {
        khInputMap.clear();
        installedKeyboardBindings.clear();
        fillInputMap(khInputMap, installedKeyboardBindings, bindings.keySet());
    }
    
    
    void fillInputMap(InputMap khInputMap, HashSet installedKeyboardBindings, Iterator keys) {
        for (; keys.hasNext(); ) {
            KeyImpl k = (KeyImpl)keys.next();
            KeyStroke ks = k.getKeyStroke();
            // The first key to claim a stroke keeps it, unless a later key is predefined. For
            // example, if plain key A and predefined key B both map to Ctrl+S, B wins in either
            // order. Between two plain keys, the winner depends on the HashMap iteration order.
            if (!installedKeyboardBindings.contains(ks) || k.isPredefined()) {
                khInputMap.put(ks, k);
                installedKeyboardBindings.add(ks);
            }
        }
    }
    
    
    protected void uninstallKeyboardBindings() {
        JComponent owner = getOwner();
        // Returns without work when there is no owner or the maps were never built, so
        // deinitialize is harmless before any install.
        if (owner == null || bindings == null) {
            return;
        }
        uninstallActionMap(owner);
        uninstallInputMap(owner);
        // Removes the change listeners so that predefined keys stop triggering rebuilds while the
        // maps are detached.
        if (keyChangeTracker != null) {
            for (Iterator i=bindings.keySet(); i.hasNext() ; ) {
                KeyImpl k = (KeyImpl)i.next();
                if (k.isPredefined()) {
                    k.removePropertyChangeListener(keyChangeTracker);
                }
            }
        }
    }


    protected void uninstallActionMap(JComponent owner) {
        if (khActionMap != null) {
            ActionMap am = owner.getActionMap();
            ActionMap prevAM = null;
            // Walks up the owner's parent chain to find the handler map and remembers the map
            // before it. If the handler map is absent, the walk ends at null and the chain is left
            // unchanged.
            for ( ; am != khActionMap && am != null; am = am.getParent()) {
                prevAM = am;
            }
            if (am != null) {
                // Splices the handler map out by linking its predecessor directly to its parent,
                // which keeps any maps above it.
                prevAM.setParent(am.getParent());
            }
        }
    }


    protected void uninstallInputMap(JComponent owner) {
        if (khInputMap != null) {
            InputMap im = owner.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            InputMap prevIM = null;
            // Uses the same walk and splice as uninstallActionMap, applied to the
            // ancestor-of-focused-component input map.
            for ( ; im != khInputMap && im != null; im = im.getParent()) {
                prevIM = im;
            }
            if (im != null) {
                prevIM.setParent(im.getParent());
            }
        }
    }
    

    /**
     * Called immediately before the Key Event is dispatched.
     */
    protected void preActionDispatch() {
    }


    /**
     * Called immediately after the Key Event has been dispatched.
     */
    protected void postActionDispatch() {
    }


    protected void handleActionException(RuntimeException e) {
        // By default an action's runtime exception goes to the processor's general exception
        // handling.
        handleException(e);
    }
    
    
    /**
     * Keeps three views of the bindings: key to wrapper action, key to original listener, and
     * original listener to its first wrapper.
     */
    public class KeyboardMap {
        
        private HashMap key2ActionMap = new HashMap();
        private HashMap listener2ActionMap = new HashMap();
        private HashMap key2ListenerMap = new HashMap();

        protected KeyboardMap() {
        }

        public void put(Key key, ActionListener a) {
            KeyPostingAction pa;
            // A listener that is already a KeyPostingAction is stored as it is, so it is not
            // wrapped twice.
            if (a instanceof KeyPostingAction) {
                pa = (KeyPostingAction)a;
            } else {
                pa = createPostingAction(key, a);
            }
            // Only the first wrapper per listener is kept here, and uniqueSet returns these
            // wrappers.
            if (!listener2ActionMap.containsKey(a)) {
                listener2ActionMap.put(a, pa);
            }
            // A repeated key replaces its earlier listener and wrapper.
            key2ListenerMap.put(key, a);
            key2ActionMap.put(key, pa);
        }
        
        public Iterator entrySet() {
            return key2ActionMap.entrySet().iterator();
        }
        
        public Iterator uniqueSet() {
            return listener2ActionMap.values().iterator();
        }
        
        public Iterator keySet() {
            return key2ActionMap.keySet().iterator();
        }
        
        public boolean isEmpty() {
            return key2ActionMap.isEmpty();
        }

        /**
         * Put all the contents of another keyboard map into this one
         * replacing any entries that have the same keys.
         */
        public void load(KeyboardMap other) {
            // All three tables are merged, and on equal keys the entries from other replace those
            // in this map.
            key2ActionMap.putAll(other.key2ActionMap);
            key2ListenerMap.putAll(other.key2ListenerMap);
            listener2ActionMap.putAll(other.listener2ActionMap);
        }
        
        public Action getUniqueAction(Key key) {
            // Resolves a key to its listener and then to that listener's first wrapper.
            return (Action)listener2ActionMap.get(key2ListenerMap.get(key));
        }
        
        /**
         * A subclass can override this to supply its own wrapper type for plain listeners.
         */
        public KeyPostingAction createPostingAction(Key key, ActionListener a) {
            return new KeyPostingAction(key, a);
        }
        
        public Action remove(Key key) {
            return (Action)key2ActionMap.remove(key);
        }
    }

    
    protected class KeyPostingAction extends PostingWrapperAction {
        
        private Key key;
        
        protected KeyPostingAction(Key key, ActionListener actionListener) {
            super(actionListener);
            this.key = key;
        }

        
        /**
         * Runs on the thread that fired the key, before the event is posted.
         */
        protected void preActionPost() {
            WindowManager wm = getWindowManager();
            // Records which key triggered the action, so later code can ask the window manager for
            // it.
            wm.setLastKey(key);
                
            KeyboardBuffer k = wm.getKeyboardBuffer();
            AWTEvent e = k.getLastEvent();
            if (e != null) {
                // Clears buffered events that relate to the last buffered event, so that keystroke
                // is not handled a second time.
                k.discardRelatedEvents(e);
            }
        }
    }


    /**
     * The KeyActiveEvent interface defines a marker for ActiveEvents that
     * KeyHandler actions post to the KeyHandler.
     */
    protected interface KeyActiveEvent extends ActiveEvent {
    }


    /**
     * Action that runs its dispatch() between the pre/post action dispatch
     * hooks and routes runtime exceptions to handleActionException().
     */
    protected abstract class EventProcessorAction extends AbstractAction {
        
        public void actionPerformed(ActionEvent e) {
            preActionDispatch();
            try {
                // RuntimeExceptions are passed to the handler, so postActionDispatch still runs
                // unless that handler rethrows; checked exceptions cannot arise from dispatch.
                dispatch(e);
            } catch (RuntimeException ex) {
                handleActionException(ex);
            }
            postActionDispatch();
        }


        protected void preActionDispatch() {
            KeyHandler.this.preActionDispatch();
        }


        protected void postActionDispatch() {
            KeyHandler.this.postActionDispatch();
        }


        protected void handleActionException(RuntimeException e) {
            KeyHandler.this.handleActionException(e);
        }


        protected abstract void dispatch(ActionEvent e);
        
        
        public boolean isEnabled() {
            // Requires both the handler and the action to be enabled, so disabling the handler
            // disables every action without changing each action's own flag.
            if (KeyHandler.this.isEnabled() && super.isEnabled()) {
                return true;
            }
            return false;
        }
    }


    protected abstract class PostingAction extends EventProcessorAction {
        
        public final void actionPerformed(final ActionEvent e) {
            // The pre-post hook runs immediately; dispatch and its hooks run later, when the
            // processor dispatches the posted event.
            preActionPost();
            KeyHandler.this.postEvent(new KeyActiveEvent() {
                public void dispatch() {
                    // Calls EventProcessorAction.actionPerformed and not this final method, so the
                    // posted event does not post again.
                    PostingAction.super.actionPerformed(e);
                }
            });
        }


        protected void preActionPost() {
        }
    }


    /**
     * The PostingWrapperAction class is a convienience class that wrappers the
     * specified ActionListener and delegates its behavior. If the
     * ActionListener itself is a PostingAction, then it will delegate dispatch
     * directly to that action's protected dispatch() method - bypassing the
     * execution of postEvent() that would otherwise occur.
     * <p>
     * The PostingWrapperAction class holds a reference to the related Action
     * instance (if any) and delegates its property to the ActionListener.
     * </p>
     */
    protected class PostingWrapperAction extends PostingAction {
        
        private ActionListener actionListener;
        private Action action;
        private PostingAction postingAction;

        protected PostingWrapperAction(ActionListener actionListener) {
            this.actionListener = actionListener;
            // A wrapped PostingAction also serves as the delegate Action. A plain Action is only a
            // delegate, and any other listener leaves both null.
            if (actionListener instanceof PostingAction) {
                action = postingAction = (PostingAction)actionListener;
            } else if (actionListener instanceof Action) {
                action = (Action)actionListener;
            }
        }

        
        protected void dispatch(ActionEvent e) {
            // Calling the wrapped PostingAction's dispatch directly skips its own posting, because
            // this wrapper has already posted once.
            if (postingAction != null) {
                postingAction.dispatch(e);
            } else {
                actionListener.actionPerformed(e);
            }
        }


        /**
         * With a delegate Action, the enabled flag lives only on the delegate, so its other
         * listeners see the change.
         */
        public void setEnabled(boolean enabled) {
            if (action == null) {
                super.setEnabled(enabled);
            } else {
                action.setEnabled(enabled);
            }
        }
        
        
        public boolean isEnabled() {
            // When delegating, the handler's enabled state is combined with the delegate's flag,
            // matching EventProcessorAction.isEnabled.
            return action == null ?
                super.isEnabled() :
                KeyHandler.this.isEnabled() && action.isEnabled();
        }


        /**
         * Listeners are registered on the delegate, so they are notified of changes to the
         * delegate's properties.
         */
        public void addPropertyChangeListener(PropertyChangeListener listener) {
            if (action == null) {
                super.addPropertyChangeListener(listener);
            } else {
                action.addPropertyChangeListener(listener);
            }
        }
        

        public void removePropertyChangeListener(PropertyChangeListener listener) {
            if (action == null) {
                super.removePropertyChangeListener(listener);
            } else {
                action.removePropertyChangeListener(listener);
            }
        }
        

        /**
         * Reads and writes of properties go to the delegate when there is one, so the wrapper
         * shares its name, icons and other values.
         */
        public Object getValue(String key) {
            return action == null ?
                super.getValue(key) :
                action.getValue(key);
        }
        

        public void putValue(String key, Object value) {
            if (action == null) {
                super.putValue(key, value);
            } else {
                action.putValue(key, value);
            }
        }
    }

    
    /**
     * Method that does nothing ...meant to be override by client
     */
    public String createXML() {
        return null;
    }
    
    
    /**
     * Method that does nothing ...meant to be override by client.
     */
    public boolean postEvent(int i, Object o) {
        return false;
    }

    
    protected BasicEventFilter createFilter() {
        // Installs a filter that resolves events from windows to their focused component.
        return new KeyEventFilter();
    }


    /**
     * Simple key filter
     */
    protected class KeyEventFilter extends EventFilter {

        protected Object getSource(AWTEvent anEvent) {
            
            Object source = super.getSource(anEvent);
            // For a Window or a JInternalFrame, the focused component inside it is used as the
            // source instead, and this may be null if nothing inside has focus.
            if (source instanceof Window) {
                Window root = (Window)source;
                source = root.getFocusOwner();
            } else if (source instanceof JInternalFrame) {
                source = ((JInternalFrame)source).getFocusOwner();
            }
            return source;
        }
        
    }
}
