package com.ibm.openactivities.internal.service.store.interfaces;

import com.ibatis.dao.client.Dao;
import com.ibm.openactivities.data.NodeSummary;

import java.sql.Timestamp;

public interface TrashDao extends Dao {
    public NodeSummary[] fetch();
    /**
     * Narrows fetch by a timestamp, a row limit and the last node uuid, with two activity filter switches.
     */
    public NodeSummary[] fetchByTimestamp(Timestamp timestamp, int size, String lastUuid, boolean onlyActivities, boolean excludeActivities);
}
