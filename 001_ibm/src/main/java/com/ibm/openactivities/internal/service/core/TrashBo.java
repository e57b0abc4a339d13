/*
 * Lists nodes held in the trash and permanently purges one deleted node along with what depends on
 * it. fetch and fetchByTimestamp hand their arguments to a TrashDao built in the constructor.
 * purge checks the node through NodeBo and loads it through NodeSummaryBo with options that
 * include every kind of node. For an activity it then purges the whole subtree plus its ACL and
 * event log entries; for an activity node it moves the children to their activity. Last it purges
 * the node itself and records the elapsed time.
 */
package com.ibm.openactivities.internal.service.core;

import com.ibm.openactivities.ExecutionContext;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.service.store.interfaces.TrashDao;
import com.ibm.openactivities.util.ResourceBundleHelper;
import com.ibm.openactivities.util.statistics.StatisticsCollector;
import com.ibm.openactivities.util.statistics.StopWatch;
import com.ibm.openactivities.util.statistics.StopWatchStatistic;

import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TrashBo extends BaseBo
{
    protected final Logger LOGGER = Logger.getLogger(TrashBo.class.getPackage().getName());
    protected static ResourceBundleHelper _rbh = new ResourceBundleHelper(TrashBo.class);

    private TrashDao _dao = null;

    public TrashBo(ExecutionContext executionContext) throws OpenActivitiesException
    {
        super(executionContext);
        _dao = getDaoFactory().getTrashDao();
    }

    /**
     * fetch node summaries from the trash.
     * 
     * @return array NodeSummary
     */
    public NodeSummary[] fetch()
    {
        return (_dao.fetch());
    }
    
    /**
     * @param purgePendingTime
     * @return array NodeSummary
     */
    public NodeSummary[] fetchByTimestamp(Timestamp purgePendingTime, int size, String lastUuid, boolean onlyActivities, boolean excludeActivities)
    {
    	// Passes all five arguments to the DAO unchanged, with no checks here.
    	return (_dao.fetchByTimestamp(purgePendingTime, size, lastUuid, onlyActivities, excludeActivities));
    }

    public void purge(String uuid) throws OpenActivitiesException
    {
        NodeBo nodeBo = new NodeBo(getExecutionContext());
        
        // Returns quietly, purging nothing, when the node cannot be opened for purge or is not
        // marked deleted, so this method removes only deleted nodes.
        if (!nodeBo.openForPurge(uuid)) return;
        
        if (!nodeBo.isNodeDeleted()) return;

        // Every include flag is YES and the type is "*", so the lookups below also return
        // completed, hidden, pattern, tuned-out and deleted nodes, and replies to deleted ones.
        NodeRetrievalOptions options = new NodeRetrievalOptions();
        options.setResultOptions(NodeRetrievalOptions.ResultOptionSets.NODES);
        options.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.YES);
        options.setIncludeHidden(NodeRetrievalOptions.IncludeFlag.YES);
        options.setIncludePattern(NodeRetrievalOptions.IncludeFlag.YES);
        options.setIncludeTunedOut(NodeRetrievalOptions.IncludeFlag.YES);
        options.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.YES);
        options.setIncludeRepliesToDeleted(NodeRetrievalOptions.IncludeFlag.YES);
        options.setThreaded(true);
        options.setType("*");

        NodeSummaryBo nodeSummaryBo = new NodeSummaryBo(getExecutionContext());
        
        // This return comes before the stopwatch starts, so such calls record no timing.
        if (!nodeSummaryBo.openForPurge(uuid, options)) return;
        
        boolean log = LOGGER.isLoggable(Level.FINEST);        
        if (log) {
        	LOGGER.finest(new StringBuilder("TrashBo:purge:node uuid=").append(uuid).append(":isDeleted=").append(nodeSummaryBo.isNodeDeleted()).
        			append(":isActivity=").append(nodeSummaryBo.isNodeAnActivity()).toString());
        }
        
        StopWatch stopWatch = prepareStopwatch();

        // An activity has all its descendants purged, an activity node keeps its children by
        // moving them, and any other node is purged alone.
        if (nodeSummaryBo.isNodeAnActivity())
        {
            NodeCollection collection = nodeSummaryBo.getDescendentsForPurge(options, true); 
            
            if (collection != null)
            {
            	NodeSummary[] nodeSummaries = collection.getNodes();            	            		
                if (nodeSummaries != null) {
                	// purge in reverse order
                	for ( int it=(nodeSummaries.length-1); it >= 0; it-- ) {
                		NodeBo nodeBo2 = new NodeBo(getExecutionContext());
                		boolean ok = nodeBo2.openForPurge(nodeSummaries[it].getUuid());
                		if (log) {
                			LOGGER.finest(new StringBuilder("TrashBo:purge:descendent:").append(nodeSummaries[it].getUuid()).append(":").append(ok).toString());
                		}
                		// An entry whose openForPurge fails is skipped, and the loop goes on with
                		// the rest.
                		if (ok) {
                			nodeBo2.purge();	
                		}
                	}                	
                }  
            }

            // ACL and event log entries are purged after the descendants and before the activity
            // node itself.
            new AclEntryBo(getExecutionContext()).purgeForActivity(uuid, true);
            if (LOGGER.isLoggable(Level.FINEST)) LOGGER.finest(new StringBuilder("TrashBo.purge:  purging all acl entries for ").append(uuid).toString());

            new EventLogEntryBo(getExecutionContext()).purgeForActivity(uuid);
            if (LOGGER.isLoggable(Level.FINEST)) LOGGER.finest(new StringBuilder("EventLogEntryBo.purge:  purging all event log entries for ").append(uuid).toString());
        }
        else if (nodeSummaryBo.isNodeAnActivityNode())
        {
            NodeCollection collection = nodeSummaryBo.getChildrenForPurge(options, true);

            if (collection != null)
            {
            	NodeSummary[] nodeSummaries = collection.getNodes();            	            		                  
                if (nodeSummaries != null) {
                	for ( int it=(nodeSummaries.length-1); it >= 0; it-- )  {
                		String pa = nodeSummaries[it].getActivityUuid();
                		String ca = nodeSummaries[it].getUuid();
                		NodeBo nodeBo2 = new NodeBo(getExecutionContext());
                		boolean ok = nodeBo2.openForPurge(ca);
                		if (log) {
                			LOGGER.finest(new StringBuilder("TrashAutoPurgeJob:purge:child:").append(ca).append(":").append(ok).
                				append(":parent=").append(uuid).append(":(deleted=").append(nodeSummaries[it].isDeleted()).append("):activity=").append(pa).toString());
                		}
                		// Only children that open for purge are moved and saved; the others are
                		// left as they are.
                		if (ok) {
                            // Move the child thread to the top of the parent Activity
                			nodeBo2.moveThread(pa, nodeBo2.toDataObject());
                			nodeBo2.save();           			
                		}               		
                	}            	
                }  
            }
        }

        // The node itself is purged last, after its subtree or its children have been handled.
        nodeBo.purge();
        if (LOGGER.isLoggable(Level.FINEST)) LOGGER.finest(new StringBuilder("TrashBo.purge:  purging nodeBo uuid:  ").append(uuid).toString());
        
        completeStopwatch(stopWatch);
    }

    private StopWatch prepareStopwatch()
    {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        return stopWatch;
    }

    /**
     * The timing is dropped when there is no global collector. If the collector holds nothing
     * under the key, a new StopWatchStatistic is built with that key and the time is added to it.
     * The cast assumes any stored value is a StopWatchStatistic.
     */
    private void completeStopwatch(StopWatch stopWatch)
    {
        stopWatch.stop();
        StatisticsCollector coll = StatisticsCollector.getGlobalInstance();

        if (coll != null)
        {
            final String sKey = "activities.service.trash.totals";
            StopWatchStatistic timer = (StopWatchStatistic) coll.get(sKey);
            if (timer == null) timer = new StopWatchStatistic(sKey, 1);
            if (timer != null) timer.add(stopWatch);
        }
    }
}
