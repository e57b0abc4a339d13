/*
 * Static hub linking activity panels with the rest of the client. Views register their panels by
 * id in a shared table; refreshAllViews refreshes every registered panel, while the open, related
 * and search calls act only on the panel registered under SIDEBAR_VIEW_ID, reached through
 * getView, which throws when none is registered. Each such call is wrapped in a UIJob, so the
 * caller returns at once from any thread and the panel changes later on the UI thread. Registering
 * the sidebar also adds a part listener that tracks whether the sidebar part is visible, kept in a
 * flag here and in OAServiceImplementation.
 */
package com.ibm.openactivities.client.common.views;

import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.service.OAServiceImplementation;
import com.ibm.openactivities.data.NodeSummary;

import java.util.Enumeration;
import java.util.Hashtable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

public class ActivityShelfDelegate 
{
	/**
	 * The sidebar panel; set by initSidebarViewPanel and cleared when SIDEBAR_VIEW_ID is
	 * unregistered.
	 */
	protected static ActivityPanel _view = null;
	
	public static final String MAIN_VIEW_ALL         	 = "all";
	public static final String MAIN_VIEW_RECENT      	 = "recent";
	public static final String MAIN_VIEW_MYACTIVITIES	 = "myactivities";
	public static final String MAIN_VIEW_TRASH 		 	 = "trash";
	public static final String MAIN_VIEW_TEMPLATE      	 = "template";
	public static final String MAIN_VIEW_TASKS			 = "mytasks";
	public static final String MAIN_VIEW_COMPLETED		 = "completed";
	public static final String MAIN_VIEW_TUNEDOUT		 = "tunedout";
	public static final String MAIN_VIEW_PUBLIC_ACTIVITIES 	= "publicactivities";
	
	public static final String ACTIVITIES_BY_PRIORITY = "ActivitiesByPriority";
	public static final String ACTIVITIES_HOME = "ActivitiesHome";
	public static final String ACTIVITIES_HOME_DUE_THIS_WEEK = "ActivitiesHomeDueThisWeek";
	
	public static final String VIEW_CENTER 			= "centerview";
	
	public static final String ACTIVITY_VIEW_FLAT    = "flat";
	public static final String ACTIVITY_VIEW_OUTLINE = "outline";
	public static final String ACTIVITY_VIEW_TODO    = "todoview";
	
    public static final String ACTIVITY_VIEW_SECTION = "sectionview";
    public static final String VIEW_BLANK            = "blank";

    public static final String SEARCH_BY_NAME        = "name";
    public static final String SEARCH_BY_MEMBER      = "member";
    public static final String SEARCH_BY_TAG         = "tag";   
	
	public static final int PAGE_SIZE = 30;
	
	public static final String SIDEBAR_VIEW_ID = "sidebar_view";
	
	/**
	 * Maps view id to ActivityPanel; registering the same id again replaces the earlier panel.
	 */
	private static Hashtable _viewRegistry = new Hashtable();
	/**
	 * Sidebar visibility as last reported; false until the sidebar registers.
	 */
	private static boolean _isVisible;
	private static IPartListener2 _partListener = null;
	
	
	public static void registerView(final ActivityPanel panel, final String id)
	{
		_viewRegistry.put(id, panel);
		
		// Only the sidebar id gets the extra setup that makes its panel the target of getView.
		if (id.equals(SIDEBAR_VIEW_ID))
		{
			initSidebarViewPanel(panel);
		}
	}
	
	public static void unregisterView(final String id)
	{
		if (_viewRegistry.containsKey(id))
		{
			_viewRegistry.remove(id);
		}
		
		if (id.equals(SIDEBAR_VIEW_ID))
		{
			_view = null;
			
			if (_partListener != null)
			{
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPartService().removePartListener(_partListener);
			}
		}
	}

	public static void refreshAllViews()
	{
		UIJob job = new UIJob("Update all views")
		{
			public IStatus runInUIThread(IProgressMonitor monitor)
			{
				// The table is read when the job runs, so a panel registered or removed before
				// then is included or skipped.
				Enumeration e = _viewRegistry.elements();
				while (e.hasMoreElements())
				{
					ActivityPanel panel = (ActivityPanel)e.nextElement();
					panel.refresh();
				}
				return Status.OK_STATUS;
			}
		};
		
		job.schedule();
	}
	
	//
	// SIDEBAR VIEW HANDLING
	//
	
	private static void initSidebarViewPanel(final ActivityPanel panel)
	{  
		_view = panel;
		
		// The sidebar is taken as visible on registration, since the part listener only reports
		// later changes.
		setViewViewVisible(true);

		OAServiceImplementation._sidebarIsVisible = true;
		
		// Only partHidden and partVisible act, and only for the part id AEShelfViewPart; they set
		// both visibility flags to the same value.
		_partListener = new IPartListener2()
		{
			public void partActivated(IWorkbenchPartReference partRef)
			{
			}

			public void partBroughtToTop(IWorkbenchPartReference partRef)
			{
			}

			public void partClosed(IWorkbenchPartReference partRef)
			{
			}

			public void partDeactivated(IWorkbenchPartReference partRef)
			{
			}

			public void partOpened(IWorkbenchPartReference partRef)
			{
			}

			public void partHidden(IWorkbenchPartReference partRef)
			{
				if (partRef.getId().equals("com.ibm.openactivities.client.common.views.AEShelfViewPart"))
				{
					setViewViewVisible(false);
					OAServiceImplementation._sidebarIsVisible = false;
				}
			}

			public void partVisible(IWorkbenchPartReference partRef)
			{
				if (partRef.getId().equals("com.ibm.openactivities.client.common.views.AEShelfViewPart"))
				{
					setViewViewVisible(true);
					OAServiceImplementation._sidebarIsVisible = true;
				}
			}

			public void partInputChanged(IWorkbenchPartReference partRef)
			{
			}
		};
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPartService().addPartListener(_partListener);
	}
		
	/**
	 * Opens the node in the sidebar panel with display type ACTIVITY_CONTENT. getView is called
	 * inside the job, so a missing sidebar panel fails when the job runs, not in the caller.
	 */
	public static void openActivity(final NodeSummary node)
	{
		UIJob job = new UIJob("Update all views")
		{
			public IStatus runInUIThread(IProgressMonitor monitor)
			{
				getView().setDisplayType(ActivityPanel.DisplayType.ACTIVITY_CONTENT, node, null, true);
				return Status.OK_STATUS;
			}
		};
		
		job.schedule();
	}
	
	
	/**
	 * Hands the node to the panel's own openActivity, with false as the second argument and the
	 * caller's flag as the third.
	 */
	public static void openActivity(final NodeSummary node, final boolean openInCurrentDisplayMode)
	{
		UIJob job = new UIJob("Update all views")
		{
			public IStatus runInUIThread(IProgressMonitor monitor)
			{
				getView().openActivity(node, false, openInCurrentDisplayMode);
				return Status.OK_STATUS;
			}
		};
		
		job.schedule();
	}	
	/**
	 * For flat or outline the display mode is switched first so the content opens in that mode;
	 * any other value, including null, leaves the mode unchanged.
	 */
	public static void openActivity(final NodeSummary node, final String view)
	{
		UIJob job = new UIJob("Update all views")
		{
			public IStatus runInUIThread(IProgressMonitor monitor)
			{
				if (ACTIVITY_VIEW_FLAT.equals(view))
				{
					getView().setDisplayMode(ActivityPanel.DisplayMode.LIST, true);
				}
				else if (ACTIVITY_VIEW_OUTLINE.equals(view))
				{
					getView().setDisplayMode(ActivityPanel.DisplayMode.OUTLINE, true);
				}
				getView().setDisplayType(ActivityPanel.DisplayType.ACTIVITY_CONTENT, node, null, true);
				return Status.OK_STATUS;
			}
		};
		
		job.schedule();
	}
	
    /**
     * Shows the related activities for the given URL in the sidebar panel on the UI thread.
     */
    public static void showRelatedActivities(final NodeSummary[] objects, final String activityUrl)
    {
        UIJob job = new UIJob("Update all views")
        {
            public IStatus runInUIThread(IProgressMonitor monitor) 
            {   
            	getView().showRelatedActivities(objects, activityUrl);
                return Status.OK_STATUS;
            }
        };
        
        job.schedule();
    }
   public static void search(String keyword, String type)
   {
   }
   /**
    * Shows the given search results as a GENERAL_LIST in the sidebar panel.
    */
   public static void search(final NodeSummary[] result)
   {
        UIJob job = new UIJob("Update all views")
        {
            public IStatus runInUIThread(IProgressMonitor monitor) 
            {   
            	 getView().setDisplayType(ActivityPanel.DisplayType.GENERAL_LIST, result, null, true);
                 return Status.OK_STATUS;
            }
        };
        
        job.schedule();
   }
    
    /**
     * Throws IllegalArgumentException before the sidebar registers and after
     * unregisterView(SIDEBAR_VIEW_ID).
     */
    protected static ActivityPanel getView()
    {
    	if (_view == null)
    	{
    		throw new IllegalArgumentException("No sidebar view panel has been registered!");
    	}
    	return _view;
    }
    
	/**
	 * Tune-out and tune-in both ignore the node and refresh every registered panel.
	 */
	public static void onTuneOut(final NodeSummary node)
	{
		refreshAllViews();
	}

	public static void onTuneIn(final NodeSummary node)
	{
		refreshAllViews();
	}			
    /**
     * Called on sidebar registration and by the part listener; read through isViewVisible.
     */
    public static void setViewViewVisible(boolean state)
    {
    	_isVisible = state;
    }
    
    public static boolean isViewVisible()
    {
    	return _isVisible;
    }
}
