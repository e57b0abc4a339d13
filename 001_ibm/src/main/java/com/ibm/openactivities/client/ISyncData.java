/*
 * Declares storage for sync bookkeeping: a two-way mapping between activity UUIDs and external
 * ids, plus stored dates per activity and per node.
 */
package com.ibm.openactivities.client;

import com.ibm.openactivities.exception.OpenActivitiesException;

import java.util.Date;

/**
 * An interface to a database that can hold data for the sync service.
 */
public interface ISyncData {

    void setExternalUuid(String activityUuid, String externalId) throws OpenActivitiesException;

    String getExternalUuidByUuid(String activityUuid) throws OpenActivitiesException;

    String getUuidByExternalUuid(String externalId) throws OpenActivitiesException;

    /**
     * Activity sync dates are keyed by external id, whereas node replay dates are keyed by node
     * uuid.
     */
    void setActivitySyncDate(String externalId, Date replayDate) throws OpenActivitiesException;

    Date getActivitySyncDate(String externalId) throws OpenActivitiesException;

    void setNodeReplayDate(String nodeUuid, Date replayDate) throws OpenActivitiesException;

    Date getNodeReplayDate(String nodeUuid) throws OpenActivitiesException;
}
