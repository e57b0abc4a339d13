package com.ibm.openactivities.client.common.eventmanagers;

import com.ibm.openactivities.client.common.events.AMObjectUIEvent;

/**
 * Activity search hook; subclasses supply onActivitySearch and inherit all object and connection
 * event handling.
 */
public abstract class EventManagerActivitySearch extends AMObjectUIEventManager {

    /**
     * Called with the search string when an activity search is performed.
     * Subclasses must override this method to perform the actual search operation.
     * 
     * @param evt the event data
     * @param search search string.
     */
    public abstract void onActivitySearch(AMObjectUIEvent evt, final String search);
}
