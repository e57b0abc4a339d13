/*
 * Builds NodeCollection results for activity and node listings by reading summaries from the
 * node-summary DAO and then filling them in. Each listing method reads a BitSet from the retrieval
 * options, or uses EVERYTHING when options is null. It builds only the parts that BitSet
 * intersects: the node array, the total count and the tag array. Retrieved nodes then get field
 * loading (in two of the listing methods), tag population through a TagCatalogBo and collection
 * permission population. The counting, name lookup and name search methods forward straight to the
 * same DAO, which comes from the base class's DAO factory.
 */
package com.ibm.openactivities.internal.service.core;

import com.ibm.openactivities.ExecutionContext;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.Tag;
import com.ibm.openactivities.exception.OpenActivitiesException;

import java.util.BitSet;
import java.util.Set;
import java.util.TreeSet;

public class ActivityCatalogBo extends BaseBo
{
    public ActivityCatalogBo(ExecutionContext ec)
        throws OpenActivitiesException
    {
        super(ec);
    }
    
    /**
     * Opens with a null option set, so the base class decides what having no options means.
     */
    public void open()
        throws OpenActivitiesException {
            open((BitSet)null);
        }
        
    @Override
    public void open(BitSet optionSet)
        throws OpenActivitiesException {
            super.open(optionSet);
        }
     
    public NodeCollection getActivities(NodeRetrievalOptions options)
            throws OpenActivitiesException
        {
        NodeCollection nodeColl = new NodeCollection();
        
        // A null options object means all three parts are built; otherwise only the parts whose
        // bits the caller set are built.
        BitSet collSet = options == null ? NodeRetrievalOptions.ResultOptionSets.EVERYTHING : options.getCollectionResult();

        boolean nodesRetrieved = false;
        
        verifyMemberIds(options);
        
        // Fields are loaded before tags and permissions are applied, so those later steps work on
        // the node array as already filled here.
        if (collSet.intersects(NodeRetrievalOptions.ResultOptionSets.NODES))
        {
            // Get the nodes
            nodeColl.setNodes(this.getDaoFactory().getNodeSummaryDao().getActivities(options));
            nodesRetrieved = true;
            
           populateFieldsInNodes(nodeColl);
           
           TagCatalogBo tcb = new TagCatalogBo(getExecutionContext());
           tcb.populateTagsInNodes(nodeColl);
           
           populateCollectionPermissions(nodeColl);
        }

        if (collSet.intersects(NodeRetrievalOptions.ResultOptionSets.TOTALS))
        {
            // -1 marks the total as not yet known. When nodes were fetched, getSelectedRowCount
            // may derive the total from them; a negative result falls back to a separate DAO count
            // query. For example, a request for TOTALS without NODES leaves total at -1 and so
            // issues getActivitiesTotal.
            int total = -1;
            if (nodesRetrieved)
                total = getSelectedRowCount(nodeColl, options);
            if (total >= 0)
                nodeColl.setTotal(total);
            else
                nodeColl.setTotal(getDaoFactory().getNodeSummaryDao().getActivitiesTotal(options));
        }

        // Tags here come from their own DAO query over the same options, not from the retrieved
        // nodes as in setupNodeCollectionTags.
        if (collSet.intersects(NodeRetrievalOptions.ResultOptionSets.TAGS))
        {
            nodeColl.setTags(getDaoFactory().getNodeSummaryDao().getActivitiesTags(options));
        }
        return nodeColl;
    }
  
    public NodeCollection getActivitiesByMember(String uuid, NodeRetrievalOptions options)
            throws OpenActivitiesException
        {
        NodeCollection nodeColl = new NodeCollection();
        
        BitSet collSet = options == null ? NodeRetrievalOptions.ResultOptionSets.EVERYTHING : options.getCollectionResult();

        // Same three-part assembly as getActivities, but without the verifyMemberIds call and
        // field loading; the DAO reads are driven by options alone.
        boolean nodesRetrieved = false;
        
        if (collSet.intersects(NodeRetrievalOptions.ResultOptionSets.NODES))
        {
            // Get the nodes
            nodeColl.setNodes(this.getDaoFactory().getNodeSummaryDao().getActivities(options));
            nodesRetrieved = true;
            
           TagCatalogBo tcb = new TagCatalogBo(getExecutionContext());
           tcb.populateTagsInNodes(nodeColl);
           
           populateCollectionPermissions(nodeColl);
        }

        if (collSet.intersects(NodeRetrievalOptions.ResultOptionSets.TOTALS))
        {
            int total = -1;
            if (nodesRetrieved)
                total = getSelectedRowCount(nodeColl, options);
            if (total >= 0)
                nodeColl.setTotal(total);
            else
                nodeColl.setTotal(getDaoFactory().getNodeSummaryDao().getActivitiesTotal(options));
        }

        if (collSet.intersects(NodeRetrievalOptions.ResultOptionSets.TAGS))
        {
            nodeColl.setTags(getDaoFactory().getNodeSummaryDao().getActivitiesTags(options));
        }
        return nodeColl;
    }
    
    public NodeCollection getAllNodes(NodeRetrievalOptions options)
            throws OpenActivitiesException
        {
        NodeCollection nodeColl = new NodeCollection();
        
        BitSet collSet = options == null ? NodeRetrievalOptions.ResultOptionSets.EVERYTHING : options.getCollectionResult();

        boolean nodesRetrieved = false;

        verifyMemberIds(options);
        
        if (collSet.intersects(NodeRetrievalOptions.ResultOptionSets.NODES))
        {
            // Get the nodes
            nodeColl.setNodes(this.getDaoFactory().getNodeSummaryDao().getAllNodes(options));
            nodesRetrieved = true;
            
           populateFieldsInNodes(nodeColl);
           
           TagCatalogBo tcb = new TagCatalogBo(getExecutionContext());
           tcb.populateTagsInNodes(nodeColl);
           
           populateCollectionPermissions(nodeColl);
        }

        // Same total rule as getActivities, except that the fallback count query is
        // getAllNodesTotal.
        if (collSet.intersects(NodeRetrievalOptions.ResultOptionSets.TOTALS))
        {
            int total = -1;
            if (nodesRetrieved)
                total = getSelectedRowCount(nodeColl, options);
            if (total >= 0)
                nodeColl.setTotal(total);
            else
                nodeColl.setTotal(getDaoFactory().getNodeSummaryDao().getAllNodesTotal(options));
        }

        if (collSet.intersects(NodeRetrievalOptions.ResultOptionSets.TAGS))
        {
            nodeColl.setTags(getDaoFactory().getNodeSummaryDao().getAllNodesTags(options));
        }
        return nodeColl;
    }
    
    /**
     * Builds the collection's tag array from the nodes already in it rather than from the DAO. The
     * TreeSet drops duplicates and sorts by Tag's natural ordering, e.g. nodes tagged {b, a} and
     * {c, b} yield [a, b, c]; with no nodes the tag array is empty.
     */
    public static void setupNodeCollectionTags(NodeCollection inCollection)
    {
        // Set up the tags in the node collection, which are the union of all the tags on the nodes in the collection
        Set<Tag> tagSet = new TreeSet<Tag>();
        for (int i = 0; i < inCollection.getNodes().length; i++)
        {
            tagSet.addAll(inCollection.getNodes()[i].getTags());
        }
        inCollection.setTags(tagSet.toArray(new Tag[tagSet.size()]));
    }
    
    public int getTotalActivities(NodeRetrievalOptions options)
            throws OpenActivitiesException {
         return getDaoFactory().getNodeSummaryDao().getActivitiesTotal(options);
    }

    public int getCreatorWithGE3Activities(NodeRetrievalOptions options)
            throws OpenActivitiesException {
        return getDaoFactory().getNodeSummaryDao().getCreatorWithGE3(options);
    }

    public int getTotalNodes(NodeRetrievalOptions options)
            throws OpenActivitiesException {
         return getDaoFactory().getNodeSummaryDao().getAllNodesTotal(options);
    }
    
    public String[] findNamesThatContain(String letters, NodeRetrievalOptions o) throws OpenActivitiesException
    {
      return getDaoFactory().getNodeSummaryDao().findActivityNamesThatContain(letters, o);
    }
    
    /**
     * Only the node array is set, from getActivitiesByName with uuid and options; no totals, tags,
     * fields or permissions are added.
     */
    public NodeCollection getByName(String uuid, NodeRetrievalOptions options)
        throws OpenActivitiesException {
            NodeCollection nodeColl = new NodeCollection();
            nodeColl.setNodes(getDaoFactory().getNodeSummaryDao().getActivitiesByName(uuid, options));
            return nodeColl;
        }
      
    /**
     * Issues one getFieldsInEntry DAO query per node, keyed by that node's uuid, and hands each
     * returned field summary to loadField on the same node. An empty node array issues no queries,
     * and a null or empty field result leaves that node unchanged.
     */
    private void populateFieldsInNodes(NodeCollection nodeColl) 
            throws OpenActivitiesException
    {
        NodeSummary [] nodes = nodeColl.getNodes();
        if (nodes.length > 0) {
            NodeCollection tempColl;
            for (int i = 0; i < nodes.length; i++) {
                tempColl = new NodeCollection();
                tempColl.setNodes(getDaoFactory().getNodeSummaryDao().getFieldsInEntry(nodes[i].getUuid()));
                NodeSummary [] fieldNodes = tempColl.getNodes();
                if (fieldNodes != null && fieldNodes.length > 0) { 
                    for (int j = 0; j < fieldNodes.length; j++) {
                        nodes[i].loadField(fieldNodes[j]);
                    }
                }
            }
        }
    }
}
