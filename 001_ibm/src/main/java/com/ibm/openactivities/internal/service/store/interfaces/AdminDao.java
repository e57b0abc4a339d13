package com.ibm.openactivities.internal.service.store.interfaces;

import com.ibatis.dao.client.Dao;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.Tag;
import com.ibm.openactivities.exception.OpenActivitiesException;

import java.util.Date;

/**
 * Administrative queries and bulk updates keyed by member uuid, external id or a cutoff date.
 */
public interface AdminDao extends Dao {
    /**
     * Update all occurrences of this external uuid with the new value.
     * @param extId
     * @param toExtId
     */
    public void updateMemberExtId(String extId, String toExtId);

    public NodeSummary[] readActivitiesNodeSummary(String memberUuid);
    public int readActivitiesTotal(String memberUuid);
    public Tag[] readActivitiesTags(String memberUuid);

    public Tag[] readActivitiesTagsByNodeuuid(String nodeuuid);

    /**
     * This is the only method here that declares OpenActivitiesException.
     * getAutoCompletedActivityCandidates takes the same cutoff date plus the last uuid already read.
     */
    public void autoCompleteActivities(Date toDate) throws OpenActivitiesException;
    public NodeSummary[] getAutoCompletedActivityCandidates(Date toDate, String lastUuid);
}
