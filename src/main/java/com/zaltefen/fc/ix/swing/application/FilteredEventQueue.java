package com.zaltefen.fc.ix.swing.application;

import java.awt.AWTEvent;
import java.awt.EventQueue;

/**
 * While FilteredEventQueue extends {@link java.awt.EventQueue},
 * it adds the benefit of a series of user defined EventFilters.
 *
 * Users may create and register their own filters to
 * effect the way <code>AWTEvent</code>s are dispatched in an IX application.
 *
 */
public class FilteredEventQueue extends EventQueue {
    /** Capacity of the filter array */
    private int filterSize = 5;

    /** Number of registered filters */
    private int filterCount = 0;

    /** A list of filters for the queue to follow */
    private FilterData[] filters = new FilterData[filterSize];

    /**
     * Dispatches a given AWTEvent. If an EventFilter has been registered this method will try and filter it.
     *
     * @param event <code>AWTEvent</code> the AWTEvent to dispatch.
     * @see com.zaltefen.fc.ix.swing.application.FilteredEventQueue.EventFilter
     * @see java.awt.EventQueue#dispatchEvent(java.awt.AWTEvent)
     */
    protected void dispatchEvent(AWTEvent event) {
        // A filter that returns null discards the event, so it never reaches EventQueue dispatch.
        if ((event = filterEvent(event)) == null)
            return;
        super.dispatchEvent(event);
    }

    /**
     * Filters the AWTEvent before it is dispatched.
     *
     * @param  event  the AWTEvent to filter
     * @return AWTEvent
     * @see com.zaltefen.fc.ix.swing.application.FilteredEventQueue.FilterData
     */
    protected AWTEvent filterEvent(AWTEvent event) {
        // The count is read once, so filters registered during the loop are ignored for this
        // event. The first filter that returns a different object (compared by reference) wins,
        // and later filters never see that event.
        FilterData[] fs;
        int len;
        synchronized (this) {
            len = filterCount;
            fs = new FilterData[len];
            System.arraycopy(filters, 0, fs, 0, len);
        }
        for (int i = 0; i < len; i++) {
            EventFilter f = fs[i].filter;
            AWTEvent filteredEvent;
            // A FilterData whose filter was set to null is skipped. This disables a slot without
            // unregistering it.
            if (f != null)
                if ((filteredEvent = f.filterEvent(event)) != event)
                    return filteredEvent;
        }
        return event;
    }
    /**
     * @param filter The EventFilter to register
     * @return FilterData
     * @see com.zaltefen.fc.ix.swing.application.FilteredEventQueue.FilterData
     */
    public synchronized FilterData registerFilter(EventFilter filter) {
        FilterData data = new FilterData(filter);

        // Capacity grows by five slots when full: 5, 10, 15 and so on. It never shrinks.
        if (filterCount == filterSize) {
            FilterData tmp[] = filters;
            filterSize += 5;
            filters = new FilterData[filterSize];
            System.arraycopy(tmp, 0, filters, 0, filterCount);
        }
        filters[filterCount++] = data;
        return data;
    }

    /**
     * Removes a filter from our internal queue.
     * @param filter  the filter to unregister
     *
     * @see com.zaltefen.fc.ix.swing.application.FilteredEventQueue.FilterData
     */
    public synchronized void unregisterFilter(FilterData filter) {

        // Matches by identity on the FilterData returned from registerFilter, not on the
        // EventFilter. An unknown value is ignored.
        for (int i = 0; i < filterCount; i++) {
            if (filter == filters[i]) {
                filterCount--;
                if (i < filterCount) {
                    // Later entries shift down to keep registration order, and the vacated last
                    // slot is cleared.
                    System.arraycopy(filters, i + 1, filters, i, filterCount - i);
                    filters[filterCount] = null;
                }
                else {
                    filters[i] = null;
                }
                break;
            }
        }
    }

    /**
     * An inner class used to register individual filters with a queue
     */
    public final class FilterData {

        /** The filter stored in here */
        private EventFilter filter;

        /**
         * Create a new FilterData.
         *
         * @param filter the filter to store
         */
        FilterData(EventFilter filter) {
            this.filter = filter;
        }

        /**
         * @param  filter the filter to set
         */
        public void setFilter(EventFilter filter) {
            this.filter = filter;
        }

        /**
         * @return EventFilter
         */
        public EventFilter getFilter() {
            return filter;
        }
    }

    /**
     * May discard an AWTEvent or substitute another event.
     * This is based on a user defined event.
     * A filter must not alter the event queue!
     *
     * @see java.awt.AWTEvent
     */
    public interface EventFilter {
        /**
         * Either changes the original <code>AWTEvent</code> or substitutes it with another.
         *
         * @param event  the <code>AWTEvent</code> to filter
         * @return the filtered event
         */
        AWTEvent filterEvent(AWTEvent event);
    }
}
