/*
 * Declares the tag store operations: inserting and purging single entries by uuid, reading one
 * entry, listing tags with retrieval options, prefix searches and lookups by node. TagBo reads
 * getTag and getTagObjectsForNode before it inserts or purges.
 */
package com.ibm.openactivities.internal.service.store.interfaces;

import com.ibatis.dao.client.Dao;
import com.ibm.openactivities.data.Tag;
import com.ibm.openactivities.data.TagRetrievalOptions;
import com.ibm.openactivities.internal.data.TagEntry;

/**
 * The tags of nodes: one stored entry per tag name and node.
 */
public interface TagDao extends Dao {
    public void insert(TagEntry tag);
    public void purge(String tagUuid);
    /**
     * TagBo treats a null result as a tag that does not exist.
     */
    public TagEntry getTag(String tagUuid);
    public Tag[] getTags(TagRetrievalOptions options);
    public Tag[] findTagsThatStartWith(String term, TagRetrievalOptions options);
    public Tag[] findAllTagsThatStartWith(String term, TagRetrievalOptions options);
    public TagEntry[] getTagEntriesForNodes(String[] nodeUuids);
    public Tag[] getTagsForNode(String nodeUuid, TagRetrievalOptions options);
    public TagEntry[] getTagObjectsForNode(String nodeUuid, TagRetrievalOptions options);
}
