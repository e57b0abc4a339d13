/*
 * Runs tag quick-find through one shared, lazily created instance. getSearchBrowseData copies the
 * expanded activity id, result type and view scope from SearchRetrievalOptions into fields, then
 * builds the typeahead list of tag names, either from the service's findTags or from the node
 * collection the options last loaded. getSearchResults reads those fields to turn one chosen tag
 * into a NodeRetrievalOptions query and returns the matching nodes. It therefore searches with
 * whatever scope and activity the latest browse call left behind. The search string it stores is
 * reused by getResultsTitle.
 */
package com.ibm.openactivities.client.common.search;

import com.ibm.openactivities.client.common.ActivityshelfPlugin;
import com.ibm.openactivities.client.common.components.ActivityPanel;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public class TagSearchAdapter implements ISearchAdapter
{
	public static String ACTIVITIES = "activities";
	public static String TAGS = "tags";
	
	private static TagSearchAdapter instance ;
	private String _activityId = null ;
	private String _searchType ;
	private String _searchData = null ;
	private String _searchScope = null ;
	
	/**
	 * Creates the instance on the first call; every later call returns that same object.
	 */
	public static TagSearchAdapter getInstance() {
		if( instance == null ) {
			instance = new TagSearchAdapter() ;
		}
		return instance ;
	}
	
	/**
	 * Tag searches start with the activities result type until a browse or selection call replaces
	 * it.
	 */
	private TagSearchAdapter() {
		_searchType = ACTIVITIES ;
	}
	
	public String getType() {
		return "search/tag";
	}
	
	public Image getIcon() {
		return ActivityshelfPlugin.getImage("image.shell");
		
	}
		
	public String getLabel(SearchRetrievalOptions options) {
		return ActivityshelfPlugin.getResourceString("str.ae.client.quickfind.label.tag");
	}
	
	public Object[] getSearchResults(String searchString, SearchRetrievalOptions options) {
		_searchData = searchString ;
		
		String[] filter = new String[1];
		filter[0] = searchString;
		
		NodeRetrievalOptions retrievalOptions = new NodeRetrievalOptions();
		retrievalOptions.setTags(filter);
		
		// populate node retrieval options based on action
		if(_searchScope == ActivityPanel.DisplayType.ALL.getDisplayName() ) {
			retrievalOptions.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.NO);
		}else if(_searchScope == ActivityPanel.DisplayType.TRASH.getDisplayName() ) {
			retrievalOptions.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.ONLY);
		}else if(_searchScope == ActivityPanel.DisplayType.COMPLETED.getDisplayName() ) {
			retrievalOptions.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.ONLY);
		}else if(_searchScope == ActivityPanel.DisplayType.TUNEDOUT.getDisplayName() ) {
			retrievalOptions.setIncludeTunedOut(NodeRetrievalOptions.IncludeFlag.ONLY);
		}else if(_searchScope == ActivityPanel.DisplayType.PUBLIC_ACTIVITIES.getDisplayName() ) {
			retrievalOptions.setIncludePublicActivities(NodeRetrievalOptions.IncludeFlag.ONLY);
		}else {
			retrievalOptions.setIncludePattern(NodeRetrievalOptions.IncludeFlag.NO);
			retrievalOptions.setIncludePublicActivities(NodeRetrievalOptions.IncludeFlag.NO);
			retrievalOptions.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.NO);
		}
		// retrieve nodes matching tags
		NodeCollection nc = null ;
		// With no expanded activity, the all and trash scopes search every node and other scopes
		// search activities only. With an expanded activity, the search is confined to that
		// activity's nodes.
		if(_activityId == null) {
			if(_searchScope == ActivityPanel.DisplayType.ALL.getDisplayName() ) {
				nc = OAServiceManager.getOAService().getAllNodes(retrievalOptions)  ;
			}else if(_searchScope == ActivityPanel.DisplayType.TRASH.getDisplayName() ) {
				nc = OAServiceManager.getOAService().getAllNodes(retrievalOptions)  ;
			}else {
				nc = OAServiceManager.getOAService().getActivities(retrievalOptions)  ;
			}
			
		}else {
			nc = OAServiceManager.getOAService().getNodesInActivity(_activityId,retrievalOptions)  ;
		}
		
		// A null collection from the service gives null rather than an empty array.
		if(nc != null) {
			return nc.getNodes() ;
		}else {
			return null ;
		}
	}
	
	public Object[] getSearchBrowseData( final String searchTextPattern, SearchRetrievalOptions options ) {
		// activity to retrieve nodes from
		String expandedActivityId = options.getExpandedActivityId() ;
		_searchType = options.getSearchResultType() ;
		_searchScope =  options.getSearchScope();
		_activityId = expandedActivityId ;
		String pattern = searchTextPattern;
		
		if(searchTextPattern != null) {
			pattern = searchTextPattern.toLowerCase() ;
		}
		
		List matchingTags = new ArrayList() ;
		Tag[] purgedtags = null ;
		String[] tagList = null ;
		
		NodeCollection nc = options.getUpdatedNodes();
		// if node collection is empty and tag search ; get matching tags from service
		if( ( nc == null || nc.getTotal()==0) && _searchType == TAGS ) { 
			tagList = OAServiceManager.getOAService().findTags(pattern);
			if (tagList == null) {
				return null ;
			}
			for (int i=0; i<tagList.length; i++) {
				matchingTags.add(tagList[i]);
			}
		}else {
			if( nc == null ) {
				return null ;
			}
			// Without an expanded activity, the collection's tag array is filtered so that each
			// name containing the lowercased pattern appears once. The comparison itself is
			// case-sensitive.
			if(expandedActivityId == null) {
				Tag[] tags = nc.getTags() ;
				for(int i=0; i < tags.length; i++) {
					String tagName = tags[i].getName() ;
					if( tagName != null ) {
						if( !matchingTags.contains(tagName)) {
							if( tagName.startsWith(pattern ) || tagName.contains(pattern)) {
								matchingTags.add(tagName) ;
							}						
						}
					}
				}
			}else {
				// Inside an expanded activity, every distinct tag name on the non-null nodes is
				// collected without applying the pattern.
				NodeSummary[] nodes = nc.getNodes() ;
				if( nodes == null ) {
					return null ;
				}
				for(int i=0; i < nodes.length ; i++) {
					if(nodes[i] != null) {
						String[] tags = nodes[i].getTagNames();
						for(int p = 0; p < tags.length; p ++) {
							String tagName = tags[p] ;
							if( !matchingTags.contains(tagName) ) {
								matchingTags.add(tagName) ;
							}
						}
					}
				}
			}
			// Only the cached-collection path is sorted; findTags results keep the service's
			// order.
			Collections.sort(matchingTags);
		}
		return matchingTags.toArray(new Object[matchingTags.size()]) ;
	}
	
	/**
	 * Selecting an entry also resets the stored result type, and only the TAGS result type echoes
	 * the selected text back.
	 */
	public String displayTextOnSelection(String selectedText, String searchType) {
		_searchType = searchType ;
		if( _searchType == TAGS ) {
			return selectedText ;
		}else {
			return null ; 
		}		
	}

	/**
	 * Uses the string from the latest getSearchResults call, which is null until one has run.
	 */
	public String getResultsTitle(SearchRetrievalOptions options) {
		if( options == null || options.getExpandedActivityId() == null) {
			return ActivityshelfPlugin.getResourceString("str.ae.client.qf.activity.tag.results", _searchData);
		}else {
			return ActivityshelfPlugin.getResourceString("str.ae.client.qf.entry.tag.results", _searchData); //use different message if searching from activity-level
		}
	}

	public int getMaxTypeaheadLength() {
		return SearchRetrievalOptions.TYPEAHEAD_DROPDWN_MAX ;
	}
	
	// get text describing the quickfind textfield input
	public String getInfoText(String searchScope) {
		return ActivityshelfPlugin.getResourceString("str.ae.client.quickfind.info.textfield.tags");
	}

	//TODO handle scope-based situations
	public boolean isEnabled(SearchRetrievalOptions options) {
		return true ;
	}
	
	//TODO handle scope-based situations
	public boolean isGreyedOut(SearchRetrievalOptions options) {
		return false ;
	}


}
