/*
 * Builds the slide-out preview window for one activity node and the content shown inside it. The
 * constructor fixes the node, its owning panel, the slide-out effect, the close icon and the
 * preferred size. getTitle, getTitleIcon and createDialogArea supply the title, icon and body to
 * the Details base class. createDialogArea stacks four rows in one column: a header filled from
 * converToDisplayData, a scrollable body with dynamic property fields above the description in a
 * rich text editor, a thin separator, and a NodeActionBar bound to the same node and panel. Links
 * clicked in the description open outside the preview. On the macOS SWT ports, close forces the
 * shell active before the inherited close.
 */
package com.ibm.openactivities.client.common.ui;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.components.CommonHeaderWGradient;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.dialog.EntryDialogReadOnly;
import com.ibm.openactivities.client.common.util.DateHelper;
import com.ibm.openactivities.client.common.util.FontHelper;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.Tag;
import com.ibm.rcp.jface.window.Details;
import com.ibm.rcp.jface.window.SimpleDetailsEffect;
import com.ibm.rcp.rte.NavigationEvent;
import com.ibm.rcp.rte.NavigationEventListener;
import com.ibm.rcp.rte.RichTextEditor;
import com.ibm.rcp.rte.RichTextEditorFactory;
import com.ibm.rcp.ui.browser.launcher.BrowserLauncher;

import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * The slideout controller for node preview
 * 
 */

public class NodePreview extends Details {
	
	/**
	 * Preferred preview size; NodePreviewManager also uses the width as its left-edge threshold
	 * and the height to keep the preview inside the screen.
	 */
	public static final int NODE_PREVIEW_WIDTH = 300;
	public static final int NODE_PREVIEW_HEIGHT = 200;
	
	/**
	 * Must be non-null, and so must its name, type, last-modified record and tag list, because
	 * they are dereferenced without checks while the preview is built.
	 */
	private final NodeSummary summary;
	private final ActivityPanel activityPanel;

	/**
	 * Created in createSummaryBar and also passed to Utilities.fixImageLinks, so it must exist
	 * before the description text is fixed up.
	 */
	private RichTextEditor descriptionBrowserControl;
	
	/**
	 * @param summary - the node to preview
	 * @param activityPanel - the panel the preview belongs to
	 * @param comp - selects the slide-out effect direction
	 */
	public NodePreview(NodeSummary summary, ActivityPanel activityPanel, boolean comp) {		
		this.summary = summary;
		this.activityPanel = activityPanel;

		 // NodePreviewManager passes true in right-to-left layouts unless the row is near the
		 // right screen edge, and in left-to-right layouts when the row is near the left edge.
		 if (comp) {
			 setEffect(new SimpleDetailsEffect(2, 2));
		 } else {
			 setEffect(new SimpleDetailsEffect(2, 3));
		 }
		
		this.setCloseIcon(ActivityshelfPlugin.getImage("image.closeButton"));
		
		this.setPreferredSize(NODE_PREVIEW_WIDTH, NODE_PREVIEW_HEIGHT);
	}

	protected String getTitle() {
		/*
		 * We have to replace any occurrences of & in the title with &&
		 * because the SWt label that displays the title will treat a single & as
		 * an indicator that the next character should be used as an alternative
		 * hotkey/Mnemonic indicator to the control and will not display the
		 * &.
		 */
		return summary.getName().replaceAll("&", "&&");
	}
	
	/**
	 * The icon is looked up by node type through ObjectHandlerDelegate, which also receives the
	 * node itself.
	 */
	protected Image getTitleIcon() {

		return ObjectHandlerDelegate.getIcon(summary.getType(), summary);
	}

	@Override
	protected Composite createDialogArea(Composite parent) {
		
		// Zero spacing and margins keep the header, body, separator and action bar flush against
		// each other.
		GridLayout layout = new GridLayout(1, true);
	    layout.horizontalSpacing = 0;
	    layout.verticalSpacing = 0;
	    layout.marginWidth = 0;
	    layout.marginHeight = 0;
        layout.marginTop = 0;  
	    layout.marginBottom = 0;
	    parent.setLayout(layout);
	    
		// top bar with the node's header information
		Composite topbar = new Composite(parent, SWT.NO_SCROLL);
		topbar.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_HORIZONTAL));		

		createInfoBar(topbar);

		// This is the only row that grabs vertical space, so it absorbs any extra height or
		// shrinking of the window.
		Composite middlebar = new Composite(parent, SWT.NO_SCROLL);
		GridData middleData = new GridData(GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL | GridData.FILL_BOTH);
		middlebar.setLayoutData(middleData);		

		createSummaryBar(middlebar);
		
		// heightHint 1 turns an empty label into a one-pixel grey line across the full width.
		final Label separator = new Label(parent, SWT.NONE);
		separator.setBackground(FontHelper.getCustomColor(128, 128, 128, 30));
		GridData sepGrid = new GridData(GridData.FILL_HORIZONTAL);
		sepGrid.heightHint = 1;
		sepGrid.horizontalSpan = 3;
		separator.setLayoutData(sepGrid);

		// The action bar acts on the same node and panel as the preview, so both must be set
		// before it is used.
		NodeActionBar statusBar = new NodeActionBar(parent, SWT.NONE);
		statusBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		statusBar.setPanel(activityPanel);
		statusBar.setNode(summary);
		
		return parent;
	}

	private void createInfoBar(Composite composite) {
		
		composite.setBackground(FontHelper.getColor(FontHelper.NORMAL_WHITE));
		GridLayout layout = new GridLayout(1, false);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
	    layout.marginWidth = 0;
	    layout.marginHeight = 0;		
		composite.setLayout(layout);		
		
		// Optional fields are shown only when converToDisplayData has a value for them; for
		// example, a task with a due date and no assignee gets SHOW_UPDATED, SHOW_TAGS,
		// SHOW_DUE_DATE and SHOW_ACTIVITY_NAME.
		int flags = DlgConst.SHOW_UPDATED | DlgConst.SHOW_TAGS;
		if (summary.getDueDate() != null) {
			flags |= DlgConst.SHOW_DUE_DATE;		
		}
		if (summary.getAssignedTo() != null) {
			flags |= DlgConst.SHOW_ASSIGNED_TO;
		}
		if (summary.getType().equals("activities/task")) {
			// tasks also show the name of their activity
			flags |= DlgConst.SHOW_ACTIVITY_NAME;
		}
		
		new CommonHeaderWGradient(composite, SWT.NONE, converToDisplayData(summary), flags, summary )
			.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	private void createSummaryBar(Composite composite) {		
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginLeft=0;
		layout.marginRight=0;
		
		composite.setLayout(layout);
		
		// The content composite is created as a child of the scroller, and setContent is called
		// only after every widget in it exists, so the minimum size can be measured.
		ScrolledComposite scroller = new ScrolledComposite(composite, SWT.H_SCROLL | SWT.V_SCROLL);
		scroller.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,1,1));
		
		GridLayout scrollerLayout = new GridLayout(1, false);
		scrollerLayout.marginHeight = 0;
		scrollerLayout.marginWidth = 0;
		scrollerLayout.marginLeft=0;
		scrollerLayout.marginRight=0;
		scroller.setLayout(scrollerLayout);
		
		Composite content = new Composite(scroller, SWT.NONE);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,1,1));
		
		GridLayout contentLayout = new GridLayout(1, false);
		contentLayout.marginHeight = 0;
		contentLayout.marginWidth = 0;
		contentLayout.marginLeft=0;
		contentLayout.marginRight=0;
		contentLayout.marginTop=0;
		contentLayout.verticalSpacing=0;
        contentLayout.marginBottom=0;
		
		content.setLayout(contentLayout);
		
		// text line stuff: dynamic property
		Composite pContainer = new Composite(content, SWT.NO_SCROLL);
		GridData pLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false,1,1);
		pContainer.setLayoutData(pLayoutData);
		createDynamicPropertyFields(pContainer);
		// If no dynamic fields were added, a height of 0 collapses the empty row so the
		// description starts at the top.
		if (pContainer.getChildren().length == 0) {
			pLayoutData.heightHint = 0;
		}
		
		Composite browserContainer = new Composite(content, SWT.NO_SCROLL);
		GridData browserData = new GridData(SWT.FILL, SWT.FILL, true, true,1,1);
		// The default height hint (SWT.DEFAULT) is saved before forcing 1000 so the description
		// claims the spare space; it is restored only for the empty-description message, which
		// then sizes to its text.
		int heightHint = browserData.heightHint;
		browserData.heightHint = 1000;
		browserContainer.setLayoutData(browserData);
		FillLayout layoutDescription = new FillLayout();
		layoutDescription.marginHeight = 0;
		layoutDescription.marginWidth = 0;
		browserContainer.setLayout(layoutDescription);
		descriptionBrowserControl = RichTextEditorFactory.createRichTextEditorInstance(browserContainer,
				0, 0, 1);

		// A missing description is treated as empty and later replaced by the placeholder message.
		String summaryTxt = summary.getDescription();
		if (summaryTxt == null) {
			summaryTxt = "";
		}
		// render paragraph tags as line breaks
		summaryTxt = summaryTxt.replace("<p>", "<br>").replace("</p>", "");
		// is it html?
		String fixedSummaryText;
		// The trimmed text counts as HTML only if it is longer than six characters and starts with
		// "<html>" in any case. Such text skips the wrapper, the MIME conversion and the "open
		// more" link. A bare "<html>" fails the length test and is wrapped like plain text.
		if (summaryTxt.trim().length()>6 && summaryTxt.trim().substring(0,6).equalsIgnoreCase("<html>")) {
			fixedSummaryText = Utilities.fixImageLinks(summaryTxt, descriptionBrowserControl, content);
		} else {
			// The placeholder message is substituted before the MIME check, so a text/plain node
			// also gets the message converted to HTML.
			if (summaryTxt.length() == 0) {
				summaryTxt = ActivityshelfPlugin
						.getResourceString("str.ae.client.preview.empty.message");
				browserData.heightHint = heightHint;

			}
			String orientationString = "ltr"; // default is left to right
			// Text direction follows the active shell's orientation; Display.getCurrent is only
			// non-null on the UI thread.
			if (Utilities.getOrientationStyle(Display.getCurrent().getActiveShell()) == SWT.RIGHT_TO_LEFT) {
				orientationString = "rtl";
			}
			// getDescriptionMimeType must be non-null on this path.
			if (summary.getDescriptionMimeType().equals("text/plain")) {
				summaryTxt = Utilities.plainTextToHtml(summaryTxt);
			}
			// When the node has a description URI, a localized paragraph is appended after the
			// text.
			if (summary.getDescriptionUri() != null) {
				summaryTxt += "<p>"
						+ ActivityshelfPlugin
								.getResourceString("str.ae.client.preview.open.more") + "</p>";
			}
			// The wrapper sets the direction, a sans-serif font and the point size from FontHelper
			// around the body text.
			String header = "<HTML dir=\""
					+ orientationString
					+ "\"><BODY style='Font-family: sans-serif; Font-size:"
					+ FontHelper.getFontSizeForNodePreview()
					+ "pt; align:left; overflow:auto;'>";
			summaryTxt = header+summaryTxt+"</BODY></HTML>";
			fixedSummaryText = Utilities.fixImageLinks(summaryTxt, descriptionBrowserControl, content);
		}
		descriptionBrowserControl.setSourceContent(fixedSummaryText); 
		descriptionBrowserControl.addNavigationListener(new NavigationEventListener() {
			
			@Override
			public void navigate(NavigationEvent event) {
				if (event.url != null) {
					String location = event.url;
					if (location.startsWith("notes://")) {
						Utilities.openNotesLink(location);
					} else {
						BrowserLauncher.getLauncher().launchURLasDefault(location);
						event.doit = false;
					}
				}
			}
		});
		// set it up as content so it can scroll
		scroller.setContent(content);
		// The minimum size is computed after all content exists; with both expand flags, the
		// content fills the viewport, and scrollbars appear only when the viewport is smaller than
		// this size.
		scroller.setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scroller.setExpandHorizontal(true);
		scroller.setExpandVertical(true);
	}

	private static DisplayData converToDisplayData(NodeSummary node) {
		DisplayData result = new DisplayData();
		
		// The editor's display name and the modification time, formatted as relative time with a "
		// - " prefix, feed the header's "updated" line.
		result.setDefaultValue(DlgConst.UPDATEDBYNAME, node.getLastModified().getMemberProfile().getDisplayName());
		result.setDefaultValue(DlgConst.UPDATEDBYDATE, " - "+DateHelper.formatToRelativeTime(node.getLastModified().getDate()) );
		
		Date dueDate = node.getDueDate();
		if (null != dueDate) {
			result.setDefaultValue(DlgConst.DUEDATEANDTIME, DateHelper.dateFormatMed.format(dueDate));
		}
		
		MemberProfile mp = node.getAssignedTo();
		if (null != mp) {
			result.setDefaultValue(DlgConst.ASSIGNEDTO, mp);
		}
		
		// Tags are joined with ", " and the trailing two characters are removed, so tags a and b
		// become "a, b"; with no tags the value is an empty string.
		StringBuffer tb = new StringBuffer();
		for (Tag t : (List<Tag>) node.getTags()) {
			tb.append(t.getName() + ", ");
		}
		if (0 != tb.length()) {
			tb.deleteCharAt(tb.length() - 1);
			tb.deleteCharAt(tb.length() - 1);
		}

		result.setDefaultValue(DlgConst.TAGSLABELK, tb.toString());
		result.setDefaultValue(DlgConst.ACTIVITYIDK, node.getActivityUuid());
		// The activity name is always set empty here, and the activity id is set to the node's
		// activity UUID.
		result.setDefaultValue(DlgConst.ACTIVITYNAME, "");
		
		return result;
	}
	
	@Override
	public Shell getShell() {

		return super.getShell();
	}
	
	private void createDynamicPropertyFields(Composite parent) {
		Color back = FontHelper.getColor(FontHelper.FONT_COLOR_WHITE);
		
		// Three columns hold the read-only dynamic fields that EntryDialogReadOnly builds into
		// parent for this node; the dialog is constructed with null and used only to create and
		// colour those widgets.
		GridLayout layout = new GridLayout(3, false);
		layout.marginRight= 0;
		layout.marginLeft= 0;
		layout.marginBottom= 0;
		layout.marginTop= 0;
		parent.setLayout(layout);
		EntryDialogReadOnly entryDialog = new EntryDialogReadOnly(null);
		entryDialog.setNode(summary);
	    entryDialog.createDynamicFields(parent);
	    entryDialog.setBackgroundColor(parent,back);

	}

	
	/**
	 * On the carbon and cocoa platforms, a shell that is still undisposed is forced active before
	 * the inherited close runs.
	 */
	public void close(boolean animation) {

		if ("carbon".equals(SWT.getPlatform()) || "cocoa".equals(SWT.getPlatform())) {
			if (shell != null && !shell.isDisposed()) {
				shell.forceActive();
			}
		}
		super.close(animation);

	}

}
