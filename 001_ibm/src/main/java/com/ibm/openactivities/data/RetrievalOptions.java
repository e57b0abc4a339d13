/*
 * Holds the settings for one retrieval query: flags, language, an escaped search string, sort
 * keys, a skip count, a result cap, threading and a last-modified cutoff. The result cap comes
 * from a class-wide default that the first constructor call loads from the "max.results"
 * customization setting, falling back to 1500. After that, setMaxResults never raises the cap
 * above that default. SortKey pairs a field name with an order constant and keeps a matching ASC
 * or DESC word, which only setSortOrder fills in.
 */
package com.ibm.openactivities.data;

import com.ibm.openactivities.util.LogUtil;
import com.ibm.openactivities.util.SidebarPreferences;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RetrievalOptions implements Serializable, Cloneable {

  static final long serialVersionUID = 1L;
  
  // escapes SQL wildcard characters in search strings
  private static Pattern sqlWildcardPatt = Pattern.compile("(!|%|_)");

	/**
	 * -1 marks the shared default as not yet loaded; it is static, so once loaded every instance
	 * and setMaxResults use the same value.
	 */
	private static int _dfltMaxResults = -1;
  
  // Fallback when no customization setting is present
  private static final int DFLT_MAX_RESULTS = 1500;

  public static class Operation {
    public static final String NO_OP        = null;
    public static final String GREATER_THAN = ">";
    public static final String LESS_THAN    = "<";
    public static final String EQUAL_TO     = "=";
    public static final String NOT_EQUAL_TO = "<![CDATA[ <> ]]>";
  }
  
	private BitSet _flags;
	private String _language;
	private String _search;
	private SortKey[] _sortKeys = null;
	private int _skipResults = 0;
	private int _maxResults;
	private boolean _threaded = false;
	private Date _lastmodSince;

	public RetrievalOptions() {
    // Only the first construction reads the customization setting; later instances reuse the
    // cached default.
    if( _dfltMaxResults == -1 )
    {
      loadDfltMaxResults();
    }
    _maxResults = _dfltMaxResults;    
	}

	public BitSet getFlags() {
		return _flags;
	}

	public void setFlags(BitSet flags) {
		this._flags = flags;
	}
	
	public String getLanguage() {
		return _language;
	}
	
	public void setLanguage( String lang ) {
		this._language = lang;
	}
	
	public int getMaxResults() {
		return _maxResults;
	}
	
	public void setMaxResults( int max ) {
    // Requests above the default are cut down to it, e.g. with a default of 1500,
    // setMaxResults(5000) stores 1500; values at or below it, including zero or negative ones, are
    // kept as given.
    if( max > _dfltMaxResults )
    {
      max = _dfltMaxResults;
    }
		this._maxResults = max;
	}
	
	public SortKey[] getSortKeys() {
		return _sortKeys;
	}

	public void setSortKeys(SortKey[] sortKeys) {
		this._sortKeys = sortKeys;
	}
	
	/**
	 * If sorting is only on one field and the caseSensitive flag is
	 * false, this method may be used as an alternative to setSortKeys
	 * 
	 * @param fieldName
	 * @param ascending
	 */
	public void setSimpleSort(String fieldName, boolean ascending) {
		// Case sensitivity is left at its false default, which is why this shortcut only suits
		// case-insensitive single-field sorts.
		SortKey newKey = new SortKey();
		newKey.setFieldName( fieldName );
		if( ascending ) {
			newKey.setSortOrder( SortKey.SortOrder.ASCENDING );
		} else {
			newKey.setSortOrder( SortKey.SortOrder.DESCENDING );
		}
		this.setSortKeys( new SortKey[] { newKey } );
	}
	
	public int getSkipResults() {
		return _skipResults;
	}

	public void setSkipResults(int skipResults) {
		this._skipResults = skipResults;
	}
	
	public boolean isThreaded() {
		return _threaded;
	}

	public void setThreaded(boolean threaded) {
		this._threaded = threaded;
	}

	public String getSearch() {
		return _search;
	}

	public void setSearch(String search) {
    // Each '!', '%' or '_' gets a '!' in front, so "50%_off" becomes "50!%!_off"; '!' itself is
    // escaped so it can act as the escape character. A null search makes Pattern.matcher throw
    // NullPointerException.
    Matcher m = sqlWildcardPatt.matcher(search);
    this._search = m.replaceAll("!$0");
	}

	public Date getLastmodSince() {
		return _lastmodSince;
	}

	public void setLastmodSince( Date lastModSince ) {
		this._lastmodSince = lastModSince;
	}

  public static final class SortKey implements Serializable {
    static final long serialVersionUID = 1L;
    
  	private String _fieldName;
  	private boolean _caseSensitive;
  	private int _sortOrder;
  	private String _sortWord;
  	
  	public static final class SortOrder {
  		public static final int ASCENDING = 0;
  		public static final int DESCENDING = 1;
  	}
  	
  	public SortKey() {}
  	
  	public SortKey( String fieldName, int sortOrder ) {
  		setFieldName( fieldName );
  		setSortOrder( sortOrder );
  	}

		public boolean isCaseSensitive() {
			return _caseSensitive;
		}

		public void setCaseSensitive(boolean caseSensitive) {
			this._caseSensitive = caseSensitive;
		}

		public String getFieldName() {
			return _fieldName;
		}

		public void setFieldName(String fieldName) {
			this._fieldName = fieldName;
		}

		public int getSortOrder() {
			return _sortOrder;
		}

		/**
		 * Any number other than the two constants is stored, but the sort word keeps its previous
		 * value, which is null on a new key.
		 */
		public void setSortOrder(int sortOrder) {
			this._sortOrder = sortOrder;
			
			if( sortOrder == SortOrder.ASCENDING ) {
				_sortWord = "ASC";
			} else if( sortOrder == SortOrder.DESCENDING ) {
				_sortWord = "DESC";
			}
		}
		
		public String getSortWord() {
			return _sortWord;
		}

  	
  }
  
	private static void loadDfltMaxResults() 
  {
    // The setting value replaces the -1 marker; when the setting is absent the 1500 fallback is
    // used.
    _dfltMaxResults = SidebarPreferences.getIntCustomizationSetting("max.results",
                                                    DFLT_MAX_RESULTS);
    LogUtil.debugMessage( "Retrievaloptions", "loadDfltMaxResults", "Default set to " + _dfltMaxResults );
  }
}
