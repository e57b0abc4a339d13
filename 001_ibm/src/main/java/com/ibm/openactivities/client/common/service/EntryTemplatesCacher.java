/*
 * Decorates an OAService so that entry templates are fetched in background Jobs and served from an
 * in-memory map keyed by activity uuid. Reading an activity's nodes schedules a fetch of that
 * activity's templates. Listing activities schedules a fetch for every listed activity when the
 * load.all.entry.templates resource value is true. getEntryTemplates only reads the map, so it
 * returns null until the matching job has stored a result. A dropped connection cancels the bulk
 * job.
 */
package com.ibm.openactivities.client.common.service;

import com.ibm.openactivities.client.common.events.AMObjectUIAdaptor;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeSummary;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class EntryTemplatesCacher extends OAServiceDecorator {

	/**
	 * Caches all the entry templates for each activity
	 */
	private Map<String, NodeCollection> entryTemplates = Collections.synchronizedMap(new HashMap<String, NodeCollection>());
	
	/**
	 * Job that is used to download entry templates freeing up UI
	 */
	private Job downloadTemplatesJob;
	
	/**
	 * @param service
	 */
	public EntryTemplatesCacher(OAService service) {
		super(service);
		// Only the bulk job sees this cancel, because its loop checks the monitor. Per-activity
		// jobs are not tracked and run to completion.
		this.addUIListener(new AMObjectUIAdaptor() {
			public void connectionDropped(Throwable e) {
				if (downloadTemplatesJob != null)
					downloadTemplatesJob.cancel();
			}
		});
	}
	

	/* (non-Javadoc)
	 * @see com.ibm.openactivities.client.common.service.OAServiceDecorator#getEntryTemplates(java.lang.String)
	 */
	@Override
	public NodeCollection getEntryTemplates(String activityUuid) {
		// Never calls the wrapped service. An unknown activity, or one whose job has not finished,
		// gives null.
		return entryTemplates.get(activityUuid);
	}
	

	/* (non-Javadoc)
	 * @see com.ibm.openactivities.client.common.service.OAServiceDecorator#getNodesInActivityThread(java.lang.String, int, int)
	 */
	@Override
	public NodeCollection getNodesInActivityThread(String activityUuid, int skip, int max) {
		// The template job is scheduled before the node fetch, so both requests run at the same
		// time.
		downloadEntryTemplates(activityUuid);
		return super.getNodesInActivityThread(activityUuid, skip, max);
	}


	/* (non-Javadoc)
	 * @see com.ibm.openactivities.client.common.service.OAServiceDecorator#getNodesInActivity(java.lang.String, int, int)
	 */
	@Override
	public NodeCollection getNodesInActivity(String activityUuid, int skip, int max) {
		downloadEntryTemplates(activityUuid);
		return super.getNodesInActivity(activityUuid, skip, max);
	}

	private void downloadEntryTemplates(final String activityUuid) {
		Job job = new Job("") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// EntryTemplatesCacher.super skips this class's own override, which would only
				// read the map back.
				entryTemplates.put(activityUuid, EntryTemplatesCacher.super.getEntryTemplates(activityUuid));
				return Status.OK_STATUS;
			}
			
		};
		job.schedule();
	}


	/* (non-Javadoc)
	 * @see com.ibm.openactivities.client.common.service.OAServiceDecorator#getActivities(int, int)
	 */
	@Override
	public NodeCollection getActivities(int skip, int max) {
		NodeCollection activities = super.getActivities(skip, max);
		try {
			// A missing bundle key or a plugin that is not running lands in the catch below and
			// just skips the preload.
			String propVal = Platform.getResourceBundle(Activator.getDefault().getBundle()).getString("load.all.entry.templates");
			if (Boolean.parseBoolean(propVal))
				downloadEntryTemplates(activities);
		} catch (Exception e) {
			// Ignored; templates are then not preloaded.
		}
		
		return activities;
	}

	private void downloadEntryTemplates(final NodeCollection activities) {
		if (activities == null)
			return;
		
		// Each call replaces the field, so the listener can cancel only the newest bulk job.
		downloadTemplatesJob = new Job("") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// isCanceled is checked before each fetch, so a cancel stops the loop between
				// activities. A fetch already in progress still completes and is stored.
				for (NodeSummary n : activities.getNodes()) {
					if (monitor.isCanceled())
						break;
					entryTemplates.put(n.getUuid(), EntryTemplatesCacher.super.getEntryTemplates(n.getUuid()));
				}
				return Status.OK_STATUS;
			}
			
		};
		downloadTemplatesJob.schedule();
	}
	
}
