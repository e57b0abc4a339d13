/*
 * Translates node and activity queries into named iBATIS SQL map statements and turns their rows
 * into NodeSummary, Tag, EventLogEntry, String or count results. Each public query builds a fresh
 * TreeMap of parameters, adds its own keys such as "uuid" or "uri", and then calls setupOptions.
 * setupOptions runs a fixed series of setup helpers that turn a NodeRetrievalOptions into flag
 * strings, sort keys, tag and search lists and pagination bounds for the SQL map. Row lists
 * usually pass through FieldHelper.processNodeSummaryFields, and many activity-returning queries
 * then pass through fixUpCommunityActivities. An SQLException becomes a DaoException whose message
 * comes from the resource bundle.
 */
package com.ibm.openactivities.internal.service.store.sqlmapdao;

import com.ibatis.dao.client.DaoException;
import com.ibatis.dao.client.DaoManager;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.data.Node;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.RetrievalOptions;
import com.ibm.openactivities.data.Tag;
import com.ibm.openactivities.data.helper.FieldHelper;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.service.store.interfaces.NodeSummaryDao;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.util.LogUtil;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * Extends BaseDao, which supplies getSqlMapExecutor, getDbType, CLOUDSCAPE, setupMemberCredentials
 * and setupAdminOptions. Every parameter map it builds is a TreeMap, so dumpMap prints keys in
 * sorted order.
 */
public class NodeSummarySqlMapDao extends BaseDao implements NodeSummaryDao
{
    /**
     * Resource helper for the localized error texts passed to DaoException and
     * OpenActivitiesException, keyed by strings such as "err.get.nodesummary".
     */
    private static ResourceBundleHelper _csresource = CSResourceBundle.getResourceHelper();
    /**
     * Used when the caller gives no sort keys; setupSortOptions pairs it with descending order, so
     * the most recently modified nodes come first.
     */
    private static final String DEFAULT_SORT_COLUMN = "OA_NODE.LASTMOD";
    /**
     * Maps the lower-case public sort field names to table-qualified columns for the SQL map's
     * ORDER BY. setupSortOptions rejects any name that is missing here, so a new sortable field
     * must be added to this map. The keys are lower case because lookups lower-case the caller's
     * name first.
     */
    private static final HashMap SORTKEY_MAP = new HashMap();
    static
    {
        SORTKEY_MAP.put("name","OA_NODE.NAME");
        SORTKEY_MAP.put("description","OA_NODE.DESCRIPTION");
        SORTKEY_MAP.put("created","OA_NODE.CREATED");
        SORTKEY_MAP.put("createdby","OA_NODE.CREATEDBY");
        SORTKEY_MAP.put("lastmod","OA_NODE.LASTMOD");
        SORTKEY_MAP.put("lastmodby","OA_NODE.LASTMODBY");
        SORTKEY_MAP.put("csize", "OA_NODE.CSIZE");
        SORTKEY_MAP.put("curi", "OA_NODE.CURI");
        SORTKEY_MAP.put("duedate","OA_NODE.DUEDATE");
        SORTKEY_MAP.put("completestat","OA_NODE.COMPLETESTAT");
        SORTKEY_MAP.put("type","OA_NODE.CMIMETYPE");
        SORTKEY_MAP.put("position", "OA_NODE.NPOSITION");
        SORTKEY_MAP.put("memberid", "OA_NODEMEMBER.MEMBERID");
        SORTKEY_MAP.put("readmark", "OA_NODEMEMBER.READMARK");
        SORTKEY_MAP.put("ispattern", "OA_NODE.ISPATTERN");
        SORTKEY_MAP.put("nlevel", "OA_TREE.NLEVEL");
        SORTKEY_MAP.put("slevel", "treeselfjoin.NLEVEL");
    }

    public NodeSummarySqlMapDao(DaoManager daoManager)
    {
        super(daoManager);
    }

    /**
     * Looks up one node by uuid with default options and returns the first processed row, or null
     * when nothing matches. Community activities are retyped before the result is returned.
     */
    public NodeSummary getNodeSummary(String uuid) throws OpenActivitiesException
    {
        try
        {
            Map queryParams = new TreeMap();
            queryParams.put("uuid", uuid);
            // This is set before setupOptions because setupTypeOptions overwrites "type" only when
            // the options report a non-null type.
            queryParams.put("type", "*");
            setupOptions(null, queryParams);

            List rawResults = getSqlMapExecutor().queryForList("NodeSummary.getNodeSummary", queryParams);
            NodeSummary[] nodeSummaries = FieldHelper.processNodeSummaryFields(rawResults);
            fixUpCommunityActivities(nodeSummaries);
            // The query can produce several rows, but only index 0 is returned; an empty or null
            // array yields null rather than an exception.
            return ((nodeSummaries != null) && (nodeSummaries.length > 0)) ? nodeSummaries[0] : null;
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.nodesummary", new Object[]{e}),e);
        }
    }

    /**
     * Works like the single-argument lookup, but applies the caller's options and does not preset
     * "type" to "*". Any type filter therefore comes only from options.getType().
     */
    public NodeSummary getNodeSummary(String uuid, NodeRetrievalOptions options) throws OpenActivitiesException
    {
        try
        {
            Map queryParams = new TreeMap();
            queryParams.put("uuid", uuid);
            setupOptions(options, queryParams);

            List rawResults = getSqlMapExecutor().queryForList("NodeSummary.getNodeSummary", queryParams);
            NodeSummary[] nodeSummaries = FieldHelper.processNodeSummaryFields(rawResults);
            fixUpCommunityActivities(nodeSummaries);
            return ((nodeSummaries != null) && (nodeSummaries.length > 0)) ? nodeSummaries[0] : null;
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.nodesummary", new Object[]{e}),e);
        }
    }

    /**
     * Returns the processed nodes of one activity, with the activity uuid under "uuid". Unlike
     * getActivities, it does not call fixUpCommunityActivities, so community activity types are
     * returned as stored.
     */
    public NodeSummary[] getNodesInActivity(String activityuuid, NodeRetrievalOptions options) throws OpenActivitiesException
    {
        try
        {
            Map queryParams = new TreeMap();
            queryParams.put("uuid", activityuuid);
            setupOptions(options, queryParams);

            List rawResults = getSqlMapExecutor().queryForList("NodeSummary.getNodesInActivityLocal", queryParams);
            return FieldHelper.processNodeSummaryFields(rawResults);
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.nodes.inactivity", new Object[]{e}),e);
        }
    }

    /**
     * Fetches the field nodes of one entry. It forces hidden nodes to be included by building its
     * own options instead of taking them from the caller.
     */
    public NodeSummary[] getFieldsInEntry(String entryUuid) throws OpenActivitiesException
    {
        try
        {
            Map queryParams = new TreeMap();
            queryParams.put("uuid", entryUuid);
            NodeRetrievalOptions options = new NodeRetrievalOptions();
            options.setIncludeHidden(NodeRetrievalOptions.IncludeFlag.YES);
            setupOptions(options, queryParams);

            List nodeSummaries = getSqlMapExecutor().queryForList("NodeSummary.getFieldsInEntryLocal", queryParams);
            // The rows are cast straight to NodeSummary without FieldHelper processing. The
            // statement must therefore already map its rows to NodeSummary objects, or this array
            // store fails.
            return (NodeSummary[]) nodeSummaries.toArray(new NodeSummary[nodeSummaries.size()]);
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.nodes.inactivity", new Object[]{e}),e);
        }
    }


    /**
     * Counts the nodes that getNodesInActivity would return for the same options. The statement's
     * result is unboxed from an Integer.
     */
    public int getNodesInActivityTotal(String activityuuid, NodeRetrievalOptions options) throws OpenActivitiesException
    {
        try
        {
            Map queryParams = new TreeMap();
            queryParams.put("uuid", activityuuid);
            setupOptions(options, queryParams);

            Integer total = (Integer) getSqlMapExecutor().queryForObject("NodeSummary.getNodesInActivityTotal", queryParams);
            return total.intValue();
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.nodes.inactivity", new Object[]{e}),e);
        }
    }

    /**
     * Returns the tags of an activity's nodes. It uses the same parameter map shape as
     * getNodesInActivity, so tag, member and flag filters narrow the tag set the same way.
     */
    public Tag[] getNodesInActivityTags(String activityuuid, NodeRetrievalOptions options) throws OpenActivitiesException
    {
        try
        {
            Map queryParams = new TreeMap();
            queryParams.put("uuid", activityuuid);
            setupOptions(options, queryParams);

            List tags = getSqlMapExecutor().queryForList("NodeSummary.getNodesInActivityTags", queryParams);
            return (Tag[]) tags.toArray(new Tag[tags.size()]);
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.nodes.inactivity", new Object[]{e}),e);
        }
    }

    public NodeSummary[] getNodes(NodeRetrievalOptions options) throws OpenActivitiesException
    {
      LogUtil.getLogger().logp(Level.WARNING, "NodeSummarySqlMapDao", "getNodes", "Unsupported query");
      return new NodeSummary[0];
    }

    /**
     * Counts nodes across all activities under the given options, with no uuid key in the map.
     */
    public int getNodesTotal(NodeRetrievalOptions options) throws OpenActivitiesException
    {
        try
        {
            Map queryParams = new TreeMap();
            setupOptions(options, queryParams);

            Integer total = (Integer) getSqlMapExecutor().queryForObject("NodeSummary.getNodesTotal", queryParams);
            return total.intValue();
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.nodes", new Object[]{e}),e);
        }
    }

    /**
     * Returns tags across all nodes matching the options, with no uuid restriction.
     */
    public Tag[] getNodesTags(NodeRetrievalOptions options) throws OpenActivitiesException
    {
        try
        {
            Map queryParams = new TreeMap();
            setupOptions(options, queryParams);

            List tags = getSqlMapExecutor().queryForList("NodeSummary.getNodesTags", queryParams);
            return (Tag[]) tags.toArray(new Tag[tags.size()]);
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.nodes", new Object[]{e}),e);
        }
    }

    /**
     * Runs the activity listing query and retypes community activities before returning. The map
     * is declared outside the try block so the catch block can still print it.
     */
    public NodeSummary[] getActivities(NodeRetrievalOptions options) throws OpenActivitiesException
    {
        TreeMap queryParams = new TreeMap();
        try
        {
            setupOptions(options, queryParams);




            List nodeSummaryObjects = getSqlMapExecutor().queryForList("NodeSummary.getActivitiesLocal", queryParams);
            NodeSummary[] summaries = FieldHelper.processNodeSummaryFields(nodeSummaryObjects);
            fixUpCommunityActivities(summaries);
            return summaries;
        }
        catch (SQLException e)
        {
        	// Prints every parameter to standard output before the exception is rethrown. This
        	// shows exactly which keys setupOptions produced for the failing statement.
        	dumpMap(queryParams);
            throw new DaoException(_csresource.getString("err.get.activities", new Object[]{e}),e);
        }
    }

    public NodeSummary[] getActivitiesByDate(int anyActivityPriority, Date startDate, Date endDate, String statusFilter)
        throws OpenActivitiesException
    {
        throw new OpenActivitiesException("Unsupported ADMIN function - NodeSummarySqlMapDao::getActivitiesByDate()");
    }

    
    /**
     * Counts the activities that getActivities would list, using the same options pipeline.
     */
    public int getActivitiesTotal(NodeRetrievalOptions options) throws OpenActivitiesException
    {
        try
        {
            TreeMap queryParams = new TreeMap();
            setupOptions(options, queryParams);

            
            
            Integer total = (Integer) getSqlMapExecutor().queryForObject("NodeSummary.getActivitiesTotal", queryParams);
            return total.intValue();
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.activities", new Object[]{e}),e);
        }
    }

  /**
   * Returns activity event log entries between two dates. Each bound is optional and is added to
   * the map only when non-null, so a null start date means no lower limit.
   */
  public EventLogEntry[] getActivitiesLogEntries(java.util.Date starDate, java.util.Date endDate,
	  NodeRetrievalOptions options) throws OpenActivitiesException
  {
      try
      {
          Map queryParams = new TreeMap();
          if (starDate != null)
          {
            queryParams.put("startDate", starDate);
          }
          if (endDate != null)
          {
            queryParams.put("endDate", endDate);
          }
          
          NodeRetrievalOptions realoptions = setupOptions(options, queryParams);
          
          // Skip and max come from the options that setupOptions resolved, never from the possibly
          // null argument. They are passed to iBATIS in addition to the startPos and endPos keys
          // already in the map.
          List entries = getSqlMapExecutor().queryForList("NodeSummary.getActivitiesEventLog", queryParams,
              realoptions.getSkipResults(), realoptions.getMaxResults());
          return (EventLogEntry[]) entries.toArray(new EventLogEntry[entries.size()]);
      }
      catch (SQLException e)
      {
          throw new DaoException(_csresource.getString("err.get.logentry.all", new Object[]{e}),e);
      }
  }
  
  /**
   * Counts the log entries that getActivitiesLogEntries would return for the same dates and
   * options; only the count is returned, with no row paging.
   */
  public int getActivitiesLogEntriesTotal(java.util.Date starDate, java.util.Date endDate,
	  NodeRetrievalOptions options) throws OpenActivitiesException
  {
      try
      {
          Map queryParams = new TreeMap();
          if (starDate != null)
          {
            queryParams.put("startDate", starDate);
          }
          if (endDate != null)
          {
            queryParams.put("endDate", endDate);
          }
          setupOptions(options, queryParams);
          
          Integer total = (Integer) getSqlMapExecutor().queryForObject("NodeSummary.getActivitiesEventLogTotal", queryParams);
          return total.intValue();
      }
      catch (SQLException e)
      {
          throw new DaoException(_csresource.getString("err.get.logentry.all", new Object[]{e}),e);
      }
  }
  
  /**
   * Runs the named count statement under the standard options pipeline and returns its Integer
   * result as an int.
   */
  public int getCreatorWithGE3(NodeRetrievalOptions options) throws OpenActivitiesException
  {
      try
      {
          TreeMap queryParams = new TreeMap();
          setupOptions(options, queryParams);
          
          Integer total = (Integer) getSqlMapExecutor().queryForObject("NodeSummary.getCreatorWithGE3", queryParams);
          return total.intValue();
      }
      catch (SQLException e)
      {
          throw new DaoException(_csresource.getString("err.get.activities", new Object[]{e}),e);
      }
  }

    /**
     * Returns the tags used across activities that match the options.
     */
    public Tag[] getActivitiesTags(NodeRetrievalOptions options) throws OpenActivitiesException
    {
        try
        {
            TreeMap queryParams = new TreeMap();
            setupOptions(options, queryParams);




            List tags = getSqlMapExecutor().queryForList("NodeSummary.getActivitiesTags", queryParams);
            return (Tag[]) tags.toArray(new Tag[tags.size()]);
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.activities", new Object[]{e}),e);
        }
    }

    /**
     * Lists all nodes that match the options and retypes community activities in the result.
     */
    public NodeSummary[] getAllNodes(NodeRetrievalOptions options) throws OpenActivitiesException
    {
        try
        {
            TreeMap queryParams = new TreeMap();
            setupOptions(options, queryParams);


            List nodeSummaryObjects = getSqlMapExecutor().queryForList("NodeSummary.getAllNodesLocal", queryParams);
            NodeSummary[] summaries = FieldHelper.processNodeSummaryFields(nodeSummaryObjects);
            fixUpCommunityActivities(summaries);
            return summaries;
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.allnodes", new Object[]{e}),e);
        }
    }

    /**
     * Counts all nodes that match the options, paired with getAllNodes.
     */
    public int getAllNodesTotal(NodeRetrievalOptions options) throws OpenActivitiesException
    {
        try
        {
            TreeMap queryParams = new TreeMap();
            setupOptions(options, queryParams);
            Integer total = (Integer) getSqlMapExecutor().queryForObject("NodeSummary.getAllNodesTotal", queryParams);
            return total.intValue();
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.allnodes", new Object[]{e}),e);
        }
    }

    /**
     * Returns tags across all nodes that match the options.
     */
    public Tag[] getAllNodesTags(NodeRetrievalOptions options) throws OpenActivitiesException
    {
        try
        {
            TreeMap queryParams = new TreeMap();
            setupOptions(options, queryParams);
            List tags = getSqlMapExecutor().queryForList("NodeSummary.getAllNodesTags", queryParams);
            return (Tag[]) tags.toArray(new Tag[tags.size()]);
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.allnodes", new Object[]{e}),e);
        }
    }


  public NodeSummary[] getAncestors(String nodeUuid, NodeRetrievalOptions options) throws OpenActivitiesException
  {
    LogUtil.getLogger().logp(Level.WARNING, "NodeSummarySqlMapDao", "getAncestors", "Unsupported query");
    return new NodeSummary[0];
  }

    /**
     * Counts the ancestors of the node given by uuid under the supplied options.
     */
    public int getAncestorsTotal(String nodeUuid, NodeRetrievalOptions options) throws OpenActivitiesException
    {
        try
        {
            Map queryParams = new TreeMap();
            queryParams.put("uuid", nodeUuid);
            setupOptions(options, queryParams);

            Integer total = (Integer) getSqlMapExecutor().queryForObject("NodeSummary.getAncestorsTotal", queryParams);

            return total.intValue();
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.ancestors", new Object[]{e}),e);
        }
    }

    /**
     * Returns the tags found on the ancestors of the node given by uuid.
     */
    public Tag[] getAncestorsTags(String nodeUuid, NodeRetrievalOptions options) throws OpenActivitiesException
    {
        try
        {
            Map queryParams = new TreeMap();
            queryParams.put("uuid", nodeUuid);
            setupOptions(options, queryParams);


            List tags = getSqlMapExecutor().queryForList("NodeSummary.getAncestorsTags", queryParams);
            return (Tag[]) tags.toArray(new Tag[tags.size()]);
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.ancestors", new Object[]{e}),e);
        }
    }

  /**
   * Delegates with includeReadyForPurge set to false, so the "includeReadyForPurge" key is never
   * added on this path.
   */
  public NodeSummary[] getDescendents(String nodeUuid, NodeRetrievalOptions options) throws OpenActivitiesException
  {
    return getDescendents(nodeUuid, false, options);
  }

  /**
   * Lists every descendant of a node and retypes community activities in the result.
   */
  public NodeSummary[] getDescendents(String nodeUuid, boolean includeReadyForPurge, NodeRetrievalOptions options) throws OpenActivitiesException
  {
    try
    {
      NodeRetrievalOptions tempOp;
      Map queryParams = new TreeMap();
      queryParams.put("uuid", nodeUuid);
      tempOp = setupOptions(options, queryParams);
      
      // Reads the deleted flag from the resolved options, so a null options argument still works
      // here. The key is added only when purge-ready nodes are requested and deleted nodes are not
      // excluded outright.
      if (includeReadyForPurge && tempOp.getIncludeDeleted() != NodeRetrievalOptions.IncludeFlag.NO) queryParams.put("includeReadyForPurge", includeReadyForPurge);

      List nodeSummaryObjects = getSqlMapExecutor().queryForList("NodeSummary.getDescendentNodesLocal", queryParams);

      NodeSummary[] summaries = FieldHelper.processNodeSummaryFields(nodeSummaryObjects);
      fixUpCommunityActivities(summaries);
      return summaries;
    }
    catch (SQLException e)
    {
      throw new DaoException(_csresource.getString("err.get.nodes.inactivity", new Object[]{e}),e);
    }
  }
  
    /**
     * Counts descendants of the node. includeReadyForPurge is never added on this path, so
     * purge-ready nodes are handled as the SQL map's default handles them.
     */
    public int getDescendentsTotal(String nodeUuid, NodeRetrievalOptions options) throws OpenActivitiesException
    {
        try
        {
            Map queryParams = new TreeMap();
            queryParams.put("uuid", nodeUuid);
            setupOptions(options, queryParams);
    
            
            Integer total = (Integer) getSqlMapExecutor().queryForObject("NodeSummary.getDescendentNodesTotal", queryParams);
            return total.intValue();
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.nodes.inactivity", new Object[]{e}),e);
        }
    }

    /**
     * Returns the tags on descendants of the given parent.
     */
    public Tag[] getDescendentsTags(String parentUuid, NodeRetrievalOptions options) throws OpenActivitiesException
    {
        try
        {
            Map queryParams = new TreeMap();
            queryParams.put("uuid", parentUuid);
            setupOptions(options, queryParams);

            List tags = getSqlMapExecutor().queryForList("NodeSummary.getDescendentNodesTags", queryParams);
            return (Tag[]) tags.toArray(new Tag[tags.size()]);
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.nodes.inactivity", new Object[]{e}),e);
        }
    }


    /**
     * Passes the parent uuid as the sole parameter object, without any options map. When the
     * statement returns null, for example because the parent has no children, Integer.MIN_VALUE is
     * returned as a sentinel.
     */
    public int getMaxChildPosition(String parentUuid) throws OpenActivitiesException
    {
       try
        {
            Object obj = getSqlMapExecutor().queryForObject("NodeSummary.getMaxChildPosition", parentUuid);
	        if(obj == null) return Integer.MIN_VALUE;
	        else return ((Integer)obj).intValue();
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.nodes.inactivity", new Object[]{e}),e);
        }
    }

  /**
   * Finds the child of a node at one position. The options are the defaults, and iBATIS skip 0
   * with max 1 limits the result to at most one element.
   */
  public NodeSummary[] getChildrenAtPosition(String nodeUuid, int position) throws OpenActivitiesException
  {
    try
    {
      Map queryParams = new TreeMap();
      queryParams.put("uuid", nodeUuid);
      queryParams.put("position", new Integer(position));
      setupOptions(null, queryParams);

      List nodeSummaryObjects = getSqlMapExecutor().queryForList("NodeSummary.getChildAtPosition", queryParams, 0, 1);
      return FieldHelper.processNodeSummaryFields(nodeSummaryObjects);
    }
    catch (SQLException e)
    {
      throw new DaoException(_csresource.getString("err.get.children.fornode", new Object[]{e}),e);
    }
  }

    /**
     * Delegates with includeReadyForPurge set to false.
     */
    public NodeSummary[] getChildren(String nodeUuid, NodeRetrievalOptions options) throws OpenActivitiesException
    {
      return getChildren(nodeUuid, false, options);
    }

    /**
     * Lists the direct children of a node without community activity retyping.
     */
    public NodeSummary[] getChildren(String parentUuid, boolean includeReadyForPurge, NodeRetrievalOptions options) throws OpenActivitiesException
    {
        try
        {
            Map queryParams = new TreeMap();
            queryParams.put("uuid", parentUuid);
            // Unlike getDescendents, this reads the flag from the caller's options before
            // setupOptions runs, so options must be non-null here. The key is added only when
            // purge-ready nodes are wanted and deleted nodes are not excluded.
            if (includeReadyForPurge && (options.getIncludeDeleted() != NodeRetrievalOptions.IncludeFlag.NO)) queryParams.put("includeReadyForPurge", includeReadyForPurge);
            setupOptions(options, queryParams);
            

            List nodeSummaryObjects = getSqlMapExecutor().queryForList("NodeSummary.getChildrenNodesLocal", queryParams );
            return FieldHelper.processNodeSummaryFields(nodeSummaryObjects);
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.children.fornode", new Object[]{e}),e);
        }
    }

    /**
     * Counts direct children of the parent under the given options.
     */
    public int getChildrenTotal(String parentUuid, NodeRetrievalOptions options) throws OpenActivitiesException
    {
        try
        {
            Map queryParams = new TreeMap();
            queryParams.put("uuid", parentUuid);
            setupOptions(options, queryParams);
    
            
            Integer total = (Integer) getSqlMapExecutor().queryForObject("NodeSummary.getChildrenNodesTotal", queryParams);
            return total.intValue();
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.children.fornode", new Object[]{e}),e);
        }
    }

    /**
     * Returns the tags on direct children of the parent.
     */
    public Tag[] getChildrenTags(String parentUuid, NodeRetrievalOptions options) throws OpenActivitiesException
    {
        try
        {
            TreeMap queryParams = new TreeMap();
            queryParams.put("uuid", parentUuid);
            setupOptions(options, queryParams);

            List tags = getSqlMapExecutor().queryForList("NodeSummary.getChildrenNodesTags", queryParams);
            return (Tag[]) tags.toArray(new Tag[tags.size()]);
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.children.fornode", new Object[]{e}),e);
        }
    }

    /**
     * Finds activities linked to a URI, which is passed under "uri" rather than "uuid", and
     * retypes community activities in the result.
     */
    public NodeSummary[] getActivitiesRelatedToUri(String entryUri, NodeRetrievalOptions options) throws OpenActivitiesException
    {
      try
      {
          Map queryParams = new TreeMap();
          queryParams.put("uri", entryUri);
          setupOptions(options, queryParams);

          List nodeSummaryObjects = getSqlMapExecutor().queryForList("NodeSummary.getActivitiesRelatedToUriLocal", queryParams);
          NodeSummary[] summaries = FieldHelper.processNodeSummaryFields(nodeSummaryObjects);
          fixUpCommunityActivities(summaries);
          return summaries;
      }
      catch (SQLException e)
      {
          throw new DaoException(_csresource.getString("err.get.relatedactivities", new Object[]{e}),e);
      }
    }

    /**
     * Counts the activities that getActivitiesRelatedToUri would return.
     */
    public int getActivitiesRelatedToUriTotal(String entryUri, NodeRetrievalOptions options) throws OpenActivitiesException
    {
        try
        {
            Map queryParams = new TreeMap();
            queryParams.put("uri", entryUri);
            setupOptions(options, queryParams);


            Integer total = (Integer) getSqlMapExecutor().queryForObject("NodeSummary.getActivitiesRelatedToUriTotal", queryParams);
            return total.intValue();
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.relatedactivities", new Object[]{e}),e);
        }
    }

    /**
     * Returns the tags of activities related to the URI.
     */
    public Tag[] getActivitiesRelatedToUriTags(String entryUri, NodeRetrievalOptions options) throws OpenActivitiesException
    {
        try
        {
            Map queryParams = new TreeMap();
            queryParams.put("uri", entryUri);
            setupOptions(options, queryParams);
            List tags = getSqlMapExecutor().queryForList("NodeSummary.getActivitiesRelatedToUriTags", queryParams);
            return (Tag[]) tags.toArray(new Tag[tags.size()]);
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.relatedactivities", new Object[]{e}),e);
        }
    }

  public NodeSummary[] getActivitiesByCommunityUuid(String communityUuid, NodeRetrievalOptions options)
      throws OpenActivitiesException
  {
      LogUtil.getLogger().logp(Level.WARNING, "NodeSummarySqlMapDao", "getActivitiesByCommunityUuid", "Unsupported query");
      return new NodeSummary[0];
  }

    /**
     * Finds activities whose name matches fullActName. The name is lowercased unless the resolved
     * options are case sensitive. No wildcards are added, unlike findActivityNamesThatContain, so
     * the statement receives the name as given.
     */
    public NodeSummary[] getActivitiesByName(String fullActName, NodeRetrievalOptions options) throws OpenActivitiesException
    {
        try
        {
            if(fullActName == null)
                return new NodeSummary[0];

            Map queryParams = new TreeMap();
            NodeRetrievalOptions real = setupOptions(options, queryParams);
            // setupOptions runs first so that the case-sensitivity check uses the resolved options
            // even when options is null.
            queryParams.put("partialActName", 
            				((real.getCaseSensitive() || fullActName == null) ? fullActName : fullActName.toLowerCase()));

            List nodeSummaryObjects = getSqlMapExecutor().queryForList("NodeSummary.getActivitiesByNameLocal", queryParams);
            NodeSummary[] summaries = FieldHelper.processNodeSummaryFields(nodeSummaryObjects);
            fixUpCommunityActivities(summaries);
            return summaries;
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.activities.named", new Object[]{fullActName}),e);
        }
    }

    /**
     * Returns matching activity names for a LIKE pattern. With startsWith the name "pro" becomes
     * "pro%", and otherwise it becomes "%pro%". The pattern is lowercased only when the resolved
     * options are case-insensitive.
     */
    public String[] findActivityNamesThatContain(String partialActName, NodeRetrievalOptions options) throws OpenActivitiesException
    {
        try
        {
            if(partialActName == null)
                return new String[0];

            if(options != null && options.getStartsWith())
            {
                partialActName = partialActName + "%";
            }
            else
            {
                partialActName = "%" + partialActName + "%";
            }

            TreeMap queryParams = new TreeMap();
            NodeRetrievalOptions real = setupOptions(options, queryParams);
            queryParams.put("partialName", (real.getCaseSensitive() ? partialActName : partialActName.toLowerCase()));
            List tags = getSqlMapExecutor().queryForList("NodeSummary.findActivitiesThatContain", queryParams);
            return (String[]) tags.toArray(new String[tags.size()]);
        }
        catch (SQLException e)
        {
            // The message is built from partialActName after the wildcards were added, so it shows
            // the pattern that was actually sent.
            throw new DaoException(_csresource.getString("err.find.activities.startswith", new Object[]{partialActName, e}),e);
        }
    }

  /**
   * Returns entry names within one activity that match a LIKE pattern built the same way as in
   * findActivityNamesThatContain. A null partialName returns an empty array before any query runs.
   */
  public String[] findEntryNamesInActivityThatContain(String partialName, String activityUuid, NodeRetrievalOptions options)
      throws OpenActivitiesException
  {
    if(partialName == null)
      return new String[0];
    
    try
    {
      if(options != null && options.getStartsWith())
      {
        partialName = partialName + "%";
      }
      else
      {
        partialName = "%" + partialName + "%";
      }

      Map queryParams = new TreeMap();
      // Case handling reads the caller's options directly rather than the result of setupOptions,
      // and partialName already carries its wildcards at this point.
      queryParams.put("partialName", (options.getCaseSensitive() ? partialName : partialName.toLowerCase()));
      queryParams.put("uuid", activityUuid);
      setupOptions(options, queryParams);
      final List entryNames = getSqlMapExecutor().queryForList("NodeSummary.findEntriesInActivityThatContain", queryParams);
      return (String[]) entryNames.toArray(new String[entryNames.size()]);
    }
    catch (SQLException e)
    {
      throw new DaoException(_csresource.getString("err.find.activities.startswith", new Object[]{partialName, e}),e);
    }
  }

    /**
     * Translates the deleted-node flags into strings for the SQL map. includeDeleted falls back to
     * "yes", while includeRepliesToDeleted falls back to "no" for any value other than YES or
     * ONLY.
     */
    private void setupDeletedOptions(NodeRetrievalOptions options, Map queryParams)
    {
        switch (options.getIncludeDeleted())
        {
            case NodeRetrievalOptions.IncludeFlag.ONLY:
                queryParams.put("includeDeleted", "only");
                break;
            case NodeRetrievalOptions.IncludeFlag.NO:
                queryParams.put("includeDeleted", "no");
                break;
                default:
                queryParams.put("includeDeleted", "yes");
        }

        switch (options.getIncludeRepliesToDeleted())
        {
            case NodeRetrievalOptions.IncludeFlag.YES: queryParams.put("includeRepliesToDeleted", "yes");
            break;
            case NodeRetrievalOptions.IncludeFlag.ONLY: queryParams.put("includeRepliesToDeleted", "only");
            break;
                default: queryParams.put("includeRepliesToDeleted", "no");
        }
    }

    /**
     * Sets the MIME type filter. The shorthand "entrytemplate", matched in any case, is replaced
     * by the template MIME type; any other type string is passed through unchanged. A null type
     * leaves any preset "type" key in place.
     */
    private void setupTypeOptions(NodeRetrievalOptions options, Map queryParams)
    {
        String type = options.getType();
        if (type != null)
        {
            if (type.equalsIgnoreCase("entrytemplate")) type = "application/activitynode+template";
            queryParams.put("type", type);
        }

        if (options.getEntryTemplateUuid() != null)
            queryParams.put("entryTemplateUuid", options.getEntryTemplateUuid());
    }

    /**
     * Maps the completed-activity and completed-entry flags separately. For each, NO and ONLY map
     * to "no" and "only", and anything else maps to "yes".
     */
    private void setupCompletedOptions(NodeRetrievalOptions options, Map queryParams)
    {
        switch (options.getIncludeCompletedActivities())
        {
            case NodeRetrievalOptions.IncludeFlag.NO: queryParams.put("includeCompletedActivities", "no"); break;
            case NodeRetrievalOptions.IncludeFlag.ONLY: queryParams.put("includeCompletedActivities", "only"); break;
                default: queryParams.put("includeCompletedActivities", "yes");
        }
        switch (options.getIncludeCompletedEntries())
        {
            case NodeRetrievalOptions.IncludeFlag.NO: queryParams.put("includeCompletedEntries", "no"); break;
            case NodeRetrievalOptions.IncludeFlag.ONLY: queryParams.put("includeCompletedEntries", "only"); break;
                default: queryParams.put("includeCompletedEntries", "yes");
        }

    }

    /**
     * Maps the hidden flag to "no" or "only", with "yes" for any other value. getFieldsInEntry
     * relies on YES to see hidden field nodes.
     */
    private void setupHiddenOptions(NodeRetrievalOptions options, Map queryParams)
    {
        switch (options.getIncludeHidden())
        {
            case NodeRetrievalOptions.IncludeFlag.NO: queryParams.put("includeHidden", "no"); break;
            case NodeRetrievalOptions.IncludeFlag.ONLY:
              queryParams.put("includeHidden", "only");
              break;
                default:
              queryParams.put("includeHidden", "yes");
        }
    }
    
    /**
     * Maps the pattern flag to "no" or "only", and to "yes" for any other value.
     */
    private void setupPatternOptions(NodeRetrievalOptions options, Map queryParams)
    {
        switch (options.getIncludePattern())
        {
            case NodeRetrievalOptions.IncludeFlag.NO: 
                queryParams.put("includePattern", "no"); 
                break;
            case NodeRetrievalOptions.IncludeFlag.ONLY: 
                queryParams.put("includePattern", "only");
                break;
            default:
                queryParams.put("includePattern", "yes");
        }
    }    

    /**
     * Maps the unassigned flag to "no" or "only", and to "yes" for any other value.
     */
    private void setupUnassignedOptions(NodeRetrievalOptions options, Map queryParams)
    {
      switch (options.getIncludeUnassigned())
      {
        case NodeRetrievalOptions.IncludeFlag.NO: queryParams.put("includeUnassigned", "no"); break;
        case NodeRetrievalOptions.IncludeFlag.ONLY: queryParams.put("includeUnassigned", "only"); break;
            default: queryParams.put("includeUnassigned", "yes");
      }
    }
    
    /**
     * Replaces the caller's public sort names with column expressions in new SortKey objects, so
     * the caller's own keys are not modified. The "threaded" key is always written as "true" or
     * "false".
     */
    private void setupSortOptions(NodeRetrievalOptions options, Map queryParams) throws OpenActivitiesException
    {
        if((options.getSortKeys() == null) || (options.getSortKeys().length <= 0))
        {
            // With no keys, a single descending sort on the default column is used, so every query
            // has at least one sort key.
            RetrievalOptions.SortKey[] tempAr = new RetrievalOptions.SortKey[1];
			tempAr[0] = new RetrievalOptions.SortKey();
            tempAr[0].setFieldName(DEFAULT_SORT_COLUMN);
            tempAr[0].setSortOrder(RetrievalOptions.SortKey.SortOrder.DESCENDING);
            queryParams.put("sortKeys", tempAr);
        }
        else
        {
            List list = new LinkedList();
            for(int i = 0;i < options.getSortKeys().length;i++)
            {
                RetrievalOptions.SortKey key = (options.getSortKeys()[i]);
                // Locale.UK gives a fixed lowercasing regardless of the server's default locale.
                // For example, "DueDate" becomes "duedate" and maps to OA_NODE.DUEDATE.
                String value = (String)SORTKEY_MAP.get(key.getFieldName().toLowerCase(Locale.UK));

                if(value == null)
                {
                    // An unknown sort name aborts the whole query with OpenActivitiesException
                    // before any SQL runs.
                    throw new OpenActivitiesException(
                        _csresource.getString("err.no.sortkey", new Object[]{key.getFieldName()}));
                }
                else
                {
				// This test is case-sensitive, unlike the map lookup above. Only the exact field
				// name "NAME" is rewritten; "name" keeps OA_NODE.NAME.
				if ("NAME".equals(key.getFieldName())) {
		        
				   // database type 2 sorts on a dedicated lower-cased name column
				   if (getDbType() != CLOUDSCAPE) {
					   value = "LOWER(NAME)";
					}
					else {
	                   value = "LNAME";
	                   // The "specialLowerName" key is set only on the CLOUDSCAPE branch, so the
	                   // SQL map can tell that the LNAME column is in use.
	                   queryParams.put("specialLowerName",value);
	                }						
				}
                 
               
                }

                // Each new key keeps the caller's sort order and carries the resolved column, in
                // the caller's original order.
                RetrievalOptions.SortKey tempKey = new RetrievalOptions.SortKey();
                tempKey.setFieldName(value);
                tempKey.setSortOrder(key.getSortOrder());
                list.add(tempKey);
            }
            queryParams.put("sortKeys", (RetrievalOptions.SortKey[])list.toArray(new RetrievalOptions.SortKey[list.size()]));
        }
        if (options.isThreaded())
        {
        	queryParams.put("threaded", "true");
        }
        else
        {
        	queryParams.put("threaded", "false");
        }
    }


    /**
     * Sets up tag filtering. With no tags, only tagSearch "none" is written. For tags
     * ["Red","blue","Green"], firstTag becomes "red", extraTags becomes ["blue","green"],
     * blankArray becomes ["",""], and tagStrings keeps the original case.
     */
    private void setupTagOptions(NodeRetrievalOptions options, Map queryParams)
    {
        if((options.getTags() == null) || (options.getTags().length <= 0))
        {
		    queryParams.put("tagSearch", "none");
            return;
        }

        String firstTag = options.getTags()[0].toLowerCase();
        // A single tag gives zero-length extraTags and blankArray arrays, never null ones, so the
        // SQL map can iterate them safely.
        String[] extraTags = new String[options.getTags().length - 1];
        String[] blankArray = new String[extraTags.length];

        for(int ii = 0; ii < extraTags.length; ii++)
        {
            extraTags[ii] = options.getTags()[ii + 1].toLowerCase();
            blankArray[ii] = "";
        }

        queryParams.put("firstTag", firstTag);
        queryParams.put("extraTags", extraTags);
        queryParams.put("blankArray", blankArray);
        queryParams.put("tagStrings", options.getTags());
        // Any tag search type other than INTERSECT, including an unset one, is treated as union.
        queryParams.put("tagSearch", (options.getTagSearchType() == NodeRetrievalOptions.TagSearchType.INTERSECT) ? "intersect" : "union");
    }

    /**
     * Splits the search text on spaces into lowercased LIKE patterns. For example, "Plan Q3"
     * becomes ["%plan%","%q3%"]. StringTokenizer skips repeated spaces, so no empty "%%" pattern
     * is produced. Null or empty search text adds no key.
     */
    private void setupSearchOptions(NodeRetrievalOptions options, Map queryParams)
    {
        if((options.getSearch() == null) || (options.getSearch().length() <=0))
            return;

        StringTokenizer st = new StringTokenizer( options.getSearch(), " " );

        LinkedList list = new LinkedList();
        while(st.hasMoreTokens())
        {
            list.add("%" + st.nextToken().toLowerCase() + "%");
        }
        queryParams.put("search", list);
    }

    /**
     * Each member-id array is passed only when it is non-empty, so an absent key and an empty
     * array mean the same thing to the SQL map.
     */
    private void setupMemberOptions(NodeRetrievalOptions options, Map queryParams)
    {
        if((options.getMemberIds() != null) && (options.getMemberIds().length > 0))
            queryParams.put("memberIds", options.getMemberIds());

        if ((options.getAssignedTo() != null) && (options.getAssignedTo().length > 0))
            queryParams.put("assignedTo", options.getAssignedTo());
        
        if ((options.getAncestorNodeMemberIds() != null) && (options.getAncestorNodeMemberIds().length > 0))
          queryParams.put("ancestorNodeMemberIds", options.getAncestorNodeMemberIds());
    }

    /**
     * Adds the modified-since date only when one is set.
     */
    private void setupLastmodOptions(NodeRetrievalOptions options, Map queryParams)
    {
        if(options.getLastmodSince() != null)
            queryParams.put("lastmod", options.getLastmodSince());
    }

    /**
     * Maps the activity and public-activity flags to "no" or "only", with "yes" for any other
     * value, and always writes includeSubactivities. A property filter adds "predicate", and adds
     * "targetType" and "targetValue" only when a filter value is also given.
     */
    private void setupActivityOptions(NodeRetrievalOptions options, Map queryParams)
    {
        switch (options.getIncludeActivities())
        {
            case NodeRetrievalOptions.IncludeFlag.NO: queryParams.put( "includeActivities", "no" ); break;
            case NodeRetrievalOptions.IncludeFlag.ONLY: queryParams.put("includeActivities", "only"); break;
                default: queryParams.put( "includeActivities", "yes" );
        }
        switch (options.getIncludePublicActivities())
        {
            case NodeRetrievalOptions.IncludeFlag.NO: queryParams.put( "includePublicActivities", "no" ); break;
            case NodeRetrievalOptions.IncludeFlag.ONLY: queryParams.put("includePublicActivities", "only"); break;
                default: queryParams.put( "includePublicActivities", "yes" );
        }
        if(options.getIncludeSubactivities())
            queryParams.put("includeSubactivities", "true");
        else
            queryParams.put("includeSubactivities", "false");

        if (options.getFilterPropertyName() != null)
        {
          queryParams.put("predicate", options.getFilterPropertyName());

          Node.Property filterPropertyValue = options.getFilterPropertyValue();
          if (filterPropertyValue != null) 
          {
            queryParams.put("targetType", new Integer(filterPropertyValue.getType()));
            queryParams.put("targetValue", filterPropertyValue.getValue());
          }
        }
    }

    /**
     * The last-accessed filter needs both a date and an operation other than NO_OP; if either is
     * missing, neither key is added.
     */
    private void setupLastAccessedOptions(NodeRetrievalOptions options, Map queryParams)
    {
      if ( (options.getLastAccessed() != null) && (options.getLastAccessOperation() != RetrievalOptions.Operation.NO_OP) ) 
      {
        queryParams.put("lastAccessed", options.getLastAccessed());
        queryParams.put("lastAccessedOperation", options.getLastAccessOperation());
      }
    }
    
  /**
   * Central parameter builder that every querying method here calls. A null options is replaced by
   * a default NodeRetrievalOptions, and that object is returned so callers can read its case
   * sensitivity and paging. An unknown sort key makes it throw before the member and admin steps
   * run.
   */
  private NodeRetrievalOptions setupOptions(NodeRetrievalOptions options, Map queryParams) throws OpenActivitiesException
  {
    if (options == null) options = new NodeRetrievalOptions();

    setupTagOptions(options, queryParams);
    setupMemberOptions(options, queryParams);
    setupSortOptions(options, queryParams);
    setupDeletedOptions(options, queryParams);
    setupTypeOptions(options, queryParams);
    setupPriorityOptions(options, queryParams);
    setupSearchOptions(options, queryParams);
    setupLastmodOptions(options, queryParams);
    setupCompletedOptions(options, queryParams);
    setupHiddenOptions(options, queryParams);
    setupPatternOptions(options, queryParams);
    setupActivityOptions(options, queryParams);
    setupLastAccessedOptions(options, queryParams);
    setupDueDateBoundsOptions(options, queryParams);
    setupCaseSensitivityOptions(options, queryParams);
    setupPaginationOptions(options, queryParams);
    setupUnassignedOptions(options, queryParams);
    setupIncludeSelfOptions(options, queryParams);
    try
    {
      // A NullPointerException from the credential step is rethrown as a checked
      // OpenActivitiesException, so callers see it as a normal API error.
      setupMemberCredentials(queryParams, options.getIncludePublicActivities());
    }
    catch (NullPointerException e)
    {
      throw new OpenActivitiesException(e.toString(), e);
    }
    setupAdminOptions(queryParams);

    return options;
  }

  /**
   * Adds "includeSelf" only when it is requested; its absence is the false case.
   */
  private void setupIncludeSelfOptions(NodeRetrievalOptions options, Map queryParams)
  {
    if (options.getIncludeSelf())
    {
        queryParams.put("includeSelf", "yes");
    }
  }

  /**
   * Reads skip and max from the options and converts them to the 1-based inclusive startPos and
   * endPos used by the SQL map.
   */
  private void setupPaginationOptions(NodeRetrievalOptions options, Map queryParams)
  {
    setupPaginationOptions(options.getSkipResults(), options.getMaxResults(), queryParams);
  }

  private void setupPaginationOptions(int skipResults, int maxResults, Map queryParams)
  {
    // For example, skip 20 and max 10 give startPos 21 and endPos 30. Skip 5 with max
    // Integer.MAX_VALUE gives endPos Integer.MAX_VALUE.
    int startPos = skipResults + 1;
    // clamp the end position so the sum cannot overflow
    int endPos = (Integer.MAX_VALUE - skipResults >= maxResults) ? skipResults + maxResults : Integer.MAX_VALUE;

    queryParams.put("startPos", new Integer(startPos));
    queryParams.put("endPos", new Integer(endPos));
  }

  /**
   * Checks run in order: the tuned-out YES or ONLY flag wins over any priority. Otherwise the
   * priority enum picks the value, and tuned-out NO falls back to "NORMAL". If none of these
   * match, no "priority" key is written.
   */
  private void setupPriorityOptions(NodeRetrievalOptions options, Map queryParams)
  {
    if (options.getIncludeTunedOut() == NodeRetrievalOptions.IncludeFlag.YES)
    {
      queryParams.put("priority", "ALL");
    }
    else if (options.getIncludeTunedOut() == NodeRetrievalOptions.IncludeFlag.ONLY)
    {
      queryParams.put("priority", "TUNED_OUT");
    }
    else if (options.getPriority() == NodeRetrievalOptions.Priority.ALL)
    {
      queryParams.put("priority", "ALL");
    }
    else if (options.getPriority() == NodeRetrievalOptions.Priority.NORMAL)
    {
      queryParams.put("priority", "NORMAL");
    }
    else if (options.getPriority() == NodeRetrievalOptions.Priority.MEDIUM)
    {
      queryParams.put("priority", "MEDIUM");
    }
    else if (options.getPriority() == NodeRetrievalOptions.Priority.HIGH)
    {
      queryParams.put("priority", "HIGH");
    }
    else if (options.getPriority() == NodeRetrievalOptions.Priority.MEDIUM_OR_HIGH)
    {
      queryParams.put("priority", "MEDIUM_OR_HIGH");
    }
    else if (options.getIncludeTunedOut() == NodeRetrievalOptions.IncludeFlag.NO)
    {
      queryParams.put("priority", "NORMAL");
    }
  }

    /**
     * Due-date bounds are applied only as a pair; a single bound on its own is ignored.
     */
    private void setupDueDateBoundsOptions(NodeRetrievalOptions options, Map queryParams)
    {
        if((options.getDueDateLowerBound() != null) && (options.getDueDateUpperBound() != null) )
        {
            queryParams.put( "dueDateLowerBound" , options.getDueDateLowerBound() );
            queryParams.put( "dueDateUpperBound" , options.getDueDateUpperBound() );
        }
    }

    /**
     * Writes "caseSensitive" as "false" only when matching is case-insensitive; its absence means
     * case-sensitive.
     */
    private void setupCaseSensitivityOptions(NodeRetrievalOptions options, Map queryParams)
    {
      if(!options.getCaseSensitive())
      {
        queryParams.put("caseSensitive", "false");
      }
    }

    /**
     * Modifies the array in place. Any element whose type equals "application/community_activity",
     * ignoring case, gets type "application/activity" and is flagged as a community activity. A
     * null or empty array is left as it is.
     */
    private void fixUpCommunityActivities(NodeSummary[] nodeSummaries)
    {


        if ((nodeSummaries == null) || (nodeSummaries.length == 0)) return;
        
        for (NodeSummary nodeSummary : nodeSummaries)
        {
            if ("application/community_activity".equalsIgnoreCase(nodeSummary.getType()))
            {

                nodeSummary.setType("application/activity");
                nodeSummary.setCommunityActivity(true);

            }
        }

    }

    /**
     * Prints each key and value to standard output between start and end markers, in the map's own
     * key order. getActivities calls it only when its query fails.
     */
    private void dumpMap(Map queryParams)
    {
    	Set ks = queryParams.keySet();
    	System.out.println("MAP DUMP START");
    	for(Object o: ks.toArray())
    	{
    		Object o_val = queryParams.get(o);
    		System.out.println( o.toString() + ": " + o_val.toString() );
    	}
    	System.out.println("MAP DUMP END");
    }
}
