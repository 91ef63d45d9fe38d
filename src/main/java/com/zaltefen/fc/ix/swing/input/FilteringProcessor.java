package com.zaltefen.fc.ix.swing.input;

import com.zaltefen.fc.ix.swing.application.BasicEventFilter;
import com.zaltefen.fc.ix.swing.application.FilteredEventQueue;
import com.zaltefen.fc.ix.swing.application.KeyboardBuffer;
import com.zaltefen.fc.ix.swing.application.WindowManager;
import com.zaltefen.fc.ix.ui.UIHelper;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Component;

import javax.swing.JComponent;

/**
 * Event processor that installs an event filter on the window manager while
 * it is dispatching. Key and input method events of the owner component and
 * its descendants are redirected into the keyboard buffer.
 *
 * <p>This class can be used as a base by other specific event processor
 * architectures.</p>
 *
 * @see #postEvent
 */
public class FilteringProcessor extends EventProcessor
{
    ///////////////////////////////////////////////////////////////////////////////
    // START data members
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * Component whose events (including those of its descendants) are filtered.
     */
    private JComponent owner;

    /**
     * Represents previous filter before filter switch.
     * Used to restore filter on de-initialization.
     */
    private FilteredEventQueue.EventFilter previousFilter;

    /**
     * Buffer that receives filtered events.
     */
    private KeyboardBuffer keyboardBuffer;

    /**
     * Derived application's environment.
     */
    private WindowManager windowManager;

    ///////////////////////////////////////////////////////////////////////////////
    // END data members
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * Create a FilteringProcessor object.
     *
     * @param owner         Component whose events are filtered
     * @param windowManager Helper that must be a <code>WindowManager</code> object
     * @param forceWMinit   Initialize the WindowManager if it was not yet initialized.
     */
    public FilteringProcessor(javax.swing.JComponent owner, com.zaltefen.fc.ix.ui.UIHelper windowManager, boolean forceWMinit)
    {
        // The helper is cast to WindowManager, which throws ClassCastException for any other
        // UIHelper. With forceWMinit false, an uninitialized manager stays uninitialized and
        // initialize() will not install the filter.
        setOwner(owner);
        // Retrieve WindowManager
        this.windowManager = (WindowManager)windowManager;
        // If WindowManager was not initialized yet then...
        if (forceWMinit && (!this.windowManager.isInitialized()))
            // ... initialize it.
            this.windowManager.initialize();
        // Retrieve keyboard buffer.
        this.keyboardBuffer = this.windowManager.getKeyboardBuffer();
    }

    protected void initialize()
    {
        super.initialize();

        // Make sure it's initialized
        if (this.windowManager.isInitialized())
        {
            // Set previous filter for later restore.
            this.previousFilter = this.windowManager.getFilter();
            // previousFilter must be stored before createFilter(), because the EventFilter
            // constructor reads it to chain to the old filter.
            this.windowManager.setFilter(createFilter());
        }
    }

    protected void deinitialize()
    {
        // Runs after the dispatch loop ends, also when it ends on an exit exception, so the stored
        // filter is put back.
        super.deinitialize();
        // Restore filter.
        windowManager.setFilter(this.previousFilter);
    }

    /**
     * Sets the component whose events are filtered.
     */
    protected void setOwner(JComponent newOwner)
    {
        this.owner = newOwner;
    }

    /**
     * Returns the component whose events are filtered.
     */
    protected JComponent getOwner()
    {
        return this.owner;
    }

    /**
     * Returns this object's WindowManager.
     *
     * @see #getUIHelper()
     */
    protected WindowManager getWindowManager()
    {
        return this.windowManager;
    }

    /**
     * Returns the <code>windowManager</code> as an <code>UIHelper</code> object.
     */
    public com.zaltefen.fc.ix.ui.UIHelper getUIHelper()
    {
        return windowManager;
    }

    /**
	 * Allows keyboard event posting while the processor waits for events,
	 * if this object is the current input.
	 *
         */
    protected void beforeWait()
    {
        super.beforeWait();
        // Called with the lock held from removeEvent(). Posting is allowed only while this
        // processor waits and is the window manager's current input.
        if ((keyboardBuffer != null) && (this.windowManager.getCurrentInput() == this))
            this.keyboardBuffer.setAllowEventPosting(true);
    }

    /**
	 * Disallows keyboard event posting after waiting if the processor was
	 * stopped and this object is the current input.
	 *
         */
    protected void afterWait()
    {
        super.afterWait();
        // Posting is turned off here only when the processor was stopped. Otherwise the setting
        // stays as beforeWait() left it until postEvent() clears it.
        if ((keyboardBuffer != null) && isStopped() && (this.windowManager.getCurrentInput() == this))
            this.keyboardBuffer.setAllowEventPosting(false);
    }

    /**
	 * Overrides posting events procedure so keyboard event posting is disallowed
	 * as soon as something is put into the queue.
	 *
	 * @param event Input event
	 *
	 * @see #postEvent
	 */
    public synchronized void postEvent(ActiveEvent event)
    {
        // The queue add and the posting switch happen under one hold of the lock, so beforeWait()
        // cannot turn posting back on between them.
        super.postEvent(event);
        if ((keyboardBuffer != null) && (this.windowManager.getCurrentInput() == this))
            this.keyboardBuffer.setAllowEventPosting(false);
    }

    protected BasicEventFilter createFilter()
    {
        return new EventFilter();
    }

    protected class EventFilter extends BasicEventFilter
    {
        protected EventFilter()
        {
            // Chains to the previous filter only if it is a BasicEventFilter; any other filter is
            // left out of the chain.
            super((previousFilter instanceof BasicEventFilter) ? (BasicEventFilter)previousFilter : null);
        }

        protected AWTEvent filterEventImpl(Object source, AWTEvent event)
        {
            return FilteringProcessor.this.filterEventImpl(source, event);
        }

        protected boolean isFilterable(AWTEvent parentEvent, Object source)
        {
            // An event is filterable if this processor's hook accepts it or the base rules do.
            return FilteringProcessor.this.isFilterable(parentEvent, source) || super.isFilterable(parentEvent, source);
        }

        protected boolean isFilterableImpl(AWTEvent event)
        {
            return FilteringProcessor.this.isFilterableImpl(event);
        }

        protected boolean isFilterableImpl(Component c)
        {
            return FilteringProcessor.this.isFilterableImpl(c);
        }

        protected boolean isFilterableImpl(Object source)
        {
            return FilteringProcessor.this.isFilterableImpl(source);
        }
    }

    /**
     * Returns <tt>true</tt> to have the event filtered regardless of the
     * default filter checks. Default implementation returns <tt>false</tt>.
     *
     * @return True if the event should be filtered.
     */
    protected boolean isFilterable(AWTEvent parentEvent, Object source)
    {
        return false;
    }

    protected boolean isFilterableImpl(AWTEvent parentEvent)
    {
        Class cls = parentEvent.getClass();
        // Classes are compared by identity, so subclasses of these event classes are not filtered.
        return ((cls == KeyboardBuffer.KEY_EVENT_CLASS) || (cls == KeyboardBuffer.INPUT_METHOD_EVENT_CLASS));
    }

    protected boolean isFilterableImpl(Component source)
    {
        // Walks up the parents until it reaches the owner or the top. Example: a text field inside
        // a panel owned by the owner matches at the second step. A null source or a null owner
        // never matches.
        Component p = source;

        // Walk up the hierarchy until the owner is found
        for (; (p != owner) && (p != null); p = p.getParent());
        if (p != null)
            return true;
        return false;
    }

    protected boolean isFilterableImpl(Object source)
    {
        return false;
    }

    protected AWTEvent filterEventImpl(Object source, AWTEvent event)
    {
        // The event goes to the keyboard buffer, and null is returned in its place.
        keyboardBuffer.bufferEvent(event);
        return null;
    }
}
