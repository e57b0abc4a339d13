package com.ibm.openactivities.internal.service.store.interfaces;

import com.ibatis.dao.client.Dao;
import com.ibm.openactivities.internal.data.TreeEntry;

/**
 * Tree entries are keyed by the node and ancestor uuid pair. Ancestors can be read as uuids or as
 * entries, descendants only as uuids.
 */
public interface TreeDao extends Dao {
    public void insert(TreeEntry treeEntry);
    /**
     * Array overload inserts several entries in one call.
     */
    public void insert(TreeEntry treeEntries[]);
    public void update(TreeEntry treeEntry);
    public void purge(String nodeUuid, String ancestorUuid);
    public TreeEntry getTreeEntry(String nodeUuid, String ancestorUuid);
    public String[] getAncestorUuids(String nodeUUid);
    public TreeEntry[] getAncestors(String nodeUuid);
    public String[] getDescendentUuids(String nodeUuid);
}
