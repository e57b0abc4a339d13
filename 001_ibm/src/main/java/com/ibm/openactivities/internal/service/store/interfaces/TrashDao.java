package com.ibm.openactivities.internal.service.store.interfaces;

import com.ibatis.dao.client.Dao;
import com.ibm.openactivities.data.NodeSummary;

import java.sql.Timestamp;

public interface TrashDao extends Dao {
    public NodeSummary[] fetch();
    /**
     * Narrows fetch by a timestamp, a day limit and a filter string, with two boolean switches.
     */
    public NodeSummary[] fetchByTimestamp(Timestamp timestamp, int daysLimit, String filter, boolean checkTrashed, boolean aSC);
}
