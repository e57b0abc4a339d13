/*
 * Wraps another OAService and answers activity listings from Ehcache caches kept in step with the
 * server. A background Eclipse job pages through the user's activities 30 at a time, stores each
 * NodeSummary in the nodes cache by uuid, records their order in myActivitiesIDs, and reschedules
 * itself at the refresh or rerun interval. Readers of getActivities block on the
 * nodesInActivityThread monitor while synchingCache is set and too few activities are synched.
 * Per-activity entry lists and templates are filled lazily from the wrapped service. The write
 * methods forward to the service, then drop the affected lists and restart the synch job.
 */
package com.ibm.openactivities.client.common.service;

import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.openactivities.client.common.events.AMObjectUIAdaptor;
import com.ibm.openactivities.client.common.events.IAMObjectUIListener;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.Tag;
import com.ibm.openactivities.util.SidebarPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class CachedOAService2 extends OAServiceDecorator {
	/**
	 * Bundle value in seconds, times 1000 to give the milliseconds Job.schedule expects; a missing
	 * or non-numeric value is not caught here, so class initialization fails.
	 */
	private static final int TIME_TO_RESYNCH = Integer.parseInt(Platform
			.getResourceBundle(Activator.getDefault().getBundle()).getString(
					"service.cacheing.timeToResynch")) * 1000;
	/**
	 * Names of the four caches the constructor removes and recreates empty in the shared manager.
	 */
	private static final String NODES_CACHE = "nodesCache";
	private static final String NODES_LISTVIEW_CACHE = "nodesListViewCache";
	private static final String NODES_THREADVIEW_CACHE = "nodesThreadedViewCache";
	private static final String NODES_TEMPLATES_CACHE = "nodesActivityTemplatesCache";

	/**
	 * Ordered uuids of the user's activities; index i is the zero-based position in the server
	 * listing. The synch job replaces and fills it while holding myActivitiesLock.
	 */
	private String[] myActivitiesIDs = new String[0];
	private final Object myActivitiesLock = new Object();
	/**
	 * Ordered template uuids, guarded by activityTemplateLock; reset to empty so the next template
	 * lookup goes back to the service.
	 */
	private String[] activityTemplateIDs = new String[0];
	private final Object activityTemplateLock = new Object();
	/**
	 * First activity seen by the last completed pass; set to null whenever the next pass must
	 * re-page the whole list.
	 */
	private volatile NodeSummary previousFirstActivity;
	/**
	 * Per-activity entry id lists for the list view; this map's monitor also guards
	 * nodesInActivityThread.
	 */
	private Map<String, String[]> nodesInActivity = new HashMap<String, String[]>();
	/**
	 * Same for the threaded view; its monitor is also what readers in ensureActivitiesAreInCache
	 * wait on.
	 */
	private Map<String, String[]> nodesInActivityThread = new HashMap<String, String[]>();

	/**
	 * When true, entry and template lookups bypass the caches and go straight to the wrapped
	 * service.
	 */
	private boolean cacheMyActivitesOnly;

	/**
	 * Set at the start of each run and cleared when a pass finishes or the one-item probe returns
	 * null.
	 */
	public static volatile boolean getActivitiesRunning = false;

	/**
	 * Milliseconds between completed passes; 0 or less means the job does not reschedule after a
	 * pass.
	 */
	private int _refreshRate;

	/**
	 * Milliseconds before a retry when offline, when the sidebar is hidden or when a fetch fails;
	 * equals _refreshRate when that is set.
	 */
	private int _rerunRate = TIME_TO_RESYNCH;

	/**
	 * Synch job: gives up in offline mode, retries while there is no service, probes the first
	 * activity and total, and re-pages the whole list only when the probe shows a change.
	 */
	private Job myActivitiesSynchronizer = new Job("") {
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			getActivitiesRunning = true;
			// don't synch with the server in service mode 2
			if (OAServiceManager.getMode() == OAServiceManager.MODE_OFFLINE) {
				return Status.OK_STATUS;
			}
			if (service.hasService() != OAService.HAS_SERVICE) {
				// re-running the request until online
				this.schedule(_rerunRate);
				return Status.OK_STATUS;
			}
			// The sidebar check applies only when the bundle value is "true"; while synchingCache
			// is true (its initial value) the pass goes ahead so that blocked readers are served.
			String checkSidebar = Platform.getResourceBundle(
					Activator.getDefault().getBundle()).getString(
					"check.sidebar.is.visible");
			if (checkSidebar != null
					&& checkSidebar.equals("true")
					&& OAServiceImplementation._sidebarIsVisible != true
					&& synchingCache != true) {
				// if the sidebar is not open don't make a service call and just
				// schedule another call to this function

				this.schedule(_rerunRate);
				return Status.OK_STATUS;

			}
			// Cleared before each server call so the calls below are not skipped by an earlier
			// cancelled login.
			AccountsHelper.setOAUTH_USER_CANCEL_LOGIN(false); // reset login flag
			// One-item probe at one-based start 1: its total sizes the list and its first node
			// drives change detection.
			NodeCollection nodes = service.getActivities(0, 1);
			if (nodes == null) {
				// Forgetting the first activity forces a full re-page on the next successful
				// probe; the retry is scheduled only when checkServiceNow returns true.
				previousFirstActivity = null;
				if (service.checkServiceNow() == true) {
					this.schedule(_rerunRate);
				}
				synchronized (nodesInActivityThread) {
					// Waiters re-test isCacheLevelLow on waking; with synchingCache still true
					// they wait again.
					nodesInActivityThread.notifyAll(); // wake up readers waiting
														// for the synch
				}
				getActivitiesRunning = false;
				return Status.OK_STATUS;

			}else if(nodes.getTotal() == 0){
				myActivitiesIDs = new String[0];
				//update listeners
				synchronized (CachedOAService2.this) {
					synchingCache = false;
					// MAX_VALUE makes isCacheLevelLow false for any range, so readers of the empty
					// list never block.
					maxSynchedActivities = Integer.MAX_VALUE;
					CachedOAService2.this.notifyAll();
				}
				synchronized (nodesInActivityThread) {
					nodesInActivityThread.notifyAll(); // wake up readers waiting
														// for the synch
				}
				if(_refreshRate > 0) {
					this.schedule(_refreshRate);
				}
				getActivitiesRunning = false;
				return Status.OK_STATUS;
			}
			NodeSummary summary = nodes.getNodes()[0];
			Cache cache = getCacheManager().getCache(NODES_CACHE);
			// Full re-page if there is no previous pass, or the first activity's uuid or
			// lastModified changed, or the count changed; for example a new activity that does not
			// sort first still changes the total from 12 to 13.
			if (previousFirstActivity == null
					|| !previousFirstActivity.getUuid().equals(
							summary.getUuid())
					|| !previousFirstActivity.getLastModified().equals(
							summary.getLastModified())
					|| myActivitiesIDs.length != nodes.getTotal()) {

				// Captured before synchingCache is set so that listeners are refreshed only when
				// this pass was not already a synch in progress.
				boolean wasSynching = synchingCache;
				List<String> uuidsChanged = new ArrayList<String>();
				int nodeCollectionsStillNeeded = nodes.getTotal();
				synchronized (CachedOAService2.this) {
					// Readers asking for any non-empty range now block until the paging below
					// completes.
					synchingCache = true;
					// maxSynchedActivities holds the number of activities
					// synched so far
					maxSynchedActivities = 0;
					CachedOAService2.this.notify();
				}
				synchronized (myActivitiesLock) {
					// Holding myActivitiesLock for the whole loop makes getActivities wait until
					// paging ends.
					myActivitiesIDs = new String[nodes.getTotal()];
					while (nodeCollectionsStillNeeded > 0) {
						if (monitor.isCanceled()) {
							return Status.OK_STATUS;
						}
						
						// One-based start is total minus remaining plus one: for a total of 70 the
						// pages start at 1, 31 and 61.
						NodeCollection n = service.getActivities(
								myActivitiesIDs.length
										- nodeCollectionsStillNeeded + 1, 30);
						// A null or empty page drops every per-activity list and the templates and
						// forgets the first activity, leaving synchingCache true so readers wait
						// for a later pass.
						if (n == null || n.getNodes().length == 0) {
							synchingCache = true;
							maxSynchedActivities = 0;
							previousFirstActivity = null;

							synchronized (nodesInActivity) {
								nodesInActivity.clear();
								nodesInActivityThread.clear();
							}
							synchronized (activityTemplateLock) {
								activityTemplateIDs = new String[0];
							}
							if (service.checkServiceNow() == true) {
								this.schedule(_rerunRate);
							}

							return Status.OK_STATUS;
						}
						NodeSummary myNodes[] = n.getNodes();
						// Stopping at nodeCollectionsStillNeeded keeps writes inside the array
						// when a page is longer than what is left.
						for (int i = 0; i < myNodes.length
								&& i < nodeCollectionsStillNeeded; i++) {
							// Zero-based slot is i plus total minus remaining: for a total of 70
							// with 40 remaining, i 0 lands in slot 30.
							myActivitiesIDs[i
									+ myActivitiesIDs.length
									- nodeCollectionsStillNeeded] = myNodes[i]
									.getUuid();
							// A node counts as changed unless the cache already holds a summary
							// with the same lastModified; every node with a uuid is put again
							// either way.
							boolean updateNode = true;

							Element cachedElement = cache.get(myNodes[i].getUuid());
							if(cachedElement != null ) {
								NodeSummary cachedValue = (NodeSummary) cachedElement.getValue();
								if(cachedValue != null && cachedValue.getLastModified().equals(myNodes[i].getLastModified())) {
									updateNode = false;
								}

							}

							NodeSummary newNode = null;
							{
								newNode = myNodes[i];
								String newUuid = newNode.getUuid();
								// A null uuid is logged and not cached; its slot in
								// myActivitiesIDs holds null.
								if (newUuid == null) {
									Activator
											.getLogger()
											.log(Level.WARNING, "NULL uuid - not cached");
								} else {
									if (updateNode) {
										uuidsChanged.add(newUuid);
									}
									if(newNode!= null && newUuid!=null)
									{
										Element e = new Element(newUuid, newNode);
										cache.put(e);
									}
									
									
								}
							}
						}
						// Subtracts the full page length, so a longer page drives the count to
						// zero or below and ends the loop.
						nodeCollectionsStillNeeded -= myNodes.length;
					}

					synchronized (CachedOAService2.this) {
						// Total minus remaining is the number of slots filled, e.g. 70 minus 0
						// gives 70 once all pages arrived.
						maxSynchedActivities = myActivitiesIDs.length
								- nodeCollectionsStillNeeded;
						CachedOAService2.this.notifyAll();
					}
					synchronized (nodesInActivityThread) {

						// Cleared under the nodesInActivityThread monitor so waiters in
						// ensureActivitiesAreInCache see the new value when they wake.
						synchingCache = false;
						nodesInActivityThread.notifyAll(); // wake up readers waiting
															// for the synch
					}
				}
				synchronized (CachedOAService2.this) {
					synchingCache = false;
					CachedOAService2.this.notifyAll();
				}
				// Changed activities lose their cached entry lists so the next lookup refetches
				// them from the service.
				synchronized (nodesInActivity) {

					for (String uuidChanged : uuidsChanged) {
						nodesInActivity.remove(uuidChanged);
						nodesInActivityThread.remove(uuidChanged);
					}
					// notify to allow everyone else to continue from nodesInActivity now that they
					// are synched correctly
					nodesInActivity.notifyAll();
				}
				previousFirstActivity = summary;

				// The class's own eventsListener is skipped because its refresh calls resetCache,
				// which would restart this job.
				if (wasSynching != true) {

					// Send update all
					Set<IAMObjectUIListener> listeners = getUIListeners();
					for (IAMObjectUIListener listener : listeners) {
						if (listener != eventsListener) {
							listener.refresh(uuidsChanged);
						}
					}

				}

			}
			// The next pass is scheduled after a completed pass only when a refresh rate is set.
			if(_refreshRate > 0) {
				this.schedule(_refreshRate);
			} else {
				// Log that refresh is disabled
				Activator.getLogger().logp(Level.INFO,CachedOAService2.class.getSimpleName(),"myActivitiesSynchronizer","Refresh disabled");
			}

			getActivitiesRunning = false;
			return Status.OK_STATUS;
		}
	};

	/**
	 * Order matters: caches exist and eventsListener is assigned before the job is first
	 * scheduled, since run reads the nodes cache and compares listeners against eventsListener.
	 */
	CachedOAService2(OAService service) {
		super(service);
		// Customization value in seconds, converted to milliseconds below; the log text prints the
		// converted value.
		_refreshRate = SidebarPreferences.getIntCustomizationSetting("cache.refresh.rate", 0);
		if(_refreshRate > 0){
			_refreshRate = _refreshRate * 1000;
			_rerunRate = _refreshRate;
			Activator.getLogger().logp(Level.INFO,CachedOAService2.class.getSimpleName(),"CachedOAService2","Cache refresh rate set to "+_refreshRate+" seconds");			
		} else {
			Activator.getLogger().logp(Level.INFO,CachedOAService2.class.getSimpleName(),"CachedOAService2","Cache set to not refresh");
		}

		// Set up the cache manager
		CacheManager manager = getCacheManager();

		// Falls back to 1000 when the bundle key is missing or its value is not a number.
		int maxNodesCached = 1000;
		try {
			maxNodesCached = Integer.parseInt(Platform
					.getResourceBundle(Activator.getDefault().getBundle())
					.getString("service.cacheing.maxNodesCached"));
		} catch (Exception ignored) {}

		// Removing then adding gives each new instance empty caches in the static manager shared
		// by all instances.
		manager.removeCache(NODES_CACHE);
		manager.removeCache(NODES_LISTVIEW_CACHE);
		manager.removeCache(NODES_THREADVIEW_CACHE);
		manager.removeCache(NODES_TEMPLATES_CACHE);
		// Each cache holds up to maxNodesCached elements.
		manager.addCache(new Cache(NODES_CACHE, maxNodesCached, true, true, 6000L, 6000L));
		manager.addCache(new Cache(NODES_LISTVIEW_CACHE, maxNodesCached, true, true, 6000L, 6000L));
		manager.addCache(new Cache(NODES_THREADVIEW_CACHE, maxNodesCached, true, true, 6000L, 6000L));
		manager.addCache(new Cache(NODES_TEMPLATES_CACHE, maxNodesCached, true, true, 6000L, 6000L));

		eventsListener = new AMObjectUIAdaptor() {

			@Override
			public void connectionDropped(Throwable e) {
				// On a dropped connection the job stops and all list state is reset; synchingCache
				// is set false so blocked readers are released instead of waiting while offline.
				myActivitiesSynchronizer.cancel();
				
				synchingCache = false;
				CachedOAService2.this.maxSynchedActivities = 0;
				previousFirstActivity = null;
				synchronized (nodesInActivity) {
					nodesInActivity.clear();
					nodesInActivityThread.clear();
				}
				synchronized (activityTemplateLock) {
					activityTemplateIDs  = new String[0];
				}
				synchronized (nodesInActivityThread) {
					nodesInActivityThread.notifyAll(); // wake up readers waiting
														// for the synch
				}
			}

			@Override
			public void connectionReconnected() {

				// Reconnection starts a new pass at once rather than waiting for the rerun delay.
				myActivitiesSynchronizer.schedule();
			}

			@Override
			public void refresh(List<String> activityIds) {
				// Another listener's refresh means the data changed elsewhere, so the whole cache
				// is reset and re-synched.
				resetCache();
			}

		};
		this.addUIListener(eventsListener);
		myActivitiesSynchronizer.schedule();

		String onlyMineSetting  = "false";
		try {
			onlyMineSetting = Platform
					.getResourceBundle(Activator.getDefault().getBundle())
					.getString("service.cacheing.cacheMyactivitesOnly");
		} catch (Exception ignored) {}
		// Boolean.valueOf is true only for "true", ignoring case; anything else leaves caching on
		// for all lookups.
		cacheMyActivitesOnly = Boolean.valueOf(onlyMineSetting);
	}

	/**
	 * startIndex is one-based, with 0 treated like 1, as for the service. A range past the end is
	 * cut back, for example 10 ids with start 9 and count 5 gives 2 nodes. A start beyond the end
	 * gives an empty result.
	 */
	@Override
	public NodeCollection getActivities(int startIndex, int numberOfNodes) {

		NodeCollection cacheCollection = null;
		if (startIndex != 0) {
			startIndex = startIndex - 1;
		}

		// Waits before clamping, since myActivitiesIDs may still be resized by the running synch.
		this.ensureActivitiesAreInCache(startIndex,numberOfNodes);

		// A start equal to the length passes through with its count clamped to 0, giving an empty
		// node array with the full total.
		if (startIndex > this.myActivitiesIDs.length) {
			startIndex = 0;
			numberOfNodes = 0;
		} else if (numberOfNodes > this.myActivitiesIDs.length - startIndex) {
			numberOfNodes = this.myActivitiesIDs.length - startIndex;
		}
		try {
			// Blocks until any running paging loop in the job releases the lock.
			synchronized (myActivitiesLock) {
				cacheCollection = new NodeCollection();
				cacheCollection.setTotal(this.myActivitiesIDs.length);
				NodeSummary nodes[] = new NodeSummary[numberOfNodes];
				Set<Tag> tags = new HashSet<Tag>();
				Cache cache = getCacheManager().getCache(NODES_CACHE);
				for (int i = startIndex; i < startIndex + numberOfNodes; i++) {
					// A uuid missing from the cache raises an exception here, which the catch
					// below turns into an empty collection with total 0.
					nodes[i - startIndex] = (NodeSummary) cache
							.get(myActivitiesIDs[i]).getValue();
					if (nodes[i - startIndex]._tags != null) {
						tags.addAll(nodes[i - startIndex]._tags);
					}
				}
				cacheCollection.setNodes(nodes);
				cacheCollection.setTags(tags.toArray(new Tag[] {}));
			}
		} catch (Exception e) {
		
			cacheCollection = new NodeCollection();
			cacheCollection.setNodes(new NodeSummary[] {});
			cacheCollection.setTotal(0);
			cacheCollection.setTags(new Tag[] {});
		}
		return cacheCollection;
	}

	/**
	 * Starts true so the first readers wait for the first synch.
	 */
	private volatile boolean synchingCache = true;
	/**
	 * Number of activities already in myActivitiesIDs, read by isCacheLevelLow; 0 while a pass is
	 * paging.
	 */
	private volatile int maxSynchedActivities;
	private final AMObjectUIAdaptor eventsListener;

	/**
	 * Loops until the synch is done or has covered start plus count; an interrupt is logged and
	 * the wait resumes.
	 */
	private void ensureActivitiesAreInCache(int startIndex, int numberOfNodes) {
		synchronized (nodesInActivityThread) {
			while(this.isCacheLevelLow(startIndex,numberOfNodes)){
				
					try {
						nodesInActivityThread.wait();
					} catch (InterruptedException e) {
						Activator.getLogger().log(Level.SEVERE,"err.generic", e);
					} // wait for the synch to finish when we asynchronously
						// get called early on
					
			}
		}
	}
	
	/**
	 * Synchronized on this, the monitor under which the job updates both fields, so the pair is
	 * read consistently.
	 */
	private synchronized boolean isCacheLevelLow(int startIndex, int numberOfNodes ){
		if (synchingCache==true
				&& maxSynchedActivities < startIndex + numberOfNodes) {
			return true;
			
		}
		return false;
	}

	@Override
	public NodeCollection getNodesInActivity(String activityId, int startIndex,
			int numberOfNodes) {
		// With caching limited to the user's activities, the call and its one-based start go to
		// the service unchanged.
		if(cacheMyActivitesOnly){
			return this.service.getNodesInActivity(activityId, startIndex, numberOfNodes);
		}
		// Start index should be considered a one based index
		if (startIndex != 0) {
			startIndex = startIndex - 1;
		}
		NodeCollection cacheCollection = null;
		synchronized (nodesInActivity) {
		boolean needsRefresh = true;
		// Lists and lookups run under the nodesInActivity monitor so resets cannot clear the map
		// mid-read.
		Cache cache = getCacheManager().getCache(NODES_LISTVIEW_CACHE);
		// Get the list of uuids
		if (nodesInActivity.containsKey(activityId)) {
			String[] ids = nodesInActivity.get(activityId);
			// Clamps to the known list: with 12 ids, start 10 and MAX_VALUE the count becomes 2.
			if (numberOfNodes == Integer.MAX_VALUE
					|| startIndex + numberOfNodes > ids.length) {
				numberOfNodes = ids.length - startIndex;
			}
			boolean allInCache = true;
			for(int i = startIndex; i<startIndex+numberOfNodes; i++) {
				if(ids[i] == null || cache.get(ids[i]).getValue() == null) {
					allInCache = false;
					break;
				}
			}

			// Skips the service only when every requested id is known and its summary is still
			// cached.
			if(allInCache) {
				needsRefresh = false;
			}

		}
		if (needsRefresh) {
			
				// Converts back to one-based for the service; a null result returns null without
				// touching the map.
				NodeCollection nodes = this.service.getNodesInActivity(activityId,
						startIndex + 1, numberOfNodes);
				if(nodes == null) {
					return null;
				}
				String[] ids = nodesInActivity.get(activityId);
				// A changed total allocates a new array, dropping ids from earlier pages;
				// otherwise new ids are written over the existing array.
				if (ids == null || ids.length != nodes.getTotal()) {
					ids = new String[nodes.getTotal()];
				}
				// Count shrinks to what the page actually returned.
				numberOfNodes = nodes.getNodes().length;
				for (int i = 0; i < nodes.getNodes().length; i++) {
					// Page node i lands in zero-based slot start plus i.
					ids[i + startIndex] = nodes.getNodes()[i]
							.getUuid();
					Element element = new Element(nodes.getNodes()[i]
							.getUuid(), nodes.getNodes()[i]);
					cache.put(element);
				}

				nodesInActivity.put(activityId, ids);
		}
		// Clamped again because a refreshed list may have a different length than requested.
		String[] ids = nodesInActivity.get(activityId);
		if (numberOfNodes == Integer.MAX_VALUE
				|| startIndex + numberOfNodes > ids.length) {
			numberOfNodes = ids.length - startIndex;
		}
		NodeSummary nodes[] = new NodeSummary[numberOfNodes];
		Set<Tag> tags = new HashSet<Tag>();
		for (int i = 0; i < nodes.length; i++) {
			nodes[i] = (NodeSummary) cache
					.get(ids[i + startIndex]).getValue();
			if (nodes[i]._tags != null) {
				tags.addAll(nodes[i]._tags);
			}
		}
		cacheCollection = new NodeCollection();
		// Total is the full list length, not the number of nodes returned.
		cacheCollection.setTotal(ids.length);
		cacheCollection.setNodes(nodes);
		cacheCollection.setTags(tags.toArray(new Tag[] {}));
		nodesInActivity.notifyAll();
	}       	
		return cacheCollection;
	}

	@Override
	public NodeCollection getNodesInActivityThread(String activityId,
			int startIndex, int numberOfNodes) {
		// Same lookup as getNodesInActivity but with the threaded-view cache and map.
		if(cacheMyActivitesOnly){
			return this.service.getNodesInActivityThread(activityId, startIndex, numberOfNodes);
		}
		// Start index should be considered a one based index
		if (startIndex != 0) {
			startIndex = startIndex - 1;
		}
		NodeCollection cacheCollection = null;
		// Also locks nodesInActivity, the monitor that resets use to clear both maps.
		synchronized (nodesInActivity) {
		boolean needsRefresh = true;
		Cache cache = getCacheManager().getCache(NODES_THREADVIEW_CACHE);
		// Get the list of uuids
		if (nodesInActivityThread.containsKey(activityId)) {
			String[] ids = nodesInActivityThread.get(activityId);
			if (numberOfNodes == Integer.MAX_VALUE
					|| startIndex + numberOfNodes > ids.length) {
				numberOfNodes = ids.length - startIndex;
			}
			boolean allInCache = true;
			for(int i = startIndex; i<startIndex+numberOfNodes; i++) {
				if(ids[i] == null || cache.get(ids[i]).getValue() == null) {
					allInCache = false;
					break;
				}
			}

			if(allInCache) {
				needsRefresh = false;
			}

		}
		if (needsRefresh) {
			
				NodeCollection nodes = this.service.getNodesInActivityThread(activityId,
						startIndex + 1, numberOfNodes);
				if(nodes == null) {
					return null;
				}
				String[] ids = nodesInActivityThread.get(activityId);
				if (ids == null || ids.length != nodes.getTotal()) {
					ids = new String[nodes.getTotal()];
				}
				numberOfNodes = nodes.getNodes().length;
				for (int i = 0; i < nodes.getNodes().length; i++) {
					ids[i + startIndex] = nodes.getNodes()[i]
							.getUuid();
					Element element = new Element(nodes.getNodes()[i]
							.getUuid(), nodes.getNodes()[i]);
					cache.put(element);
				}

				nodesInActivityThread.put(activityId, ids);
		}
		String[] ids = nodesInActivityThread.get(activityId);
		if (numberOfNodes == Integer.MAX_VALUE
				|| startIndex + numberOfNodes > ids.length) {
			numberOfNodes = ids.length - startIndex;
		}
		NodeSummary nodes[] = new NodeSummary[numberOfNodes];
		Set<Tag> tags = new HashSet<Tag>();
		for (int i = 0; i < nodes.length; i++) {
			nodes[i] = (NodeSummary) cache
					.get(ids[i + startIndex]).getValue();
			if (nodes[i]._tags != null) {
				tags.addAll(nodes[i]._tags);
			}
		}
		cacheCollection = new NodeCollection();
		cacheCollection.setTotal(ids.length);
		cacheCollection.setNodes(nodes);
		cacheCollection.setTags(tags.toArray(new Tag[] {}));
		nodesInActivity.notifyAll();
	}
		return cacheCollection;
	}

	@Override
	public boolean resetService(String server, String user,
			String authKey, boolean offline) {
		// The cache is reset only when the wrapped service reports success.
		boolean returnValue = this.service.resetService(server, user,
				authKey, offline);
		if (returnValue) {
			// If running a reset, terminate any previous synch and
			// begin it again

			resetCache();

		}
		return returnValue;
	}

	/**
	 * Cancels the job, marks the synch as running with nothing synched so readers block, forgets
	 * the first activity to force a full re-page, clears all per-activity lists and templates,
	 * then starts a new pass.
	 */
	private void resetCache() {
		myActivitiesSynchronizer.cancel();
		synchingCache = true;
		maxSynchedActivities = 0;
		previousFirstActivity = null;
		synchronized (nodesInActivity) {
			nodesInActivity.clear();
			nodesInActivityThread.clear();
		}
		synchronized (activityTemplateLock) {
			activityTemplateIDs = new String[0];
		}
		myActivitiesSynchronizer.schedule();
	}

	private void resetCacheForActivity(String uuid) {
		resetCacheForActivities(new String[] { uuid });
	}

	/**
	 * Like resetCache but drops only the given activities' entry lists and keeps templates; a null
	 * uuid removes nothing from the HashMaps, so it just restarts the synch.
	 */
	private void resetCacheForActivities(String uuids[]) {
		myActivitiesSynchronizer.cancel();
		synchingCache = true;
		maxSynchedActivities = 0;
		previousFirstActivity = null;
		synchronized (nodesInActivity) {
			for (int i = 0; i < uuids.length; i++) {
				nodesInActivity.remove(uuids[i]);
				nodesInActivityThread.remove(uuids[i]);
			}
		}
		myActivitiesSynchronizer.schedule();
	}

	@Override
	public String createActivity(Activity newActivity) throws Exception {
		String uuid = this.service.createActivity(newActivity);
		// A new activity has no entry lists yet, so null is passed to just restart the synch.
		this.resetCacheForActivity(null);
		return uuid;
	}

	@Override
	public String createActivity(String title, List members,
			String description, String[] tagNames, boolean notify) throws Exception {
		String uuid = this.service.createActivity(title, members, description, tagNames,
						notify);
		this.resetCacheForActivity(null);
		return uuid;
	}
	
	@Override
	public String createActivity(String title, List members,
			String description, String[] tagNames) throws Exception {
		String uuid = this.service.createActivity(title, members, description, tagNames);
		this.resetCacheForActivity(null);
		return uuid;
	}
	
	@Override
	public String createActivityNode(String activityUuid,
			ActivityNode node, boolean notify) {
		String uuid = this.service.createActivityNode(activityUuid, node, notify);
		this.resetCacheForActivity(activityUuid);
		return uuid;
	}

	@Override
	public String createActivityNode(String activityUuid,
			ActivityNode node) {
		String uuid = this.service.createActivityNode(activityUuid, node);
		this.resetCacheForActivity(activityUuid);
		return uuid;
	}

	@Override
	public String createActivityNode(String name, String description,
			String type, String parentUuid, String activityUuid) {
		String uuid = this.service.createActivityNode(name, description, type, parentUuid,
						activityUuid);
		this.resetCacheForActivity(activityUuid);
		return uuid;
	}

	@Override
	public String createActivityNode(String name, String description,
			String type, String parentUuid, String activityUuid,
			boolean notify) {
		String uuid = this.service.createActivityNode(name, description, type, parentUuid,
						activityUuid, notify);
		this.resetCacheForActivity(activityUuid);
		return uuid;
	}

	@Override
	public String createActivityNode(String name, String description,
			String type, String parentUuid, String activityUuid,
			List<Content> contents) {
		String uuid = this.service.createActivityNode(name, description, type, parentUuid,
						activityUuid, contents);
		this.resetCacheForActivity(activityUuid);
		return uuid;
	}

	@Override
	public String createActivityNode(String name, String description,
			String type, String parentUuid, String activityUuid,
			List<Content> contents, boolean notify) {
		String uuid = this.service.createActivityNode(name, description, type, parentUuid,
						activityUuid, contents, notify);
		this.resetCacheForActivity(activityUuid);
		return uuid;
	}

	@Override
	public void markActivityComplete(String uuid) {
		this.service.markActivityComplete(uuid);
		this.resetCacheForActivity(uuid);
	}

	@Override
	public void markActivityIncomplete(String uuid) {
		this.service.markActivityIncomplete(uuid);
		this.resetCacheForActivity(uuid);
	}

	@Override
	public void remove(String uuid) {
		this.service.remove(uuid);
		this.resetCacheForActivity(uuid);
	}

	@Override
	public void remove(NodeSummary node) {
		this.service.remove(node);
		// Entry lists are keyed by activity uuid, so the node's owning activity is reset.
		this.resetCacheForActivity(node.getActivityUuid());
	}

	@Override
	public void remove(NodeSummary nodes[]) {
		this.service.remove(nodes);
		// One uuid per node; duplicates are harmless since removal is repeated on an
		// already-removed key.
		String activityUuids[] = new String[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			activityUuids[i] = nodes[i].getActivityUuid();
		}
		this.resetCacheForActivities(activityUuids);
	}

	@Override
	public boolean tuneInActivity(NodeSummary activity) {
		boolean temp = this.service.tuneInActivity(activity);
		// The activity itself is passed, so its own uuid is the key.
		this.resetCacheForActivity(activity.getUuid());
		return temp;
	}

	@Override
	public boolean tuneOutActivity(NodeSummary activity) {
		boolean temp = this.service.tuneOutActivity(activity);
		this.resetCacheForActivity(activity.getUuid());
		return temp;
	}

	@Override
	public void undelete(NodeSummary nodes[]) {
		this.service.undelete(nodes);
		String activityUuids[] = new String[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			activityUuids[i] = nodes[i].getActivityUuid();
		}
		this.resetCacheForActivities(activityUuids);
	}

	@Override
	public void updateActivity(Activity activity) throws Exception {
		this.service.updateActivity(activity);
		this.resetCacheForActivity(activity.getUuid());
	}

	@Override
	public void updateActivityNode(ActivityNode updatedNode,
			List<Content> contents) throws Exception {
		this.service.updateActivityNode(updatedNode, contents);
		this.resetCacheForActivity(updatedNode.getActivityUuid());
	}

	@Override
	public void updateActivityNode(ActivityNode updatedNode) throws Exception {
		this.service.updateActivityNode(updatedNode);
		this.resetCacheForActivity(updatedNode.getActivityUuid());
	}

	@Override
	public String createActivityNode(String name, String description,
			String type, String parentUuid, String activityUuid,
			List<Content> contents, boolean notify, boolean isPrivate) {
		String temp = this.service.createActivityNode(name, description, type, parentUuid,
				activityUuid, contents, notify, isPrivate);
		this.resetCacheForActivity(activityUuid);

		return temp;
	}

	@Override
	public String createActivityNode(String activityUuid,
			ActivityNode node, List<Content> contents, boolean notify) {
		String temp = this.service.createActivityNode(activityUuid, node, contents, notify);
		this.resetCacheForActivity(activityUuid);
		return temp;
	}

	public void syncNow() {
		// Resets only when the job is sleeping (scheduled but waiting) or not scheduled; a running
		// or waiting pass is left alone.
		if (myActivitiesSynchronizer.getState() == Job.SLEEPING
				|| myActivitiesSynchronizer.getState() == Job.NONE) {
			// Reset the cache
			resetCache();
		}
	}

	@Override
	public NodeCollection getActivities() {
		// MAX_VALUE count returns the whole synched list after waiting for the synch.
		return getActivities(0, Integer.MAX_VALUE);
	}
	
	@Override
	public void changeActivityPriority(NodeSummary node, int priority) {
		this.service.changeActivityPriority(node, priority);
		// Priority belongs to the activity node, so its own uuid is reset.
		this.resetCacheForActivity(node.getUuid());	
	}
	
	@Override
	public void setNodeCompletion(NodeSummary node, int percentComplete) {
		this.service.setNodeCompletion(node, percentComplete);
		this.resetCacheForActivity(node.getActivityUuid());
	}
	
	@Override
	public String createActivityFromTemplate(Activity activity, String templateUUID, boolean mergeTags , boolean copyMembers) throws Exception {
	    String temp =  this.service.createActivityFromTemplate(activity, templateUUID, mergeTags, copyMembers);
	    this.resetCacheForActivity(null);
	    return temp;
	}
	
	@Override
	public void moveNode(NodeSummary node, NodeSummary parent, boolean notify) throws Exception{
		this.service.moveNode(node, parent, notify);
		// re-sync the cache for the source and, if different, the target activity
		this.resetCacheForActivity(node.getActivityUuid());
		if(!node.getActivityUuid().equals(parent.getActivityUuid())) {
			this.resetCacheForActivity(parent.getActivityUuid());
		}
	}
	
    /**
     * This method accepts a notify flag, passed on, that says whether listeners are told about the new entry
     **/
    
	@Override
    public String createActivityNodeWithEmail(String activityUuid, ActivityNode node, Content content, boolean notify) {
		// The notify flag is passed to the wrapped service unchanged.
		String temp = this.service.createActivityNodeWithEmail(activityUuid, node, content, notify);
		 this.resetCacheForActivity(activityUuid);
		 return temp;
	}
	
	@Override
	public NodeCollection getTemplateActivities() {
		return getTemplateActivities(0, Integer.MAX_VALUE);
	}

	@Override
	public NodeCollection getTemplateActivities(int startIndex, int numberOfNodes) {
		if(cacheMyActivitesOnly){
			return super.getTemplateActivities(startIndex, numberOfNodes);
		}
		// Start index should be considered a one based index
		if (startIndex != 0) {
			startIndex = startIndex - 1;
		}
		NodeCollection cacheCollection = null;
		synchronized (activityTemplateLock) {
			boolean needsRefresh = true;
			Cache cache = getCacheManager().getCache(NODES_TEMPLATES_CACHE);
			// Clamps only once template ids are known; with none yet the requested count is passed
			// to the service as is.
			if(numberOfNodes == Integer.MAX_VALUE || startIndex + numberOfNodes > activityTemplateIDs.length) {
				if(activityTemplateIDs.length > 0) {
					numberOfNodes = activityTemplateIDs.length - startIndex;
				}
			}
			// Get the list of uuids
			boolean allInCache = true;
			// No known ids means a fetch is needed.
			if(activityTemplateIDs.length != 0) {
				for(int i = startIndex; i<startIndex+numberOfNodes; i++) {
					if(activityTemplateIDs[i] == null || cache.get(activityTemplateIDs[i]).getValue() == null) {
						allInCache = false;
						break;
					}
				}
			} else {
				allInCache = false;
			}

			if(allInCache) {
				needsRefresh = false;
			}

			if (needsRefresh) {

				NodeCollection nodes = service.getTemplateActivities(startIndex + 1,
						numberOfNodes);
				if(nodes == null) {
					return null;
				}
				if (activityTemplateIDs == null || activityTemplateIDs.length != nodes.getTotal()) {
					// A changed total allocates a new array, dropping ids from earlier pages.
					activityTemplateIDs = new String[nodes.getTotal()];
				}
				numberOfNodes = nodes.getNodes().length;
				for (int i = 0; i < nodes.getNodes().length; i++) {
					activityTemplateIDs[i + startIndex] = nodes.getNodes()[i]
							.getUuid();
					Element element = new Element(nodes.getNodes()[i]
							.getUuid(), nodes.getNodes()[i]);
					cache.put(element);
				}

			}
			// Clamped again against the list the fetch may have just resized.
			if(numberOfNodes == Integer.MAX_VALUE || startIndex + numberOfNodes > activityTemplateIDs.length) {
				numberOfNodes = activityTemplateIDs.length - startIndex;
			}
			NodeSummary nodes[] = new NodeSummary[numberOfNodes];
			Set<Tag> tags = new HashSet<Tag>();
			for (int i = 0; i < nodes.length; i++) {
				nodes[i] = (NodeSummary) cache
						.get(activityTemplateIDs[i + startIndex]).getValue();
				if (nodes[i]._tags != null) {
					tags.addAll(nodes[i]._tags);
				}
			}
			cacheCollection = new NodeCollection();
			cacheCollection.setTotal(activityTemplateIDs.length);
			cacheCollection.setNodes(nodes);
			cacheCollection.setTags(tags.toArray(new Tag[] {}));
		}       	
		return cacheCollection;	
	}

	@Override
	public NodeCollection getNodesInActivity(String activityId) {
		// MAX_VALUE asks for the whole entry list from index 0.
		return getNodesInActivity(activityId, 0, Integer.MAX_VALUE);
	}

	
	/**
	 * Static, so all instances share one manager and its caches.
	 */
	private static CacheManager manager = null;

	private synchronized CacheManager getCacheManager() {

		if(manager == null) {
			String localCacheConfig = "ehcache.xml";

			// Loads ehcache.xml from the same package as this class; the stream is closed once the
			// manager is built, even if construction throws.
			InputStream inputStream = getClass().getResourceAsStream(localCacheConfig);

			try {
				manager = new CacheManager(inputStream);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
		return manager;

	}

}
