package com.ibm.openactivities.client.common.search;

import org.eclipse.swt.graphics.Image;

/**
 * Contract for one quick-find search type. Implementations are registered with
 * SearchAdapterManager under their getType value.
 */
public interface ISearchAdapter
{
   /**
    * Must be unique among registered adapters, because it is the registry key.
    */
   public String getType();

   public Image getIcon();

   /**
    * getlabel - get label to be shown in typeAhead Combo
    */
   public String getLabel(SearchRetrievalOptions options);

   /**
    * getSearchResults - get results for search text
    */
   public Object[] getSearchResults(String searchText, SearchRetrievalOptions options);

   /**
    * getSearchBrowseData - get results for browse dialogue
    */
   public Object[] getSearchBrowseData(String searchText, SearchRetrievalOptions options);

   /**
    * displayTextOnSelection - get string to display in text upon selection
    */
   public String displayTextOnSelection(String data, String type);

   /**
    * getResultsTitle - get title for results view tab
    */
   public String getResultsTitle(SearchRetrievalOptions options);
   
   /**
    * getMaxTypeaheadLength
    */
   public int getMaxTypeaheadLength();

   /**
    * getInfoText - get info text to display in quickfind text box
    */
   public String getInfoText(String quickFindTypeLabel);

   /**
    * check if this search type is enabled
    * 
    */
   public boolean isEnabled(SearchRetrievalOptions options);
   
      /**
    * check if this search type is greyed out
    * 
    */
   public boolean isGreyedOut(SearchRetrievalOptions options);
}
