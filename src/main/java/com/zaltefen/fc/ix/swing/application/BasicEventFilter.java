package com.zaltefen.fc.ix.swing.application;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.util.WeakHashMap;

/**
 * BasicEventFilter provides the basic framework to filter <code>AWTEvent</code>s.
 * 
 *  WeakHashMap and a caching of <code>Component</code>s and their <code>Container</code>s
 *  helps increase the speed of the filter. Specific filters need only override the
 *  following methods:
 *  
 *  <ul> <li> <code> protected abstract AWTEvent filterEventImpl(Object source,AWTEvent event) </code>
 *       <li> <code> protected abstract boolean isFilterableImpl(AWTEvent event) </code> 
 *       <li> <code> protected abstract boolean isFilterableImpl(Object source) </code>
 *       <li> <code> protected abstract boolean isFilterableImpl(Component c) </code>
 *  </ul>
 *
 * @see com.zaltefen.fc.ix.swing.application.FilteredEventQueue
 */
public abstract class BasicEventFilter implements FilteredEventQueue.EventFilter {
    /** Stores a cached collection of <code>Component</code>s and their <code>Container</code>s. */
    private WeakHashMap cache;

    /**
     * Creates a new BasicEventFilter.
     */
    public BasicEventFilter() {
        // Keys are components and values are unused. Weak keys let components that are no longer
        // referenced elsewhere drop out of the cache without explicit removal.
        cache = new WeakHashMap();
    }

    /**
     * Creates a new BasicEventFilter using an existing
     * component cache (present in another filter) 
     * if there is one.
     * @param otherFilter  a BasicEventFilter that has the cache you want to reuse
     */
    public BasicEventFilter(BasicEventFilter otherFilter) {
        // Both filters then share one map, so a component cached by either one counts as
        // filterable for both. A null argument falls back to a private cache.
        if (otherFilter != null)
            cache = otherFilter.cache;
        else
            cache = new WeakHashMap();
    }

    /**
     * Entry point for the filtering operation. Returns either a new <code>AWTEvent</code> or
     * the same event that was passed in.
     * 
     * @param event  the <code>AWTEvent</code> to filter
     * 
     * @see com.zaltefen.fc.ix.swing.application.FilteredEventQueue.EventFilter
     */
    public AWTEvent filterEvent(AWTEvent event) {
        // The source is read once through the overridable getSource. The same object then goes to
        // both the filterability test and filterEventImpl.
        Object source = getSource(event);
        if (isFilterable(event, source))
            return filterEventImpl(source, event);
        else
            return event;
    }

    /**
     * Returns true if the event is filterable. First precondition is to 
     * check if the given event is of the correct type/subtype, then check if the (original) 
     * source object is valid.
     *
     * @param event  the passed in <code>AWTEvent</code>
     * @param source  the <code>Object</code> that is the source of the <code>AWTEvent</code>
     * 
     * @return  <b>true</b> if the event is filterable, <b>false</b> if not
     */
    protected boolean isFilterable(AWTEvent event, Object source) {
        // The event-type test runs first and short-circuits, so the source test and its caching
        // only happen for events this filter handles.
        if (isFilterableImpl(event) && isFilterable(source))
            return true;
        else
            return false;
    }

    /**
     * Returns the Event Object source.
     * 
     * @param event  the <code>AWTEvent</code> to check
     * 
     * @return the event's source object
     */
    protected Object getSource(AWTEvent event) {
        return event.getSource();
    }

    /**
     * This method should be used to filter the event for a particular filter
     */
    protected abstract AWTEvent filterEventImpl(Object source, AWTEvent event);

    /**
     * Test if the <code>AWTEvent</code> event can be filtered. This method is called first to fail fast.
     *
     * @param event  the event to check
     * 
     * @return  <b>true</b> if the <code>AWTEvent</code> is filterable
     */
    protected abstract boolean isFilterableImpl(AWTEvent event);

    /**
     * Test if the <code>Object</code> source component can be filtered.
     * If it is a <code>Component</code> it also checks if the parent
     * container can be filtered, and if so, adds both to the cache.
     *
     * @param source  the <code>Object</code> to check
     * 
     * @return  <b>true</b> if the Component and its parent are filterable
     */
    protected boolean isFilterable(Object source) {
        if (source instanceof Component) {
            Component c = (Component) source;
            Container parent = c.getParent();
            // if either the component or its parent is cached, then
            // it has already passed the isFilterable test, so we
            // just return true.
            if (isCached(c) || isCached(parent)) {
                // A cached parent lets every child of it pass without isFilterableImpl(Component)
                // ever being called for that child.
                return true;
            }

            // not cached, so we must check and cache it
            boolean result = isFilterableImpl(c);
            // Only passing components are cached. A rejected component is tested again on every
            // event.
            if (result) {
                cacheComponent(c);
                // Parentless components skip this step. Caching a null key would make
                // isCached(null) true, and every parentless component would then pass unchecked.
                if (parent != null) {
                    cacheComponent(parent);
                }
            }
            return result;
        }
        else {
            // Non-component sources are never cached, so every event from one calls
            // isFilterableImpl(Object).
            return isFilterableImpl(source);
        }
    }

    /**
     * This method should be used to check if a java.awt.Component 
     * (or subclass) can be filtered for a particular filter
     * NOTE: It is only called after checking that
     * the component is not in the cache which stored 
     * filterable components.
     */
    protected abstract boolean isFilterableImpl(Component c);

    /**
     * This method should be used to check if an Object
     * can be filtered for a particular filter
     */
    protected abstract boolean isFilterableImpl(Object source);

    /**
     * Returns true if the given component is in the cache.
     *
     * @param c  the component to check
     * 
     * @return <b>true</b> if the compoent is cached
     */
    protected boolean isCached(Component c) {
        return cache.containsKey(c);
    }

    /**
     * Adds <code>Component</code> to the cache.
     * @param c  the <code>Component</code> to cache
     */
    protected void cacheComponent(Component c) {
        // Only key presence matters, so the value is always null.
        cache.put(c, null);
    }
}
