package com.ibm.openactivities.client.common.service;

import com.ibm.openactivities.client.common.events.AMObjectUIEvent;
import com.ibm.openactivities.client.common.events.IAMObjectUIListener;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.NotFoundException;
import com.ibm.openactivities.exception.OpenActivitiesException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * This class allows to receive notifications whenever an object is altered using the OAService.
 * To receive the notifications register as a {@link IAMObjectUIListener}.
 */
 public class OAServiceEventsNotifier extends OAServiceDecorator {
		
	/**
	 * Very simple constructor, just pass the decorated service.
	 */
	public OAServiceEventsNotifier(OAService service) {		
		super(service);
	}

	/**
	 * @return the uuid of the created activity.
	 */ 	
	@Override
	public String createActivity(Activity activity) throws Exception {
		// A null activity returns null without reaching the service.
		if(activity == null) return null;
		// The decorated service runs first, and listeners run only after it returns. An exception
		// from the service therefore reaches no listener. Methods without a try also pass listener
		// exceptions to the caller after the change is done.
		String result = service.createActivity(activity);
		if(result != null && !result.equals("")) {
			// Listeners receive the activity read back by its uuid, not the argument. Only this
			// method checks the listener set and the read-back activity for null.
			Activity a = getActivity(result);
			Set listeners = getUIListeners();
			if(a != null && listeners != null && !listeners.isEmpty()) {			
				for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
					IAMObjectUIListener listener = (IAMObjectUIListener) iterator.next();
					listener.objectCreated(new AMObjectUIEvent(this, a, null));
				}
			}
		}
		return result;		
	}
	
	/**
	 * @return the uuid of the created activity.
	 */ 
	@Override
	public String createActivity(String name, List members, String description,
			String[] tagNames, boolean notify) throws Exception {
		String result = service.createActivity(name, members, description, tagNames, notify);
		if (result != null && !result.equals("")) {
			// Unlike the Activity overload, the event carries an object built from the arguments,
			// not one read back.
			Activity a = new Activity();
			a.setName(name);
			if (description != null) {
				a.setDescription(description);
			} 
			if (tagNames != null) {
				a.setTagNames(tagNames);
			}
			// Both uuids are set to the result, so the new activity is its own activity.
			a.setUuid(result);
			a.setActivityUuid(result);
			// With notify false the activity is still created, but no event is sent.
			if (notify) {
				Set listeners = getUIListeners();
				for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
					IAMObjectUIListener listener = (IAMObjectUIListener) iterator.next();
					listener.objectCreated(new AMObjectUIEvent(this, a, null));
				}
			}
		} 		
		return result;
	}
	
	/**
	 * @return the uuid of the created node.
	 */ 	
	@Override
	public String createActivityNode(String name, String description,
			String type, String parentUuid, String activityUuid, boolean notify) {
		String result = service.createActivityNode(name, description, type, parentUuid, activityUuid, notify);
		if(result != null && !result.equals("")) {	
			ActivityNode node = OAServiceImplementation.newActivityNode(name,
					description, type);
			// When no local node can be built, null is returned and no listener runs, even though
			// the service has already returned a uuid.
			if (node == null) {
				return null;
			}
			node.setParentUuid(parentUuid);
			node.setUuid(result);
			node.setActivityUuid(activityUuid);
			if(notify) {
				Set listeners = getUIListeners();
				for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
					IAMObjectUIListener listener = (IAMObjectUIListener) iterator.next();
					// Only this overload skips null listeners.
					if(listener != null){
						listener.objectCreated(new AMObjectUIEvent(this, node, null));
					}
				}
			}
		}
		return result;
	}


	/**
	 * @return the uuid of the created node.
	 */ 
	@Override
	public String createActivityNode(String name, String description,
			String type, String parentUuid, String activityUuid,
			List<Content> contents, boolean notify) {
		// Nodes created through this overload are never private.
		return createActivityNode(name, description, type, parentUuid, activityUuid,
				contents, notify, false);
	
	}

	/**
	 * @return the uuid of the created node.
	 */ 
	@Override
	public String createActivityNode(String name, String description,
			String type, String parentUuid, String activityUuid,
			List<Content> contents) {
		// This overload always notifies, and its nodes are never private.
		return createActivityNode(name, description, type, parentUuid,
				activityUuid, contents, true, false);
	}

	/**
	 * @return the uuid of the created node.
	 */ 
	@Override
	public String createActivityNode(String name, String description,
			String type, String parentUuid, String activityUuid) {
		// This overload always notifies.
		return createActivityNode(name, description, type, parentUuid,
				activityUuid, true);
	}

	/**
	 * Marks an existing activity as completed.
	 * @param activityUuid the UUID of the activity to mark as complete
	 */
	@Override
	public void markActivityComplete(String activityUuid) {		
		service.markActivityComplete(activityUuid);
		Set listeners = getUIListeners();
		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			IAMObjectUIListener listener = (IAMObjectUIListener) iterator.next();
			try {
				// The activity is read inside the try, once per listener. A failing read is logged
				// and the loop goes on with the next listener.
				listener.objectUpdated(new AMObjectUIEvent(this, getActivity(activityUuid), null));
			} catch (Exception e) {
				Activator.getLogger().log(
						Level.WARNING, "err.generic");//$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Marks an existing activity as incomplete.
	 * @param activityUuid the UUID of the activity to mark as incomplete
	 */
	@Override
	public void markActivityIncomplete(String activityUuid) {		
		service.markActivityIncomplete(activityUuid);
		Set listeners = getUIListeners();
		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			IAMObjectUIListener listener = (IAMObjectUIListener) iterator.next();
			try {
				listener.objectUpdated(new AMObjectUIEvent(this, getActivity(activityUuid), null));
			} catch (Exception e) {
				Activator.getLogger().log(
						Level.WARNING, "err.generic");//$NON-NLS-1$ 
			}
		}
	}
	
	@Override
	public void remove(String uuid){
		// The summary is read from the decorated service before the removal, so listeners receive
		// the node as it was before the call.
		NodeSummary n = service.getNodeSummaryByUuid(uuid);
		service.remove(uuid);
		Set listeners = getUIListeners();
		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
		IAMObjectUIListener listener = (IAMObjectUIListener) iterator.next();
		listener.objectRemoved(new AMObjectUIEvent(this, n, null));
		}
	}
	
	/**
	 * Remove the provided node from the Activity Manager. 
	 */
	@Override
	public void remove(NodeSummary node) {
		service.remove(node);
		Set listeners = getUIListeners();
		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			IAMObjectUIListener listener = (IAMObjectUIListener) iterator
					.next();
			listener.objectRemoved(new AMObjectUIEvent(this, node, null));
		}
	}
	
	/**
	 * Remove each provided node from the Activity Manager. 
	 */
	@Override
	public void remove(NodeSummary[] nodes) {
		// The service call runs before any filtering, so every node is removed even though only
		// some are reported. A null element throws only after the removal has been passed on.
		service.remove(nodes);
		
		// Listeners are not notified for every removed node: only the first
		// activity and the first non-activity node of each activity are reported.
		
		List retainedNodes = new ArrayList();
		boolean foundActivity = false;
		List uuids = new ArrayList();
		for (int i = 0; i < nodes.length; i++) {
			NodeSummary node = nodes[i];
			// One activity is reported in total, and one non-activity node per activity uuid.
			// Activity nodes never enter uuids. For example, [A1 activity, A2 activity, n1 in A1,
			// n2 in A1, n3 in A3] yields events for A1, n1 and n3.
			if(!foundActivity && node.isActivity()) {
				retainedNodes.add(node);
				foundActivity = true;
			} else if(!node.isActivity() && !uuids.contains(node.getActivityUuid())) {
				retainedNodes.add(node);
				uuids.add(node.getActivityUuid());				
			}
		}
		
		// Each retained node goes to all listeners before the next node. The listener set is read
		// again for every node.
		for (int i = 0; i < retainedNodes.size(); i++) {
			for (Iterator iterator = getUIListeners().iterator(); iterator.hasNext();) {
				IAMObjectUIListener listener = (IAMObjectUIListener) iterator
						.next();
				listener.objectRemoved(new AMObjectUIEvent(this, (NodeSummary)retainedNodes.get(i), null));
			}
		}
	}
	
	/**
	 * Sets a request to tune in for updates to the specified node.
	 * 
	 * @param node the activity for which to request updates
	 * @return if the request was accepted or not
	 */
	@Override
	public boolean tuneInActivity(NodeSummary node) {
		boolean result = service.tuneInActivity(node);
		if(result) {
			Set listeners = getUIListeners();
			for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
				IAMObjectUIListener listener = (IAMObjectUIListener) iterator.next();
				try {
					listener.objectUpdated(new AMObjectUIEvent(this, node, null));
				} catch (Exception e) {
					Activator.getLogger().log(
							Level.WARNING, "err.generic");//$NON-NLS-1$ 
				}
			}
		}
		return result;
	}
	
	/**
	 * Remove the tune in request for the specified node.
	 * 
	 * @param node the activity for which to remove the request
	 * @return if the request has been removed or not
	 */
	@Override
	public boolean tuneOutActivity(NodeSummary node) {
		boolean result = service.tuneOutActivity(node);
		if(result) {
			Set listeners = getUIListeners();
			for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
				IAMObjectUIListener listener = (IAMObjectUIListener) iterator.next();
				try {
					listener.objectUpdated(new AMObjectUIEvent(this, node, null));
				} catch (Exception e) {
					Activator.getLogger().log(
						Level.WARNING, "err.generic");//$NON-NLS-1$ 
				}
			}
		}
		return result;
	}
	
	/**
	 * Restore each provided node in the Activity Manager. 
	 */
	@Override
	public void undelete(NodeSummary[] nodes) {
		service.undelete(nodes);
		Set listeners = getUIListeners();
		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			IAMObjectUIListener listener = (IAMObjectUIListener) iterator.next();
			// Listeners hear about the first node only. An empty array throws once a listener is
			// registered, and by then the undelete has already been passed on.
			listener.objectUndeleted(new AMObjectUIEvent(this, nodes[0], null));
		}
	}
	
	/**
	 * Updates the given activity.
	 * 
	 * @param activity the activity to be updated
	 */
	@Override
	public void updateActivity(Activity activity) throws Exception {
		service.updateActivity(activity);
		Set listeners = getUIListeners();
		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			IAMObjectUIListener listener = (IAMObjectUIListener) iterator.next();
			listener.objectUpdated(new AMObjectUIEvent(this, activity, null));
		}
	}
	
	@Override
	public void updateActivityNode(ActivityNode node, List<Content> contents) throws Exception {
		service.updateActivityNode(node, contents);
		Set listeners = getUIListeners();
		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			IAMObjectUIListener listener = (IAMObjectUIListener) iterator
					.next();
			listener.objectUpdated(new AMObjectUIEvent(this, node, null));
		}
	}

	/**
	 * @see com.ibm.openactivities.client.common.service.OAService#updateActivityNode(com.ibm.openactivities.data.ActivityNode)
	 */
	@Override
	public void updateActivityNode(ActivityNode node) throws Exception {
		service.updateActivityNode(node);
		Set listeners = getUIListeners();
		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			IAMObjectUIListener listener = (IAMObjectUIListener) iterator
					.next();
			listener.objectUpdated(new AMObjectUIEvent(this, node, null));
		}
	}
	
	/**
	 * @return the uuid of the created node.
	 */
	@Override
	public String createActivityNode(String name, String description,
			String type, String parentUuid, String activityUuid,
			List<Content> contents, boolean notify, boolean isPrivate) {
		String result = service.createActivityNode(name, description, type, parentUuid, activityUuid, contents, notify, isPrivate);
		if(result != null && !result.equals("")) {	
			// This overload has no null check on the built node, unlike the one without contents.
			ActivityNode node = OAServiceImplementation.newActivityNode(name,
					description, type);
			node.setParentUuid(parentUuid);
			// The privacy flag is copied so listeners see it on the event node.
			node.setPrivate(isPrivate);
			node.setUuid(result);
			node.setActivityUuid(activityUuid);
			if(notify) {
				Set listeners = getUIListeners();
				for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
					IAMObjectUIListener listener = (IAMObjectUIListener) iterator
							.next();
					listener.objectCreated(new AMObjectUIEvent(this, node, null));
				}
			}
		}
		return result;
	}
	
	/**
	 * @return the uuid of the created node.
	 */ 
	@Override
	public String createActivityNode(String activityUuid,
			ActivityNode node, List<Content> contents, boolean notify) {		
		String result = service.createActivityNode(activityUuid, node, contents, notify);
		if(result != null && !result.equals("")) {	
			// The caller's node is modified in place with the new uuid and activity uuid. The
			// caller sees these values after return.
			node.setUuid(result);
			node.setActivityUuid(activityUuid);
			if(notify) {
				Set listeners = getUIListeners();
				for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
					IAMObjectUIListener listener = (IAMObjectUIListener) iterator.next();
					listener.objectCreated(new AMObjectUIEvent(this, node, null));
				}
			}
		}
		return result;
	}

	/**
	 * @return the uuid of the created node.
	 */
	@Override
	public String createActivityNode(String activityUuid,
			ActivityNode node, boolean notify) {	
		String result = service.createActivityNode(activityUuid, node, notify);		 
		if(result != null && !result.equals("")) {	
			node.setUuid(result);
			node.setActivityUuid(activityUuid);
			if(notify) {
				Set listeners = getUIListeners();
				for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
					IAMObjectUIListener listener = (IAMObjectUIListener) iterator.next();
					listener.objectCreated(new AMObjectUIEvent(this, node, null));
				}
			}
		}
		return result;
	}

	/**
	 * Removes the tags from the provided node.
	 * 
	 * @param nodeUuid the uuid of the node which tags will be removed.
	 * @param tagnames the list of tags name to be removed.
	 */
	@Override
	public void removeTagsFromNode(String nodeUuid, String[] tagnames) {				
		service.removeTagsFromNode(nodeUuid, tagnames);		
		Set listeners = getUIListeners();
		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			IAMObjectUIListener listener = (IAMObjectUIListener) iterator.next();			
			try {
				listener.objectUpdated(new AMObjectUIEvent(this, getActivityNode(nodeUuid), null));
			} catch (Exception e) {
				Activator.getLogger().log(
						Level.WARNING, "err.generic");//$NON-NLS-1$ 
			}			
		}		
	}
	
	/**
	 * Add provided tags to the specified node.
	 */
	@Override
	public void addTagsToNode(String nodeUuid, String[] tagnames) {				
		service.addTagsToNode(nodeUuid, tagnames);		
		Set listeners = getUIListeners();
		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			IAMObjectUIListener listener = (IAMObjectUIListener) iterator.next();			
			try {
				listener.objectUpdated(new AMObjectUIEvent(this, getActivityNode(nodeUuid), null));
			} catch (Exception e) {
				Activator.getLogger().log(
						Level.WARNING, "err.generic");  //$NON-NLS-1$
			}			
		}		
	}
	
	/**
	 * Change the priority of an existing activity. Listeners receive the old
	 * priority with the event.
	 */
	@Override
	public void changeActivityPriority(NodeSummary node, int priority) {		
		// The old priority is read before the call and is sent as the event data. The node itself
		// gets the new priority only after the service returns, so a throwing call leaves it
		// unchanged.
		int oldPriority = node.getPriority();
		service.changeActivityPriority(node, priority);
		node.setPriority(priority);
		Set listeners = getUIListeners();
		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			IAMObjectUIListener listener = (IAMObjectUIListener) iterator.next();		
			try {
				// The boxed old priority is the only event in this class that carries data; every
				// other event passes null.
				listener.objectUpdated(new AMObjectUIEvent(this, node, new Integer(oldPriority)));
			} catch (Exception e) {
				Activator.getLogger().log(
						Level.WARNING, "err.generic");  //$NON-NLS-1$
			}	
		}		
	}
	
	/**
	 * Sets the provided completion on the specified node. 
	 */
	@Override
	public void setNodeCompletion(NodeSummary node, int percentComplete) {		
		service.setNodeCompletion(node, percentComplete);
		Set listeners = getUIListeners();
		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			IAMObjectUIListener listener = (IAMObjectUIListener) iterator.next();			
			try {
				listener.objectUpdated(new AMObjectUIEvent(this, node, null));
			} catch (Exception e) {
				Activator.getLogger().log(
						Level.WARNING, "err.generic");  //$NON-NLS-1$
			}			
		}		
	}
	
	/**
	 * Creates a new activity based on a provided activity of type template.
	 * @param activity data for the new activity
	 * @param templateUUID the uuid of the activity to use as template
	 * @return the resulting activity uuid
	 */
	@Override
	public String createActivityFromTemplate(Activity activity, String templateUUID, boolean mergeTags, boolean copyMembers)
	throws NotFoundException, OpenActivitiesException, Exception {
		String uuid = service.createActivityFromTemplate(activity, templateUUID, mergeTags, copyMembers);
		if (uuid != null && !uuid.equals("")) {
			// The created activity is read back by uuid, and a null result is passed to listeners
			// unchecked.
			Activity a = getActivity(uuid);	
			Set listeners = getUIListeners();
			for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
				IAMObjectUIListener listener = (IAMObjectUIListener) iterator.next();
				listener.objectCreated(new AMObjectUIEvent(this, a, null));
			}		
		}	
		return uuid;
	}
	
	/**
	 * Moves a node to a different position.
	 * @param nodeToMove the node that should be moved
	 * @param parent the node that becomes the new parent
	 * @param notify whether listeners are told about the move
	 * @throws Exception if an error occurs
	 */ 
	@Override
	public void moveNode(NodeSummary nodeToMove, NodeSummary parent, boolean notify) throws Exception {		
		service.moveNode(nodeToMove, parent, notify);
		if (notify) {	
			Set listeners = getUIListeners();	
			for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
				IAMObjectUIListener listener = (IAMObjectUIListener) iterator.next();			
	
				// Listeners are told about the affected activities, not the moved node. The
				// activity is read once per listener, and exceptions here are not caught.
				listener.objectUpdated(new AMObjectUIEvent(this, getActivity(nodeToMove.getActivityUuid()), null));
				// A second event is sent only when the node crosses into another activity. A null
				// activity uuid on nodeToMove throws here.
				if(!nodeToMove.getActivityUuid().equals(parent.getActivityUuid())) {
					listener.objectUpdated(new AMObjectUIEvent(this, getActivity(parent.getActivityUuid()), null));
				}
			}
		}			
	}
	
	/**
	 * @return the uuid of the created node.
	 */
	@Override
	public String createActivityNodeWithEmail(String activityUuid,
			ActivityNode node, Content content, boolean notify) {	
		String result = service.createActivityNodeWithEmail(activityUuid, node, content, notify);		 
		if(result != null && !result.equals("")) {	
			node.setUuid(result);
			node.setActivityUuid(activityUuid);
			if(notify) {
				Set listeners = getUIListeners();
				for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
					IAMObjectUIListener listener = (IAMObjectUIListener) iterator.next();
					listener.objectCreated(new AMObjectUIEvent(this, node, null));
				}
			}
		}
		return result;
	}
}
