/*
 * Supplies the activity and entry kind of quick find. It maps a search scope or an expanded
 * activity to NodeRetrievalOptions, queries the service from OAServiceManager, and turns the
 * answer into labels, titles and result arrays. getSearchBrowseData runs the typeahead lookup and
 * also stores the expanded activity id and the options it built. getSearchResults reuses that
 * stored id and those options, and builds its own options only when none are stored yet. Every
 * caller shares one instance, so the most recent call of either method decides what the next call
 * sees.
 */
package com.ibm.openactivities.client.common.search;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class ActivitySearchAdapter implements ISearchAdapter
{
   /**
    * Created by getInstance on first use, and every later call returns this same object, so all
    * callers share the fields below.
    */
   private static ActivitySearchAdapter instance;

   /**
    * Id of the activity that was expanded when getSearchBrowseData last ran. Null means the search
    * covers all activities instead of one activity.
    */
   private String _activityId = null;
   /**
    * Text from the latest getSearchResults call, which getResultsTitle reuses.
    */
   private String _searchData = null;
   /**
    * Options built by the latest getSearchBrowseData, or by getSearchResults when none were
    * stored. getSearchResults reuses them unchanged.
    */
   private NodeRetrievalOptions _currentNodeOptions = null;
   /**
    * Raw answer of the last service query, before getSearchResults filters it by name.
    */
   private NodeCollection resultsCollection = null;

   /**
    * Caps how many nodes the service returns. The name filter runs after this cap, so fewer than
    * 150 results can come back even when more nodes would match.
    */
   private final static int MAX_QUICKFIND_RESULTS = 150;

   /**
    * getInstance - returns instance of ActivitySearchAdapter
    * 
    * @return instance - instance of ActivitySearchAdapter
    */
   public static ActivitySearchAdapter getInstance()
   {
      if (instance == null)
      {
         instance = new ActivitySearchAdapter();
      }

      return instance;
   }

   /**
    * private constructor
    */
   private ActivitySearchAdapter()
   {
   }

   /**
    * getType - gets type of adapter
    * 
    * @return String - type
    */
   public String getType()
   {
      return "search/activity";
   }

   /**
    * getIcon - gets icon
    * 
    * @return Image
    */
   public Image getIcon()
   {
      // Display.getCurrent() is non-null only on the SWT UI thread, so this call must run there. A
      // right-to-left shell gets the mirrored icon.
      if (Utilities.getOrientationStyle(Display.getCurrent().getActiveShell()) == SWT.RIGHT_TO_LEFT)
      {
         return ActivityshelfPlugin.getImage("image.activityRTL");
      }

      return ActivityshelfPlugin.getImage("image.activity");
   }

   /**
    * getLabel - gets label
    * 
    * @return String - label
    */
   public String getLabel(SearchRetrievalOptions options)
   {
      // An expanded activity means the search covers its entries, so the entry label is shown.
      // Null options fall back to the activity label.
      if (options != null && options.getExpandedActivityId() != null)
      {
         return ActivityshelfPlugin.getResourceString("str.ae.client.quickfind.label.entry");
      }
      return ActivityshelfPlugin.getResourceString("str.ae.client.quickfind.label.activity");
   }

   /**
    * getSearchResults - performs search & returns results
    * 
    * @param searchText
    *           - Data to search
    * @param options
    *           - search options
    * @return Object Array of search results
    */
   public Object[] getSearchResults(String searchText, SearchRetrievalOptions options)
   {
      // Stored before any query, so getResultsTitle can show it even when the service returns
      // null.
      _searchData = searchText;

      // Stored options take priority: getSearchBrowseData normally sets them, and this block
      // builds options only when none exist yet.
      if (_currentNodeOptions == null)
      {
         NodeRetrievalOptions nodeOptions = new NodeRetrievalOptions();
         nodeOptions.setMaxResults(MAX_QUICKFIND_RESULTS);
         String scope = options.getSearchScope();

         if (_activityId == null)
         {
            // Scopes are compared with ==, so a scope matches only when it is the same String
            // instance that getDisplayName returns. Any other value falls through to the default
            // branch.
            if (scope == ActivityPanel.DisplayType.ALL.getDisplayName())
            {
               nodeOptions.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.YES);
               nodeOptions.setIncludeTunedOut(NodeRetrievalOptions.IncludeFlag.YES);
            }
            else if (scope == ActivityPanel.DisplayType.TRASH.getDisplayName())
            {
               nodeOptions.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.ONLY);
            }
            else if (scope == ActivityPanel.DisplayType.COMPLETED.getDisplayName())
            {
               nodeOptions.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.ONLY);
            }
            else if (scope == ActivityPanel.DisplayType.TUNEDOUT.getDisplayName())
            {
               nodeOptions.setIncludeTunedOut(NodeRetrievalOptions.IncludeFlag.ONLY);
            }
            else if (scope == ActivityPanel.DisplayType.PUBLIC_ACTIVITIES.getDisplayName())
            {
               nodeOptions.setIncludePublicActivities(NodeRetrievalOptions.IncludeFlag.ONLY);
            }
            else
            {
               // Default scope: pattern, public and completed activities are all excluded.
               nodeOptions.setIncludePattern(NodeRetrievalOptions.IncludeFlag.NO);
               nodeOptions.setIncludePublicActivities(NodeRetrievalOptions.IncludeFlag.NO);
               nodeOptions.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.NO);
            }
            _currentNodeOptions = nodeOptions;
         }
         else
         {
            // Inside an activity the only filter is the task type for the to-do view, and none of
            // the scope flags above apply.
            if (scope == ActivityPanel.DisplayMode.TODO_VIEW.toString())
            {
               nodeOptions.setType("activities/task");
            }
            _currentNodeOptions = nodeOptions;
         }
      }

      // Search all activities if _activityId is null
      if (_activityId == null)
      {
         // The service matches by name using the stored options, and the result is filtered again
         // below.
         resultsCollection = OAServiceManager.getOAService().getActivitiesByName(_searchData, _currentNodeOptions);
      }
      else
      {
         // Search Nodes only in given activity
         resultsCollection = OAServiceManager.getOAService().getNodesInActivity(_activityId, _currentNodeOptions);
      }
      // A null collection yields null. A collection with no nodes, or a call with no search text,
      // yields an empty array.
      if (resultsCollection != null)
      {
         ArrayList tempList = new ArrayList();
         NodeSummary[] nodeList = resultsCollection.getNodes();

         if (nodeList != null && _searchData != null)
         {
            // Case-insensitive substring match. With the search text "Plan", a node named "Q3
            // planning" is kept because "q3 planning" contains "plan".
            String tempSearchData = _searchData.toLowerCase();
            for (NodeSummary node : nodeList)
            {
               if (node.getName().toLowerCase().contains(tempSearchData))
               {
                  tempList.add(node);
               }
            }
         }

         return tempList.toArray(new NodeSummary[0]);
      }

      return null;
   }

   /**
    * getSearchBrowseData - performs search & returns results to browse panel
    * 
    * @param searchText
    *           - Data to search
    * @param options
    *           - search options
    * @return Object Array of search results
    */
   public Object[] getSearchBrowseData(String searchText, SearchRetrievalOptions options)
   {
      // Always overwrites the stored activity id and options, so this call resets the context that
      // a later getSearchResults uses.
      _activityId = options.getExpandedActivityId();
      String[] results = null;
      NodeRetrievalOptions nodeOptions;
      _currentNodeOptions = new NodeRetrievalOptions();

      nodeOptions = new NodeRetrievalOptions();
      nodeOptions.setMaxResults(MAX_QUICKFIND_RESULTS);
      String scope = options.getSearchScope();

      // Uses the same scope mapping as getSearchResults, so a later search and this lookup see the
      // same flags.
      if (_activityId == null)
      {
         if (scope == ActivityPanel.DisplayType.ALL.getDisplayName())
         {
            nodeOptions.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.YES);
            nodeOptions.setIncludeTunedOut(NodeRetrievalOptions.IncludeFlag.YES);
         }
         else if (scope == ActivityPanel.DisplayType.TRASH.getDisplayName())
         {
            nodeOptions.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.ONLY);
         }
         else if (scope == ActivityPanel.DisplayType.COMPLETED.getDisplayName())
         {
            nodeOptions.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.ONLY);
         }
         else if (scope == ActivityPanel.DisplayType.TUNEDOUT.getDisplayName())
         {
            nodeOptions.setIncludeTunedOut(NodeRetrievalOptions.IncludeFlag.ONLY);
         }
         else if (scope == ActivityPanel.DisplayType.PUBLIC_ACTIVITIES.getDisplayName())
         {
            nodeOptions.setIncludePublicActivities(NodeRetrievalOptions.IncludeFlag.ONLY);
         }
         else
         {
            nodeOptions.setIncludePattern(NodeRetrievalOptions.IncludeFlag.NO);
            nodeOptions.setIncludePublicActivities(NodeRetrievalOptions.IncludeFlag.NO);
            nodeOptions.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.NO);
         }
         // Stored so that a later getSearchResults reuses exactly these flags.
         _currentNodeOptions = nodeOptions;
         // Search all activities if _activityId is null
         results = OAServiceManager.getOAService().findActivityByName(searchText, nodeOptions);
      }
      else
      {
         if (scope == ActivityPanel.DisplayMode.TODO_VIEW.toString())
         {
            nodeOptions.setType("activities/task");
         }
         // Threaded retrieval is switched on only for the sections view and off for any other
         // mode. A null view mode leaves the default unchanged.
         ActivityPanel.DisplayMode viewMode = options.getViewMode();
         if (viewMode != null)
         {
            nodeOptions.setThreaded(viewMode == ActivityPanel.DisplayMode.SECTIONS);
         }
         _currentNodeOptions = nodeOptions;
         // Finds entries by name only within the expanded activity.
         results =
                  OAServiceManager.getOAService().findEntriesInActivityByName(searchText, _activityId, nodeOptions);
      }
      // Null when the service returns null.
      return results;
   }

   /**
    * displayTextOnSelection - display to User on Selection of results
    * 
    * @param data
    *           - Selected data
    * @param type
    *           - Type of Search adapter
    * @return String - result object
    */
   public String displayTextOnSelection(String data, String type)
   {
      // not supported for this type
      return null;
   }

   /**
    * getResultsTitle - get results view title
    * 
    * @return title - results title
    */
   public String getResultsTitle(SearchRetrievalOptions options)
   {
      if (options != null && options.getExpandedActivityId() != null)
      {
         // _searchData holds whatever the last getSearchResults stored, and is null before any
         // search.
         return ActivityshelfPlugin.getResourceString("str.ae.client.qf.entry.results", _searchData);
      }
      return ActivityshelfPlugin.getResourceString("str.ae.client.qf.activity.results", _searchData);
   }

   /**
    * getMaxTypeaheadLength - number of results to show in dropdown for type ahead
    * 
    * @return number of results
    */
   public int getMaxTypeaheadLength()
   {
      // maintained in SearchRetrievalOptions.class
      return SearchRetrievalOptions.TYPEAHEAD_DROPDWN_MAX;
   }

   /**
    * getInfoText - get info text to display in quickfind text box
    * 
    * @return info text
    */
   public String getInfoText(String label)
   {
      // Maps the label text that getLabel produces back to its info text. Any other label,
      // including null, gets an empty string.
      if (ActivityshelfPlugin.getResourceString("str.ae.client.quickfind.label.entry").equals(label))
      {
         return ActivityshelfPlugin.getResourceString("str.ae.client.quickfind.info.textfield.entries");
      }
      else if (ActivityshelfPlugin.getResourceString("str.ae.client.quickfind.label.activity").equals(label))
      {
         return ActivityshelfPlugin.getResourceString("str.ae.client.quickfind.info.textfield.activities");
      }
      return "";
   }

   /**
    * isEnabled - check if this search type is enabled
    * 
    * @return true if enabled for the current scope
    */
   public boolean isEnabled(SearchRetrievalOptions options)
   {
      if (options != null)
      {
         String scope = options.getSearchScope();

         if (scope != null)
         {
            // Scopes that list whole activities enable this search. Inside an activity it needs
            // the list or sections view. Any other scope, a null scope or null options disable it.
            if (scope == ActivityPanel.DisplayType.MY_ACTIVITIES.getDisplayName()
                     || scope == ActivityPanel.DisplayType.ACTIVITIES_BY_PRIORITY.getDisplayName()
                     || scope == ActivityPanel.DisplayType.INITIALIZE.getDisplayName())
            {
               return true;
            }
            else if (scope == ActivityPanel.DisplayType.ACTIVITY_CONTENT.getDisplayName())
            {
               ActivityPanel.DisplayMode viewMode = options.getViewMode();
               return (viewMode == ActivityPanel.DisplayMode.LIST || viewMode == ActivityPanel.DisplayMode.SECTIONS);
            }
         }
      }
      return false;
   }

   /**
    * isGreyedOut - check if this search is greyed out
    * 
    * @return true if greyed out
    */
   public boolean isGreyedOut(SearchRetrievalOptions options)
   {
      // never greyed out
      return false;
   }
}
