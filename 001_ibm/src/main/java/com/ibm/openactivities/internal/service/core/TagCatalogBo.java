/*
 * Reads tags through the TagDao from the inherited DAO factory, fetching the DAO again on every
 * call instead of holding one. Most methods pass their arguments straight to the DAO. The two
 * prefix searches rewrite the term first. populateTagsInNodes loads tag entries for a node
 * collection in batches and gives each node its sorted tags.
 */
package com.ibm.openactivities.internal.service.core;

import com.ibm.openactivities.ExecutionContext;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.Tag;
import com.ibm.openactivities.data.TagRetrievalOptions;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.data.TagEntry;
import com.ibm.openactivities.internal.service.store.interfaces.TagDao;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TreeSet;

public class TagCatalogBo extends BaseBo
{
    /**
     * Runs the public constructor and then opens with the given field set, so an instance made
     * this way needs no separate open call.
     */
    protected TagCatalogBo(ExecutionContext executionContext, BitSet fieldSet) throws OpenActivitiesException
    {
        this(executionContext);
        open(fieldSet);
    }

    public TagCatalogBo(ExecutionContext executionContext) throws OpenActivitiesException
    {
        super(executionContext);
    }

    /**
     * Opens with a null field set and leaves its handling to the base class.
     */
    public void open() throws OpenActivitiesException
    {
        this.open(null);
    }

    public void open(BitSet fieldSet) throws OpenActivitiesException
    {
        super.open(fieldSet);
    }

    public Tag[] getTags(TagRetrievalOptions options) throws OpenActivitiesException
    {
        TagDao tagDao = getDaoFactory().getTagDao();
        return (tagDao.getTags(options));
    }

    public Tag[] findTagsThatStartWith(String term, TagRetrievalOptions options) throws OpenActivitiesException
    {
        // Each match of the inherited sqlWildcardPatt gets a '!' put in front of it ($0 is the
        // whole match), so those characters reach the DAO escaped by '!'.
        term = sqlWildcardPatt.matcher(term).replaceAll("!$0");
        TagDao tagDao = getDaoFactory().getTagDao();
        return (tagDao.findTagsThatStartWith(term, options));
    }

    public Tag[] findAllTagsThatStartWith(String term, TagRetrievalOptions options) throws OpenActivitiesException
    {
        // Escapes the term the same way as findTagsThatStartWith; only the DAO method differs.
        term = sqlWildcardPatt.matcher(term).replaceAll("!$0");
        TagDao tagDao = getDaoFactory().getTagDao();
        return (tagDao.findAllTagsThatStartWith(term, options));
    }

    public TagEntry[] getTagEntriesForNodes(String[] nodeUuids) throws OpenActivitiesException
    {
        TagDao tagDao = getDaoFactory().getTagDao();
        return tagDao.getTagEntriesForNodes(nodeUuids);
    }

    public Tag[] getTagsForNode(String nodeUuid, TagRetrievalOptions options) throws OpenActivitiesException
    {
        TagDao tagDao = getDaoFactory().getTagDao();
        return tagDao.getTagsForNode(nodeUuid, options);
    }

    public void populateTagsInNodes(NodeCollection nodeCollection) throws OpenActivitiesException
    {
        NodeSummary[] nodes = nodeCollection.getNodes();
        if (nodes.length > 0)
        {
            // Sends node uuids to the DAO 50 at a time. With 120 nodes the batches cover indexes
            // 0-49, 50-99 and 100-119, and Math.min bounds the last one.
            int gulpSize = 50;
            for (int g = 0; g < nodes.length; g += gulpSize)
            {
                LinkedList<String> nodeUuids = new LinkedList<String>();
                for (int j=g; j < Math.min(g+gulpSize, nodes.length); j++)
                {
                    nodeUuids.add(nodes[j].getUuid());
                }
                TagEntry[] tagEntries = getTagEntriesForNodes(nodeUuids.toArray(new String[nodeUuids.size()]));
                // Groups this batch's entries by node uuid. Each TreeSet keeps a node's tags in
                // natural order and drops tags that compare equal.
                HashMap<String,TreeSet<Tag>> tags = new HashMap<String,TreeSet<Tag>>();
                for (int j=0; j < tagEntries.length; j++)
                {
                    TreeSet<Tag> set = tags.get(tagEntries[j].getNodeUuid());
                    if (set == null)
                    {
                        set = new TreeSet<Tag>();
                        tags.put(tagEntries[j].getNodeUuid(), set);
                    }
                    set.add(tagEntries[j].toTag());
                }
                for (int j=g; j < Math.min(g+gulpSize, nodes.length); j++)
                {
                    TreeSet<Tag> set = tags.get(nodes[j].getUuid());
                    // A node with no entries in this batch skips setTags, so the tags it already
                    // carried stay in place.
                    if (set != null)
                    {
                        ArrayList<Tag> tagsList = new ArrayList<Tag>(set);
                        nodes[j].setTags(tagsList);
                    }
                }
            }
        }
    }
}
