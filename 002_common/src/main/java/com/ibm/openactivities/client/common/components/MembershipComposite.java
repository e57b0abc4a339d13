/*
 * Shows an activity's access-control entries in a multi-select table and lets the user remove
 * them. The constructor stores the node, permission helper and entries, derives the user's role in
 * init, then builds a TableViewer whose content, label and sorter classes turn each AclEntry into
 * a labelled, iconed and ordered row. Removal starts from the context menu or the Delete key, and
 * both call removeSelectedEntries. That method filters the selection through confirmRemove,
 * removes the members in a background Job and refreshes the table from a UIJob. _node, _aclEntries
 * and _userRole are shared between the menu rules, the removal job and the refresh.
 */
package com.ibm.openactivities.client.common.components;

import com.ibm.lconn.client.service.helper.ServiceFeedUtil;
import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.dialog.MembershipHelper;
import com.ibm.openactivities.client.common.service.Activator;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.FontHelper;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.helper.PermissionHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.progress.UIJob;
import org.osgi.framework.Bundle;

/**
 * Membership panel that displays the members of an activity.
 *
 */
@SuppressWarnings("unused")
public class MembershipComposite extends Composite {
	
	/**
	 * Resource key passed to ActivityshelfPlugin.getImage for the icon on both removal dialogs.
	 */
	private static final String ICON_ADD_MBR = "image.activity";
	private DisplayData _dialogData;

	/**
	 * Entries currently shown; after each removal they are replaced with a fresh list from the
	 * server and pushed back into the viewer.
	 */
	private AclEntry[] _aclEntries;
	private Action _removeMembersAction;
	private ActionContributionItem _showBizCardAction;
	
	/**
	 * Decides whether the context menu may offer the business-card item; the static block below
	 * can override this default from the plugin's resource bundle.
	 */
	private static boolean SHOW_BIZCARD = true;
	
	static {
		// Reads the key once per class load from the bundle of Activator's plugin; a missing
		// bundle or key throws, is logged, and leaves the default true.
		try {
			Bundle bundle = Activator.getDefault().getBundle();
			ResourceBundle rb = Platform.getResourceBundle(bundle);
			String value = rb.getString("bizcard.show");
			if(value!=null)
				SHOW_BIZCARD = Boolean.parseBoolean(value);
		}
		catch (Exception e) {
			Activator.getLogger().log(Level.SEVERE, "err.generic", e); //$NON-NLS-1$
		}
	}
	
	private MembershipHelper _helper; 
	
	/**
	 * Holds one of the DlgConst role constants, set by setRole; the menu listener checks it
	 * against OWNERROLE and AUTHORROLE when deciding whether removal is enabled.
	 */
	private String _userRole;
	private NodeSummary _node;
	private TableViewer _viewer;
	private PermissionHelper _ph;
	
	/**
	 * The fields must be assigned before init, because setRole reads _ph; the zero-margin layout
	 * keeps the table flush with the parent, and the panel is built last.
	 */
	public MembershipComposite(Composite parent, int style, DisplayData data, NodeSummary node, PermissionHelper ph, AclEntry[] entries) {
		super(parent, style);
		_node = node;
		_dialogData= data;
		_ph = ph;
		_aclEntries = entries;
		init();
		GridLayout gridLayout = new GridLayout(1, false); 		 
		gridLayout.marginBottom = 0; 
		gridLayout.marginRight = 0; 
		gridLayout.marginTop = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		this.setLayout(gridLayout);
		createMembershipPanel(this);		
	}
	
	/* 1. parse initial data  
	 * 
	 */
	protected void init()
	{
		// The helper is created first so it exists even when _ph is null; without a permission
		// helper _userRole stays null, which leaves the remove action disabled by the role rule in
		// the menu listener.
		_helper = new MembershipHelper();		
		if(_ph!=null)
		{
			setRole(_ph);
		}
		else 
		{			
			return; // no further processing possible 
		}
		if(_dialogData==null)
		{			
			return;
		}
		
		
	}
	
	/*
	 * Create membership panel  
	 */
	
	private void createMembershipPanel(Composite parent)
	{
	   parent.setBackground(FontHelper.getColor(FontHelper.FONT_COLOR_WHITE));
       createMemberViewer(parent); 
	}


	
	/**
	 * The inner container uses a FillLayout so the table fills the grid cell claimed by FILL_BOTH,
	 * and SWT.MULTI lets several rows be removed as a batch. createContextMenu runs only after
	 * _viewer is assigned, because it returns early without it.
	 */
	private void createMemberViewer(Composite membershipPanel)
    {
        GridData gd;  
        Composite viewerContainer = new Composite(membershipPanel, SWT.NONE);
        gd = new GridData(GridData.FILL_BOTH); 
        viewerContainer.setLayoutData(gd);
        
        FillLayout fillLayout = new FillLayout(); 
        fillLayout.spacing = 0; 
        fillLayout.marginWidth = 0; 
        fillLayout.marginHeight = 0;
        viewerContainer.setLayout(fillLayout); 
        _viewer = new TableViewer(viewerContainer, SWT.MULTI);
        _viewer.setContentProvider(new MemberContentProvider()); 
        _viewer.setLabelProvider(new MemberLabelProvider());
        _viewer.setSorter(new MemberSorter());
        _viewer.setInput(_aclEntries); 
        createContextMenu(); 
        _viewer.getControl().addKeyListener(new MemberCompKeyListener());           
    }

	private class MemberContentProvider implements IStructuredContentProvider 
	{	 
		public Object[] getElements(Object inputElement)
		{			
			// The viewer input is cast straight to AclEntry[], so setInput must always receive
			// that array type.
			return (AclEntry[]) inputElement;
		}
		public void dispose() {
		
		}
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			
		}
	}
	
	private class MemberLabelProvider extends LabelProvider {
		/**
		 * Community entries show the bare display name; other entries wrap the name in the owner,
		 * author or reader resource string for their role, with MEMBERROLE mapped to the author
		 * string, and a null or unrecognised role also keeps the bare name.
		 */
		public String getText(Object element) {
			AclEntry aclEntry = (AclEntry) element;
			String name = aclEntry.getMemberProfile().getDisplayName();
			// member type 2: community
			if(aclEntry.getMemberType() == MemberProfile.MemberType.COMMUNITY)
				return name; 
			
			if(aclEntry.getRole()!=null && aclEntry.getRole().equals(DlgConst.OWNERROLE))
			{
				name = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.owner", name);					
			}
			else if(aclEntry.getRole()!=null && aclEntry.getRole().equals(DlgConst.MEMBERROLE))
			{
				name = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.author", name);					
			}
			else if(aclEntry.getRole()!=null && aclEntry.getRole().equals(DlgConst.READERROLE))
			{
				name = ActivityshelfPlugin.getResourceString("str.ae.client.shelf.reader", name);					
			}
			return name; 
		}
	
		/**
		 * Person entries get the member icon, community entries the communities icon, and every
		 * other member type the group icon.
		 */
		public Image getImage(Object element) {
			Image member = ActivityshelfPlugin.getImage("image.member");
			Image group = ActivityshelfPlugin.getImage("image.group");
			Image connections = ActivityshelfPlugin.getImage("image.connections.communities");
			// member type 0: individual
			if (((AclEntry)element).getMemberType() == MemberProfile.MemberType.PERSON)
				return member;
			// member type 2: community
			if(((AclEntry)element).getMemberType() == MemberProfile.MemberType.COMMUNITY)
				return connections; 
			return group;
			
		}
	}
	
	/**
	 * ViewerSorter orders rows by category first and then by label. Category 0 holds entries named
	 * DlgConst.PUBLIC, groups named "Public", communities and any other type; 1 is person owners,
	 * 2 group owners, 3 other persons and 4 other groups. For example a person owner (1) lists
	 * above a group owner (2), which lists above a person reader (3).
	 */
	private class MemberSorter extends ViewerSorter {
		public int category(Object element) {
		   if(((AclEntry)element).getMemberProfile().getDisplayName().equals(DlgConst.PUBLIC))
			   return 0; 
		   if(((AclEntry)element).getMemberType()==MemberProfile.MemberType.PERSON)
		   {
			   if(((AclEntry)element).getRole().equals(DlgConst.OWNERROLE))
				   return 1; 
			   else
				   return 3; 
		   }
		   else if(((AclEntry)element).getMemberType()==MemberProfile.MemberType.GROUP)
		   {
			  if(((AclEntry)element).getMemberProfile().getDisplayName().equals("Public"))
			   return 0; 
			   if(((AclEntry)element).getRole().equals(DlgConst.OWNERROLE))
				   return 2; 
			   else
				   return 4; 
		   }
		   return 0; 
		}
	}
	private void createRemoveAction()
	{  
	   // The action gets no text here; createContextMenu sets its label and enabled state.
	   _removeMembersAction = new Action() {
	      public void run() {	       
	        removeSelectedEntries();
	      }
	    };
	}
	private void createShowBizCardAction()
	{
		// The run method acts only when the first selected element is a person entry with an
		// email. It scans the table rows for the one whose data equals that entry and converts the
		// point just below the row's bottom-left corner to display coordinates, falling back to
		// the origin when no row matches.
		String actionName = ActivityshelfPlugin.getResourceString("str.ae.membership.composite.show.bizcard");
		Action bizAction = new Action(actionName) { 
			@Override
			public void run() {
				IStructuredSelection selection = (IStructuredSelection)_viewer.getSelection();
				if(selection!=null && selection.getFirstElement()!=null && 
						selection.getFirstElement() instanceof AclEntry)
				{
					MemberProfile mp = ((AclEntry)(selection).getFirstElement()).getMemberProfile();
					if(mp!=null && mp.getMemberType()==MemberProfile.MemberType.PERSON && mp.getEmail()!=null)
					{
						// determine where to show
						Point p = null; 
						TableItem[] items = _viewer.getTable().getItems(); 
						for(int i = 0; i< items.length; i++)
						{
							if(items[i].getData().equals(selection.getFirstElement()))
							{
								Rectangle r = items[i].getBounds(); 
								p = _viewer.getTable().toDisplay(r.x, r.y+r.height);
								break; 
							}
						}
						if(p==null) 
							p= new Point(0,0); 
					}
				}				
			}
		};
		// Wrapping the action in a contribution item lets the menu listener remove and re-add the
		// same item.
		_showBizCardAction = new ActionContributionItem(bizAction);
	}
	private void createContextMenu() 
	{
	    // delete action  		
		createRemoveAction();
		// createRemoveAction always assigns the action, so here it gets its label and starts
		// enabled.
		if(_removeMembersAction!=null)
		{
			_removeMembersAction.setEnabled(true);
		    _removeMembersAction.setText(ActivityshelfPlugin.getResourceString("str.ae.membership.composite.remove"));
		}
		// The business-card item exists only when the resource flag allows it and the profiles
		// service reports that it is available; otherwise _showBizCardAction stays null and is
		// never added.
		if(SHOW_BIZCARD && ServiceFeedUtil.isProfilesServiceAvailable()) {
			createShowBizCardAction();
		}
		MenuManager menuMgr = new MenuManager();
		if(_viewer == null)
			{
				return;
			}
		
		Menu menu = menuMgr.createContextMenu(_viewer.getControl());
		_viewer.getControl().setMenu(menu);
		// With remove-all-when-shown the menu is emptied before each display, so the listener
		// below rebuilds it from the current selection every time.
		menuMgr.setRemoveAllWhenShown(true);
      	menuMgr.addMenuListener(new IMenuListener() {
      		public void menuAboutToShow(IMenuManager manager) {
      			if(_removeMembersAction!= null) { 
      				manager.add(_removeMembersAction);
      			}
      			if(_showBizCardAction!= null)
      			{
      				manager.remove(_showBizCardAction); 
      			}
      			
      			// The business-card item is added only for a person entry, so group and community
      			// rows never show it.
      			IStructuredSelection selection = (IStructuredSelection) _viewer.getSelection(); 
      			if(selection!=null && selection.getFirstElement()!=null && 
      			 selection.getFirstElement() instanceof AclEntry)
      			{
      				MemberProfile mp = ((AclEntry)(selection).getFirstElement()).getMemberProfile();
      				if(mp!=null && mp.getMemberType()==MemberProfile.MemberType.PERSON 
      						&& _showBizCardAction!=null)
      				{
      					manager.add(_showBizCardAction); // add the menu item  
      				}
      			}
      			// The enable rules run in order. A node that hides membership options or belongs
      			// to a community disables removal. An owner or author gets it enabled, except when
      			// the one selected row is "Public". Any other role, including null, disables it.
      			// Multi-row selections that include Public stay enabled here, and confirmRemove
      			// filters them out for non-owners.
      			if ((_node != null) && (!_node.showMembershipOptions())) 
      			{
      				_removeMembersAction.setEnabled(false);
      			}
      			else if(_node != null && _node.isCommunityActivity())
      			{
      				// community ACLs cannot be removed
      				_removeMembersAction.setEnabled(false);
      			}
	    		else if(_userRole == DlgConst.OWNERROLE || _userRole == DlgConst.AUTHORROLE)
	    		{
	    			if(selection.size() == 1)
				    {
	    			//if user selected public entry, make remove action disabled.
	    				if(selection.getFirstElement() instanceof AclEntry){
	    					if (!((AclEntry)selection.getFirstElement()).getMemberProfile().getDisplayName().equals("Public")){
	    						_removeMembersAction.setEnabled(true);
	    					}
	    					else{
	    						_removeMembersAction.setEnabled(false);
	    					}
	    				}
	    			} 
	    			else
				    {
	    				_removeMembersAction.setEnabled(true);
				    }		                   
	    		}
      			else{
      				_removeMembersAction.setEnabled(false);
	    		}
      		}
      	});
	}
	private AclEntry[] confirmRemove(AclEntry[] entries)
	{
		// list collects the entries that pass the rules below and alone decides what is offered
		// for removal.
		List<AclEntry> list = new ArrayList<AclEntry>(); 
		List<AclEntry> notList = new ArrayList<AclEntry>(); 
		// Your own entry is always refused, with one warning per occurrence. An owner may remove
		// anyone else, while others may not remove owners or the "Public" entry. This returns null
		// when nothing is left or the user cancels. Without _ph, the non-owner rules apply.
		for(AclEntry en : entries)
		{
			if(en.getMemberId().equals(Utilities.getCurrentUserID()) )
			{
				/*CANNOT remove yourself - message*/
				notList.add(en);
				String[] buttonLabels = new String[1];
				buttonLabels[0] = ActivityshelfPlugin.getResourceString("str.ae.client.text.ok");
				MessageDialog dlg=new MessageDialog(Display.getCurrent().getActiveShell(),ActivityshelfPlugin.getResourceString("str.ae.client.membership.removal.error"),ActivityshelfPlugin.getImage(ICON_ADD_MBR),ActivityshelfPlugin.getResourceString("str.ae.client.membership.cannot.remove.yourself"),MessageDialog.WARNING,buttonLabels,0);
				dlg.open();	
			}
			else if(_ph != null && _ph.isOwner())
			{
				list.add(en);
			}
			else if(en.getRole().equals(DlgConst.OWNERROLE) || en.getMemberProfile().getDisplayName().equals("Public")) 
			{				
				notList.add(en);
			}
			else
			{
				list.add(en);
			} 
		}
		// An empty list, including one from an empty selection, returns null before any
		// confirmation dialog opens.
		if(list.size()<1)
		{
			return null; 
		}
		// The question text is the names joined with ", ", e.g. entries A, B and C give "A, B, C";
		// the last name is found with indexOf, which relies on AclEntry equality.
		StringBuilder builder = new StringBuilder();
		for(AclEntry v : list)
		{
			builder.append(v.getMemberProfile().getDisplayName());
			if(list.indexOf(v)!=list.size()-1)
			{
				builder.append(", ");//$NON-NLS-1$
			}
		}
		String okText = ActivityshelfPlugin.getResourceString("str.ae.client.text.ok");
		String cancelText = ActivityshelfPlugin.getResourceString("str.ae.client.text.cancel");
		String[] buttonLabels =  new String[2];
		buttonLabels[0] = okText;
		buttonLabels[1] = cancelText;
		MessageDialog dlg=new MessageDialog(Display.getCurrent().getActiveShell(),ActivityshelfPlugin.getResourceString("str.ae.client.confirm.remove"), ActivityshelfPlugin.getImage(ICON_ADD_MBR),builder.toString(), 
				MessageDialog.QUESTION, buttonLabels, 0);
		int result=dlg.open();
		
		// Button index 0 is OK; Cancel or any other result returns null, so nothing is removed.
		if(result==0)
			/*if user confirmed removal*/
		{	
			AclEntry[] values = new AclEntry[list.size()];
			return list.toArray(values);
		}
		return null; 
	}
	/**
	 * Roles are tried from strongest to weakest: owner, then author if ph.canAddPermission(0)
	 * holds, otherwise reader whether or not viewing is allowed.
	 */
	private void setRole(PermissionHelper ph)
	{
		if(ph.isOwner())
		{
			_userRole = DlgConst.OWNERROLE; 
		}
		else if(ph.canAddPermission(0))
		{
			_userRole = DlgConst.AUTHORROLE;
		}
		else if(ph.canView())
		{
			_userRole = DlgConst.READERROLE;
		} 
		else
		{
			_userRole = DlgConst.READERROLE; // no permission
		}
	}
	/**
	 * Fetches the ACL entries of the node's activity.
	 * @param node
	 * @return
	 */
	private AclEntry[] getAclEntries(NodeSummary node)
	{
		// A null node yields null without a service call; otherwise the service is queried by the
		// node's activity UUID.
		if(node==null)
			return null;  
		return OAServiceManager.getOAService().getACLEntries(node.getActivityUuid());		
	}
	private class MemberCompKeyListener implements KeyListener {
			public void keyReleased(KeyEvent e) {
							
			}
			public void keyPressed(KeyEvent e) {
						
				// Only the Delete character triggers removal, and only when a node is set and
				// shows membership options; this path does not consult _userRole, so confirmRemove
				// alone filters what is removed.
				if(e.character == SWT.DEL)
				{
					// confirm, then remove 
					if ((_node != null) && (_node.showMembershipOptions()))
					{
						removeSelectedEntries();
					}    						
				}				
			}
		}	
	// method to remove selected entries and refresh the view
	private void removeSelectedEntries()
	{
		// The selection is copied into an array in selection order, and each element is cast to
		// AclEntry to match what the content provider supplies.
		IStructuredSelection selection = (IStructuredSelection)_viewer.getSelection();
		AclEntry[] values = new AclEntry[selection.size()]; 
		int i = 0; 
		for(Iterator iterator = selection.iterator(); iterator.hasNext();)
		{
			values[i] = ((AclEntry)iterator.next());	
			i++; 
		}
		final AclEntry[] entriesToRemove =  confirmRemove(values);
		if(entriesToRemove ==null)
		{
			return; 
		}
		
		// remove entries
		Job job = new Job("MembershipComposite:removeMembers")
		{
			// Runs off the UI thread: the members are removed, the node and the ACL list are
			// fetched again, and only then is the table refreshed.
			protected IStatus run(IProgressMonitor monitor) {
				try {
					String activityId = _node.getActivityUuid();
					_helper.removeMembers(activityId, entriesToRemove);
					NodeSummary node = _helper.getNode(activityId);
					// The node is fetched again after the removal, so later membership checks see
					// the server's current state.
					// A failed re-fetch keeps the node it had, so a later removal (menu or Delete
					// key) still has one.
					if (node != null)
						_node = node; // update node for futher use..
					_aclEntries = getAclEntries(_node);
					
					// SWT widgets may only be touched on the UI thread, so the viewer update goes
					// to a UIJob, which reads _aclEntries when it runs.
					new UIJob("MembershipComposite:refreshviewer:uijob") {
						public IStatus runInUIThread (IProgressMonitor m)
						{
							_viewer.setInput(_aclEntries); 
							_viewer.refresh(); 
							return Status.OK_STATUS; 
						}
					}.schedule();
					
				} catch (Exception e) {
					// Any failure is logged and reported as an ERROR status for this bundle; the
					// refresh job is then not scheduled, so the table keeps its old rows.
					ActivityshelfPlugin.getLogger().log(Level.SEVERE, "error.plugin.removemember", e); //$NON-NLS-1$
					return new Status(IStatus.ERROR, Activator.getDefault().getBundle().getSymbolicName(), e.getMessage(), e);
				}
				return Status.OK_STATUS;
			}			
		};	
		job.schedule();	
	}
}
