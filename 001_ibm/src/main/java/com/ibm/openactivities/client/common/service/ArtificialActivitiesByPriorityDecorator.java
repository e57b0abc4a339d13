package com.ibm.openactivities.client.common.service;

import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.Tag;
import com.ibm.openactivities.util.SidebarPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ArtificialActivitiesByPriorityDecorator extends OAServiceDecorator {

	/**
	 * @param service
	 */
	public ArtificialActivitiesByPriorityDecorator(OAService service) {
		super(service);
	}
	
	/*
	 * For high and medium priority with public activities enabled, the server
	 * is queried including public activities. Otherwise we perform client side
	 * filtering and pagination over all activities.
	 */
	/* (non-Javadoc)
	 * @see com.ibm.openactivities.client.common.service.OAServiceDecorator#getActivitiesByPriority(int, int, int)
	 */
	@Override
	public NodeCollection getActivitiesByPriority(int skip, int maxResults, int priority) {
		// The server path is taken only for priorities 3000 and 2000, and only while the setting
		// is on (it defaults to true). All other cases page on the client over getActivities().
		if (SidebarPreferences.getBooleanCustomizationSetting("include.public.activities.in.priorityview", true) &&
				(priority == NodeRetrievalOptions.Priority.HIGH || priority == NodeRetrievalOptions.Priority.MEDIUM)) {
			// Query the server including public activities.
			NodeRetrievalOptions nro = new NodeRetrievalOptions();
			nro.setSkipResults(skip);
			nro.setMaxResults(maxResults);
			nro.setIncludePattern(NodeRetrievalOptions.IncludeFlag.NO);
			nro.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.NO);
			nro.setIncludePublicActivities(NodeRetrievalOptions.IncludeFlag.YES);
			nro.setPriority(priority);
			return getActivities(nro);
		}		
		
		NodeSummary[] activities = getActivities().getNodes();
		List<NodeSummary> retVal = new ArrayList<NodeSummary>();
		Set<Tag> tags = new HashSet<Tag>();
		// total counts every matching node regardless of paging. With skip=2, maxResults=3 and 7
		// matches, nodes 3 to 5 are returned and total is 7.
		int total = 0;
		// Do filtering on paging
		for (int i = 0; i < activities.length; i++) {
			NodeSummary n = activities[i];
			if (this.arePrioritiesCompatible(n.getPriority(), priority)) {
				total++;
				// Matches are first used up by skip. Once maxResults reaches zero they are still
				// counted but no longer added.
				if (skip > 0)
					skip--;
				else {
					if (maxResults > 0) {
						retVal.add(n);
						// Tags are gathered only from nodes on the returned page.
						tags.addAll(n.getTags());
					}
					maxResults--;
				}
			}
		}
		NodeCollection collection = new NodeCollection();
		collection.setNodes(retVal.toArray(new NodeSummary[0]));
		collection.setTotal(total);
		collection.setTags(tags.toArray(new Tag[tags.size()]));
		return collection;
	}

	/**
	 * Helper method to determine compatible priorities
	 * 
	 * @param p1 Node's priority
	 * @param p2 Required priority
	 * @return true if priorities are compatible with each other
	 */
	private boolean arePrioritiesCompatible(int p1, int p2) {
		// Each requested level covers a band: 3000 covers (2000,3000], 2000 covers (1000,2000],
		// and 1 covers (0,1000]. 0 and -1 match only exactly. Any other requested value matches
		// nothing.
		if (p2 == NodeRetrievalOptions.Priority.UNASSIGNED && p1 == -1)				return true;
		if (p2 == NodeRetrievalOptions.Priority.HIGH && p1 > 2000 && p1 <= 3000)	return true;
		if (p2 == NodeRetrievalOptions.Priority.MEDIUM && p1 > 1000 && p1 <= 2000)	return true;
		if (p2 == NodeRetrievalOptions.Priority.NORMAL && p1 > 0 && p1 <= 1000)		return true;
		if (p2 == NodeRetrievalOptions.Priority.TUNED_OUT && p1 == 0)				return true;
		return false;
	}

}
