package com.zaltefen.fc.ix.swing.input;

import com.zaltefen.fc.ix.application.ApplicationExitException;
import com.zaltefen.fc.ix.application.ErrorHandler;
import com.zaltefen.fc.ix.input.BaseInput;
import com.zaltefen.fc.ix.input.event.InputEvent;
import com.zaltefen.fc.ix.input.event.InputListener;
import com.zaltefen.fc.ix.lang.CodedException;
import com.zaltefen.fc.ix.lang.ExitBlockException;
import com.zaltefen.fc.ix.lang.Int;
import com.zaltefen.fc.ix.swing.application.WindowManager;
import com.zaltefen.fc.ix.swing.input.event.DispatchEvent;
import com.zaltefen.fc.ix.swing.input.event.DispatchListener;
import com.zaltefen.fc.ix.swing.ui.AbstractWindow;
import com.zaltefen.fc.ix.swing.utils.GUIUtilities;
import com.zaltefen.fc.ix.ui.Key;
import com.zaltefen.fc.ix.ui.UIHelper;

import java.awt.ActiveEvent;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultFocusManager;
import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * A Swing based input that binds the accept, interrupt, quit and help keys,
 * fires input events to its listeners and restores the input window and focus
 * around each dispatched action.
 */
public abstract class BasicInput extends KeyHandler {
    private BaseInput previousInput;
    private int helpCode = Int.getNull();
    private int currentEventCode = NO_EVENT;
    private AbstractWindow window;
    private ErrorHandler errorHandler;
    private Thread inputThread;
    private WindowAdapter focusRestorer;

    // the resource bundle holding the action labels
    static final String BUNDLE_FILENAME = "com.zaltefen.fc.ix.input.Actions";

    ResourceBundle bundle; // lazy load

    /**
     * Basic constructor that configures the initial input context from an owner
     * component, a uihelper and a WindowManager init flag
     * 
     * @param ownerComponent
     *            the component, if any, that owns this input
     * @param helper
     *            the UIHelper for this input implementation
     * @param forceWindowManagerInit
     *            when true, the input will force the window manager to
     *            initialize
     */
    protected BasicInput(JComponent ownerComponent, UIHelper helper,
            boolean forceWindowManagerInit) {

        super(ownerComponent, helper, forceWindowManagerInit);

        this.errorHandler = helper.getApplication().getErrorHandler();
    }

    /**
     * Sets the help code to use when the default Help action is invoked for
     * this input
     * 
     * @param code
     *            the help code
     */
    public void setHelp(int code) {
        helpCode = code;
    }

    /**
     * Returns the help code to use when this input invokes the help action. If
     * the help code is not defined, the <code>Int.getNull()</code> value is
     * returned.
     */
    public int getHelp() {
        return helpCode;
    }

    /**
     * Disables the previous input and registers a window listener that
     * restores the focus of this input when the parent window is activated.
     */
    protected void initialize() {
        // Recorded so that resume() and fireEvent() can tell whether they are being called on the
        // thread that runs this input.
        inputThread = Thread.currentThread();
        super.initialize();
        final WindowManager wm = getWindowManager();
        // Perform extra configuration for the focus enabler
        if (wm.isInitialized()) {
            previousInput = wm.getCurrentInput();
            if (null != previousInput) {

                previousInput.setEnabled(false);
            }
            final Window parentWindow = wm.getParentWindow();
            this.focusRestorer = new WindowAdapter() {
                @Override
                public void windowActivated(WindowEvent e) {
                    // When nothing useful owns the focus (none, or only the root pane), the
                    // subclass decides where it goes. Otherwise the window is reactivated and
                    // focus is returned to its last owner.
                    if (isEnabled()) {
                        Component c = parentWindow.getFocusOwner();
                        if (null == c || c instanceof JRootPane) {
                            parentWindow.requestFocus();
                            restoreApplicationFocus();
                        } else {
                            parentWindow.requestFocus();
                            if (!c.hasFocus()) {
                                c.requestFocus();
                            }
                        }
                    }
                }
            };
            parentWindow.addWindowListener(focusRestorer);
        }
    }

    /**
     * Returns a keyboard map that names the actions of the standard keys.
     */
    protected KeyboardMap createKeyboardMap() {
        return new BIKeyboardMap();
    }

    /**
     * Restores the application focus when the parent window is activated and
     * no component other than the root pane owns the focus.
     */
    protected abstract void restoreApplicationFocus();

    /**
     * The Swing Keyboard map object
     */

    protected class BIKeyboardMap extends KeyboardMap {
        /**
         * Creates a keyboard input map
         * 
         */
        protected BIKeyboardMap() {
            super();
        }

        /**
         * Creates an IX KeyPostingAction object for this map
         */
        public KeyHandler.KeyPostingAction createPostingAction(Key key,
                ActionListener actionListenerProxy) {
            KeyHandler.KeyPostingAction action = super.createPostingAction(
                    key, actionListenerProxy);

            // if no name is on this object, then assign
            // the name based on the key value
            if (null == action.getValue(Action.NAME)) {
                KeyStroke ks = key.getKeyStroke();
                if (ks.equals(getWindowManager().getAcceptKey().getKeyStroke())) {
                    action.putValue(Action.NAME, getString(
                            "accept.label",
                            "Accept"));
                } else if (ks.
                        equals(getWindowManager().getInterruptKey().getKeyStroke())) {
                    action.putValue(Action.NAME, getString(
                            "interrupt.label",
                            "Interrupt"));
                } else if (ks.
                        equals(getWindowManager().getQuitKey().getKeyStroke())) {
                    action.putValue(Action.NAME, getString(
                            "quit.label",
                            "Quit"));
                } else if (ks.
                        equals(getWindowManager().getHelpKey().getKeyStroke())) {
                    action.putValue(Action.NAME, getString(
                            "help.label",
                            "Help"));
                }
            }

            return action;
        }

    }

    /**
     * Disabled first so the focus restorer ignores any activation that happens while the previous
     * input is put back.
     */
    protected void deinitialize() {
        super.deinitialize();
        setEnabled(false);

        getWindowManager().setCurrentInput(previousInput);
        getWindowManager().getParentWindow().removeWindowListener(focusRestorer);
    }

    /**
     * beforeInput runs inside an EventProcessorAction, so its exceptions are handled like those of
     * a key action. The empty pre/post overrides keep it from clearing errors or being marked as a
     * KEY_EVENT. Any resume thrown by a before-input listener is absorbed here. The dispatch loop
     * is entered only if the input was not stopped.
     */
    protected void beforeDispatchLoop() {
        checkWindowMode();

        try {
            setWindow((AbstractWindow) getWindowManager().getCurrentWindow());
            getWindowManager().setCurrentInput(this);
            setEnabled(true);
            new EventProcessorAction() {
                public void dispatch(ActionEvent e) {
                    beforeInput();
                }

                protected void preActionDispatch() {
                }

                protected void postActionDispatch() {
                }
            }.actionPerformed(null);
        } catch (ResumeException e) {

        } finally {
            if (!isStopped()) {
                if (!isEnabled()) {
                    setEnabled(true);
                }

                restoreInputWindow();

                super.beforeDispatchLoop();
            }
        }
    }

    /**
     * checkWindowMode may stop the input, so the stop is checked again before the window is
     * switched back.
     */
    protected void restoreInputWindow() {
        if (getWindowManager().getCurrentWindow() != window) {
            checkWindowMode();

            if (!isStopped()) {
                getWindowManager().setCurrent(window);
            }
        }
    }

    protected void checkWindowMode() {
        getWindowManager().checkWindowMode();
    }

    /**
     * An AbstractWindow object is filterable iff its WindowManager is the same
     * instance; otherwise the inherited rule applies.
     * 
     * @see com.zaltefen.fc.ix.swing.input.KeyHandler#isFilterableImpl(java.awt.Component)
     */
    protected boolean isFilterableImpl(Component component) {
        // Windows of this input's own window manager are always filterable. Any other component
        // falls back to the inherited rule.
        if (!(component instanceof AbstractWindow && WindowManager.getWindowManager(component) == getWindowManager())) {
            return super.isFilterableImpl(component);
        }

        return true;
    }

    /**
     * The bundle is loaded on first use. A missing bundle or key yields defaultValue, and a bundle
     * that fails to load leaves the field null, so loading is tried again on the next call.
     */
    protected String getString(String key, String defaultValue) {
        try {
            if (null == bundle) {
                bundle = ResourceBundle.getBundle(BUNDLE_FILENAME);
            }

            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return defaultValue;
        }
    }

    protected abstract class InputAction extends PostingAction {
        private static final long serialVersionUID = 1L;

        protected abstract ImageIcon getDefaultImage();

        /**
         * The icon comes from UIManager and may be null. The tooltip uses the same text as the
         * name.
         */
        public InputAction(String iconKey, String actionKey, String defaultName) {
            super();

            Object tmp = UIManager.get(iconKey);

            putValue(Action.NAME, getString(actionKey, defaultName));

            putValue(Action.SMALL_ICON, tmp);

            // get the short tooltip (same text as the name)
            putValue(Action.SHORT_DESCRIPTION, getString(actionKey, defaultName));
        }
    }

    /**
     * Loads the default keyboard bindings for the accept, interrupt, quit and
     * help keys, and the enable fields key if its action exists, into a
     * keyboard map at initialization.
     * 
     * @see <code>#createKeyboardMap()</code>
     */
    protected void loadDefaultKeyboardBindings(KeyboardMap map,
            List defaultKeys) {
        super.loadDefaultKeyboardBindings(map, defaultKeys);

        Key key;
        final WindowManager wm = getWindowManager();
        // add the accept key
        map.put(key = wm.getAcceptKey(), new InputAction(
                "accept.icon",
                "accept.label",
                "Accept") {

            protected ImageIcon getDefaultImage() {
                return GUIUtilities.createImageIcon(
                        getClass().
                                getResourceAsStream(
                                        "/com/zaltefen/fc/ix/input/resources/accept.gif"));
            }

            public void dispatch(ActionEvent e) {
                // A subclass returns false from beforeAcceptKey to keep the input running.
                if (beforeAcceptKey()) {
                    inputStop();
                }
            }
        });

        defaultKeys.add(key); // add it plz!

        // add the interrupt key
        map.put(key = wm.getInterruptKey(), new InputAction(
                "interrupt.icon",
                "interrupt.label",
                "Interrupt") {

            protected ImageIcon getDefaultImage() {
                return GUIUtilities.createImageIcon(getClass()
                        .getResourceAsStream(
                                "/com/zaltefen/fc/ix/input/resources/interrupt.gif"));
            }

            public void dispatch(ActionEvent e) {
                // When deferred, the flag is set and the input stops through the after-input
                // listeners. Otherwise the application exits immediately with status 0.
                if (getWindowManager().isDeferInterrupt()) {
                    getWindowManager().setInterruptFlag(true);
                    inputStop();
                } else {
                    getWindowManager().getApplication().exit(0);
                }
            }
        });

        defaultKeys.add(key); // add it plz!

        // add the quit key
        map.put(key = wm.getQuitKey(), new InputAction(
                "quit.icon",
                "quit.label",
                "Quit") {

            protected ImageIcon getDefaultImage() {
                return GUIUtilities.createImageIcon(getClass()
                        .getResourceAsStream(
                                "/com/zaltefen/fc/ix/input/resources/quit.gif"));
            }

            public void dispatch(ActionEvent e) {
                if (getWindowManager().isDeferQuit()) {
                    getWindowManager().setQuitFlag(true);
                    inputStop();
                } else {
                    getWindowManager().getApplication().exit(0);
                }
            }

        });

        defaultKeys.add(key); // add it plz!

        // add the help key
        map.put(key = wm.getHelpKey(), new InputAction(
                "help.icon",
                "help.label",
                "Help") {

            protected ImageIcon getDefaultImage() {
                return GUIUtilities.createImageIcon(getClass()
                        .getResourceAsStream(
                                "/com/zaltefen/fc/ix/input/resources/help.gif"));
            }

            public void dispatch(ActionEvent e) {
                showHelp();
            }

        });

        defaultKeys.add(key); // add it plz!

        // add the enable actions key if the action object is not null
        AbstractAction action = getWindowManager().getEnableFieldsAction();

        if (null != action) {
            map.put(key = getWindowManager().getEnableFieldsKey(), action);
            defaultKeys.add(key); // add it plz!
        }
    }

    /**
     * A user binding for the interrupt or quit key is kept only when that key is deferred. It is
     * wrapped so the window manager flag is set before the user action runs. When the key is not
     * deferred, the user binding is dropped and the default binding that exits the application
     * stays in force.
     */
    protected void loadUserBindings(KeyboardMap bindings,
            KeyboardMap userBindings) {
        final WindowManager wm = getWindowManager();
        // a user bound interrupt or quit action is kept only when the key is
        // deferred, and then it also raises the matching flag
        if (wm.isDeferInterrupt()) {
            Key interruptKey = wm.getInterruptKey();
            Action userAction = userBindings.remove(interruptKey);

            if (null != userAction) { // action was bound
                userBindings.put(interruptKey,
                        new KeyHandler.KeyPostingAction(interruptKey,
                                userAction) {
                            public void dispatch(ActionEvent e) {
                                wm.setInterruptFlag(true);
                                super.dispatch(e);
                            }

                        });
            }
        } else {
            userBindings.remove(wm.getInterruptKey());
        }

        if (wm.isDeferQuit()) {
            Key quitKey = wm.getQuitKey();
            Action userAction = userBindings.remove(quitKey);
            if (null != userAction) {
                userBindings.put(quitKey,
                        new KeyHandler.KeyPostingAction(quitKey, userAction) {
                            public void dispatch(ActionEvent e) {
                                wm.setQuitFlag(true);

                                super.dispatch(e);
                            }
                        });
            }
        } else {
            userBindings.remove(wm.getQuitKey());
        }

        super.loadUserBindings(bindings, userBindings);
    }

    /**
     * Return false to prevent the input stop event
     */
    protected boolean beforeAcceptKey() {
        return true;
    }

    protected void showHelp() {
        getWindowManager().showHelp(helpCode);
    }

    // input and dispatch listeners
    private ArrayList inputListeners = new ArrayList(5);
    ArrayList dispatchListeners;

    // variables to support event firing
    protected static final int INPUT_EVENT_LAST = 1003;
    /**
     * NO_EVENT and INPUT_EVENT_LAST share the value 1003, so setting either one marks that no
     * event is in progress.
     */
    protected static final int NO_EVENT = INPUT_EVENT_LAST;
    protected static final int KEY_EVENT = 1002;
    protected static final int INPUT_EVENT_FIRST = KEY_EVENT;

    // Response Codes
    protected static final int NO_RESUME = 1;
    /**
     * These codes are carried by ResumeException. A new code must stay at or below RESUME_LAST.
     */
    protected static final int RESUME_EXECUTION = 2;
    protected static final int RESUME_FOR_STOPPING = 3;
    // the below code must be the last one
    protected static final int RESUME_LAST = RESUME_FOR_STOPPING;

    /**
     * Fires an event to the applications input listeners
     * 
     * @param eventCode
     *            the input event type
     * @return the resume code, or <code>NO_RESUME</code>
     */
    protected final int fireInputEvent(int eventCode) {
        // Returns the code of a ResumeException thrown by a listener, or 1 (equal to NO_RESUME)
        // when the listeners return normally. RESUME_FOR_STOPPING and ExitBlockException clear the
        // event type before they are rethrown, so the postEventFire in the finally block skips the
        // post-event hook and the input window is not restored while the input unwinds.
        try {
            setEventType(eventCode);
            preEventFire();

            InputEvent e = createInputEvent(eventCode);

            fireInputEvent(inputListeners, e);
        } catch (ResumeException e) {
            // If the resume is for stopping, then pass it on to the caller
            if (e.getCode() == RESUME_FOR_STOPPING) {
                setEventType(NO_EVENT);
                throw e;
            }
            return e.getCode();
        } catch (ExitBlockException e) {
            setEventType(NO_EVENT);
            throw e;
        } finally {
            postEventFire();
        }
        return NO_RESUME;
    }

    protected void setEventType(int code) {
        currentEventCode = code;
    }

    protected int getCurrentEventCode() {
        return currentEventCode;
    }

    protected final void preEventFire() {
        if (currentEventCode != NO_EVENT) {
            preEventFire(currentEventCode);
        }
    }

    /**
     * Clears the current code before calling the hook. A nested postEventFire, for example from
     * resume() or afterInput() inside the hook's caller chain, then finds NO_EVENT and does
     * nothing, so each event is closed only once.
     */
    protected final void postEventFire() {

        if (currentEventCode != NO_EVENT) {
            int eventCode = currentEventCode;
            currentEventCode = NO_EVENT;
            postEventFire(eventCode);
        }
    }

    protected void preEventFire(int eventCode) {
    }

    protected void postEventFire(int eventCode) {
        restoreInputWindow();
        if (!isEnabled()) {
            setEnabled(true);
        }

    }

    /**
     * Marks the action as a KEY_EVENT so that stop() called during the action goes through
     * userStop and does not call the inherited stop directly.
     */
    protected void preActionDispatch() {
        super.preActionDispatch();
        getWindowManager().clearError();
        setEventType(KEY_EVENT);
        preEventFire();
    }

    protected void postActionDispatch() {
        super.postActionDispatch();
        postEventFire();
    }

    protected void preDispatch(ActiveEvent e) {
        super.preDispatch(e);
        if (null != dispatchListeners) {
            fireDispatchListeners(new DispatchEvent(DispatchEvent.PRE_DISPATCH,
                    this,
                    getWindow(),
                    e));
        }
    }

    protected void postDispatch(ActiveEvent e) {
        super.postDispatch(e);
        restoreInputWindow();
        if (null != dispatchListeners) {
            fireDispatchListeners(new DispatchEvent(
                    DispatchEvent.POST_DISPATCH,
                    this,
                    getWindow(),
                    e));
        }
    }

    /**
     * Unlike input listeners, the same dispatch listener can be added more than once and is then
     * notified once per registration.
     */
    public synchronized void addDispatchListener(DispatchListener l) {
        if (null != l) {
            if (dispatchListeners == null) {
                dispatchListeners = new ArrayList(2);
            }

            dispatchListeners.add(l);
        }
    }

    public synchronized void removeDispatchListener(DispatchListener l) {
        if (null != l && null != dispatchListeners) {
            dispatchListeners.remove(l);
        }
    }

    /**
     * ID 10 calls preDispatch on the listeners and any other ID calls postDispatch. Callers check
     * dispatchListeners for null first.
     */
    void fireDispatchListeners(DispatchEvent evt) {
        if (evt.getID() == DispatchEvent.PRE_DISPATCH) {
            int len = dispatchListeners.size();
            for (int i = 0; i < len; i++) {
                ((DispatchListener) dispatchListeners.get(i)).preDispatch(evt);
            }
        } else {
            int len = dispatchListeners.size();
            for (int i = 0; i < len; i++) {
                ((DispatchListener) dispatchListeners.get(i)).postDispatch(evt);
            }

        }
    }

    protected InputEvent createInputEvent(int eventCode) {
        return new InputEvent(this, eventCode);

    }

    protected boolean fireInputEvent(ArrayList inputListeners,
            InputEvent inputEvent) {
        int eventCode = inputEvent.getID();
        switch (eventCode) {
        case 1006: {
            int size = inputListeners.size();
            for (int i = 0; i < size; ++i) {
                ((InputListener) inputListeners.get(i)).beforeInput(inputEvent);
            }

            break;
        }
        case 1007: {
            int size = inputListeners.size();
            for (int i = 0; i < size; ++i) {
                ((InputListener) inputListeners.get(i)).afterInput(inputEvent);
            }

            // INPUT_EVENT_LAST equals NO_EVENT, so the postEventFire that follows in
            // fireInputEvent(int) skips the post-event hook once the after-input listeners have
            // run.
            setEventType(INPUT_EVENT_LAST);

            break;
        }
        // Only the before-input (1006) and after-input (1007) codes reach the listeners. Any other
        // code fires nothing and returns false.
        default:
            return false;

        }

        return true;
    }

    /**
     * Null and duplicate listeners are ignored, so a listener is notified once per event.
     */
    public void addInputListener(InputListener inputListener) {
        if (null != inputListener) {
            if (!inputListeners.contains(inputListener)) {
                inputListeners.add(inputListener);
            }
        }
    }

    public void removeInputListener(InputListener inputListener) {
        if (inputListeners.contains(inputListener)) {
            inputListeners.remove(inputListener);
        }
    }

    /**
     * A resume that reaches this point has already been handled and is dropped. ExitBlockException
     * is caught ahead of Exception so that it propagates and does not reach the error handler.
     */
    protected void dispatch() {
        try {
            super.dispatch();
        } catch (ResumeException resumeException) {
            // do nothing ... this happens on a resume
        } catch (ExitBlockException e) {
            throw e;
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * The owner is replaced only when there is none or it already is this window's component, so
     * any other owner given at construction is kept.
     */
    protected void setWindow(AbstractWindow window) {
        JComponent owner = getOwner();
        if (null == owner || owner == window.getComponent()) {
            setOwner(window.getComponent());
        }
        this.window = window;
    }

    protected AbstractWindow getWindow() {
        return window;
    }

    protected ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    /**
     * Stops this input; while an event is being processed the stop is routed
     * to <code>userStop</code>
     */
    public final void stop() {
        int eventCode = getCurrentEventCode();

        if (eventCode != NO_EVENT) {
            userStop();
        } else {
            super.stop();
        }
    }

    /**
     * Callback method that is posted during the <code>stop</code> method of
     * this event dispatcher
     */
    protected void userStop() {
        stopImmediately();
    }

    /**
     * Stops this input when the after input listeners do not request a
     * resume; otherwise resumes the execution
     */
    protected void inputStop() {
        if (afterInput() == NO_RESUME) {
            stopImmediately();
        } else {
            resume();
        }
    }

    /**
     * The stop is recorded first, so the isStopped checks in beforeDispatchLoop and
     * restoreInputWindow see it while the RESUME_FOR_STOPPING exception unwinds.
     */
    protected void stopImmediately() {
        super.stop();
        resume(RESUME_FOR_STOPPING);
    }

    protected void beforeInput() {
        fireInputEvent(1006);
    }

    /**
     * Reads the event code before postEventFire resets it to NO_EVENT. When this is called while
     * the before (1006) or after (1007) listeners are running, the after-input listeners are not
     * fired again and NO_RESUME is returned.
     */
    protected int afterInput() {
        int eventCode = currentEventCode;
        int resumeCode = NO_RESUME;
        postEventFire();

        if (eventCode != 1007 && eventCode != 1006) {
            resumeCode = fireInputEvent(1007);
        }

        return resumeCode;

    }

    /**
     * Closes the current event before unwinding, so the window restore and re-enable in
     * postEventFire(int) happen even though the throw skips the rest of the action.
     */
    public void resume() {
        postEventFire();
        resume(RESUME_EXECUTION);
    }

    /**
     * Never returns normally. On the thread that initialized this input it unwinds with a
     * ResumeException carrying the code. On any other thread it throws a CodedException naming
     * that thread.
     */
    protected void resume(int code) {
        if (isInputThread()) {
            throw new ResumeException(code);
        }

        throw new CodedException(-100081,
                Thread.currentThread().getName());
    }

    /**
     * Returns true iff the calling thread is the thread that initialized this
     * input
     */
    protected boolean isInputThread() {
        Thread thisThread = Thread.currentThread();

        if (inputThread == thisThread) {
            return true;
        }

        return false;
    }

    protected void fireEvent(ActiveEvent event) {
        if (isInputThread()) {
            event.dispatch();
        } else {
            postEvent(event);
        }
    }

    /**
     * An interrupted input thread exits the application with status -1. An application exit is
     * rethrown unchanged. Everything else goes to the application's error handler.
     */
    protected void handleException(Exception e) {
        if (e instanceof InterruptedException) {
            getWindowManager().getApplication().exit(-1);
        } else if (e instanceof ApplicationExitException) {
            throw (ApplicationExitException) e;
        } else {
            getErrorHandler().handleException(e);
        }
    }

    /**
     * A RESUME_EXECUTION resume ends only the current action, and the input keeps running. Any
     * other resume code and ExitBlockException clear the event type and propagate, so the dispatch
     * loop can stop or leave the block.
     */
    protected void handleActionException(RuntimeException e) {
        if (e instanceof ResumeException) {
            if (((ResumeException) e).getCode() != RESUME_EXECUTION) {
                setEventType(NO_EVENT);
                throw e;
            }
        } else if (e instanceof ExitBlockException) {
            setEventType(NO_EVENT);
            throw e;
        } else {
            super.handleActionException(e);
        }
    }

    protected class ResumeException extends RuntimeException {
        private int code;

        protected ResumeException(int code) {
            this.code = code;
        }

        protected int getCode() {
            return code;
        }
    }

    /**
     * Returning true reports the key event as handled, so the input focus manager skips the
     * default key processing.
     */
    protected boolean processKeyEvent(Component component,
            KeyEvent keyEvent) {
        return true;
    }

    /**
     * Returning false leaves focus traversal to the default focus manager.
     */
    protected boolean focusNextComponent(Component comp) {
        return false;
    }

    protected boolean focusPreviousComponent(Component comp) {
        return false;
    }

    /**
     * Returns a focus manager that routes key events and focus traversal
     * requests to the current <code>BasicInput</code> of the component's
     * window manager, falling back to the default behaviour when the input
     * does not process them.
     */
    public static synchronized FocusManager getInputFocusManager() {
        return inputFocusManager;
    }

    /**
     * The default instance of the input focus manager that all basic inputs
     * will use
     */
    private static FocusManager inputFocusManager = new DefaultFocusManager() {
        public void processKeyEvent(Component focusedComponent,
                KeyEvent anEvent) {
            boolean processed = false;
            WindowManager wm = WindowManager.getWindowManager(focusedComponent);
            BasicInput input;

            // Key events go to the current input even when it is disabled. Focus traversal below
            // is offered to the input only while it is enabled.
            if (null != wm
                    && null != (input = (BasicInput) wm.getCurrentInput())) {
                processed = input.
                        processKeyEvent(focusedComponent, anEvent);
            }

            if (!processed) {
                super.processKeyEvent(focusedComponent, anEvent);
            }
        }

        public void focusNextComponent(Component comp) {
            boolean processed = false;
            WindowManager wm = WindowManager.getWindowManager(comp);
            BasicInput input;

            if (null != wm
                    && null != (input = (BasicInput) wm.getCurrentInput()) &&
                    input.isEnabled()) {
                processed = input.focusNextComponent(comp);
            }

            if (!processed) {
                super.focusNextComponent(comp);
            }
        }

        public void focusPreviousComponent(Component comp) {
            boolean processed = false;
            WindowManager wm = WindowManager.getWindowManager(comp);
            BasicInput input;

            if (null != wm
                    && null != (input = (BasicInput) wm.getCurrentInput()) &&
                    input.isEnabled()) {
                processed = input.focusPreviousComponent(comp);
            }

            if (!processed) {
                super.focusPreviousComponent(comp);
            }
        }
    };

}
