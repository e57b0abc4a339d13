/*
 * Backs a menu action that lists the activities a selected person is a member of. selectionChanged
 * enables the action only for a single selection, and only when a community login, the activities
 * service and the bootstrap are all available. The menu creator first shows a loading item and
 * starts a background job. That job resolves the selection to member ids, usually mail addresses,
 * and queries their activities. A UI job then rebuilds the menu with up to five activities and an
 * entry that opens them all in the shelf. The shared fields _ids, _names, _actList, _done and
 * _ready are reset on each selection or part change, so the next show loads again.
 */
package com.ibm.openactivities.extension.chat.handler;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.livenames.PersonSelection;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.lconn.client.service.LCDelegate;
import com.ibm.lconn.client.service.helper.ServiceFeedUtil;
import com.ibm.openactivities.client.common.handler.ActivityHandler;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.client.common.views.ActivityShelfDelegate;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.extension.chat.ChatPlugin;
import com.ibm.openactivities.extension.chat.Messages;
import com.ibm.rcp.realtime.livenames.LiveName;
import com.ibm.rcp.realtime.livenames.LiveNameSelection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.activities.IActivity;
import org.eclipse.ui.activities.IActivityManager;
import org.eclipse.ui.activities.IWorkbenchActivitySupport;
import org.eclipse.ui.progress.UIJob;

public class FindRelatedLiveName implements IObjectActionDelegate
{
	
	/**
	 * Used only to create the menu handed out for a Control parent.
	 */
	private MenuManager _manager = null;
	/**
	 * Created once by the first getMenuCreator call and returned by every later call.
	 */
	private IMenuCreator creator;
	/**
	 * The menu most recently created or shown; the load job refills this one when it finishes.
	 */
	protected Menu relatedMenu = null;
	/** The menu that the submenu was last made for, in a menu. */
	private Menu _parentMenu = null;
	/** The load of the related activities that the menu creator's submenu shows. */
	private Job _load = null;

	/**
	 * _done turns true once the load has ended, whether it succeeded or not. _ready turns true
	 * once updateMenu has filled a menu with that result, so later calls leave the menu alone
	 * until a reset.
	 */
	boolean _done = false;
	boolean _ready= false;
	
	
	protected NodeCollection _actList = null;
	private String isSynchronized = null;
	/**
	 * _ids are the member ids for the activities query; _names are the display names joined into
	 * the shelf view title, at matching indexes.
	 */
	protected String[] _ids = null,  _names = null;
	private IStructuredSelection _selection;
	/**
	 * Shared by all instances: the first instance created after bootstrap starts the connection
	 * job, and getActivityList waits on it once. doneInit stays false while bootstrap is pending,
	 * so a later instance tries again.
	 */
	private static Job initJob = null;
	private static boolean doneInit = false;
	
	
	public FindRelatedLiveName()
	{
		_manager = new MenuManager();
		if (!doneInit)
		{
			if (LCDelegate.bootStrapSucceededorCancelled())
			{
				initJob = Utilities.connectServerIfNotInitialized();
				doneInit = true;
			}
			else
			{
				doneInit = false;
			}
		}
		
	}
	
	
	/**
	 * Presets ids and names so the load job skips resolving them from the selection, then opens
	 * the Control-parent menu on the active shell. It must run on the UI thread.
	 */
	public void displayToolItemMenu(final String[] _ids,final  String[] _names) 
	{
		this._ids = _ids;
		this._names = _names;
		Menu menu = getMenuCreator().getMenu(Display.getCurrent().getActiveShell());
		menu.setVisible(true);
	}
	
	/**
	 * Returns true only when the realtime UI activity is defined and disabled; an undefined
	 * activity counts as enabled.
	 */
	private boolean isSTUIDisabled()
	{
		boolean isDisabled = false;
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchActivitySupport workbenchActivitySupport = workbench.getActivitySupport();
		IActivityManager activityManager = workbenchActivitySupport.getActivityManager();
		IActivity activityRealTime = activityManager.getActivity("activity.collaboration.realtime.ui");
		if(activityRealTime.isDefined()) {
		isDisabled = !activityRealTime.isEnabled();
		}
		return isDisabled;
	}
	
	public void run(IAction action)
	{
		//empty
	}
	
	public void selectionChanged(IAction action, ISelection selection)
	{
		if ((action == null) || (selection==null))
		{
			return;
		}
	
		// The returned connection job is not kept here; only the constructor stores it for
		// getActivityList to wait on.
		if (LCDelegate.bootStrapSucceededorCancelled())
		{
			Utilities.connectServerIfNotInitialized();
		}
		
		boolean enabled = false;

		if( selection != null && selection instanceof IStructuredSelection )
		{
			_selection = (IStructuredSelection)selection;
			enabled  = getEnabledState();
			if (enabled)
			{
				// An empty or multiple selection disables the action even when every service check
				// passes.
				if(_selection.size() != 1)
				{
					enabled = false;
				}
			}
		}
		action.setEnabled(enabled); 
		// Clearing _ids makes the next load resolve ids from this new selection instead of reusing
		// the previous person's.
		_ids = null;
		_names = null;
		_actList = null; 
	    _done = false;
	    _ready = false; 
	    // Loaded from the selection on, as a submenu in a menu is copied once, when it opens.
	    if (enabled && _load != null)
	    {
	    	// _load exists only after getMenuCreator has built the creator. It is the same job the
	    	// Show listeners schedule.
	    	_load.schedule();
	    }
	}
	

	/**
	 * The checks run in order and any exception disables the action. The id check applies only
	 * when a selection is set and the server does not display email. In that case the community
	 * user id must equal the profile external id after trimming, ignoring case, so " abc" matches
	 * "ABC".
	 */
	public boolean getEnabledState()
	{
		try
		{
			boolean enableIt = true;
			if (!CommunityUtil.isAnyCommunityLoggedIn())
			{
				return false;
			}	
			if (!ServiceFeedUtil.isActivitiesServiceAvailable())
			{
				return false;
			}
			if (!LCDelegate.bootStrapSucceededorCancelled())
			{
				return false;
			}
			
			if(_selection != null)
			{
				String loggedInuser = null;
				String profileExId = null;
				
				loggedInuser = CommunityUtil.getDefaultCommunity().getUserId();
				profileExId = OAServiceManager.getOAService().getMembershipProfile().getExId();
				
				if (!OAServiceManager.getOAService().getServerDisplayEmail())
				{
					if (!((loggedInuser.trim()).equalsIgnoreCase(profileExId.trim())))
					{
						enableIt = false;
					}
				}
			}
			return enableIt;
		}
		catch (Exception e)
		{
			return  false;
		}
	}
	
	/**
	 * Installs the shared menu creator, then resets the load state so the next menu show starts a
	 * fresh load.
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart)
	{
	    action.setMenuCreator(getMenuCreator());
	    
	    _ids = null;
	    _names = null;
	    _actList = null; 
	    _done = false;
	    _ready = false; 
	}
	
	/**
	 * Each call builds a new load job, but the creator and _load keep the job from the first call.
	 * Later jobs are never scheduled.
	 */
	public IMenuCreator getMenuCreator()
	{
		//get related people async, so we don't block the UI
		final Job doGet = new Job("Get Related")
		{ 
			protected IStatus run(org.eclipse.core.runtime.IProgressMonitor monitor)
		    {
				try
				{
					//Only need to resolve email addy's once, save it for subsequent calls
					if (_ids == null)
					{
						//We need to resolve the selected names to ids
						final String [][] idsAndNames = getLiveNameIds();
						// Row 0 holds the ids and row 1 the display names.
						_ids = idsAndNames[0];
						_names = idsAndNames[1];
					}
					// A null result, meaning no service is initialized, becomes an empty
					// collection, so the menu shows the no-related item rather than the error
					// item.
					_actList = getActivityList();
					if (_actList==null)
						_actList = new NodeCollection();
						} catch (Exception e) {
							Logger logger = ChatPlugin.getLogger();
					    	if ( logger.isLoggable( Level.SEVERE ) )
					    		logger.log( Level.SEVERE, "err.findrelated.load", e );
					    	// Null after an exception is what makes updateMenu show the error
					    	// item.
					    	_actList = null;
						}
				_done = true;
				// If no menu exists yet, no update is scheduled; the next getMenu or Show builds
				// the menu from the finished result.
				if(relatedMenu != null)
				{
					 UIJob updateMenuJob = new org.eclipse.ui.progress.UIJob("Update Menu")
			         {
						 public IStatus runInUIThread(final org.eclipse.core.runtime.IProgressMonitor monitor2)
						 {
							 // The menu still shows the loading item, and _ready may already be
							 // true, so it is cleared to force a rebuild.
							 _ready = false;
							 updateMenu(relatedMenu);
							 // In a menu, JFace shows a copy of the submenu, taken when it opened, in its
							 // place: that copy (the parent menu's open submenu) is filled as well.
							 if (_parentMenu != null && !_parentMenu.isDisposed())
							 {
								 for (MenuItem item : _parentMenu.getItems())
								 {
									 Menu copy = item.getMenu();
									 if (copy != null && copy != relatedMenu && copy.isVisible())
									 {
										 // Cleared again because the previous updateMenu call set
										 // _ready after filling its menu.
										 _ready = false;
										 updateMenu(copy);
									 }
								 }
							 }
							 // A shown menu keeps the size it opened with (GTK), so it is shown again to fit its new items.
							 final Menu shown = relatedMenu;
							 if (!shown.isDisposed() && shown.isVisible())
							 {
								 shown.setVisible(false);
								 shown.getDisplay().asyncExec(new Runnable() {
									 public void run() {
										 if (!shown.isDisposed())
											 shown.setVisible(true);
									 }
								 });
							 }
							 return Status.OK_STATUS;
						 }
			         };
			         // A system job is hidden from the progress UI.
			         updateMenuJob.setSystem(true);
			         updateMenuJob.setUser(false);
			         updateMenuJob.schedule();
				}
				return Status.OK_STATUS;
			}
		};
		// Every call resets the result, so the next show reloads.
		_actList = null;
		_done = false;
	    _ready = false; 
		if (creator == null)
		{
			// Kept so selectionChanged can start the load before the menu opens.
			_load = doGet;
			creator = new IMenuCreator()	
			{
				/** The context menu that has the Show listener. */
				private Menu _contextMenu = null;
				/** The submenu last made for a menu. */
				private Menu _subMenu = null;

				// Disposes only the submenu this creator made; the Control-parent menu belongs to
				// _manager.
				public void dispose()
				{
					if (_subMenu != null && !_subMenu.isDisposed())
					{
						_subMenu.dispose();
					}
					_subMenu = null;
				}
				
				public Menu getMenu(final Control parent)
				{
					relatedMenu = _manager.createContextMenu(parent);
					updateMenu(relatedMenu );
					// The Show listener is added once for each distinct menu object, so a reused
					// menu does not collect duplicate listeners.
					if (relatedMenu != _contextMenu)
					{
						_contextMenu = relatedMenu;
					
						relatedMenu.addListener( SWT.Show, new Listener() {
							public void handleEvent(final Event event){
								// The widget shown may be a JFace copy rather than the menu
								// created here, so relatedMenu is repointed to it for the UI job
								// to refill.
								relatedMenu = (Menu)event.widget;
								if (!_done)
								{
									doGet.schedule();
								}
								updateMenu(relatedMenu);
							}
						});
					}
					return relatedMenu;
				}
				
				public Menu getMenu(final Menu parent)
				{
					// The hiding listener is added to the parent only when it differs from the
					// last parent seen, so repeated calls for one menu add it once.
					final boolean known = parent == _parentMenu;
					_parentMenu = parent;
					if (_subMenu != null && !_subMenu.isDisposed())
					{
						// Each call replaces the previous submenu with a fresh one.
						_subMenu.dispose();
					}
					relatedMenu = new Menu(parent);
					_subMenu = relatedMenu;
					updateMenu(relatedMenu);
					
					relatedMenu.addListener( SWT.Show, new Listener() {
						public void handleEvent(final Event event){
							relatedMenu = (Menu)event.widget;
							if (!_done)
							{
								doGet.schedule();
							}
							updateMenu(relatedMenu);
						}
					});
					
					//hide the related menu entry when the realtime UI is disabled
					if (!known)
					{
						parent.addListener( SWT.Show, new Listener() {
							public void handleEvent(final Event event){
								// Finds the item whose submenu is relatedMenu and hides its
								// contribution, then updates the parent manager. The search stops
								// at the first match.
								if (isSTUIDisabled())
								{
									MenuItem[] items = parent.getItems();
									for(int i=0; i < items.length; i++)
									{
										Menu menu = items[i].getMenu();
										if (menu != null)
										{
											if (menu == relatedMenu)
											{
												Object data = items[i].getData();
												if( data instanceof ContributionItem )
												{
													ContributionItem contribution = (ContributionItem)data;
													contribution.setVisible(false);
													contribution.getParent().update(true);
												}
												break;
											}
										}
									}
								}
							}
						});
					}
					
					return relatedMenu;
				}
			};
		}
		
		return creator;
	}
	
	
	/**
	 * Does nothing when _ready is set or the menu is disposed. Otherwise it clears the items and
	 * adds one of these: the loading item, the error item when _actList is null, the no-related
	 * item, or the activity list. With seven nodes, the list is five activity items, a separator
	 * and an entry whose text includes "7".
	 */
	protected void updateMenu(final Menu menu)
	{
		if(!_ready && !menu.isDisposed())
		{		
			// clear out the current items at any rate
			MenuItem[] items = menu.getItems();		
			for (int i= 0;i < items.length;++i)
			{
				items[i].dispose();
			}
			//if the related process is done
			if (!_done)
			{
				MenuItem mi = new MenuItem(menu, SWT.NONE);
				mi.setText(Messages.str_ae_client_related_menu_load);
				mi.setImage(ChatPlugin.getImage("image_progress"));	
			}
			else // related processing is done, populate the menu
			{
				if (_actList == null)
				{
					new MenuItem(menu, SWT.NONE).setText(Messages.str_ae_client_related_menu_error);
					// Every finished outcome sets _ready, so the menu stays as built until a reset
					// clears it.
					_ready = true;
				}
				else
				{
					if (_actList.getTotal() != 0)
					{
						//we are ready to populate menu
						NodeSummary[] actNodes = _actList.getNodes();	
						for (int i = 0; i < 5 && i < actNodes.length; i++)
						{
							MenuItem  aItem = new MenuItem(menu, SWT.NONE);
							aItem.setText(actNodes[i].getName());
							aItem.setImage(ActivityHandler.getStaticIcon(actNodes[i]));
							// idx is captured so the listener reads the node from _actList as it
							// is at click time; the length check covers a list that has since
							// shrunk.
							final int idx = i;
							aItem.addSelectionListener(new SelectionAdapter()
							{
								public void widgetSelected(final SelectionEvent e)
								{
									if (_actList != null)
									{
										final NodeSummary[] nodes = _actList.getNodes();
										if (nodes.length > idx)
										{
											// Fetches the full activity off the UI thread, then
											// opens it in a UIJob.
											Job loadJob = new Job("Get Related")
											{ 
												protected IStatus run(IProgressMonitor monitor)
										        {
										
													Activity activity = null;
													try
													{
														activity = OAServiceManager.getSafeOAService().getActivity(nodes[idx].getUuid());
													}
													catch (Exception nse)
													{
														Logger logger2 = ChatPlugin.getLogger();
												    	if ( logger2.isLoggable( Level.SEVERE ) )
												    		logger2.log( Level.SEVERE, "err.findrelated.load", nse );
													}
													if( activity == null )
													{
														// If the fetch failed or found nothing, nothing is
														// opened.
														return Status.CANCEL_STATUS;
													}
													final Activity openedActivity = activity;
													UIJob openActJob = new UIJob("ActivityHandler.createActivityNode")
													{
														public IStatus runInUIThread(final IProgressMonitor monitor)
														{
															if (!ActivityShelfDelegate.isViewVisible())
															{
																Utilities.showViewInSideShelf("com.ibm.openactivities.client.common.views.AEShelfViewPart");
															}
															ActivityShelfDelegate.openActivity(openedActivity, null);
															return Status.OK_STATUS;
														}
													};
													openActJob.schedule();
													//schedule opening of activity (UI thread)
													return Status.OK_STATUS;
												}
											};
											loadJob.schedule();
											
										}
									}
								}
							});
						}	
						new MenuItem(menu, SWT.SEPARATOR);
						MenuItem am = new MenuItem(menu, SWT.NONE);
						if(actNodes.length > 5)
						{
							am.setText(NLS.bind(Messages.str_ae_client_related_menu_moreshelf, Integer.toString(actNodes.length)));
						}
						else
						{
							am.setText(Messages.str_ae_client_related_menu_shelfpick);
						}
						am.addSelectionListener(new SelectionAdapter()
						{
							public void widgetSelected(final SelectionEvent event)
							{
								if (_actList != null)
								{
									if (!ActivityShelfDelegate.isViewVisible())
									{
										Utilities.showViewInSideShelf("com.ibm.openactivities.client.common.views.AEShelfViewPart");
									}
									// Passes every node to the shelf, not just the five in the
									// menu, with a title built from the selected names.
									ActivityShelfDelegate.showRelatedActivities(_actList.getNodes(), getViewTitle());
								}
							}
						});
						_ready = true;
					}
					else // no related nodes
					{
						new MenuItem(menu, SWT.NONE).setText(Messages.str_ae_client_related_menu_norelated);
						_ready = true;
					}
				}
			}
		}
	}	
	
	/**
	 * 
	 * @return the ids (email addresses where known) and the display names of the chosen livenames
	 */
	protected String[][] getLiveNameIds()
	{
		ArrayList names = null, fullNames = null;
		if (_selection.size() > 0)
		{
			names = new ArrayList(_selection.size());	
			fullNames = new ArrayList(_selection.size());
			Iterator iter = _selection.iterator();
			
			while (iter.hasNext())
			{
				Object obj = iter.next();
				if (obj instanceof PersonSelection)
				{
					setNames(((PersonSelection)obj).getPerson(),names,fullNames);
				}
				else if (obj instanceof LiveNameSelection)
				{
					//display person class in appropriate way
					LiveName ln = ((LiveNameSelection)obj).getLiveName();
					if (ln instanceof Person)
					{
						setNames((Person)ln,names,fullNames);
					}
					else
					{
						names.add(ln.getContactId());
						fullNames.add(ln.getDisplayName());
					}					
				}
			}
		}	
		String[][] na = new String[2][];
		na[0] = (String[]) names.toArray(new String[names.size()]);
		na[1] = (String[]) fullNames.toArray(new String[fullNames.size()]);
		
		return na;
	}
	
	/**
	 * Prefers the directory mail address as the id, falling back to the contact id. Prefers the
	 * directory name for display, falling back to the display name. Each call adds exactly one
	 * entry to each list.
	 */
	protected void setNames(final Person p, final ArrayList names, final ArrayList fullNames)
	{
		DirectoryInfo dInfo = p.getDirectoryInfo();
		if(dInfo != null && dInfo.hasKey("MailAddress"))
		{
			names.add(dInfo.get("MailAddress"));
		}
		else
		{
			names.add(p.getContactId()); //just to be safe...
		}
		if(dInfo != null && dInfo.hasKey("Name"))
		{
			fullNames.add(dInfo.get("Name"));
		}
		else
		{
			fullNames.add(p.getDisplayName());
		}
	}
	
	protected NodeCollection getActivityList()
	{
		// Waits once for the shared connection job and ignores an interrupt. Clearing the job
		// means later loads do not wait again.
		if (initJob != null)
		{
			try {
				initJob.join();
			} catch (InterruptedException e) {
				//Empty
			}
			initJob = null;
		}
		
		// Returns null only when neither the online nor the offline service is initialized.
		if (!(OAServiceManager.isServiceInitialized()) && !(OAServiceManager.isOfflineServiceInitialized()))
		{
			return null;
		}
		NodeRetrievalOptions options = new NodeRetrievalOptions();
		// No cap on results: the menu lists five, but the shelf entry shows the full count and all
		// nodes.
		options.setMaxResults(Integer.MAX_VALUE);
		options.setIncludePublicActivities(NodeRetrievalOptions.IncludeFlag.NO);
		options.setMemberIds(_ids);
		return OAServiceManager.getSafeOAService().getActivities(options);
	}
	
	/**
	 * Joins the names with single spaces, so {"A", "B"} gives "A B", then binds that text into the
	 * title template.
	 */
	protected String  getViewTitle()
	{
		StringBuffer  sb = new StringBuffer();
		boolean first = true;
		for (int i = 0; i < _names.length; i++)
		{
			if (!first)
				sb.append(' ');
			else
				first = false;
			sb.append( _names[i] );
		}
		
		return NLS.bind( Messages.str_ae_client_related_view_title, sb.toString() );
	}
}
