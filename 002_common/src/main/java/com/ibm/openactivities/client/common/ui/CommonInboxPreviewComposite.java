package com.ibm.openactivities.client.common.ui;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.components.CommonHeaderWGradient;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.DateHelper;
import com.ibm.openactivities.client.common.util.FontHelper;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.MemberStamp;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.Tag;
import com.ibm.rcp.rte.NavigationEvent;
import com.ibm.rcp.rte.NavigationEventListener;
import com.ibm.rcp.rte.RichTextEditor;
import com.ibm.rcp.rte.RichTextEditorFactory;
import com.ibm.rcp.ui.browser.launcher.BrowserLauncher;

import java.net.URI;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.progress.UIJob;

/**
 * The composite that shows the contents of an activity node.
 */
public class CommonInboxPreviewComposite extends Composite {
	
	private URI uri;
	private NodeSummary node;
	
	/**
	 * CommonInboxPreviewComposite constructor.
	 * @param parent
	 * @param style
	 * @param uri
	 */
	public CommonInboxPreviewComposite(Composite parent, int style, URI uri) {
		super(parent, style);
		this.uri = uri;
		preview();
	}
	
	/**
	 * Runs a background job to retrieve the node and loads the job's result into
	 * this component. The background job is used to prevent the UI thread from
	 * being blocked.
	 */
	private void preview() {
		Job job = new Job(ActivityshelfPlugin.getResourceString("str.job.msg.retrieve.data")) {
			protected IStatus run(IProgressMonitor monitor) {
				String href = uri.toString().substring("activities://".length());
				try {
					node = OAServiceManager.getOAService().getActivityNode(href);
					if (node != null) {
						UIJob job = new UIJob(ActivityshelfPlugin.getResourceString("str.job.msg.open.preview")) {
							public IStatus runInUIThread(IProgressMonitor monitor) {
								if (!isDisposed()) {
									createPreview();
								}
								return Status.OK_STATUS;
							}
						};
						job.schedule();
					}
				} catch (Throwable t) {
					ActivityshelfPlugin.getLogger().log(Level.SEVERE, "error.activities.fetchdata", t); //$NON-NLS-1$
				}
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}
	
	/**
	 * Creates the preview and lays it out.
	 */
	private void createPreview() {
		GridLayout layout = new GridLayout(1, true);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		
		Composite infoBar = new Composite(this, SWT.NO_FOCUS);
		infoBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createInfoBar(infoBar);
		
		Composite summaryBar = new Composite(this, SWT.NO_FOCUS);
		summaryBar.setLayoutData(new GridData(GridData.FILL_BOTH));
		createSummaryBar(summaryBar);
		
		redraw();
		layout();
	}
	
	/**
	 * Creates the summary information for the node.
	 * @param parent
	 */
	private void createInfoBar(Composite parent) {
		parent.setBackground(FontHelper.getColor(FontHelper.NORMAL_WHITE));
		
		GridLayout layout = new GridLayout(1, false);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		parent.setLayout(layout);
		
		boolean showLastModified = false;
		try {
			if (!node.getLastModified().getDate().equals(node.getCreated().getDate())) {
				showLastModified = true;
			}
		} catch (Throwable t) {
			ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", t); //$NON-NLS-1$
		}
		
		CommonHeaderWGradient header = null;
		if (showLastModified) {
			header = new CommonHeaderWGradient(parent, SWT.NONE, converToDisplayData(node), DlgConst.SHOW_ENTY_TITLE | DlgConst.SHOW_UPDATED | DlgConst.SHOW_POSTED
					| DlgConst.SHOW_TAGS | DlgConst.SHOW_ASSIGNED_TO | DlgConst.SHOW_DUE_DATE | DlgConst.SHOW_SEPARATOR);
		} else {
			header = new CommonHeaderWGradient(parent, SWT.NONE, converToDisplayData(node), DlgConst.SHOW_ENTY_TITLE | DlgConst.SHOW_POSTED
					| DlgConst.SHOW_TAGS | DlgConst.SHOW_ASSIGNED_TO | DlgConst.SHOW_DUE_DATE | DlgConst.SHOW_SEPARATOR);
		}
		header.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}
	
	/**
	 * Converts the node into data recognized by the display
	 * @param node
	 * @return
	 */
	private static DisplayData converToDisplayData(NodeSummary node) {
		DisplayData displayData = new DisplayData();
		
		// set the last modified and the created info where they exist.
		MemberStamp modified = node.getLastModified();
		if (modified != null) {
			if (modified.getMemberProfile() != null) {
				displayData.setDefaultValue(DlgConst.UPDATEDBYNAME, modified.getMemberProfile().getDisplayName());
			}
			if (modified.getDate() != null) {
				displayData.setDefaultValue(DlgConst.UPDATEDBYDATE, " - " + DateHelper.formatToRelativeTime(modified.getDate())); //$NON-NLS-1$
			}
		}
		
		MemberStamp created = node.getCreated();
		if (created != null) {
			if (created.getMemberProfile() != null) {
				displayData.setDefaultValue(DlgConst.CREATEDBYLABELK, created.getMemberProfile().getDisplayName());
			}
			if (created.getDate() != null) {
				displayData.setDefaultValue(DlgConst.CREATIONDATELABELK, " - " + DateHelper.formatToRelativeTime(created.getDate())); //$NON-NLS-1$
			}
		}
		
		// get due date and if it exists, go ahaead and set it.
		Date dueDate = node.getDueDate();
		if (dueDate != null) {
			displayData.setDefaultValue(DlgConst.DUEDATEANDTIME, DateHelper.dateFormatMed.format(dueDate));
		}
		
		// get assigned to and if it exists, go ahead and set it.
		MemberProfile assignedTo = node.getAssignedTo();
		if (assignedTo != null) {
			displayData.setDefaultValue(DlgConst.ASSIGNEDTO, assignedTo);
		}
		
		// get list of tags and iterate them and append to an object to display
		StringBuffer tagsString = new StringBuffer();
		Iterator nodeTags = node.getTags().iterator();
		while (nodeTags.hasNext()) {
			tagsString.append(((Tag) nodeTags.next()).getName() + ", "); //$NON-NLS-1$
		}
		if (tagsString.length() != 0) {
			tagsString.deleteCharAt(tagsString.length() - 1);
			tagsString.deleteCharAt(tagsString.length() - 1);
		}
		displayData.setDefaultValue(DlgConst.TAGSLABELK, tagsString.toString());
		displayData.setDefaultValue(DlgConst.ACTIVITYIDK, node.getActivityUuid());
		
		// set title
		displayData.setDefaultValue(DlgConst.TITLE, node.getName());
		return displayData;
	}
	
	/**
	 * Creates the description of the node in an HTML editor.
	 * @param parent
	 */
	private void createSummaryBar(Composite parent) {
		parent.setLayout(new FillLayout());
		
		final RichTextEditor descriptionField = RichTextEditorFactory.createRichTextEditorInstance(parent,
				SWT.FLAT, 0, 1);
		
		String description = node.getDescription();
		
		if (!(description.trim().length() > 6 && description.trim().substring(0, 6).equalsIgnoreCase("<html>"))) { // plain description
			if (description.length() == 0) {
				description = ActivityshelfPlugin.getResourceString("str.ae.client.preview.empty.message"); //$NON-NLS-1$
			}
			
			String direction = "ltr"; //$NON-NLS-1$
			if (Utilities.getOrientationStyle(Display.getCurrent().getActiveShell()) == SWT.RIGHT_TO_LEFT) {
				direction = "rtl"; //$NON-NLS-1$
			}
			
			if (node.getDescriptionMimeType().equals("text/plain")) { //$NON-NLS-1$
				description = Utilities.plainTextToHtml(description);
			}
			
			if (node.getDescriptionUri() != null) {
				description = description + "<p>" //$NON-NLS-1$
						+ ActivityshelfPlugin
								.getResourceString("str.ae.client.preview.open.more") + "</p>"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			//Using browser font family for summary description
			description = Utilities.fixImageLinks(
					"<HTML dir=\"" //$NON-NLS-1$
							+ direction + "\">"
							+ "<BODY style='Font-family: sans-serif; Font-size:8pt; align:left; overflow:auto;'>" //$NON-NLS-1$ //$NON-NLS-2$
							+ description + "</BODY></HTML>", descriptionField, parent); //$NON-NLS-1$
			
			descriptionField.setSourceContent(description);
		} else { // Rich Text Editor description
			descriptionField.setSourceContent(Utilities.fixImageLinks(description, descriptionField, parent));
		}
		
		descriptionField.addNavigationListener(new NavigationEventListener() {
			public void navigate(NavigationEvent event) {
				if (event.url != null) {
					String url = event.url;
					if (url.startsWith("notes://")) { //$NON-NLS-1$
						Utilities.openNotesLink(url);
					} else {
						// forward to browser --- it will have the logo and navigation buttons.
						BrowserLauncher.getLauncher().launchURLasDefault(url);
						event.doit = false;
					}
				}
			}
		});
	}
}
