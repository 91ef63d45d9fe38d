package com.zaltefen.fc.ix.swing.input;

import com.zaltefen.fc.ix.swing.application.WindowManager;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Component;

import javax.swing.JComponent;

public class UserInput extends BasicInput {

    private boolean autoEnable;
    
    /**
     * The event code that will be returned to activate this EventProcessor.
     */
    protected static final int USER_INPUT_EVENT = 1001;
    
    /**
     * The event code that will be returned to activate this EventProcessor.
     */
    protected static final int INPUT_EVENT_FIRST = USER_INPUT_EVENT;

    public UserInput(WindowManager windowManager) {
        // Defaults to no component and auto-enable on.
        this(windowManager, true);
    }
    
    public UserInput(WindowManager windowManager, JComponent component) {
        this(windowManager, component, true);
    }

    public UserInput(WindowManager windowManager, JComponent component,
                     boolean autoEnable) {
        // Passes true for forceWMinit, unlike Prompt.
        super(component, windowManager, true);
        this.autoEnable = autoEnable;
    }

    public UserInput(WindowManager windowManager, boolean autoEnable) {
        this(windowManager, null, autoEnable);
    }

    protected void preDispatch(ActiveEvent anEvent) {
        super.preDispatch(anEvent);
        // If this is the initial dispatch of a new processor then
        // we must set the event type from the final state so that we
        // only allow this to remain active till the next input event.
        if (getCurrentEventCode() == NO_EVENT) {
            setEventType(USER_INPUT_EVENT);
        }
    }

    protected void postDispatch(ActiveEvent anEvent) {
        super.postDispatch(anEvent);
        // Re-enables after each dispatch only when auto-enable is on, the processor is not stopped
        // and it is currently disabled.
        if (autoEnable && !isStopped() && !isEnabled()) {
            setEnabled(true);
        }
    }
    
    /**
     * If set to true, this AbstractEventProcessor is automatically re-enabled when an
     * event has been posted to this processor.
     */
    public void setAutoEnable(boolean flag) {
        autoEnable = flag;
    }
    
     /**
      * Returns whether this EventProcessor is configured to automatically re-enable
      * the processor event if it loses focus or a user event wakes the processor.
      * If auto-enable is true, the EventProcessor will regain focus automatically if it is lost.
      * If the UserInput processor has been stopped, or has been posted an event to be handled,
      * auto-enable has no effect.
      * 
      * @return boolean The current auto-enable value.
      */
    public boolean isAutoEnable() {
        return autoEnable;
    }
    
    /**
     * No event or component is ever treated as filterable by this processor.
     */
    protected boolean isFilterableImpl(AWTEvent e) {
        return false;
    }
    
    protected boolean isFilterableImpl(Component c) {
        return false;
    }

    /**
     * Empty, so this processor never moves focus itself.
     */
    protected void restoreApplicationFocus() {
    }
}
