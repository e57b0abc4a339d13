package com.ibm.openactivities.internal.service.client;

import com.ibm.openactivities.atom2.util.UrlBuilder;
import com.ibm.openactivities.client.OpenActivitiesServer;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.exception.NotFoundException;
import com.ibm.openactivities.exception.OpenActivitiesException;

/**
 * Interface of connectors for "online" (i.e. not local DB) Connectors.  Includes the implementation "public" operations
 * that are in the Open Activities Connector hierarchy (and hence that will not fail), but that are implemented as
 * "public" methods by the "online" connectors.
 */
public interface IOapOnlineConnector extends IOapConnector {

	public OpenActivitiesServer getServerDetails();   //get some server details
	public UrlBuilder getUrlBuilder();  //get the URL builder
	/**
	 * The ReplayDriver is passed in the same call as the flag, so switching replay on and
	 * supplying its driver happen together.
	 */
	public void setReplayingActive(boolean replayingActive, ReplayDriver driver);  //record that we are, or are no longer, replaying data from a local store

    /**
     * The URL to update is passed apart from the node (null means the node's own URL), unlike the
     * inherited single-argument updateActivityNode.
     */
    public void updateActivityNode(ActivityNode node, String href) throws OpenActivitiesException, NotFoundException;
    public void setAclEntry(String activityUuid, AclEntry entry) throws OpenActivitiesException;
}
