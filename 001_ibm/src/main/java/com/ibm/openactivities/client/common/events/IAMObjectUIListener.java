package com.ibm.openactivities.client.common.events;

import java.util.List;

/**
 * Listener for connection results.
 *
 */
public interface IAMObjectUIListener {

    /**
     * Perform execution processing on UI element.
     *
     * @param e The object.
     */
    public void objectExecute(AMObjectUIEvent e);

    /**
     * An activity object has been created.
     *
     * @param e The object.
     */
    public void objectCreated(AMObjectUIEvent e);

    /**
     * An object has been removed or deleted.
     *
     * @param e The object.
     */
    public void objectRemoved(AMObjectUIEvent e);

    /**
     * An object has been undeleted.
     *
     * @param e The object.
     */
    public void objectUndeleted(AMObjectUIEvent e);

    /**
     * Drop object on dropped UI element.
     *
     * @param e The object.
     */
    public void objectDropped(AMObjectUIEvent e);

    /**
     * An activity object has been updated.
     *
     * @param e The object.
     */
    public void objectUpdated(AMObjectUIEvent e);

    /**
     * Called when the connection has been lost.
     *
     * @param e The cause.
     */
    public void connectionDropped(Throwable e);

    /**
     * Called when the connection has been reconnected.
     */
    public void connectionReconnected();

    /**
     * Called when access is denied to perform an action.
     */
    public void accessDenied();
    
    /**
     * Called when a refresh is required.
     *
     * @param refreshedNodes The nodes to refresh.
     */
    public void refresh(List<String> refreshedNodes);

}
