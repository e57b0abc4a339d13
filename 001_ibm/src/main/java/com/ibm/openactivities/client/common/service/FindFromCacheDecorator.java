/*
 * Answers name searches from full listings obtained through this decorator's own getActivities and
 * getNodesInActivity calls instead of the server's search. It matches case-insensitively by
 * substring and returns the matching names. Activity searches are delegated only when the options
 * ask for patterns, public or completed activities. Entry searches reuse the listing shape,
 * threaded or flat, requested last, which the two getNodesInActivity overrides record in
 * threadedView.
 */
package com.ibm.openactivities.client.common.service;

import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * Overrides the find in activity and getting entries in activity to use the cached values.
 *
 */
class FindFromCacheDecorator extends OAServiceDecorator {
	
	/**
	 * Indicates whether a last call to getNodesInActivity..() was a threaded call or not
	 */
	private boolean threadedView;

	/**
	 * @param service
	 */
	public FindFromCacheDecorator(OAService service) {
		super(service);
	}

	/* (non-Javadoc)
	 * @see com.ibm.openactivities.client.common.service.OAServiceDecorator#findActivityByName(java.lang.String, com.ibm.openactivities.data.NodeRetrievalOptions)
	 */
	@Override
	public String[] findActivityByName(String name,
			NodeRetrievalOptions nro) {
		if (name == null)
			return null;
		// Any flag other than NO needs scope that the local listing lacks, so the search is
		// delegated. A null nro is treated like all flags NO.
		if (nro != null && (nro.getIncludePattern() != NodeRetrievalOptions.IncludeFlag.NO || 
				nro.getIncludePublicActivities() != NodeRetrievalOptions.IncludeFlag.NO || 
				nro.getIncludeCompleted() != NodeRetrievalOptions.IncludeFlag.NO)
				){
			return super.findActivityByName(name, nro);
		}
		NodeCollection nc = this.getActivities();
		// An empty listing returns null, while a listing with no matches returns an empty array.
		if (nc == null || nc.getTotal() == 0)
			return null;
		
		// Filter name locally
		name = name.toLowerCase();
		List<String> list = new ArrayList<String>();
		for (NodeSummary n : nc.getNodes()) {
			if (n.getName().toLowerCase().contains(name))
				list.add(n.getName());
		}
		
		return list.toArray(new String[0]);
	}

	/* (non-Javadoc)
	 * @see com.ibm.openactivities.client.common.service.OAServiceDecorator#findEntriesInActivityByName(java.lang.String, java.lang.String, com.ibm.openactivities.data.NodeRetrievalOptions)
	 */
	@Override
	public String[] findEntriesInActivityByName(String searchString, String activityUuid, NodeRetrievalOptions nro) {
		// A null search string cannot be lowercased, so it goes to the wrapped service unchanged.
		if (searchString == null)
			return super.findEntriesInActivityByName(searchString, activityUuid, nro);
		
		boolean filterOnTasks = false;
		
		if (nro != null && nro.getType() != null)
			filterOnTasks = nro.getType().equals("activities/task");
		// Filter name locally
		searchString = searchString.toLowerCase();
		List<String> list = new ArrayList<String>();
		NodeSummary[] nodes = null;
		// threadedView starts false, so the flat view is searched before any listing call. The
		// threaded call passes 0 and Integer.MAX_VALUE to get every node. Either call here also
		// resets threadedView to the same value.
		if (this.threadedView)
			nodes = this.getNodesInActivityThread(activityUuid, 0, Integer.MAX_VALUE).getNodes();
		else
			nodes = this.getNodesInActivity(activityUuid).getNodes();
		for (NodeSummary node : nodes) {
			// When nro's type is activities/task, other nodes are skipped. For example, searching
			// "plan" returns "Project Plan" only if that node is a task.
			if (filterOnTasks && !"activities/task".equals(node.getType()))
				continue;
			if (node.getName().toLowerCase().contains(searchString))
				list.add(node.getName());
		}
		
		return list.toArray(new String[0]);
	}
	

	@Override
	public NodeCollection getNodesInActivity(String activityUuid) {
		this.threadedView = false;
		return super.getNodesInActivity(activityUuid);
	}

	@Override
	public NodeCollection getNodesInActivityThread(String activityUuid,
			int skipResults, int maxResults) {
		this.threadedView = true;
		return super.getNodesInActivityThread(activityUuid, skipResults, maxResults);
	}

}
