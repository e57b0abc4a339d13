/*
 * Provides the default handler for one kind of activity node; subclasses specialize it by
 * overriding its protected hooks. Dialog results arrive as DisplayData: createActivityNode builds
 * and stores a new ActivityNode, creating an activity first if none is given, and
 * updateActivityNode fetches the stored node, rewrites it and sends it back. In the other
 * direction, convertToDisplayData and copyToDisplayData fill dialog defaults from a NodeSummary.
 * getPreviewWidget builds the SWT preview panel, and the action hyperlinks it adds dispatch clicks
 * through PreviewActionListener.
 */
package com.ibm.openactivities.client.common;

import com.ibm.openactivities.client.common.actions.PostMenuCreator;
import com.ibm.openactivities.client.common.dialog.BaseDialog;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.ui.IContextMenuActionContributionItem;
import com.ibm.openactivities.client.common.ui.VirtualTable;
import com.ibm.openactivities.client.common.util.DateHelper;
import com.ibm.openactivities.client.common.util.FontHelper;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.constant.Role;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.NodeSummary;

import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * <p>This base class specifies the generic guidelines for Activity Engine objects.</p>
 * <p>Each object type is associated with a so called ObjectHandler
 * class. This class specifies and controls the functionality of
 * this object. Therefore the interface declared in this base class
 * has to be implemented by each object handler.</p>
 */
public class ObjectHandlerBase
{
	/**
	 * The type string drives behavior: "activities/task" makes convertToDisplayData load the
	 * member list, and "activities/chat" is stored as a comment by createActivityNode.
	 */
	private String   _activityType    = "";
	private String   _activityTitle   = "";
	private String   _description     = "";
	/**
	 * Every getIcon overload returns this one image whatever its argument, and dispose releases
	 * it, so the handler owns the image.
	 */
	private Image    _defaultIcon     = null;
	/**
	 * getTool hands this dialog back whatever flag it is given.
	 */
	protected BaseDialog _editTool    = null;
	protected BaseDialog _openTool    = null;
	/**
	 * Set by setNode, or by createActivityNode once the service call returns; read back through
	 * getNode.
	 */
	private NodeSummary _node         = null;
	
	public void dispose()
	{
		// Releases the native image, so any Image obtained from getIcon is unusable afterwards; an
		// icon must have been set through setIcon first.
		_defaultIcon.dispose();
	}

	public String getType()
	{
		return(_activityType);
	}

	public void setType(String type)
	{
		_activityType = type;
	}

	public Image getIcon()
	{
		return(_defaultIcon);
	}

	/**
	 * The type is ignored here; subclasses override this to vary the icon by type.
	 */
	public Image getIcon(String type)
	{
		return(_defaultIcon);
	}

	public void setIcon(Image icon)
	{
		_defaultIcon = icon;
	}

	/**
	 * The node is ignored here; overriding this also changes getIconPlaceholder, which delegates
	 * to it.
	 */
	public Image getIcon(NodeSummary node)
	{
		return(_defaultIcon);
	}
	
	//Return the same image as in getIcon
	protected Image getIconPlaceholder(NodeSummary node)
	{
		return getIcon(node);
	}

	public String getTitle()
	{
		return(_activityTitle);
	}

	public void setTitle(String value)
	{
		_activityTitle = value;
	}

	public String getDescription()
	{
		return(_description);
	}

	public void setDescription(String value)
	{
		_description = value;
	}
	
	/**
	 * The flag is ignored in the base class.
	 */
	public BaseDialog getTool(boolean fromContextMenu)
	{
		return(_editTool);
	}
	
	public void setTool(BaseDialog tool)
	{
		_editTool = tool;
	}
	

	//
	// process the contribution data
	//

	public String createActivityNode(DisplayData displayData, String parentUuid, String activityUuid)
	{
		// Passes true as the flag, which is forwarded to the service's createActivity and
		// createActivityNode calls.
		return createActivityNode(displayData, parentUuid, activityUuid, true);
	}
	
	/**
	 * Copies the dialog results onto the stored copy of the node and writes it back; a null node
	 * or null data returns silently without any service call.
	 */
	public void updateActivityNode(NodeSummary anode, DisplayData displayData) {
		if ((displayData == null) || (anode == null)) 
			return;
		
        String name   = (String)displayData.getResult(DlgConst.NAMEK);
        
		// If the description field is missing or empty, the message field is used instead, so
		// dialogs that only have a message still update the description.
		String description = (String)displayData.getResult(DlgConst.DESCRIPTIONK);
		if (null == description || description.length() == 0)
			description = (String)displayData.getResult(DlgConst.MESSAGEK);
		
		String tags   = (String)displayData.getResult(DlgConst.TAGSK);
		String dueDate     = (String)displayData.getResult(DlgConst.DUEDATEK);
		Boolean privateObject = (Boolean)displayData.getResult(DlgConst.PRIVATEK);
		String parentUuid     = (String)displayData.getResult(DlgConst.PARENTIDK);
		String activityUuid   = (String)displayData.getResult(DlgConst.ACTIVITYIDK);
		// The assignee is read from the default values, not from the results like the other
		// fields.
		MemberProfile assignedTo = (MemberProfile)displayData.getDefaultValue(DlgConst.ASSIGNEDTO);
		String contentUri = (String)displayData.getResult(DlgConst.LINKK);

		try {
			// Fetches a fresh copy by uuid so that fields the dialog did not supply keep their
			// stored values; if the service returns no node, nothing is updated.
			ActivityNode anode2 = OAServiceManager.getOAService().getActivityNode(anode.getUuid());
			if(anode2 == null) return;

	   		// Unlike most fields, the description is written even when it is null.
	   		anode2.setDescription(description);
	
	    	if (null != dueDate) 
	    	{
	    		// A due-date string that combineDates cannot turn into a Date leaves the stored
	    		// due date unchanged.
	    		Date d = DateHelper.combineDates(dueDate);
	    		if(d != null) anode2.setDueDate(d);
	    	}
	    	
	    	// Absent or blank tags clear the node's tags by writing a single empty name; for
	    	// example, "  " becomes {""}, as does a string that parses to no tags.
	    	if (null != tags && !tags.trim().equals("")) {
				String[] tag_array = Utilities.parseString(tags);		
				if (tag_array.length > 0) anode2.setTagNames(tag_array);
				else anode2.setTagNames(new String[] {""});
			} else
				anode2.setTagNames(new String[] {""});
	    	
	    	// A missing private flag resets the node to not private rather than keeping the stored
	    	// value.
	    	if (null != privateObject) anode2.setPrivate(privateObject.booleanValue());
	    	else anode2.setPrivate(false);
	    	// These fields are overwritten only when the dialog supplied a value.
	    	if (null != parentUuid) anode2.setParentUuid(parentUuid);
	    	if (null != activityUuid) anode2.setActivityUuid(activityUuid);
	    	if (null != contentUri) anode2.setContentUri(contentUri);
	    	if (null != name) anode2.setName(name);
	    	if (assignedTo != null) anode.setAssignedTo(assignedTo);

	    	// Any exception from the fetch or the update is logged at SEVERE under a resource key
	    	// and swallowed, so the caller gets no sign of failure.
	    	OAServiceManager.getOAService().updateActivityNode(anode2);
		} catch(Exception ex) {
			Logger l = ActivityshelfPlugin.getLogger();
			if(l.isLoggable(Level.SEVERE)) {
				l.log(Level.SEVERE, "error.objecthandler.update.object", ex);
			}
		}
	}
	
	public boolean openObject(NodeSummary node)
	{
		// The base handler opens nothing; false tells the caller that no object was opened.
		return(false);
	}
	
	/*
	 * Open the object using the ObjectHandler for the realized activity type (e.g activity engine)
	 */
	public boolean openObjectInNotes(NodeSummary node)
	{
		return(false);
	}

	public DisplayData convertToDisplayData(NodeSummary node)
	{
		return convertToDisplayData(node, true);
	}
	
	/**
	 * manage is passed to the DisplayData constructor, and the permission helper is built from the
	 * node before any default is set.
	 */
	public DisplayData convertToDisplayData(NodeSummary node, boolean manage)
	{
		DisplayData data = new DisplayData(manage);
		
		data.createPermissionHelper(node);

    	// The description comes from Utilities.getMessage here, whereas copyToDisplayData takes
    	// node.getDescription directly.
    	String description = Utilities.getMessage(node);
    	
		// The name is stored under the activity, task and name keys, and the description under
		// both description and message, so whichever field a dialog shows finds its value.
		data.setDefaultValue(DlgConst.ACTIVITYK, node.getName());
		data.setDefaultValue(DlgConst.TASKK, node.getName());
		data.setDefaultValue(DlgConst.NAMEK, node.getName());
		data.setDefaultValue(DlgConst.DESCRIPTIONK, description);
		data.setDefaultValue(DlgConst.MESSAGEK, description);
		data.setDefaultValue(DlgConst.FILEPATHK, node.getContentUri());
		data.setDefaultValue(DlgConst.LINKK, node.getContentUri());
		
		data.setDefaultValue(DlgConst.ASSIGNEDTO, node.getAssignedTo());
		
		// Only the task handler loads the activity's ACL entries; if the service fails, the error
		// is logged, the member list stays unset, and the remaining defaults are still filled.
		if (getType().equals("activities/task")) {
			try {
				AclEntry[] aclEntries = OAServiceManager.getOAService().getACLEntries(node.getActivityUuid());
				data.setDefaultValue(DlgConst.MEMBERLIST, aclEntries);
			} catch (Exception ex) {
				ActivityshelfPlugin.getLogger().log(Level.SEVERE, "err.generic", ex);
			}
		}
		
		String astring = Utilities.tagArrayToString(node.getTagNames());
		data.setDefaultValue(DlgConst.TAGSK, astring);

		Date dueDate = node.getDueDate();
		// The short-format date string is what createActivityNode and updateActivityNode later
		// pass to DateHelper.combineDates; with no due date the key is left unset.
		if (dueDate != null)
			data.setDefaultValue(DlgConst.DUEDATEK, DateHelper.dateFormatShort.format(dueDate));
		data.setDefaultValue(DlgConst.PRIVATEK, new Boolean(node.isPrivate()));
        
		return(data);
	}
	
	public IContextMenuActionContributionItem[] getContextMenuContributions(NodeSummary aNode) {
		return null;
	}
	
	
	/**
	 * Builds a comma-separated list of the members holding the given role, each shown as name plus
	 * "<email>". For example, an entry named Ann with email ann@host and a nameless entry with
	 * email bob@host give "Ann <ann@host>, <bob@host>". Returns null when no entry matches, or
	 * when no matching entry has a name or an email.
	 */
	public String getMembershipString(AclEntry[] members, Role role) {
		Vector _members = new Vector();
		for (int i=0; i < members.length; i++) {
			// The role is matched by comparing the entry's role string with role.getName().
			if (members[i].getRole().equals(role.getName()))
				_members.add(members[i]);
		}
		String ret = null;
		if (_members.isEmpty()) return ret;
		for (int j=0; j < _members.size(); j++) {
			AclEntry mentry = (AclEntry)_members.elementAt(j);
			MemberProfile profile = mentry.getMemberProfile();
			String name = profile.getDisplayName();
			String email = profile.getEmail();
			if (null != email)  {
				String eStr = "<" + email + ">";
				if (null == name) name = eStr;
				else name += " " + eStr;
			}
			// An entry with neither a display name nor an email adds nothing to the list.
			if (null != name) {
				if (null != ret)
					ret += ", " + name;
				else ret = name;
			}
		}
		return ret;
	}	
	
	protected void getRole() {
		
	}
	
	/**
	 * Lays the preview out as two columns, the node's icon on the left and the name, dates,
	 * description, extra content and action links stacked on the right. Returns the value from
	 * getPreviewContent, which tells the caller whether a separator should follow.
	 */
	public boolean getPreviewWidget(VirtualTable theTable, Composite composite, NodeSummary node)
	{
    	Composite baseComposite = new Composite(composite, SWT.NONE);
    	baseComposite.setBackground(composite.getBackground());
        baseComposite.setLayout(getLayout(2, 0, 0, 4));
        
        //Get the icon on the left side of the summary info
        Label icon = new Label(baseComposite, SWT.NONE);
        icon.setBackground(baseComposite.getBackground());
        // The icon is looked up through ObjectHandlerDelegate by the node's own type, so it can
        // come from a different handler than this one.
        Image bufIcon = ObjectHandlerDelegate.getIcon(node.getType(), node);
        icon.setImage( bufIcon );
        
        GridData iLayout = new GridData();
        iLayout.horizontalAlignment = SWT.CENTER;
        iLayout.verticalAlignment = SWT.TOP;
        icon.setLayoutData(iLayout);
                
        //Right side of the widget
        Composite subBase = new Composite(baseComposite, SWT.NONE);
        subBase.setBackground(baseComposite.getBackground());
        subBase.setLayout(getLayout(1, 0, 0, 0));
        
        GridData smgd = new GridData(GridData.FILL_HORIZONTAL);
        smgd.verticalAlignment = SWT.TOP;
        subBase.setLayoutData(smgd);
        
        //Row 1: The activity name
        Label activityName = new Label(subBase, SWT.NONE);
        activityName.setBackground(subBase.getBackground());
        activityName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
   
        activityName.setFont(FontHelper.getFont(FontHelper.FONT_SIZE_LARGER | FontHelper.FONT_STYLE_BOLD));  
        activityName.setForeground(FontHelper.getCustomColor(0, 99, 220, FontHelper.FONT_COLOR_BLUE)); 
        
        //a single "&" would be taken as a mnemonic marker by the label
		activityName.setText(node.getName().replaceAll("&","&&"));
        
        //Row 2: The information about when the activity was posted various
        
        if(node.getLastModified() != null)
        {	        
	        Composite postedByComposite = new Composite(subBase, SWT.NONE);
	        postedByComposite.setBackground(subBase.getBackground());
	        postedByComposite.setLayout(getLayout(2,0,0,0));
	        
	        Label updatedText = new Label(postedByComposite, SWT.NONE);   
	        updatedText.setBackground(postedByComposite.getBackground());
	        updatedText.setForeground(FontHelper.getCustomColor(102, 102, 102, FontHelper.FONT_COLOR_GRAY));
	        // Shown only when the node has last-modified information: the prefix, the date, the
	        // "by" text, then the modifier's display name as a hyperlink.
	        updatedText.setText(LABEL_TEXT_UPDATED+" "+node.getLastModified().getDate()+" "+LABEL_TEXT_BY+" ");
	        updatedText.setFont(FontHelper.getFont(FontHelper.FONT_SIZE_SMALL));
				
			Hyperlink userName = new Hyperlink(postedByComposite, SWT.NONE);
			userName.setBackground(postedByComposite.getBackground());
			userName.setUnderlined(true);
			userName.setForeground(FontHelper.getColor(FontHelper.FONT_COLOR_GREEN));
			userName.setText(node.getLastModified().getMemberProfile().getDisplayName());
			userName.setFont(FontHelper.getFont(FontHelper.FONT_SIZE_SMALL));
        }
        
        // The creation row follows the same pattern, using the posted prefix and the author's
        // display name.
        if(node.getCreated() != null)
        {	        
	        Composite postedByComposite = new Composite(subBase, SWT.NONE);
	        postedByComposite.setBackground(subBase.getBackground());
	        postedByComposite.setLayout(getLayout(2,0,0,0));
	        postedByComposite.setForeground(subBase.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
	        
	        Label postedText = new Label(postedByComposite, SWT.NONE);   
	        postedText.setBackground(postedByComposite.getBackground());
	        postedText.setForeground(FontHelper.getCustomColor(102, 102, 102, FontHelper.FONT_COLOR_GRAY));
	        postedText.setText(LABEL_TEXT_POSTED+" "+node.getCreated().getDate()+" "+LABEL_TEXT_BY);
	        postedText.setFont(FontHelper.getFont(FontHelper.FONT_SIZE_SMALL));
				
			Hyperlink authorName = new Hyperlink(postedByComposite, SWT.NONE);
			authorName.setBackground(postedByComposite.getBackground());
			authorName.setForeground(FontHelper.getColor(FontHelper.FONT_COLOR_GREEN));
			authorName.setUnderlined(true);
			authorName.setText(node.getCreated().getMemberProfile().getDisplayName());
			authorName.setFont(FontHelper.getFont(FontHelper.FONT_SIZE_SMALL));

        }
        
        // The description area is skipped when the description is null or blank.
        if(node.getDescription() != null && !node.getDescription().trim().equals(""))
        {
            //create a description field if description is available
            //the description mime type is used to find out if description should
            //be rendered in a Browser or Text widget.        	
        	String mimeType = node.getDescriptionMimeType();
        	String description = node.getDescription();
        	if(description != null && !description.trim().equals(""))
        	{
        		// The mime type is trimmed and compared without regard to case, so " text/html "
        		// also selects the Browser widget; anything else, including null, is shown as
        		// plain text.
        		if(mimeType != null && mimeType.trim().toUpperCase().equals("TEXT/HTML")) //$NON-NLS-1$
        		{
                	Browser descriptionWidget = new Browser(subBase, SWT.NONE);
                	descriptionWidget.setBackground(subBase.getBackground());
                	descriptionWidget.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                	// Wraps the description in a minimal HTML page whose body style sets the font
                	// and zero margins, and whose onload handler turns off scrolling.
                	String htmlText = "<HTML>" +  //$NON-NLS-1$
					"<BODY style=\"font-family:'Lucida Grande', 'Lucida Sans Unicode', Arial, sans-serif;" +
					"font-size=10pt;align:left;margin-left:0;margin-top:0\" onload='document.body.scroll=\"no\";'>" +  //$NON-NLS-1$
					description + 
					"</BODY>" +  //$NON-NLS-1$
					"</HTML>";  //$NON-NLS-1$
                	
                	descriptionWidget.setText(htmlText);	      				
        		}
        		else //render it as plain text
        		{
            	    // The text is read-only, wrapping and unfocusable, so it works as a display
            	    // field rather than an editor.
            	    Text descriptionWidget = new Text(subBase, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.NO_FOCUS);
            	    descriptionWidget.setBackground(subBase.getBackground());
					descriptionWidget.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    			descriptionWidget.setText(description);
        		}
        	}

        }
        
        // The subclass hook adds its content before the action links, so the links always come
        // last.
        boolean createSeparator = getPreviewContent(theTable, subBase, node);
        
        //adds the Reply, Open, Edit and Delete hyperlinks the user is permitted to use
        addPreviewActions(subBase, node);
        
        baseComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
		return(createSeparator);
	}
	
	/**
	 * Only the columns, margins and horizontal spacing are set; vertical spacing keeps the
	 * GridLayout default.
	 */
	protected static GridLayout getLayout(int numColumns, int marginHeight, int marginWidth, int horizontalSpacing)
	{
		GridLayout layout = new GridLayout();
		layout.numColumns = numColumns;
		layout.marginHeight = marginHeight;
		layout.marginWidth = marginWidth;
		layout.horizontalSpacing = horizontalSpacing;
		
		return(layout);
	}
	
    //override to add specific preview contents for a node, by default is adds nothing
	protected boolean getPreviewContent(VirtualTable table, Composite composite, NodeSummary node)
	{
		// By default no extra content is added, and true asks the caller to draw a separator.
		return(true);
	}
	
    /**
     * These labels are loaded once, when the class is initialized. PreviewActionListener compares
     * the clicked link's label with them, so the link text also serves as the command that selects
     * the action.
     */
    private static final String LABEL_LINK_REPLY =
        ActivityshelfPlugin.getResourceString("str.ae.client.context.text.reply"); //$NON-NLS-1$
    
    private static final String LABEL_LINK_OPEN =
        ActivityshelfPlugin.getResourceString("str.ae.client.context.text.open"); //$NON-NLS-1$

    private static final String LABEL_LINK_EDIT =
        ActivityshelfPlugin.getResourceString("str.ae.client.context.text.edit"); //$NON-NLS-1$
    
    private static final String LABEL_LINK_DELETE =
        ActivityshelfPlugin.getResourceString("str.ae.client.context.text.delete"); //$NON-NLS-1$
    
    private static final String LABEL_LINK_NOTIFY =
        ActivityshelfPlugin.getResourceString("str.ae.client.text.notify"); //$NON-NLS-1$
    
    /**
     * These prefixes build the "updated ... by" and "posted ... by" rows in getPreviewWidget.
     */
    private static final String LABEL_TEXT_UPDATED =
        ActivityshelfPlugin.getResourceString("str.ae.client.text.updated"); //$NON-NLS-1$
    
    private static final String LABEL_TEXT_POSTED =
        ActivityshelfPlugin.getResourceString("str.ae.client.text.posted"); //$NON-NLS-1$
    
    private static final String LABEL_TEXT_BY =
        ActivityshelfPlugin.getResourceString("str.ae.client.text.by"); //$NON-NLS-1$
    
 
	/**
	 * Lays out the action links in a ten-column row: at most reply, open, edit and delete with "|"
	 * labels between them, plus one trailing composite, which is eight cells. One listener bound
	 * to the node handles every link.
	 */
	protected void addPreviewActions(Composite subBase, NodeSummary node)
	{
		Composite previewContent = new Composite(subBase, SWT.NONE);
		previewContent.setBackground(subBase.getBackground());
        //Create the hyperlinks: Reply | Open | Edit | Delete, separated by "|" labels

		previewContent.setLayout(getLayout(10, 0, 0, 1));
		//Add the Link Listener to handle the hyperlink actions		
		PreviewActionListener pListener = new PreviewActionListener(node);		

		boolean hasReply = false;
		boolean hasOpen = false;

		// Reply is offered only when Utilities.canAddPermission allows it.
		if (Utilities.canAddPermission(node))
		{
			hasReply = true;
	        Hyperlink replyText = new Hyperlink(previewContent, SWT.NONE);
	        replyText.setBackground(previewContent.getBackground());
	        replyText.setForeground(FontHelper.getColor(FontHelper.FONT_COLOR_DARKBLUE));
	        replyText.setUnderlined(true);
        	replyText.setText(LABEL_LINK_REPLY);
        	replyText.addHyperlinkListener(pListener);
        	// The hyperlink carries a PostMenuCreator as its data instead of the node; the
        	// listener builds the reply menu from it.
        	PostMenuCreator mCreator =
        		new PostMenuCreator(replyText);
        	mCreator.setReplyToSelectedNode(true);
        	mCreator.setNode(node);
        	replyText.setData(mCreator);
        	
		}
		if (hasReply) 
			addSeparator(previewContent);
			
		
		// Open is always added, so hasOpen is always true and a separator always precedes the edit
		// and delete links when they appear.
		Hyperlink openText = new Hyperlink(previewContent, SWT.NONE);
		openText.setBackground(previewContent.getBackground());
		openText.setForeground(FontHelper.getColor(FontHelper.FONT_COLOR_DARKBLUE));
		openText.setUnderlined(true);
		openText.setText(LABEL_LINK_OPEN);
		// The node is stored as the hyperlink's data, and the listener reads it back when the link
		// is clicked.
		openText.setData(node);
		openText.addHyperlinkListener(pListener);
		hasOpen = true;
		if (Utilities.canEdit(node)) {
			if (hasOpen) addSeparator(previewContent);
		
			Hyperlink editText = new Hyperlink(previewContent, SWT.NONE);
			editText.setBackground(previewContent.getBackground());
			editText.setForeground(FontHelper.getColor(FontHelper.FONT_COLOR_DARKBLUE));
			editText.setUnderlined(true);
			editText.setText(LABEL_LINK_EDIT);
			editText.setData(node);
			editText.addHyperlinkListener(pListener);
		}
		// Edit and delete appear only when Utilities.canEdit and Utilities.canDelete allow them;
		// delete is checked again when clicked.
		boolean canDelete = Utilities.canDelete(node);
		
		if(canDelete) {
			if (hasOpen) addSeparator(previewContent);
			Hyperlink deleteText = new Hyperlink(previewContent, SWT.NONE);
			deleteText.setBackground(previewContent.getBackground());
			deleteText.setForeground(FontHelper.getColor(FontHelper.FONT_COLOR_DARKBLUE));
			deleteText.setUnderlined(true);
			deleteText.setText(LABEL_LINK_DELETE);
			deleteText.setData(node);
			deleteText.addHyperlinkListener(pListener);
  		}
		
		// The last cell is an empty composite handed to appendPreviewActions, so subclasses can
		// add actions after the standard links.
		Composite notificationComposite = new Composite(previewContent, SWT.NONE);
		notificationComposite.setBackground(previewContent.getBackground());
			
		appendPreviewActions(notificationComposite, node);
		
		}
	
	/**
	 * Adds a "|" label with the parent's background between two action links.
	 */
	private void addSeparator(Composite parent) {
		Label separatorLabel = new Label(parent, SWT.NONE);
		separatorLabel.setBackground(parent.getBackground());
		separatorLabel.setText("|");
	}
	
	protected void appendPreviewActions(Composite rightArea,NodeSummary node)
	{
	}

	/**
	 * Creates a node of this handler's type from the dialog results and returns the uuid of the
	 * activity that holds it, not the node's own uuid. Returns null when no activity uuid is given
	 * and none can be created.
	 */
	public String createActivityNode(DisplayData displayData, String parentUuid, String activityUuid, boolean flag)
	{
		String name = (String)displayData.getResult(DlgConst.NAMEK);

		String description = (String)displayData.getResult(DlgConst.DESCRIPTIONK);
		if (null == description || description.length() == 0)
			description = (String)displayData.getResult(DlgConst.MESSAGEK);

		String tags = (String)displayData.getResult(DlgConst.TAGSK);
		String dueDate = (String)displayData.getResult(DlgConst.DUEDATEK);
		Boolean privateObject = (Boolean)displayData.getResult(DlgConst.PRIVATEK);
		MemberProfile assignedTo = (MemberProfile)displayData.getDefaultValue(DlgConst.ASSIGNEDTO);

		//without an activity a new one is created, which also becomes the parent
		if (null == activityUuid) {
			try {
				// With no activity given, a new activity named after the node is created, and its
				// uuid serves as both activity and parent, so the node sits directly under it. A
				// failure is logged, and the check that follows returns null.
				parentUuid = activityUuid = OAServiceManager.getOAService().createActivity(name, null, null, null, flag);
			} catch(Exception ex) {
				Logger l = ActivityshelfPlugin.getLogger();
				if(l.isLoggable(Level.SEVERE)) {
					l.log(Level.SEVERE, "error.objecthandler.create.object", ex);
				}
			}
		}
		if (null == activityUuid) return null;

		//chats are stored as comments
		String type = getType();
		// Nodes from the chat handler are stored with the comment type.
		if (type.equals("activities/chat"))
			type = "activities/comment";

		ActivityNode anode = new ActivityNode();
		if (null != type) anode.setType(type);
		if (null != parentUuid) anode.setParentUuid(parentUuid);
		if (null != activityUuid) anode.setActivityUuid(activityUuid);
		anode.setName(name);

		// Unlike updateActivityNode, blank or unparsable tags leave the new node without tags
		// instead of writing an empty name.
		if (null != tags && !tags.trim().equals("")) {
			String[] tag_array = Utilities.parseString(tags);
			if (tag_array.length > 0) anode.setTagNames(tag_array);
		}

		if (null != description) {
			anode.setDescription(description);
			// The mime type comes from the getDescriptionMimeType hook, which is text/plain in the
			// base class; it is set only when a description exists.
			anode.setDescriptionMimeType(getDescriptionMimeType());
		}

		if (null != dueDate)
		{
			Date d = DateHelper.combineDates(dueDate);
			if(d != null) anode.setDueDate(d);
		}

		if (null != privateObject) anode.setPrivate(privateObject.booleanValue());
		else anode.setPrivate(false);

		if (assignedTo != null) {
			String assignedName = assignedTo.getDisplayName();
			// The "assign to anyone" entry is treated as no assignee, so only a real named profile
			// is assigned.
			if (assignedName != null && !assignedName.equals(DlgConst.ASSIGN_TO_ANYONE))
				anode.setAssignedTo(assignedTo);
		}

		String nodeActivityUuid = anode.getActivityUuid();
		if (null == nodeActivityUuid) return null;

		// Unlike the activity-creation step, exceptions here are not caught and reach the caller,
		// and _node is set only after this call returns.
		OAServiceManager.getOAService().createActivityNode(nodeActivityUuid, anode, flag);
		_node = anode;
		return nodeActivityUuid;
	}

	public NodeSummary getNode()
	{
		return(_node);
	}

	protected String getDescriptionMimeType()
	{
		return("text/plain");
	}

	protected boolean isEditable(NodeSummary node)
	{
		return(true);
	}
	
    /**
     * Listens to the preview hyperlinks of one node and chooses the action by comparing the event
     * label with the LABEL_LINK constants; entering and exiting a link do nothing.
     */
    private class PreviewActionListener implements IHyperlinkListener
    {
    	
    	public PreviewActionListener(NodeSummary selectedNode) {
    		_selectedNode = selectedNode;
    	}
    	
    	NodeSummary _selectedNode = null;
    	
        public void linkEntered(final HyperlinkEvent event)
        {
        }

        public void linkExited(final HyperlinkEvent event)
        {
        }

        public void linkActivated(final HyperlinkEvent event)
        {
        	Object obj = null;
        	Hyperlink h = null;
        	Object source = event.getSource();
            // Events from anything other than a Hyperlink, or from a link with no data, are
            // ignored.
            if (source instanceof Hyperlink ) {
            	h = (Hyperlink)source;
            	obj = h.getData();
            	
            	if (h == null || obj == null) return;

                if (LABEL_LINK_REPLY.equals(event.getLabel()))
                {
                	if (obj instanceof PostMenuCreator) {
                		PostMenuCreator mCreator =
                			(PostMenuCreator)obj;
                		// The reply menu is filled on every click, placed at the hyperlink and
                		// then shown.
                		mCreator.fillPostMenu();

                		mCreator.setMenuLocation(h);
                		mCreator.getMenu().setVisible(true);

                	}
                }
                else if (LABEL_LINK_DELETE.equals(event.getLabel()))
                {
                	if (obj instanceof NodeSummary) {
                		NodeSummary node = (NodeSummary)obj;
                		// Permission is checked again at click time; the removal runs in a
                		// background Job so that the service call does not block the UI thread.
                		if (Utilities.canDelete(node)) {
                			Job j = new Job("Deleting object")
                			{
    							protected IStatus run(IProgressMonitor monitor)
    							{ 
    					    		OAServiceManager.getOAService().remove(node); 
    					    		return(Status.OK_STATUS);
    					    }
                			};
                			j.schedule();
                		}
                		
                	}
                }
                else if (LABEL_LINK_OPEN.equals(event.getLabel()))
                {
                	if (obj instanceof NodeSummary) {
                		NodeSummary aNode = (NodeSummary)obj;
                		// Open and edit go through ObjectHandlerDelegate, which picks the handler
                		// that performs the action.
                		ObjectHandlerDelegate.openObject(aNode);
                	}
                }
                else if (LABEL_LINK_EDIT.equals(event.getLabel()))
                {
                	if (obj instanceof NodeSummary) {
                		NodeSummary aNode = (NodeSummary)obj;
                		ObjectHandlerDelegate.editObject(aNode);
                	}
                }
                else if (LABEL_LINK_NOTIFY.equals(event.getLabel()))
                {
                	// Notify only shows an information box; no link with this label is created in
                	// addPreviewActions.
                	MessageDialog.openInformation(null, "", "Action not implemented");
                }
            }
        }
    }
    
    /**
     * Returns a new formatter for the node on each call.
     */
    public ObjectDisplayFormatter getObjectDisplayFormatter(NodeSummary node) {
    	return (new ObjectDisplayFormatter(node));
    	
    }
    
   
    /**
     * Hook for subclasses; the base class leaves the display data unchanged.
     */
    protected void setInitialDisplayData(DisplayData displayData, NodeSummary node) {
    	return;
    }
      
    /**
     * Hook for subclasses; false reports that nothing was added.
     */
    protected boolean addObject(String parentName, String parentUuid, String newActivityInitLabel) {
    	return false;
    }
    
    /**
     * Hook for subclasses; false reports that nothing was edited.
     */
    protected boolean editObject(NodeSummary selectedNode) {
    	return false;
    }
    public String getAddObjectToolTitle(String defaultString)
    {
    	return("");
    }

    public void addToPreviewHeader(Composite leftArea, NodeSummary node)
    {
    	
    }
    
    public Image[] getFieldIcons(NodeSummary node)
    {
    	// Returns an empty array rather than null, so callers can iterate over the result without
    	// a check.
    	return(new Image[0]);
    }
    /**
     * Replaces the node that getNode returns, including one recorded by createActivityNode.
     */
    public void setNode(NodeSummary node)
    {
    	_node = node;
    }
    
    /**
     * Opens the node in an edit dialog; the base handler does nothing.
     * @param node
     * @return success
     */
    public boolean openObjectInEditDialog(NodeSummary node) {
    	return false;
    }
    
	/**
	 * Moves the data from NodeSummary to display data.
	 * @param node
	 * @param data
	 */
	public void copyToDisplayData(NodeSummary node, DisplayData data)
	{
    	// Fills the same keys as convertToDisplayData, but uses the raw description, writes into
    	// data the caller supplies, builds no permission helper and loads no member list; with no
    	// due date, any existing due-date value in data is left as it is.
    	String description = node.getDescription();
    	
		data.setDefaultValue(DlgConst.ACTIVITYK, node.getName());
		data.setDefaultValue(DlgConst.TASKK, node.getName());
		data.setDefaultValue(DlgConst.NAMEK,node.getName());
		data.setDefaultValue(DlgConst.DESCRIPTIONK, description);
		data.setDefaultValue(DlgConst.MESSAGEK, description);
		data.setDefaultValue(DlgConst.FILEPATHK, node.getContentUri());
		data.setDefaultValue(DlgConst.LINKK, node.getContentUri());
		data.setDefaultValue(DlgConst.ASSIGNEDTO, node.getAssignedTo());
		String astring = Utilities.tagArrayToString(node.getTagNames());
		data.setDefaultValue(DlgConst.TAGSK, astring);
		Date dueDate = node.getDueDate();
		if (dueDate != null)
			data.setDefaultValue(DlgConst.DUEDATEK, DateHelper.dateFormatShort.format(dueDate));
		data.setDefaultValue(DlgConst.PRIVATEK, new Boolean(node.isPrivate()));
	}
}
