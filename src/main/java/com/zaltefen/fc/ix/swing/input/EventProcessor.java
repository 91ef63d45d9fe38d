package com.zaltefen.fc.ix.swing.input;

import com.zaltefen.fc.ix.application.ApplicationExitException;
import com.zaltefen.fc.ix.lang.CodedException;
import com.zaltefen.fc.ix.lang.ExitBlockException;

import java.awt.ActiveEvent;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

/**
 * Class handles event processing within an event queue.
 *
 * <p>Events are posted to the queue and processed by the thread that entered
 * the dispatch loop through <tt>start()</tt>. That thread must not be the AWT
 * event dispatch thread.</p>
 *
 * <p>This class can be used as a base by other specific event processor
 * architectures.</p>
 *
 * @see #postEvent
 */
public class EventProcessor
{
    ///////////////////////////////////////////////////////////////////////////////
    // START data members
    ///////////////////////////////////////////////////////////////////////////////

    /**
	 * Thread queue
	 */
    private LinkedList eventQueue;

    /**
	 * Property indicates if thread should stop its event processing.
	 */
    private boolean stopped;

    /**
	 * Property indicates if thread is enabled (will accept and process user
         * events).
	 */
    private boolean enabled;

    /**
	 * Property indicates if thread is dispatching events (has entered event
         * dispatch loop).
	 */
    private volatile boolean dispatching;

    ///////////////////////////////////////////////////////////////////////////////
    // END data members
    ///////////////////////////////////////////////////////////////////////////////

    // begin: constructor -------------------------------------------------------

    /**
	 * Default constructor.
	 */
    public EventProcessor()
    {
        // The list is not synchronized itself; every access to it goes through a method
        // synchronized on this object.
        this.eventQueue = new LinkedList();
        this.stopped = false;
        this.enabled = true;
        this.dispatching = false;
    }

    // end: constructor ------------------------------------------------------

    // begin: [public final] protected/public methods ------------------------

    /**
	 * Convenience method which synchronizes on this object and sets the
	 * <tt>enabled</tt> property. <b>Note: If this object is enabled and the event
	 * queue is not empty then the end user thread will be notified.</b>
	 *
	 * @param enable Pass true to enable, false to disable this object
	 */
    protected synchronized void setEnabled(boolean enable)
    {
        // If we are about to be enabled...
        if (enabled = enable)
            if (!this.eventQueue.isEmpty())
                // ... then send notification.
                notify();
    }

    /**
	 * Gets <tt>enabled</tt> property.
	 *
	 * @return <tt>true</tt> if this object is enabled to process input events,
	 * <tt>false</tt> if support is disabled
	 */
    protected boolean isEnabled()
    {
        return (this.enabled);
    }

    /***
     * Property indicates if thread should stop its event processing.
     */
    protected boolean isStopped()
    {
        return this.stopped;
    }

    /***
     * Method called when event is dispatched. This method is called within the utility
     * thread itself, just before <tt>dispatch()</tt>.
     *
     */
    protected void preDispatch(ActiveEvent event)
    {
    }

    /***
     * Method called when event is dispatched. This method is called within the utility
     * thread itself, just after <tt>dispatch()</tt>.
     *
     */
    protected void postDispatch(ActiveEvent event)
    {
    }

    /**
	 * Called from the background thread just before it enters dispatch loop
         * created in method <tt>start()</tt>. This method is called once. Default
         * implementation does nothing.
	 */
    protected void initialize()
    {
    }

    /**
	 * Called from the background thread after it has exited its dispatch loop.
	 */
    protected void deinitialize()
    {
    }

    /**
	 * Notification method invoked from the background thread immediately before
	 * it enters the dispatch loop.
	 *
         */
    protected void beforeDispatchLoop()
    {
    }

    /**
	 * Property indicates if thread is dispatching events.
	 */
    public boolean isDispatching()
    {
        // Volatile so other threads can read it without the lock. It is false while the loop waits
        // in removeEvent() and true once a wait returns, so it stays false until the first wait
        // completes.
        return this.dispatching;
    }

    /**
	 * Posts input event to the end of the thread queue, and notifies the
         * background thread about that event.
	 *
	 * @param event Input event
	 *
	 */
    public synchronized void postEvent(ActiveEvent event)
    {
        // A disabled processor still queues the event but sends no wake-up; setEnabled(true) sends
        // one later if the queue is not empty.
        this.eventQueue.add(event);
        // If thread is enabled then...
        if (this.enabled)
            // ... then send notification.
            notify();
    }

    /***
    * Gets <tt>eventQueue.isEmpty()</tt> and synchronizes on this object.
    *
    * @return <tt>true</tt> if queue is empty
    */
    protected synchronized boolean isEventQueueEmpty()
    {
        return this.eventQueue.isEmpty();
    }

    /**
	 * Removes input event from the beginning of the thread queue.
	 *
	 * @return Input event, or null if queue is empty.
	 */
    protected synchronized ActiveEvent removeEvent()
    {
        // If queue is empty then...
        if (this.eventQueue.isEmpty() || (!this.enabled))
            // ... then wait for the thread to issue notification about
            // the event arrival.
            try
            {
                // Both hooks run while this object's lock is held, so an override must not block
                // on another thread that needs the lock.
                beforeWait();
                // The lock is released while waiting, and the wait happens only once. If the queue
                // is still empty or disabled when the wait ends, for example after stop(), null is
                // returned and start() checks the stopped flag again.
                wait();
                afterWait();
            }
            catch (InterruptedException ie)
            {
                // An interrupt skips afterWait(), so the dispatching flag stays false. The method
                // then falls through and returns the head event or null.
                handleException(ie);
            }
        // Return event if any...
        return (this.eventQueue.isEmpty() || (!this.enabled)) ? null : (ActiveEvent)this.eventQueue.removeFirst();
    }

    /**
     * Restores the interrupted status of the current thread for an
     * <code>InterruptedException</code> and stops dispatching, since every later wait would throw
     * at once; any other exception is wrapped in a <code>RuntimeException</code> and thrown.
     *
     * @param e Exception raised.
     */
    protected void handleException(Exception e)
    {
        // Issues thread interruption...
        if (e instanceof InterruptedException)
        {
            // ... yes, get a grant to interrupt a thread...
            AccessController.doPrivileged(
                new PrivilegedAction()
                {
                    // Runs the interrupt with this class's permissions when a security manager is
                    // installed.
                    public Object run()
                    {
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
            );
            stop();
        }
        else
            throw new RuntimeException("Exception during event processing: " + e.getMessage());
    }

    protected void beforeWait()
    {
        this.dispatching = false;
    }

    protected void afterWait()
    {
        this.dispatching = true;
    }

    /**
	 * Method checks if event dispatch thread is being called. By default, we
	 * always make sure current thread is not an AWT event dispatch thread
	 * since it is a background thread. But this method may be overridden to
	 * imply different behaviour.
	 *
	 */
    protected boolean validateCurrentThread()
    {
        // A loop on the event dispatch thread would block AWT while waiting for events. Overrides
        // may return true to allow it anyway.
        return !SwingUtilities.isEventDispatchThread();
    }


    /**
     * Start the event processing. This method lets current thread enter the
     * main loop of event processing.
     */
    public final void start()
    {
        // Make sure we don't start event dispatching from the event dispatch thread...
        if (validateCurrentThread())
        {
            // ... it's OK.
            ApplicationExitException exitExc = null;

            // The order is initialize(), then beforeDispatchLoop(), then the loop. deinitialize()
            // runs in the finally block even if initialize() throws.
            try
            {
                // Initialize...
                initialize();

                beforeDispatchLoop();

                // Do dispatching...
                for (; !this.stopped;)
                {
                    // Dispatches the next event...
                    dispatch();
                }
            }
            // ApplicationExitException should be passed to the top
            catch (ApplicationExitException e)
            {
                // The exit exception is held until deinitialize() has run, then rethrown. If
                // deinitialize() throws, the inner finally still throws the held exit exception
                // instead.
                exitExc = e;
            }
            finally
            {
                try
                {
                    // De-initialize...
                    deinitialize();
                }
                finally
                {
                    // ApplicationExitException - is not an error, but should be passed
                    // to the top...
                    if (exitExc != null)
                        throw exitExc;
                }
            }
        }
        else
            // We should be sure we don't START from event dispatch thread...
            throw new CodedException(-100073, null);
    }

    /**
     * Handles at most one event per call. postDispatch() runs even when dispatch() or
     * preDispatch() throws, but not when no event was taken.
     */
    protected void dispatch()
    {
        ActiveEvent ae = null;

        try
        {
            // Removes the next event from the queue...
            ae = removeEvent();

            // If an event was returned then...
            if (ae != null)
            {
                // Initial processing hook...
                preDispatch(ae);
                // ... dispatch the event...
                ae.dispatch();
            }
        }
        // ApplicationExitException is passed...
        catch (ApplicationExitException e)
        {
            // Rethrown without setting the stopped flag; it leaves the loop in start() only by
            // propagating.
            throw e;
        }
        // ... and ExitBlockException too...
        catch (ExitBlockException e)
        {
            // The stopped flag is set before rethrowing, so postDispatch() and deinitialize() see
            // isStopped() as true. It is never reset, so a later start() runs the hooks but
            // dispatches nothing.
            stop();
            throw e;
        }
        finally
        {
            if (ae != null)
                // Finishing processing hook...
                postDispatch(ae);
        }
    }


    /**
     * Stops event dispatching.
     */
    public synchronized void stop()
    {
        this.stopped = true;
        // Wakes the dispatch thread if it is waiting, so it returns null and leaves the loop.
        // notify() wakes only one waiter, which assumes a single dispatch thread.
        notify();
    }
}
