/*
 * Implements the tag store over iBATIS SQL map statements of the Tag namespace, turning every
 * SQLException into an unchecked DaoException. All tag-list queries share the one statement
 * Tag.getTags: tagParams builds its parameter map from an optional node uuid, an optional search
 * term and the filter of the options, and queryTags runs it, paged or whole. Entry lookups by node
 * go through Tag.getTagEntriesForNodes, even for a single node.
 */
package com.ibm.openactivities.internal.service.store.sqlmapdao;

import com.ibatis.dao.client.DaoException;
import com.ibatis.dao.client.DaoManager;
import com.ibm.openactivities.data.Tag;
import com.ibm.openactivities.data.TagRetrievalOptions;
import com.ibm.openactivities.internal.data.TagEntry;
import com.ibm.openactivities.internal.service.store.interfaces.TagDao;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Tags over the "Tag" statements. Tag lists come back by name, with the number of nodes that
 * carry each name as frequency; the filter of the options picks the caller's own tags, the
 * others' tags or all of them.
 */
public class TagSqlMapDao extends BaseDao implements TagDao
{
    public TagSqlMapDao(DaoManager daoManager)
    {
        super(daoManager);
    }

    public void insert(TagEntry tag)
    {
        try
        {
            getSqlMapExecutor().insert("Tag.insertTag", tag);
        }
        catch (SQLException sqle)
        {
            throw new DaoException("Error inserting tag " + tag.getName(), sqle);
        }
    }

    public void purge(String tagUuid)
    {
        try
        {
            getSqlMapExecutor().delete("Tag.purgeTag", tagUuid);
        }
        catch (SQLException sqle)
        {
            throw new DaoException("Error purging tag " + tagUuid, sqle);
        }
    }

    public TagEntry getTag(String tagUuid)
    {
        try
        {
            return (TagEntry) getSqlMapExecutor().queryForObject("Tag.getTagByUuid", tagUuid);
        }
        catch (SQLException sqle)
        {
            throw new DaoException("Error getting tag " + tagUuid, sqle);
        }
    }

    public Tag[] getTags(TagRetrievalOptions options)
    {
        return queryTags("Tag.getTags", tagParams(null, null, options), options);
    }

    public Tag[] findTagsThatStartWith(String term, TagRetrievalOptions options)
    {
        return queryTags("Tag.getTags", tagParams(null, term, options), options);
    }

    public Tag[] findAllTagsThatStartWith(String term, TagRetrievalOptions options)
    {
        // Null options are replaced by a fresh instance, so tagParams and queryTags see that
        // instance's defaults instead of the null case.
        TagRetrievalOptions all = options == null ? new TagRetrievalOptions() : options;
        Map params = tagParams(null, term, all);
        // Dropping the filter key sends the statement no filter whatever the options carry; a
        // memberId that tagParams may have added stays in the map.
        params.remove("filter");
        return queryTags("Tag.getTags", params, all);
    }

    public TagEntry[] getTagEntriesForNodes(String[] nodeUuids)
    {
        try
        {
            List results = getSqlMapExecutor().queryForList("Tag.getTagEntriesForNodes", nodeUuids);
            return (TagEntry[]) results.toArray(new TagEntry[results.size()]);
        }
        catch (SQLException sqle)
        {
            throw new DaoException("Error getting tags for nodes", sqle);
        }
    }

    public Tag[] getTagsForNode(String nodeUuid, TagRetrievalOptions options)
    {
        return queryTags("Tag.getTags", tagParams(nodeUuid, null, options), options);
    }

    /**
     * The options are not passed on: the node's entries come back unfiltered and unpaged, through
     * the batch lookup with a one-element array.
     */
    public TagEntry[] getTagObjectsForNode(String nodeUuid, TagRetrievalOptions options)
    {
        return getTagEntriesForNodes(new String[] { nodeUuid });
    }

    private Map tagParams(String nodeUuid, String term, TagRetrievalOptions options)
    {
        Map params = new TreeMap();
        if (nodeUuid != null)
            params.put("nodeUuid", nodeUuid);
        // The term arrives with !, % and _ escaped by "!"; the statement adds the trailing %.
        if (term != null)
            params.put("term", term.toLowerCase() + "%");
        // Null options or the ALL_SHARED_TAGS filter add neither filter nor memberId; any other
        // filter is sent together with the current member's id.
        if (options != null && !TagRetrievalOptions.FilterType.ALL_SHARED_TAGS.equals(options.getFilter()))
        {
            params.put("filter", options.getFilter());
            params.put("memberId", getExecutionContext().getMemberId());
        }
        return params;
    }

    private Tag[] queryTags(String statement, Map params, TagRetrievalOptions options)
    {
        try
        {
            // A positive maxResults asks for a page: with skipResults 20 and maxResults 10 the
            // statement returns at most 10 rows after the first 20. Zero, a negative value or null
            // options return every row.
            List results = options != null && options.getMaxResults() > 0
                ? getSqlMapExecutor().queryForList(statement, params, options.getSkipResults(), options.getMaxResults())
                : getSqlMapExecutor().queryForList(statement, params);
            return (Tag[]) results.toArray(new Tag[results.size()]);
        }
        catch (SQLException sqle)
        {
            throw new DaoException("Error getting tags", sqle);
        }
    }
}
