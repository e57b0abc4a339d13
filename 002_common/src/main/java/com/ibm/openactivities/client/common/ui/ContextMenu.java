/*
 * Builds and maintains the right-click menu for a table of activity nodes, and carries out the
 * command the user picks from it. The viewer reports each selection change into _currentSelection,
 * and nearly every builder and handler here reads that field. Each time the menu is about to show,
 * menuAboutToShow empties the manager, fillContextMenu adds actions that fit the type of the first
 * selected node, and enableDisableMenuItems then sets each action's enabled or checked state.
 * Every action routes its id string to executeAction, while the nested ReplyMenuCreator builds the
 * Add submenu from registered handler extensions and server templates. Server calls and clipboard
 * work run in background Jobs, which hand dialogs and clipboard writes back to UIJobs on the
 * display thread.
 */
package com.ibm.openactivities.client.common.ui;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.ObjectHandlerDelegate;
import com.ibm.openactivities.client.common.actions.MenuCreator;
import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.dialog.AddMembersDialog;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.dialog.MembershipHelper;
import com.ibm.openactivities.client.common.dialog.PublicAccessDialog;
import com.ibm.openactivities.client.common.dialog.TagDialog;
import com.ibm.openactivities.client.common.dnd.ObjectPointerTransfer;
import com.ibm.openactivities.client.common.eventmanagers.AMObjectUIEventManager;
import com.ibm.openactivities.client.common.events.AMObjectUIEvent;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.FieldTextValue;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.util.SidebarPreferences;
import com.ibm.rcp.jface.viewers.TableViewer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

public class ContextMenu implements ISelectionChangedListener, MenuListener, IMenuListener
{

    /**
     * Each label is looked up once, when the class is initialized, and every menu built afterwards
     * reuses the same strings.
     */
    private static String CONTEXT_MENU_OPEN_ACTIVITY = ActivityshelfPlugin.getResourceString("str.ae.client.context.menu.open.activity");

    private static String CONTEXT_MENU_OPEN_ACTIVITY_BROWSER = ActivityshelfPlugin.getResourceString("str.ae.client.context.menu.open.activity.browser");

    private static String CONTEXT_MENU_OPEN = ActivityshelfPlugin.getResourceString("str.ae.client.context.text.open");

    private static String CONTEXT_MENU_EDIT = ActivityshelfPlugin.getResourceString("str.ae.client.context.text.edit");

    private static String CONTEXT_MENU_DELETE = ActivityshelfPlugin.getResourceString("str.ae.client.context.text.delete");

    private static String CONTEXT_MENU_UNDELETE = ActivityshelfPlugin.getResourceString("str.ae.client.context.text.restore");

    private static String CONTEXT_MENU_SHOW_MEMBERS = ActivityshelfPlugin.getResourceString("str.ae.client.dialog.membership.membership");
    
    private static String CONTEXT_MENU_MOVE = ActivityshelfPlugin.getResourceString("str.ae.client.context.move");
    
    private static String CONTEXT_MENU_CUT = ActivityshelfPlugin.getResourceString("str.ae.client.context.cut");

    private static String CONTEXT_MENU_PASTE = ActivityshelfPlugin.getResourceString("str.ae.client.context.paste");

    private static String CONTEXT_MENU_TAGS = ActivityshelfPlugin.getResourceString("str.ae.client.context.edit.tag");

    private static String CONTEXT_MENU_MAKE_LOCAL = ActivityshelfPlugin.getResourceString("str.ae.client.context.text.make.local");

    /**
     * The SWT menu that the manager creates for the control; the constructor also installs it as
     * the table's own menu.
     */
    private Menu _menu;
    
    /**
     * The manager is emptied and refilled before every showing, so no item it holds survives from
     * one display to the next.
     */
    MenuManager _menuManager;

    private TableViewer _viewer;

    /**
     * Holds the last selection the viewer reported, or null before the first report. The cut
     * handler sets it back to null once the cut nodes are on the clipboard.
     */
    private ISelection _currentSelection;
    
    /**
     * Commands that this class does not carry out itself, such as open, edit, delete, reply by
     * email and node creation, are sent through this event manager as AMObjectUIEvents with a
     * command string.
     */
    private AMObjectUIEventManager listener = new AMObjectUIEventManager();
    
    /**
     * The action fields below are recreated on every fill and stay null when their action was not
     * added for the selected type. For that reason enableDisableMenuItems checks each one for null
     * before it touches it.
     */
    private Action _open;

    private Action _openInBrowser;

    private Action _deleteUndelete;

    private Action _paste;

    private Action _edit;
    
    private Action _move;
    
    private Action _cut;

    private Action _showMembers;

    private Action _reply;

    private Action _editTags;

    private Action _forwardLink;

    private Action _makeLocal;

    /**
     * Holds node arrays under ObjectPointerTransfer for cut and paste, and plain text for copy
     * link. It is disposed together with the control passed to the constructor.
     */
    private Clipboard clipboard = new Clipboard(Display.getDefault());

    private ActivityPanel  _host;

    /**
     * Entry and reply items of the Add submenu, kept so that enableDisableMenuItems can toggle
     * them. They can already be disposed when the submenu is rebuilt, which is why their disposed
     * state is checked before use.
     */
    MenuItem _entryItem;

    MenuItem _replyItem;

    /**
     * True when the selected node is neither a section nor an activity. Set only by setTypeFlags
     * and read to decide whether the submenu offers a new entry or a reply.
     */
    private boolean _isOther = false;
    
    /**
     * Items contributed through ObjectHandlerDelegate during a fill, recorded here so that
     * menuHidden can remove them from the manager again.
     */
    private Vector _contributedItems = new Vector();

    /**
     * Wires one context menu to one viewer. The menu is created for the given control but
     * installed on the viewer's table, and three listeners are registered: selection changes store
     * the current selection, the SWT menu listener cleans up contributions when the menu hides,
     * and the JFace menu listener rebuilds the contents before showing.
     */
    public ContextMenu(ActivityPanel host, Control control, TableViewer structuredViewer) {
        
    	_host = host;
        
    	_menuManager = new MenuManager();
		_menu = _menuManager.createContextMenu(control);
        _viewer = structuredViewer;
        _viewer.getTable().setMenu(_menu);
        _viewer.addSelectionChangedListener(this);
        _menu.addMenuListener(this);
        _menuManager.addMenuListener(this);
        
        addMenuDetectListener(_menuManager, _viewer);
        // The clipboard holds native resources, so it is disposed together with the control.
        // Setting it to null afterwards makes a second dispose event a no-op.
        control.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				if(clipboard != null) {
					clipboard.dispose();
					clipboard = null;
				}
			}
		});
    }

    /**
     * Resolves the first selected element to a NodeSummary, either directly or through an
     * ITableItemWrapper's data, and then appends actions for that type. Worked case: a section
     * gets no Open and no Tags, but does get Add, Edit, Paste, Move, Delete, Copy link and, when
     * the server shows email, Forward link. An activity instead gets two Open actions, Tags,
     * Members and possibly Make local, and no Paste or Move.
     */
    private void fillContextMenu()
    {
        NodeSummary nodeSelected = null;
        
        if (_currentSelection != null) {
            if (_currentSelection instanceof StructuredSelection) {
                Object objSelected = ((StructuredSelection)_currentSelection).getFirstElement();
                if (objSelected instanceof NodeSummary) {
                    nodeSelected = (NodeSummary)objSelected;
                }else if(objSelected instanceof ITableItemWrapper){
                    ITableItemWrapper wrapper = (ITableItemWrapper)objSelected;
                    if(wrapper.getData() instanceof NodeSummary){
                        nodeSelected = (NodeSummary) wrapper.getData();
                    }
                }
            }
        }
        
        // Every action field is cleared first, so that an action left over from an earlier
        // selection of another type is not enabled by enableDisableMenuItems.
        _makeLocal = null;
        _showMembers = null;
        _forwardLink = null;
        _deleteUndelete = null;
        _move = null;
        _paste = null;
        _cut = null;
        _edit = null;
        _editTags = null;
        _reply = null;
        _openInBrowser = null;
        _open = null;

        // When no node resolves, nothing is added; because menuAboutToShow has already called
        // removeAll, the menu is then empty.
        if (nodeSelected != null) {
        	// The named separators act as group markers for appendToGroup, and the order in which
        	// they are added here fixes the order of the groups in the menu. None of the actions
        	// below goes to context.group1; only contributions can reach it through their relative
        	// path.
        	_menuManager.add(new Separator("context.group1"));
            _menuManager.add(new Separator("context.group2"));
            _menuManager.add(new Separator("context.group3"));
            _menuManager.add(new Separator("context.group4"));
            _menuManager.add(new Separator("context.group5"));
            _menuManager.add(new Separator("context.group6"));

        	String objType = nodeSelected.getType();
        	
        	// Each of the activity, entry, to-do and comment types gets its own Open label. Any
        	// other type except section gets the generic Open, and a section gets no Open action
        	// at all.
        	if (objType.equals("application/activity"))
        	{
                _open = appendActionToGroup(CONTEXT_MENU_OPEN_ACTIVITY, null, "context.open", "context.group2");
                _openInBrowser = appendActionToGroup(CONTEXT_MENU_OPEN_ACTIVITY_BROWSER, null, "context.open.browser", "context.group2");
        	}else if (objType.equals("activities/entry")) {
        		_open = appendActionToGroup(ActivityshelfPlugin.getResourceString("str.ae.client.context.menu.open.entry"), null, "context.open", "context.group2");
        	}else if (objType.equals("activities/task")) {
        		_open = appendActionToGroup(ActivityshelfPlugin.getResourceString("str.ae.client.context.menu.open.todo"), null, "context.open", "context.group2");
        	}else if (objType.equals("activities/comment")) {
        		_open = appendActionToGroup(ActivityshelfPlugin.getResourceString("str.ae.client.context.menu.open.comment"), null, "context.open", "context.group2");
        	}else if (!objType.equals("activities/section")) {
	            _open = appendActionToGroup(CONTEXT_MENU_OPEN, null, "context.open", "context.group2");
	        }
        	
            // The Add action gets a menu creator, so it opens a submenu that ReplyMenuCreator
            // builds on demand instead of running a single command.
            _reply = appendActionToGroup(ActivityshelfPlugin.getResourceString("str.ae.client.text.add"), ImageDescriptor.createFromImage(ActivityshelfPlugin.getImage("Icon.Add")), "context.reply",  "context.group3");
            _reply.setMenuCreator(new ReplyMenuCreator());
            if ( !objType.equals("activities/section") ) {
                _editTags = appendActionToGroup(CONTEXT_MENU_TAGS, ImageDescriptor.createFromImage(ActivityshelfPlugin.getImage("Icon.Tags")),"context.editTags","context.group3");
            }

            // Link doesn't have any editable fields, therefore disable the "edit" option.
            if (!objType.equals("link")) {
                _edit = appendActionToGroup(CONTEXT_MENU_EDIT, null, "context.edit", "context.group4");
            }
            // Activities cannot take Paste or Move; every other type gets both in group four.
            if (!objType.equals("application/activity")) {
                _paste = appendActionToGroup(CONTEXT_MENU_PASTE, null, "context.paste", "context.group4");
                _move = appendActionToGroup(CONTEXT_MENU_MOVE, null, "context.move", "context.group4");
            }
            // The same slot holds either Restore or Delete, depending on the node's deleted flag.
            // executeAction checks the flag again, on the first selected element, when the action
            // runs.
            if (nodeSelected.isDeleted()) {
            	_deleteUndelete = appendActionToGroup(CONTEXT_MENU_UNDELETE, null, "context.deleteUndelete", "context.group4");
            } else {
            	_deleteUndelete = appendActionToGroup(CONTEXT_MENU_DELETE, ImageDescriptor.createFromImage(ActivityshelfPlugin.getImage("Icon.Delete")), "context.deleteUndelete", "context.group4");
            }
            // Copy link is not stored in a field, so enableDisableMenuItems never changes its
            // state and it stays enabled whenever a node is selected.
            appendActionToGroup(ActivityshelfPlugin.getResourceString("str.ae.client.context.menu.copy.link"), ImageDescriptor.createFromImage(ActivityshelfPlugin.getImage("Icon.CopyLink")), "context.copyLink", "context.group5");
	        // Forward link, and reply by email for nodes that are neither activities nor sections,
	        // appear only when the server reports that email addresses are displayed.
	        if (OAServiceManager.getOAService().getServerDisplayEmail()) {
	        	_forwardLink = appendActionToGroup(ActivityshelfPlugin.getResourceString("str.ae.client.context.menu.forward.link"), ImageDescriptor.createFromImage(ActivityshelfPlugin.getImage("Icon.ForwardLink")),	 "context.notifyMembers", "context.group5");
	        	// An entry's author can be answered by mail; the event manager starts the mail.
	        	if (!nodeSelected.isActivity() && !objType.equals("activities/section")) {
	        		appendActionToGroup(ActivityshelfPlugin.getResourceString("str.ae.client.context.menu.reply.email"), null, "context.replyByEmail", "context.group5");
	        	}
            }
	           
            if (objType.equals("application/activity") )  {
                _showMembers = appendActionToGroup(CONTEXT_MENU_SHOW_MEMBERS, ImageDescriptor.createFromImage(ActivityshelfPlugin.getImage("Icon.Members")), "context.addmembers", "context.group6");
            }			
            // Make local needs the show.sync.pick preference, which defaults to false, an online
            // My Activities view and an activity node. It is placed in group two, next to the Open
            // actions.
            if( SidebarPreferences.getBooleanPreference("show.sync.pick", false) && isOnlineMyActivitiesView() && objType.equals("application/activity")){
	           _makeLocal = appendActionToGroup(CONTEXT_MENU_MAKE_LOCAL, null, "context.makeLocal", "context.group2");
	        }
            // The selection size stays 0 when the selection is not structured, which skips the
            // contributions as well.
            int size = 0;
            if (_currentSelection instanceof StructuredSelection) {
                size = ((StructuredSelection)_currentSelection).size();
            }
           
        	// Contributions are requested only when exactly one element is selected. Each is
        	// placed according to its relative position: before or after the item whose id is
        	// given as the path, appended to the named group, or, for any other value, added at
        	// the end. The ids passed to appendActionToGroup, such as context.edit, and the group
        	// names above are the targets a path can use.
        	if(size == 1){
        		IContextMenuActionContributionItem[]  contributions = ObjectHandlerDelegate.getContextMenuContributions(nodeSelected);
	        	if(contributions != null){
	            	for(int i=0; i < contributions.length; i++){
	            		IContextMenuActionContributionItem actionItem = contributions[i];
	            		IContributionItem item = actionItem.getContributionItem();
	            		if(item != null){
	                		// Each contribution is recorded before it is inserted, so that
	                		// menuHidden removes every one that was added.
	                		_contributedItems.add(item);
	            			if("context.insert.before".equals(actionItem.getRelativePosition()) ) {
	                			_menuManager.insertBefore(actionItem.getRelativePath(), item);
	                		}else if("context.insert.after".equals(actionItem.getRelativePosition())){
	                			_menuManager.insertAfter(actionItem.getRelativePath(), item);
	                		}else if("context.append.group".equals(actionItem.getRelativePosition())){
	                			_menuManager.appendToGroup(actionItem.getRelativePath(), item);
	                		}else{
	                			_menuManager.add(item);
	                		}
	                	}
	            	}
	        	}
	        }
        }
    }
    
    /**
     * Wraps a label and optional icon in an Action whose run forwards the id to executeAction. The
     * id also becomes the action id, so contributions can be positioned relative to it. The named
     * group must already exist as a separator in the manager, which fillContextMenu ensures before
     * calling this method.
     */
    private Action appendActionToGroup(String name, ImageDescriptor image, final String id, String grp){
    	Action action = new Action(name, image){
    		public void run(){
    			executeAction(id);
    			super.run();
    		}
    	};
    	action.setId(id);
        _menuManager.appendToGroup(grp, action);
        return action;
    }

    /**
     * Only records the selection; the menu is rebuilt from it the next time it is about to show.
     */
    public void selectionChanged(SelectionChangedEvent event)
    {
        _currentSelection = event.getSelection();
    }

    /**
     * Carries out the command named by an action id. The selected node is resolved from the first
     * element in the same way as during the fill, but it is resolved again at click time, so the
     * result reflects the selection at the moment the action runs.
     */
    private void executeAction(String command)
    {
    	NodeSummary nodeSelected  = null;
    	if (_currentSelection != null ) {
            if (_currentSelection instanceof StructuredSelection) {
                Object objSelected = ((StructuredSelection)_currentSelection).getFirstElement();
                if (objSelected instanceof NodeSummary) {
                    nodeSelected = (NodeSummary)objSelected;
                }else if(objSelected instanceof ITableItemWrapper){
                    ITableItemWrapper wrapper = (ITableItemWrapper)objSelected;
                    if(wrapper.getData() instanceof NodeSummary){
                        nodeSelected = (NodeSummary) wrapper.getData();
                    }
                }
            }
        }    	

        if ( "context.open".equals(command))
        {
        	// Activities replace the panel's content with the activity itself, activity links are
        	// opened by the host, and every other node type is sent as an open event.
        	if (nodeSelected == null){
    			return;
    		}
        	if(nodeSelected.isActivity()){
                _host.setDisplayType(ActivityPanel.DisplayType.ACTIVITY_CONTENT, nodeSelected, null, true);
        	}else if(nodeSelected.getType().equals("activities/activitylink")){
        		_host.openCurrentSelection();
        	}else{
                listener.objectExecute(new AMObjectUIEvent(this, nodeSelected,
                        "context_openactivitynode", null));        		
        	}
        }
        else if("context.open.browser".equals(command)){
        	// Only activities open in the browser. The URL is the server address with its context
        	// root, followed by the main page path with the activitypage fragment, a comma and the
        	// activity's uuid.
        	if(nodeSelected == null){
        		return;
        	}
        	if(nodeSelected.isActivity()){
	        	String id = nodeSelected.getUuid();
	            ActivitiesPreferences p = ActivitiesPreferences.getDefault();
	            String url = p.getServerWithContextRootUrl();
	            StringBuilder buf = new StringBuilder().append(url).append("/service/html/mainpage#activitypage,").append(id);
	            url = buf.toString();
	            Utilities.openInBrowser(url);        		
        	}
        }
        else if ("context.deleteUndelete".equals(command))
        {
        	// The whole selection travels with the event, but the choice between restore and
        	// delete is made from the first element only, and only when that element is a plain
        	// NodeSummary.
        	if(_currentSelection == null || !(_currentSelection instanceof StructuredSelection)){
    			return;
    		}
    		Object element = ((StructuredSelection)_currentSelection).getFirstElement();
        	if( element instanceof NodeSummary){
	        	if (((NodeSummary)element).isDeleted())
	            {               
	        		listener.objectExecute(new AMObjectUIEvent(this, null,
	                        "context_undelete", _currentSelection, null));
	            }
	            else
	            {
	                listener.objectExecute(new AMObjectUIEvent(this, null,
	                        "context_delete", _currentSelection, null));
	            }
        	}
        }
        else if ("context.edit".equals(command))
        {
        	// Activities and their child nodes go out as different edit commands, so the receiver
        	// can open the right editor.
        	if (nodeSelected == null){
        		return;
        	}
	        if(nodeSelected.isActivity()){
    			listener.objectExecute(new AMObjectUIEvent(this, nodeSelected, "context_editactivity", null));
		    }
		    else
		    {
				listener.objectExecute(new AMObjectUIEvent(this, nodeSelected, "context_editactivitynode", null));
		    }
        }
        else if ("context.move".equals(command)) {
        	// The nodes to move are computed inside the background job, from _currentSelection as
        	// it stands when the job runs.
        	if (nodeSelected == null){
        		return;
        	}
        	Job job = new Job(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.movingentries")) {
				protected IStatus run(IProgressMonitor monitor) {
					NodeSummary[] nodes = Utilities.selectedParentNodes(_currentSelection);
					ObjectHandlerDelegate.moveObject(nodes);
					return Status.OK_STATUS;
				}
        	};
        	job.schedule();
        }
        else if ("context.cut".equals(command)) {
        	// The parent nodes are worked out on a worker thread, and the clipboard is then
        	// written from a UIJob because the SWT clipboard has to be used on the display thread.
        	// Clearing _currentSelection afterwards leaves the menu empty until the viewer reports
        	// a new selection.
        	if (_currentSelection == null) {
        		return;
        	}
			Job job = new Job(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.selectingentries")) {
				protected IStatus run(IProgressMonitor monitor) {
					final NodeSummary[] nodes = Utilities.selectedParentNodes(_currentSelection);
					new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.selectingentries")) {
						@Override
						public IStatus runInUIThread(IProgressMonitor monitor) {
							clipboard.clearContents();
							clipboard.setContents(new Object[]{nodes}, new Transfer[]{ObjectPointerTransfer.getInstance()});
							_currentSelection = null;
							return Status.OK_STATUS;
						}
					}.schedule();
					return Status.OK_STATUS;
				}
			};
			job.schedule();
		}
        else if ("context.paste".equals(command)) {
        	// Pastes the node array left by a cut. The target is the selected node or, when none
        	// resolves, the host's current activity; with neither, nothing happens. The clipboard
        	// is cleared after the move, so one cut allows exactly one paste.
        	Object nodes = clipboard.getContents(ObjectPointerTransfer.getInstance());
        	if (nodeSelected == null) {
        		nodeSelected = _host.getCurrentActivity();
        		if(nodeSelected == null){
        			return;
        		}
        	}
        	ObjectHandlerDelegate.moveObject((NodeSummary[])nodes, nodeSelected);
        	clipboard.clearContents();
        }
        else if ("context.addmembers".equals(command))
        {
            // An activity shows its own members; for any other node the members view opens on the
            // host's root activity.
            if(nodeSelected.getType().equals("application/activity")){
			    // Show the members view.
			    _host.showMembersView(nodeSelected);					
            }
            else
            {
            	NodeSummary root = _host.getRootActivity();
				_host.showMembersView(root);
            }
        }
        else if ("context.editTags".equals(command))
        {
        	// Runs off the display thread because the node may be reloaded from the server. A node
        	// without tag names is fetched again by uuid, and a failed fetch leaves it null, which
        	// ends the job quietly. The dialog is then opened from a UIJob, where
        	// Display.getCurrent returns the display of the UI thread.
        	if (nodeSelected == null ){
        		return;
			}   
        	Job job = new Job(ActivityshelfPlugin.getResourceString("str.ae.client.context.edit.tag")){
    			protected IStatus run(IProgressMonitor monitor){

    				NodeSummary ns = null;
    				Object obj = ((StructuredSelection)_currentSelection).getFirstElement();
    				if(obj instanceof ITableItemWrapper){
    					ITableItemWrapper wrpr = (ITableItemWrapper)obj;
    					if(wrpr.getData() instanceof NodeSummary){
    						obj = (NodeSummary) wrpr.getData();
    					}
    				}
    				if(obj instanceof NodeSummary){
    					NodeSummary node = (NodeSummary)obj;
    					// Reload the node from the server when it carries no tag names.
    					if((node != null) && node.getTagNames().length == 0){
    						try{
    							node = OAServiceManager.getOAService().getActivityNode(node.getUuid());
    						}catch(Exception e){
    							node = null;
    						}
    					}
    					if(node == null) return Status.OK_STATUS;
    		        	ns = node;	        	
    				}else{
    					return Status.OK_STATUS;
    				}
    	        	final NodeSummary[] nodes = new NodeSummary[]{ns};
    	            new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.context.edit.tag")){
    	                @Override
    	                public IStatus runInUIThread( IProgressMonitor monitor){ 
    	                    new TagDialog(Display.getCurrent().getActiveShell(), nodes);
    	                    return Status.OK_STATUS;
    	                }
    	            }.schedule();

    				return Status.OK_STATUS;
    			}

    		};
    		job.schedule();
        }
        else if ("context.notifyMembers".equals(command))
        {
        	// The email is sent from a job, using the first selected element, whether plain or
        	// wrapped.
        	if (nodeSelected == null ){
        		return;
			}
        	Job job = new Job(ActivityshelfPlugin.getResourceString("str.ae.client.context.edit.tag")){
    			protected IStatus run(IProgressMonitor monitor){
    				Object obj = ((StructuredSelection)_currentSelection).getFirstElement();
    				if(obj instanceof NodeSummary){
    					Utilities.notifyUsingEmail((NodeSummary)obj);
    				}else if(obj instanceof ITableItemWrapper){
    					ITableItemWrapper wrpr = (ITableItemWrapper)obj;
    					if(wrpr.getData() instanceof NodeSummary){
    						Utilities.notifyUsingEmail((NodeSummary)wrpr.getData());
    					}
    				}
    				return Status.OK_STATUS;
    			}
    		};
    		job.schedule();
        }
        else if ("context.replyByEmail".equals(command)) {
        	// Starting the reply email is left to the event manager.
        	if (nodeSelected == null) {
        		return;
        	}
        	listener.objectExecute(new AMObjectUIEvent(this, nodeSelected, "context_replybyemail", null));
        }
        else if( "context.copyLink".equals(command) ){
        	// Runs on the display thread and writes the selection's URLs as plain text, replacing
        	// any nodes held from a cut.
        	String[] copyUrls = { this.getCopyUrls() };
        	clipboard.setContents(copyUrls, new Transfer[]{TextTransfer.getInstance() });

        }
        else if ( "context.makeLocal".equals(command)) {
			// Adds or removes the activity's uuid in the comma-separated sync list, and ticks the
			// action to match. Worked case: with list a,b,c and id b, removal gives a,,c, then the
			// double comma collapses to a,c, unchecked. With list a and id b, the result is a,b,
			// checked. With no list, the result is just b, checked.
			if (nodeSelected == null ) {
				return;
			}
			if(nodeSelected.isActivity()){
				String str = null;
				boolean selected = true;
				String id = nodeSelected.getUuid();
				ActivitiesPreferences p = ActivitiesPreferences.getDefault();
				String syncIds = p.getSyncUUIDList();
				if (syncIds == null)
					str = id;
				else if (syncIds.contains(id)) {
					str = syncIds.replace(id, ""); //$NON-NLS-1$
					str = str.replace(",,", ","); //$NON-NLS-1$
					selected = false;
				} 
				else {
					StringBuilder sb = new StringBuilder(syncIds).append(',').append(id);
					str = sb.toString();
				}
				p.setSyncUUIDList(str);
				_makeLocal.setChecked(selected);
			}
        }
    }

    /**
     * Builds one URL per NodeSummary in the whole selection: activities use the activityview
     * address with activityUuid, every other type uses the entry address with uuid. Each URL is
     * followed by the system line separator, including the last one. Wrapped table items are not
     * plain NodeSummary objects and are skipped, and an empty string is returned when there is no
     * structured selection.
     */
    public String getCopyUrls(){
        ActivitiesPreferences p = ActivitiesPreferences.getDefault();
        String serverUrl = p.getServerWithContextRootUrl();
        String activityViewUrl = serverUrl + "/service/html/activityview?activityUuid=";
        String entryUrl = serverUrl + "/service/html/entry?uuid=";

        if ( _currentSelection != null && _currentSelection instanceof StructuredSelection ) {
            StructuredSelection sel = (StructuredSelection)_currentSelection;
            ArrayList<String> output = new ArrayList<String>();
            Iterator iter = sel.iterator();
            StringBuffer sb = new StringBuffer(500);
            while( iter.hasNext() ){
                Object o = iter.next();
                if( o instanceof NodeSummary ){
                    String url = null;
                    if ( ((NodeSummary)o).getType().equals( "application/activity" )){
                        url = activityViewUrl + ((NodeSummary)o).getUuid();
                    }else{
                        url = entryUrl + ((NodeSummary)o).getUuid();
                    }
                    output.add( url );
                }
            }
            for( String s : output ){
                sb.append( s + System.getProperty("line.separator") );
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Builds the Add submenu each time it opens and also handles selection of its items. Each item
     * carries a CMD value, and handler items also carry ACTIVITY_TYPE; widgetSelected reads both
     * back to decide what to do.
     */
    private class ReplyMenuCreator extends MenuCreator implements SelectionListener
    {
        /**
         * Handler items come first, in extension order; server templates come next, starting at
         * the index where the handler items end; section and membership items follow for
         * activities; the link handler comes last of all.
         */
        protected void fillMenu(Menu menu)
        {
            if (menu == null) {
                return;
            }
            NodeSummary nodeSelected = null;
            if (_currentSelection != null ) {
                if (_currentSelection instanceof StructuredSelection) {
                    Object objSelected = ((StructuredSelection)_currentSelection).getFirstElement();
                    if (objSelected instanceof NodeSummary) {
                        nodeSelected = (NodeSummary)objSelected;
                    }else if(objSelected instanceof ITableItemWrapper){
                        ITableItemWrapper wrapper = (ITableItemWrapper)objSelected;
                        if(wrapper.getData() instanceof NodeSummary){
                            nodeSelected = (NodeSummary) wrapper.getData();
                        }
                    }
                }
            }
            
            // Add menu items from registered activity handlers.
            IExtensionRegistry registry = Platform.getExtensionRegistry();
            // When the activityHandlers extension point is not registered, the submenu stays
            // empty.
            IExtensionPoint point = registry.getExtensionPoint("com.ibm.openactivities.client.common.activityHandlers");
            if (point != null)
            {
                IConfigurationElement linkExtension = null;
                IConfigurationElement[] configElements = point.getConfigurationElements();
                for (int i = 0; i < configElements.length; i++)
                {
                    // A type is left out when its disablepost attribute is yes or true (case
                    // ignored), when it is the to-do type, or when Utilities.isPostDisabled
                    // matches its disablePostForServerVersions list.
                    String actType = configElements[i].getAttribute("type");
                    String postDisabledAttr = configElements[i].getAttribute("disablepost");
                    boolean postDisabled = false;
                    if (postDisabledAttr != null)
                    {
                        postDisabled = "yes".equalsIgnoreCase(postDisabledAttr) || "true".equalsIgnoreCase(postDisabledAttr);
                    }
                    // To-do items can never be created from this submenu, whatever the extension
                    // declares.
                    if (actType.equals( "activities/task"))
                    {
                    	postDisabled = true;
                    }
                    if (!postDisabled)
                    {
                        // get the server versions this type is disabled for
                        postDisabledAttr = configElements[i].getAttribute("disablePostForServerVersions");
                        if (postDisabledAttr != null)
                            postDisabled = Utilities.isPostDisabled(postDisabledAttr);
                    }
                    // Entry and reply items are stored in fields so their state can be toggled
                    // later. postDisabled is then set to true, which stops the generic branch
                    // below from adding the same type a second time.
                    if ("activities/entry".equals(actType) && !postDisabled)
                    {
                        String label = configElements[i].getAttribute("label");
                        _entryItem = addMenuItem(label, ObjectHandlerDelegate.getIcon(actType), this, SWT.CASCADE);

                        _entryItem.setData("ACTIVITY_TYPE", actType);
                        _entryItem.setData("CMD", "context_createactivitynode");
                        setTypeFlags();
                        // New entries fit under activities and sections, replies under any other
                        // node. Example: with an entry selected, _isOther is true, so New entry is
                        // disabled and Reply is enabled.
                        if(_isOther){
                        	_entryItem.setEnabled(false);
                        }else
                        	_entryItem.setEnabled(true);
                        postDisabled = true;
                    }
                    if ("activities/reply".equals(actType) && !postDisabled)
                    {
                        String label = configElements[i].getAttribute("label");
                        _replyItem = addMenuItem(label, ObjectHandlerDelegate.getIcon(actType), this, SWT.CASCADE);

                        _replyItem.setData("ACTIVITY_TYPE", actType);
                        _replyItem.setData("CMD", "context_createactivitynode");
                        setTypeFlags();
                        if (!_isOther)
                        	_replyItem.setEnabled(false);
                        else
                        	_replyItem.setEnabled(true);
                        postDisabled = true;
                    }

                    if ("link".equals(actType) && !postDisabled)
                    {
                        // The link handler is kept aside and added at the very end, after the
                        // templates and the membership items.
                        linkExtension = configElements[i];
                        continue;
                    }

                    if (!postDisabled)
                    {
                        MenuItem item = addMenuItem(configElements[i].getAttribute("label"), ObjectHandlerDelegate.getIcon(actType), this, SWT.CASCADE);
                        
                        item.setData("ACTIVITY_TYPE", actType);
                        item.setData("CMD", "context_createactivitynode");
                    }
                }
                
                // Templates are inserted at positions counted from the end of the handler items.
                // Example: with three handler items, the separator goes to index 3 and the
                // templates to 4, 5 and so on.
                int menuIndex = getMenu().getItemCount();
                
                if (nodeSelected != null) {
                    String svrVersion = null;
                    
                    try {
                        // A failure to read the server version is logged, and svrVersion stays
                        // null, which skips the templates and the section and membership items.
                        svrVersion = OAServiceManager.getOAService().getServerVersion();
                    }catch(OpenActivitiesException e){
                        Logger LOGGER = ActivityshelfPlugin.getLogger();
                        if(LOGGER.isLoggable(Level.SEVERE)){
                            LOGGER.log(Level.SEVERE, "err.generic", e );
                        }
                    }
                    // The version is compared as a string. For example, 2.5 passes and 1.5 does
                    // not, so only those servers get templates, sections and membership options.
                    if(svrVersion != null && svrVersion.compareTo( "2.0" ) >= 0){
                        // Add the templates from the selected activity.
                        if(nodeSelected.getType().equals("application/activity") || nodeSelected.getType().equals("activities/section")) {
                            // Templates come from the server synchronously while the submenu is
                            // being built, and they are looked up by the selected node's activity
                            // uuid.
                            NodeCollection templates = OAServiceManager.getOAService().getEntryTemplates( nodeSelected.getActivityUuid() );
                            if( templates != null && templates.getNodes() != null ){
                                NodeSummary nodeSum[] = templates.getNodes();
                                int count = 0;
                                for( NodeSummary ns : nodeSum ){
                                    // The separator takes the first slot ahead of the templates.
                                    if(count==0){
                                        // The count starts at 0, so the first loop pass inserts
                                        // the separator and moves count to 1 before the first
                                        // template is placed.
                                        addMenuSeparator(menuIndex+count);
                                        count++;
                                    }
                                    Image icon = null;
                                    if( ns.getFields( "$icon" ) != null && ns.getFields( "$icon" ).size() > 0){
                                        // The icon name is built from the short text of the first
                                        // $icon field, placed inside the typeIcons folder with a
                                        // gif extension.
                                        StringBuilder sb = new StringBuilder().append("typeIcons/").append(((FieldTextValue)ns.getFields( "$icon" ).get(0)).getShortText()).append(".gif");
                                        icon = ActivityshelfPlugin.getImage(sb.toString());
                                    }
                                    // Ampersands are doubled so that SWT shows them literally
                                    // instead of treating them as mnemonic markers.
                                    MenuItem item = addMenuItem( ns.getName().replaceAll("&", "&&"), icon, this, SWT.NONE, menuIndex + count++ );
                                    item.setData( "CMD", "AddTemplate" );
                                    item.setData("template",ns);
                                    
                                }
                            }
                            
                            // Only activities get Add section, Add members and Public access
                            // options; sections get templates only.
                            if(nodeSelected.getType().equals("application/activity")){
                                addMenuSeparator();
                                addMenuItem(ActivityshelfPlugin.getResourceString("str.ae.client.context.menu.section"), ActivityshelfPlugin.getImage("Icon.Section"), this, SWT.NONE).setData("CMD", "AddSection");                                

                                addMenuSeparator();
                                // Add members follows the node's showMembershipOptions flag.
                                // Public access is enabled only when that flag is set, the server
                                // does not hide public access, and the current user's role is
                                // owner.
                                boolean showOpt = nodeSelected.showMembershipOptions();
                                MenuItem item1 = addMenuItem(ActivityshelfPlugin.getResourceString("str.ae.client.shelf.action.members"), ActivityshelfPlugin.getImage("Icon.Members"), this, SWT.NONE);
                                item1.setData("CMD", "AddMember");
                                item1.setEnabled(showOpt);

                                MenuItem item2 = addMenuItem(ActivityshelfPlugin.getResourceString("str.ae.tab.Public.Access.Options"), null, this, SWT.NONE);
                                item2.setData("CMD", "AddPublicAccess");
                                                                
                                // Get current user's role
                                String currentRole = Utilities.getRole(nodeSelected);                    	
                                // if readonly, then disabled.
                                if (!showOpt)
                                {
                                    item2.setEnabled(false);
                                }
                                else
                                {
                                    boolean showItem = OAServiceManager.getOAService().getServerHidePublic();
                                    // If hide public set, then disabled.
                                    if (showItem)
                                        item2.setEnabled(false);
                                    else
                                    {
                                        // If role is not owner, then disabled.
                                        if (Utilities.OWNERROLE.equals(currentRole)){
                                            item2.setEnabled(true);
                                        }else{
                                            item2.setEnabled(false);
                                        }

                                    }

                                }
                            }// end show members
                        }
                    }
                }// end nodeSelected != null

                // The deferred link item goes in its own group at the bottom, after a separator.
                if (linkExtension != null) {
                    addMenuSeparator();
                    String actType = linkExtension.getAttribute("type");
                    MenuItem linkItem = addMenuItem(linkExtension.getAttribute("label"), ObjectHandlerDelegate.getIcon(actType), this, SWT.CASCADE);
                    
                    linkItem.setData("ACTIVITY_TYPE", actType);
                    linkItem.setData("CMD", "context_createactivitynode");
                }

            }
        }

        /**
         * Resolves the node again at click time and does nothing without one. The item's CMD value
         * picks the branch, and any item whose CMD is none of the named ones but which has an
         * activity type becomes a creation event.
         */
        public void widgetSelected(SelectionEvent event)
        {
            Object w = event.getSource();
            NodeSummary nodeSelected = null;
            if (_currentSelection instanceof StructuredSelection) {
                Object objSelected = ((StructuredSelection)_currentSelection).getFirstElement();
                if (objSelected instanceof NodeSummary) {
                    nodeSelected = (NodeSummary)objSelected;
                }else if(objSelected instanceof ITableItemWrapper){
                    ITableItemWrapper wrapper = (ITableItemWrapper)objSelected;
                    if(wrapper.getData() instanceof NodeSummary){
                        nodeSelected = (NodeSummary) wrapper.getData();
                    }
                }
            }

            if( w instanceof MenuItem && nodeSelected != null)
            {
                MenuItem item = (MenuItem) w;
                String command = (String)item.getData("CMD");
                String activityType = (String)item.getData("ACTIVITY_TYPE");
                if (command != null && command.equals("AddSection") ) {
                    ObjectHandlerDelegate.addObject("activities/section", nodeSelected.getUuid(), nodeSelected.getActivityUuid());
                }else if (command != null && command.equals("AddTemplate") ) {
                	ObjectHandlerDelegate.addObject((NodeSummary)item.getData("template"), nodeSelected.getUuid(), nodeSelected.getActivityUuid());
                }else if (command != null && command.equals("AddMember") ) {
                    // Only owners and authors can add members, and only owners get the owner field
                    // of the dialog. dialog.start returns the entered values; on OK the three
                    // member strings are added to the ACL of the node's activity in a job, members
                    // that could not be added are reported, and the members view is refreshed on
                    // the UI thread.
                    String currentRole =  Utilities.getRole(nodeSelected);
                    if( Utilities.OWNERROLE.equals( currentRole ) || Utilities.AUTHORROLE.equals( currentRole )){
                        AddMembersDialog dialog = new AddMembersDialog(PlatformUI.getWorkbench()
                                .getActiveWorkbenchWindow().getShell());
                        dialog.setIcon(ActivityshelfPlugin.getImage("image.membersview"));
                        // Only owners can add owners.
                        dialog.enableOwnerField(Utilities.OWNERROLE.equals( currentRole ));
                        DisplayData results = dialog.start();
                        if( dialog.getReturnCode() == Window.OK){
                            final String membersWithUserIds = (String)results.getResult(DlgConst.SHAREWITHK);
                            final String ownersWithUserIds = (String)results.getResult(DlgConst.OWNERSK);
                            final String readersWithUserIds = (String)results.getResult(DlgConst.READERSK);
                            final NodeSummary selectedNode = nodeSelected;

                            // Need to add the members using a thread
                            Job job = new Job(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.add.member")){
                                // The selected node is copied into a final local before the job
                                // starts, so the job keeps working on the node that was clicked.
                                protected IStatus run(IProgressMonitor monitor){
                                	
                                	Vector<String> nodes = null;

                                	String activityID = selectedNode.getActivityUuid();
                            		nodes = OAServiceManager.getOAService().addToACL(activityID, 
                                            Utilities.getMemberUserIds(membersWithUserIds), 
                                            Utilities.getMemberUserIds(ownersWithUserIds), 
                                            Utilities.getMemberUserIds(readersWithUserIds));
                                	
                                	MembershipHelper.checkMembersNotAdded(nodes);

                                	new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.add.member")) {
                                		@Override
                                		public IStatus runInUIThread(IProgressMonitor monitor) {
                                        	_host.showMembersView(selectedNode);
                                    		return Status.OK_STATUS;
                                		}
                                	}.schedule();
                                	
                                	
                                    return Status.OK_STATUS;
                                }
                            };
                            job.schedule();
                        }
                    }
                }else if (command != null && command.equals("AddPublicAccess") ) {
                	
                	// Only owners can change public access. The dialog is prefilled with the
                	// activity's current setting, and UNCHANGED ends the handler without any
                	// server call.
                	String currentRole =  Utilities.getRole(nodeSelected);
                	
                	if (Utilities.OWNERROLE.equals( currentRole ))
                	{
                        DisplayData results = null;
                        DisplayData data = new DisplayData();
                        String setting = MembershipHelper.getPublicAccessSetting(nodeSelected);
                        data.setDefaultValue(DlgConst.PUBLIC_ACCESS_SETTING, setting);
                        PublicAccessDialog dialog = new PublicAccessDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
                        dialog.setData(data);
                        dialog.setIcon(ActivityshelfPlugin.getImage("image.membersview"));
                        results = dialog.start();
                        if(dialog.getReturnCode() == Window.OK){
                        	String selectValue = (String)results.getResult(DlgConst.PUBLIC_ACCESS_SETTING);
                        	if (selectValue.equals("UNCHANGED"))
                        	{
                        		return;
                        	}
                        	// The default setting removes public access in a job. Any exception is
                        	// logged, and then the members view is not refreshed.
                        	if (DlgConst.PUBLIC_DEFAULT_SETTING.equals(selectValue))
                        	{
	                    		final NodeSummary selectedNode = nodeSelected;
	                            Job job = new Job(ActivityshelfPlugin.getResourceString("str.ae.tab.membership.options")){
	                                protected IStatus run(IProgressMonitor monitor){
	                                	try {
	                                		MembershipHelper.removePublicAccessSetting(selectedNode);
		                                	new UIJob(ActivityshelfPlugin.getResourceString("str.ae.tab.Public.Access.Options")) {
		                                		@Override
		                                		public IStatus runInUIThread(IProgressMonitor monitor) {
		                                        	_host.showMembersView(selectedNode);
		                                    		return Status.OK_STATUS;
		                                		}
		                                	}.schedule();
		                                } catch (Exception e) {
		                                	Logger LOGGER = ActivityshelfPlugin.getLogger();
		                                    if(LOGGER.isLoggable(Level.SEVERE)){
		                                        LOGGER.log(Level.SEVERE, "error.plugin.removemember", e );
		                                    }                                	
		                                }
	                                    return Status.OK_STATUS;
	                                }
	                            };
	                            job.schedule();
	                            return;
                        		
                        	}
                        	// Reader or author setting grants the public entry as reader or as
                        	// author through addToACL on the node's own uuid, with no owners.
                        	// Example: the reader setting sends an empty author string and public
                        	// as readers.
                        	String reader = "";
                        	String author = "";
                        	if (DlgConst.PUBLIC_READER_SETTING.equals(selectValue))
                        	{
                        		reader = "public";
                        	}
                        	else if (DlgConst.PUBLIC_AUTHOR_SETTING.equals(selectValue))
                        	{
                        		author = "public";
                        	}
                    		final NodeSummary selectedNode = nodeSelected;
                    		final String readers = reader;
                    		final String authors = author;
                            Job job = new Job(ActivityshelfPlugin.getResourceString("str.ae.tab.Public.Access.Options")){
                                protected IStatus run(IProgressMonitor monitor){
                                	
                                	Vector<String> nodes = null;

                            		nodes = OAServiceManager.getOAService().addToACL(selectedNode.getUuid(), 
                                            Utilities.getMemberUserIds(authors), 
                                            Utilities.getMemberUserIds(""), 
                                            Utilities.getMemberUserIds(readers));
                                	
                                	MembershipHelper.checkMembersNotAdded(nodes);

                                	new UIJob(ActivityshelfPlugin.getResourceString("str.ae.client.job.name.add.member")) {
                                		@Override
                                		public IStatus runInUIThread(IProgressMonitor monitor) {
                                        	_host.showMembersView(selectedNode);
                                    		return Status.OK_STATUS;
                                		}
                                	}.schedule();
                                	
                                	
                                    return Status.OK_STATUS;
                                }
                            };
                            job.schedule();
                        }
                	}
                } else if (activityType != null) {
                    // Handler items pass their CMD and type to the event manager, which creates
                    // the new node under the selected one.
                    listener.objectExecute(new AMObjectUIEvent(this, nodeSelected, item.getData("CMD"), activityType));
                }
            }

        }

        public void widgetDefaultSelected(SelectionEvent arg0)
        {            
        }
    }

    /**
     * Sets _isOther from the selected node's type: false for sections and activities, true for
     * every other type. With no resolvable node the previous value is kept. The return value is
     * always false.
     */
    public boolean setTypeFlags(){
        NodeSummary nodeSelected = null;
        if (_currentSelection != null) {
            if (_currentSelection instanceof StructuredSelection) {
                Object objSelected = ((StructuredSelection)_currentSelection).getFirstElement();
                if (objSelected instanceof NodeSummary) {
                    nodeSelected = (NodeSummary)objSelected;
                }else if(objSelected instanceof ITableItemWrapper){
                    ITableItemWrapper wrapper = (ITableItemWrapper)objSelected;
                    if(wrapper.getData() instanceof NodeSummary){
                        nodeSelected = (NodeSummary) wrapper.getData();
                    }
                }
            }
        }
        
        if(nodeSelected != null){
            String str = nodeSelected.getType();
            if (str.equals("activities/section")) {
                _isOther = false;
            }
            else  if (str.equals("application/activity")) {
                _isOther = false;
            }
            else {
                _isOther = true;
            }
        }
        return false;
    }
    
    /**
     * Make local is offered only here: an offline preference rules it out before the panel's
     * display type is even checked.
     */
    private boolean isOnlineMyActivitiesView(){
    	ActivitiesPreferences p = ActivitiesPreferences.getDefault();
    	if(p.getOffline()) return false;
    	ActivityPanel.DisplayType type = _host.getDisplayType();
    	if(type == ActivityPanel.DisplayType.MY_ACTIVITIES){
    		return true;
    	}
    	return false;
    }
    
    /**
     * True only while the panel shows the trash, where editing actions are switched off.
     */
    private boolean isTrashView(){
    	ActivityPanel.DisplayType type = _host.getDisplayType();
    	if(type == ActivityPanel.DisplayType.TRASH){
    		return true;
    	}
    	return false;
    }
    
    /**
     * Runs after every fill and applies a series of passes in which later passes override earlier
     * ones, so the order matters. selectedNode is set only when exactly one element is selected.
     * The trash view returns right after its own pass, leaving delete enabled only when a single
     * selected node can be deleted.
     */
    private void enableDisableMenuItems()
    {
    	if(_forwardLink != null){
    		_forwardLink.setEnabled(true);
    	}
    	
    	int size = 0;
    	NodeSummary selectedNode = null;
    	
    	if (_currentSelection instanceof StructuredSelection)
    	{
    		StructuredSelection ss = (StructuredSelection)_currentSelection;
    		size = ss.size();
    		if (size == 1)
    		{
    			Object element = ss.getFirstElement();
    			if(element instanceof ITableItemWrapper){
    				ITableItemWrapper wrapper = (ITableItemWrapper)element;
    				Object data = wrapper.getData();
    				if(data instanceof NodeSummary)
    					element = data;
    			}
    			if(element instanceof NodeSummary){
    				selectedNode = (NodeSummary)element;
    			}
    		}
    	}
    	
    	if(isTrashView()){
    		if(_edit != null)_edit.setEnabled(false);
    		if(_move != null) _move.setEnabled(false);
    		if(_cut != null) _cut.setEnabled(false);
    		if(_paste != null) _paste.setEnabled(false);
            if(_showMembers != null) _showMembers.setEnabled(false);
            if(_reply != null) _reply.setEnabled(false);
            if(_deleteUndelete != null) _deleteUndelete.setEnabled(selectedNode != null ? Utilities.canDelete(selectedNode): false);
            if(_editTags != null) _editTags.setEnabled(false);
    		return;
    		
    	}else{
    		if(_move != null){
    			_move.setEnabled(true);
    		}
    		if(_edit != null){
    			_edit.setEnabled(true);
    		}
    		if(_cut != null){
    			_cut.setEnabled(true);
    		}
    		if(_paste != null){
    			_paste.setEnabled(true);
    		}
    		if(_showMembers != null){
    			_showMembers.setEnabled(true);
    		}
    		if(_reply != null){
    			_reply.setEnabled(true);
    		}
    	}
    	
    	// Paste needs nodes on the clipboard and add permission on the host's current activity.
    	if(clipboard.getContents(ObjectPointerTransfer.getInstance()) == null) {
    		if(_paste != null)_paste.setEnabled(false);    		
    	}else if(!Utilities.canAddPermission(_host.getCurrentActivity())){
    		if(_paste != null)_paste.setEnabled(false);
    	}else if(_paste != null){
    		_paste.setEnabled(true);
    	}
    	
    	// With no selection, delete is disabled and the pass stops here; every later step can
    	// therefore call methods on _currentSelection.
    	if(_currentSelection == null ){
    		if(_deleteUndelete != null) _deleteUndelete.setEnabled(false);
    		return;
    	}
    	
    	if (_currentSelection instanceof StructuredSelection)
    	{
    		boolean b = false;
    		StructuredSelection ss = (StructuredSelection)_currentSelection;
    		// The loop stops at the first deletable element, so delete, cut and move are enabled
    		// when any selected element can be deleted. Example: first element not deletable,
    		// second deletable, so all three are enabled.
    		for (Iterator iter = ss.iterator(); iter.hasNext() && !b;) {
    			Object element = iter.next();
    			if(element instanceof NodeSummary){
    				b = Utilities.canDelete((NodeSummary)element);
    			}else if(element instanceof ITableItemWrapper){
    				ITableItemWrapper wrapper = (ITableItemWrapper)element;
    				Object data = wrapper.getData();
    				if(data instanceof NodeSummary)
    					b = Utilities.canDelete((NodeSummary)data);
    			}
    		}
            if(_deleteUndelete != null) _deleteUndelete.setEnabled(b);
            if(_cut != null) _cut.setEnabled(b);
            if(_move != null)_move.setEnabled(b);
    	}
    	else
    	{
    		if(_deleteUndelete != null) _deleteUndelete.setEnabled(false);
    		if(_move != null)_move.setEnabled(false);
    		if(_cut != null) _cut.setEnabled(false);
    	}
    	if (_currentSelection instanceof StructuredSelection && !_currentSelection.isEmpty())
    	{
    		boolean b = false;
    		Object element = ((StructuredSelection)_currentSelection).getFirstElement();
    		NodeSummary ns = null;
    		if(element instanceof NodeSummary){
    			ns = (NodeSummary)element;
    		}else if(element instanceof ITableItemWrapper){
    			ITableItemWrapper wrapper = (ITableItemWrapper)element;
    			Object data = wrapper.getData();
    			if(data instanceof NodeSummary)
    				ns = (NodeSummary) data;
    		}
    		// Edit and open follow the permissions of the first element; opening in the browser
    		// additionally needs the client to be online.
    		b = Utilities.canEdit(ns);
    		if(_edit != null) _edit.setEnabled(b);
    		b = Utilities.canOpen(ns);
    		if(_open != null) _open.setEnabled(b);
    		boolean offline = ActivitiesPreferences.getDefault().getOffline();
    		if(_openInBrowser != null) _openInBrowser.setEnabled(b && !offline);    		
    	}
    	else
    	{
    		if(_edit != null) _edit.setEnabled(false);
    		if(_open != null) _open.setEnabled(false);
    		if(_openInBrowser != null) _openInBrowser.setEnabled(false);
            if(_showMembers != null) _showMembers.setEnabled(false);
    	}
    	// A single node that hides its membership display turns Members off, even when an earlier
    	// pass enabled it.
    	if(selectedNode != null && !selectedNode.showMembershipDisplay() && _showMembers != null){
            _showMembers.setEnabled(false);
        }
    	if (_currentSelection instanceof StructuredSelection && !_currentSelection.isEmpty())
    	{
    		boolean b = false;
    		Object element = ((StructuredSelection)_currentSelection).getFirstElement();
    		NodeSummary ns = null;
    		if(element instanceof NodeSummary){
    			ns = (NodeSummary)element;
    		}else if(element instanceof ITableItemWrapper){
    			ITableItemWrapper wrapper = (ITableItemWrapper)element;
    			Object data = wrapper.getData();
    			if(data instanceof NodeSummary)
    				ns = (NodeSummary)data;
    		}
    		// The Add submenu follows add permission on the first element.
    		b = Utilities.canAddPermission(ns);
    		if(_reply != null) _reply.setEnabled(b);
    	}
    	else
    	{
    		if(_reply != null) _reply.setEnabled(false);
    	}	    	

    	// An empty selection while the host has no root activity leaves no target for the members
    	// view, so Members is disabled.
    	if ((_currentSelection.isEmpty() || _currentSelection== null) && _host.getRootActivity() == null )
    	{
            if(_showMembers != null)_showMembers.setEnabled(false);
    	}
    	
    	// Tags are offered only when exactly one element is selected and Utilities.canTag allows
    	// it.
    	boolean canApplyTag = false;
    	if (_currentSelection instanceof StructuredSelection && !_currentSelection.isEmpty())
    	{
    		StructuredSelection ss = (StructuredSelection)_currentSelection;
    		size = ss.size();
    		if (size == 1)
    		{
    			Object element = ss.getFirstElement();
    			boolean b = false;
    			if(element instanceof NodeSummary && 
    					Utilities.canTag((NodeSummary)element)){
    				b = true;    				
    			}else if(element instanceof ITableItemWrapper){
    				ITableItemWrapper wrapper = (ITableItemWrapper)element;
    				Object data = wrapper.getData();
    				if(data instanceof NodeSummary && 
        					data instanceof NodeSummary && Utilities.canTag((NodeSummary)data)){
    					b = true;
    				}
    			}
				if(b){
					canApplyTag = true;
				}
    		}
    	}
    	if(_editTags != null) _editTags.setEnabled(canApplyTag);

    	if (_currentSelection instanceof StructuredSelection && !_currentSelection.isEmpty())
    	{
    		Object element = ((StructuredSelection)_currentSelection).getFirstElement();
    		NodeSummary ns = null;
    		if(element instanceof NodeSummary){
    			ns = (NodeSummary)element;
    		}else if(element instanceof ITableItemWrapper){
    			ITableItemWrapper wrapper = (ITableItemWrapper)element;
    			Object data = wrapper.getData();
    			if(data instanceof NodeSummary)
    				ns = (NodeSummary)data;
    		}
    		// Activity links cannot be edited, tagged, moved, cut or pasted into, whatever the
    		// earlier passes decided.
    		if(ns != null && ns.getType().equals("activities/activitylink")){
    			if(_edit != null) _edit.setEnabled(false);
    			if(_editTags != null) _editTags.setEnabled(false);
    			if(_move != null) _move.setEnabled(false);
    			if(_cut != null) _cut.setEnabled(false);
    			if(_paste != null) _paste.setEnabled(false);
    		}
    	}
    	// The submenu's entry and reply items are toggled again from the current type, because the
    	// submenu may have been built for an earlier selection.
    	setTypeFlags();
    	if(_isOther){
    		if(_entryItem != null && !_entryItem.isDisposed())
    			_entryItem.setEnabled(false);
    		if(_replyItem != null && !_replyItem.isDisposed())
    			_replyItem.setEnabled(true);
    	}
    	if(!_isOther){
    		if(_entryItem != null && !_entryItem.isDisposed())
    			_entryItem.setEnabled(true);
    		if(_replyItem != null && !_replyItem.isDisposed())
    			_replyItem.setEnabled(false);
    	}

    	// Disable cut and move of replies.
    	if (_currentSelection instanceof StructuredSelection)
    	{
    		StructuredSelection ss = (StructuredSelection)_currentSelection;
    		// A single reply anywhere in the selection disables cut and move for the whole
    		// selection.
    		for (Iterator iter = ss.iterator(); iter.hasNext();) {
    			Object element = iter.next();
    			if(element instanceof NodeSummary){
    				if(((NodeSummary)element).getType().equals("activities/reply")){
    						if(_cut != null) _cut.setEnabled(false);
    						if(_move != null) _move.setEnabled(false);
    				}
    			}else if(element instanceof ITableItemWrapper){
    				ITableItemWrapper wrapper = (ITableItemWrapper)element;
    				Object data = wrapper.getData();
    				if(data instanceof NodeSummary)
    					if(((NodeSummary)data).getType().equals("activities/reply")){
							if(_cut != null) _cut.setEnabled(false);	    						
							if(_move != null) _move.setEnabled(false);
    					}    				
    			}
    		}
    	}
    	// Sync Offline
    	if(_makeLocal != null){
    		// In the selected-activities sync mode, the check mark shows whether the uuid occurs
    		// in the sync list. In any other mode Make local is disabled.
    		ActivitiesPreferences p = ActivitiesPreferences.getDefault();
    		String selectedMode = p.getSyncMode();
    		if ("sync.selected.activities".equalsIgnoreCase(selectedMode)) {
    			String syncIds = p.getSyncUUIDList();
    			boolean isSynced = (syncIds == null || selectedNode == null) ? false : syncIds.contains(selectedNode.getUuid());
    			_makeLocal.setChecked(isSynced);
    		}else{
    			_makeLocal.setEnabled(false);
    		}
    	}
    	
    	// Sections cannot be moved, whatever the permission passes decided.
    	if(selectedNode != null && selectedNode.getType().equals("activities/section")){
    		_move.setEnabled(false);
    	}
    	// The Add submenu works on one parent only, so a multiple selection disables it.
    	if(size > 1){
    		_reply.setEnabled(false);
    	}    	
    }

    public void menuShown(MenuEvent e) {
    }

    /**
     * Removes every item added from a contribution during the last fill and clears the record. The
     * next fill starts from removeAll in any case.
     */
    public void menuHidden(MenuEvent e) {
    	if(_contributedItems == null){
    		return;
    	}
    	for (int i = 0; i < _contributedItems.size(); i++) {
			Object object = _contributedItems.get(i);
			if(object instanceof IContributionItem)
				_menuManager.remove(((IContributionItem)object));
		}
    	_contributedItems.clear();
    }

	@Override
	public void menuAboutToShow(IMenuManager manager) {
        // The order matters: the old items go first, fillContextMenu creates fresh actions and
        // fields, and only then can enableDisableMenuItems set their states.
        _menuManager.removeAll();
        fillContextMenu();
		enableDisableMenuItems();
	}


    /**
     * Makes the context menu visible when a menu detect event occurs on the viewer's control.
     * 
     * @param manager
     * @param viewer
     */
    private void addMenuDetectListener(final MenuManager manager, final TableViewer viewer) {
    	// No listener is added when there is no usable control.
    	if (viewer == null || viewer.getControl() == null || viewer.getControl().isDisposed()){
    		return;
    	}
    	
		// Creating the menu detect listener.
        final Listener menuDetectListenerForOSXContextMenu = new Listener() {
            public void handleEvent(Event event) {
            	// On a menu-detect event the manager's menu is shown directly, as long as it
            	// exists.
            	if(manager != null && manager.getMenu() != null){
                	manager.getMenu().setVisible(true);
            	}
            }
        };
        // Adding the listener.
        viewer.getControl().addListener(SWT.MenuDetect, menuDetectListenerForOSXContextMenu);

    	// The listener is removed again when the control is disposed, so it does not outlive the
    	// control it was added to.
    	viewer.getControl().addDisposeListener( new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				if(e.widget != null && e.widget instanceof Control){
					((Control)e.widget).removeListener(SWT.MenuDetect, menuDetectListenerForOSXContextMenu);
				}
			}
		});
    }

}
