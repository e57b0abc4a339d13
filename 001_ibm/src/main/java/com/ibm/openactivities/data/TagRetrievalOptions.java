/*
 * Adds a tag filter, which defaults to all shared tags, and a frequency switch, which is off by
 * default, to the general retrieval options.
 */
package com.ibm.openactivities.data;

public class TagRetrievalOptions extends RetrievalOptions {
  static final long serialVersionUID = 1L;
  
  public static class FilterType {
    public static String MY_TAGS_ONLY = "MY_TAGS";
    public static String OTHERS_TAGS_ONLY = "OTHERS_TAGS";
    public static String ALL_SHARED_TAGS = "SHARED_TAGS";
  }
  
  private boolean _calculateFrequency = false;
  private String _filter = FilterType.ALL_SHARED_TAGS;

  /**
   * The implicit super() call runs the parent constructor, so the result cap starts at the shared
   * default.
   */
  public TagRetrievalOptions()
  {
    
  }
  
  public String getFilter()
  {
    return _filter;
  }

  public void setFilter( String filter )
  {
    this._filter = filter;
  }
  
  public void setCalculateFrequency( boolean val ) {
    this._calculateFrequency = val;
  }
  
  public boolean getCalculateFrequency() {
    return _calculateFrequency;
  }
}
