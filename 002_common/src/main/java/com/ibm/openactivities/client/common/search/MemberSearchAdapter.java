/*
 * Supplies the people kind of quick find. getSearchBrowseData offers member names for the
 * typeahead and records name-to-id pairs in the shared Utilities.memberUserIdMap. getSearchResults
 * later turns the chosen text back into a member id and fetches the nodes filtered by that id. The
 * browse call also stores the search type, the expanded activity id and the scope that the later
 * search reads, so the two calls must run in that order for the same context. A resolved search
 * clears the shared map, so names must be mapped again by a fresh browse call.
 */
package com.ibm.openactivities.client.common.search;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.Image;

public class MemberSearchAdapter implements ISearchAdapter
{
   private static MemberSearchAdapter instance;

   /**
    * Expanded activity from the last browse call. Null makes getSearchResults query activities
    * instead of the nodes of one activity.
    */
   private String _activityId = null;
   private String _searchData = null;
   private ArrayList members = null;
   /**
    * Scope from the last browse call, which getSearchResults reads to choose include flags.
    */
   private String _searchScope = null;
   /**
    * Dropdown size that getMaxTypeaheadLength reports. It becomes one more than the typeahead
    * maximum when the directory prompt is inserted after a full list.
    */
   private int _maxSize = SearchRetrievalOptions.TYPEAHEAD_DROPDWN_MAX;

   /**
    * Search type values. The code compares them with ==, so callers must pass these same
    * instances.
    */
   public static String ACTIVTIES = "activities";
   public static String EMAIL = "email";

   /**
    * Starts as ACTIVTIES, and is then set by getSearchBrowseData and displayTextOnSelection.
    */
   private String _searchType;

   private NodeCollection resultsCollection = null;

   /**
    * getInstance - returns instance of MemberSearchAdapter
    * @return instance - instance of MemberSearchAdapter
    */
   public static MemberSearchAdapter getInstance()
   {
      if (instance == null)
      {
         instance = new MemberSearchAdapter();
      }

      return instance;
   }

   /**
    * private constructor
    */
   private MemberSearchAdapter()
   {
      _searchType = ACTIVTIES;
   }

   /**
    * getType - gets type of adapter
    * @return String - type
    */
   public String getType()
   {
      return "search/member";
   }

   /**
    * getIcon - gets icon
    * @return Image
    */
   public Image getIcon()
   {
      return ActivityshelfPlugin.getImage("image.member");
   }

   /**
    * getLabel - gets label
    * @return String - label
    */
   public String getLabel(SearchRetrievalOptions options)
   {
      return ActivityshelfPlugin.getResourceString("str.ae.client.quickfind.label.people");
   }

   /**
    * getSearchResults - performs search & returns results
    * @param searchText - Data to search
    * @param  options - search options
    * @return Object Array of search results
    */
   public Object[] getSearchResults(String searchText, SearchRetrievalOptions options)
   {
      // Check whether the searchText has the form <displayname><id>
      int startIndex = searchText.indexOf("<");
      // The expected form is "display name <id>".
      int endIndex = searchText.indexOf(">");
      String memberId = null;

      // If yes set searchText to use and id to use
      if (startIndex >= 0)
      {
         // First tries the text before "<" as the map key, then the text between the brackets,
         // such as an email that the access-list branch of getSearchBrowseData stored.
         memberId = Utilities.memberUserIdMap.get(searchText.substring(0, startIndex).trim());
         if (memberId == null)
         {
            if (endIndex > startIndex)
            {
               memberId = Utilities.memberUserIdMap.get(searchText.substring(startIndex + 1, endIndex).trim());
            }
         }
      }
      else
      {
         // Without brackets, the whole trimmed text must be a mapped display name.
         memberId = Utilities.memberUserIdMap.get(searchText.trim());
      }
      // A mapped id wins, and the map is then cleared, so its entries serve a single search.
      if (memberId != null && !searchText.equals(""))
      {
         _searchData = searchText.trim();
         Utilities.memberUserIdMap.clear();
      }
      else
      {
         // Unmapped text falls back to taking the id literally from the brackets: for "Name
         // <u123>" the search text becomes "Name " and the id becomes "u123". Text with no usable
         // bracket pair returns null.
         if (startIndex != -1 && startIndex != (searchText.length()) && endIndex > startIndex)
         {
            _searchData = searchText.substring(0, startIndex);
            memberId = searchText.substring(startIndex + 1, endIndex);
         }
         else
         {
            return null;
         }
      }

      // Search All the results by MemberId
      String[] memberToSearch = new String[1];
      memberToSearch[0] = memberId;
      NodeRetrievalOptions nodeOptions = new NodeRetrievalOptions();
      nodeOptions.setMemberIds(memberToSearch);
      // A member search has no cap on results.
      nodeOptions.setMaxResults(Integer.MAX_VALUE);
      // Same scope mapping as the activity adapter, except that the all scope here only excludes
      // deleted items.
      if (_searchScope == ActivityPanel.DisplayType.ALL.getDisplayName())
      {
         nodeOptions.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.NO);
      }
      else if (_searchScope == ActivityPanel.DisplayType.TRASH.getDisplayName())
      {
         nodeOptions.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.ONLY);
      }
      else if (_searchScope == ActivityPanel.DisplayType.COMPLETED.getDisplayName())
      {
         nodeOptions.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.ONLY);
      }
      else if (_searchScope == ActivityPanel.DisplayType.TUNEDOUT.getDisplayName())
      {
         nodeOptions.setIncludeTunedOut(NodeRetrievalOptions.IncludeFlag.ONLY);
      }
      else if (_searchScope == ActivityPanel.DisplayType.PUBLIC_ACTIVITIES.getDisplayName())
      {
         nodeOptions.setIncludePublicActivities(NodeRetrievalOptions.IncludeFlag.ONLY);
      }
      else
      {
         nodeOptions.setIncludePattern(NodeRetrievalOptions.IncludeFlag.NO);
         nodeOptions.setIncludePublicActivities(NodeRetrievalOptions.IncludeFlag.NO);
         nodeOptions.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.NO);
      }

      // Searches in all activities if _activityId is null else search only in the selected Activity
      if (_activityId == null)
      {
         // With no expanded activity, finds activities filtered by the member id; otherwise
         // searches the nodes of that activity.
         resultsCollection = OAServiceManager.getOAService().getActivities(nodeOptions);
      }
      else
      {
         resultsCollection = OAServiceManager.getOAService().getNodesInActivity(_activityId, nodeOptions);
      }

      if (resultsCollection != null)
      {
         // Nodes are returned without further filtering; the member filter is left to the service
         // options.
         return resultsCollection.getNodes();
      }

      return null;
   }

   /**
    * getSearchBrowseData - performs search & returns results to browse panel
    * @param searchText - Data to search
    * @param  options - search options
    * @return Object Array of search results
    */
   public Object[] getSearchBrowseData(String searchText, SearchRetrievalOptions options)
   {
      // Text shorter than two characters returns null before any stored state changes.
      if (searchText.length() < 2)
         return null;
      _searchType = options.getSearchResultType();
      _activityId = options.getExpandedActivityId();
      _searchScope = options.getSearchScope();

      // Email mode, or no expanded activity, uses the member name lookup. Otherwise members come
      // from the access list of the activity.
      if (_searchType == EMAIL || _activityId == null)
      {
         String[] memberNames = OAServiceManager.getOAService().findMemberDisplayNames(searchText, options.isDirectorySearch());
         this.members = new ArrayList();
         if (memberNames == null)
         {
            return null;
         }
         for (int count = 0; count < memberNames.length; count++)
         {
            String name = memberNames[count];
            int startIndex = name.indexOf("<");
            int endIndex = name.indexOf(">");
            int startIndexSE = name.indexOf("<", startIndex + 1);
            int endIndexSE = name.indexOf(">", startIndexSE);
            // An empty pair keeps only the text before "<": "Name <>" becomes "Name ".
            if (endIndex - startIndex == 1)
            {
               memberNames[count] = memberNames[count].substring(0, endIndex - 1);
            }
            else if (startIndex < name.length() && startIndex >= 0 && endIndex < name.length() && endIndex >= 0)
            {
               String id = name.substring(startIndex + 1, endIndex);
               // An id without "@" is a user id. "Name <u123>" maps "Name" to "u123" and shows
               // "Name". The character just before "<" is dropped.
               if (!id.contains("@"))
               {
                  String dName = name.substring(0, startIndex - 1);
                  Utilities.memberUserIdMap.put(dName.trim(), id.trim());
                  memberNames[count] = dName;
               }
               else
               {
                  // When the first bracket holds a value with "@" and a second pair holds an id
                  // without "@", the first value maps to the second id. The shown text then stops
                  // before the second "<".
                  if (startIndexSE >= 0 && endIndexSE >= 0 && startIndexSE < name.length() && endIndexSE < name.length())
                  {
                     String secondId = name.substring(startIndexSE + 1, endIndexSE);
                     if (!secondId.contains("@"))
                     {
                        String key = name.substring(startIndex + 1, endIndex);
                        Utilities.memberUserIdMap.put(key.trim(), secondId.trim());
                        memberNames[count] = name.substring(0, startIndexSE - 1);
                     }
                  }
               }
            }

            // Names starting with "**" are left out of the list, though their ids may already be
            // mapped above.
            if (!memberNames[count].startsWith("**"))
               this.members.add(memberNames[count]);
         }

         // A directory search whose single hit contains the search text in double quotes returns
         // an empty array instead of that hit.
         if (this.members.size() == 1 && options.isDirectorySearch())
         {
            if (((String) this.members.get(0)).indexOf(("\"" + searchText + "\"")) != -1)
            {
               this.members.clear();
               return this.members.toArray(new Object[this.members.size()]);
            }
         }

         // Set the max size
         if (this.members.size() > SearchRetrievalOptions.TYPEAHEAD_DROPDWN_MAX - 1)
         {
            // With N = TYPEAHEAD_DROPDWN_MAX and at least N names, the directory prompt goes at
            // index N, right after the first N names. The dropdown grows to N + 1 so the prompt
            // stays visible. Shorter lists get the prompt appended at the end.
            this.members.add((SearchRetrievalOptions.TYPEAHEAD_DROPDWN_MAX), ActivityshelfPlugin.getResourceString(
                     "str.ae.client.qf.searchdirectory", searchText));
            _maxSize = SearchRetrievalOptions.TYPEAHEAD_DROPDWN_MAX + 1;
         }
         else
         {
            this.members.add(ActivityshelfPlugin.getResourceString("str.ae.client.qf.searchdirectory", searchText));
            _maxSize = SearchRetrievalOptions.TYPEAHEAD_DROPDWN_MAX;
         }
      }
      else
      {
         this.members = new ArrayList();
         try
         {
            // Each member shows as its display name, plus "<email>" when an email is known. The
            // map keys the email, or the display name when there is no email, to the member's
            // external id, so that getSearchResults can resolve the choice.
            AclEntry[] entries = OAServiceManager.getOAService().getACLEntries(_activityId);
            for (int count = 0; count < entries.length; count++)
            {
               MemberProfile member = entries[count].getMemberProfile();
               String displayName = member.getDisplayName();
               if (member.getEmail() != null)
               {
                  displayName = displayName + "<" + member.getEmail() + ">";
                  if (member.getExId() != null)
                  {
                     Utilities.memberUserIdMap.put(member.getEmail(), member.getExId());
                  }
               }
               else if (member.getExId() != null)
               {
                  Utilities.memberUserIdMap.put(displayName, member.getExId());
               }
               this.members.add(displayName);

            }
         }
         catch (Exception ex)
         {
            // Any exception is logged at SEVERE, and the names gathered before it are still
            // returned.
            Logger logger = ActivityshelfPlugin.getLogger();
            if (logger.isLoggable(Level.SEVERE))
               logger.log(Level.SEVERE, "err.generic", ex);
         }
      }
      // In the lookup branch the directory prompt is returned too, as a plain String element.
      return this.members.toArray(new Object[this.members.size()]);
   }

   /**
    * displayTextOnSelection - display to User on Selection of results
    * @param data - Selected data
    * @param type - Type of Search adapter
    * @return String - result object
    */
   public String displayTextOnSelection(String data, String type)
   {
      // The type is kept for later calls. EMAIL, matched by reference, returns the selected text
      // unchanged; any other type resets the field to ACTIVTIES and returns null.
      _searchType = type;
      if (_searchType == EMAIL)
      {
         return data;
      }
      _searchType = ACTIVTIES;
      return null;
   }

   /**
    * getResultsTitle - get results view title
    * @return title - results title
    */
   public String getResultsTitle(SearchRetrievalOptions options)
   {
      if (options != null && options.getExpandedActivityId() != null)
      {
         // _searchData comes from the last resolved getSearchResults, and is null before any
         // search.
         return ActivityshelfPlugin.getResourceString("str.ae.client.qf.entry.member.results", _searchData);
      }
      return ActivityshelfPlugin.getResourceString("str.ae.client.qf.activity.member.results", _searchData);
   }

   /**
    * getMaxTypeaheadLength - number of results to show in dropdown for type ahead
    * @return number of results
    */
   public int getMaxTypeaheadLength()
   {
      // Changes only when the lookup branch of getSearchBrowseData runs.
      return _maxSize;
   }

   /**
    * getInfoText - get info text to display in quickfind textbox
    * @return info text
    */
   public String getInfoText(String label)
   {
      return ActivityshelfPlugin.getResourceString("str.ae.client.quickfind.info.textfield.people");
   }

   /**
    * isEnabled - check if this search type is enabled
    * @return true, always enabled
    */
   public boolean isEnabled(SearchRetrievalOptions options)
   {
      // enabled by default
      return true;
   }

   /**
    * isGreyedOut - check if this search is greyed out
    * 
    * @return true for community activities
    */
   public boolean isGreyedOut(SearchRetrievalOptions options)
   {
      // options must be non-null here. Community activities grey out the people search.
      return options.isCommunityActivity();
   }
}
