/*
 * Collects the filters and flags for a node query: tags, member and ancestor ids, assignees, node
 * type, field types, due-date bounds, property filters, last-access data, and many tri-state
 * include flags. Each field starts with a default and is read and written through plain getters
 * and setters. Three setters do more than assign: setIncludeCompleted sets both completed flags at
 * once, setAssignedTo can switch off unassigned nodes, and setFilterPropertyValue wraps a string
 * in a Node.Property. Which parts of the result to return is held as a BitSet whose bit indexes
 * come from ResultOptions.
 */
package com.ibm.openactivities.data;

import java.util.BitSet;
import java.util.Date;

public class NodeRetrievalOptions extends RetrievalOptions {

    private static final long serialVersionUID = 1L;
	public static final String ALLPROPERTIES = "*";
	
	protected String[] _tags;
	protected String[] _memberIds;
	protected String[] _ancestorNodeMemberIds;
	
	protected String[] _assignedTo;
	protected int[] _fieldtypes;
	protected String _type;                   // specific node type to filter on
	protected String _entryTemplateUuid;
	
	public static class TagSearchType {
		public final static int INTERSECT = 1;
		public final static int UNION = 0;
	}
	
	public static class Priority {
		public final static int ALL = -2;
		public final static int UNASSIGNED = -1;
		public final static int TUNED_OUT = 0;
		public final static int NORMAL = 1;
		public final static int MEDIUM = 2000;
		public final static int HIGH = 3000;
		public final static int MEDIUM_OR_HIGH = -3;
	}
	
	/**
	 * Tri-state values (0, 1, 2) held by the int include fields below.
	 */
	public static class IncludeFlag {
		public final static int NO = 0;
		public final static int YES = 1;
		public final static int ONLY = 2;
	}
	
	/**
	 * Ready-made BitSets over the ResultOptions indexes. EVERYTHING has bits 0, 1 and 2 set; the
	 * others each have one bit.
	 */
	public static class ResultOptionSets {
		private static BitSet temp = new BitSet();
		
		static {
			// A new BitSet is made for each constant because each one keeps the instance temp
			// points to when it is assigned.
			temp.set(ResultOptions.NODES);
			temp.set(ResultOptions.TAGS);
			temp.set(ResultOptions.TOTALS);
			EVERYTHING = temp;
			
			temp = new BitSet();
			temp.set(ResultOptions.NODES);
			NODES = temp;
			
			temp = new BitSet();
			temp.set(ResultOptions.TAGS);
			TAGS = temp;
			
			temp = new BitSet();
			temp.set(ResultOptions.TOTALS);
			TOTALS = temp;
		}

		/**
		 * These blank finals can be assigned by simple name in the static block above even though
		 * they are declared after it.
		 */
		public final static BitSet EVERYTHING;
		public final static BitSet NODES;
		public final static BitSet TAGS;
		public final static BitSet TOTALS;
		
	}
	
	public static class ResultOptions  {
		public final static int NODES = 0;
		public final static int TAGS = 1;
		public final static int TOTALS = 2;
	}

	/**
	 * Default: tags are matched as an intersection, with normal priority, and deleted, tuned-out
	 * and hidden nodes are left out.
	 */
	protected int _tagSearchType = TagSearchType.INTERSECT;
	protected int _priority = Priority.NORMAL;
	protected int _includeDeleted = IncludeFlag.NO;
	protected int _includeRepliesToDeleted = IncludeFlag.NO;
	protected int _includePattern = IncludeFlag.YES;
	protected int _includeTunedOut = IncludeFlag.NO;  // rename to exclude?
	protected int _includeHidden = IncludeFlag.NO;
	protected int _includeActivities = IncludeFlag.YES;
	protected int _includePublicActivities = IncludeFlag.YES;
	protected int _includeUnassigned = IncludeFlag.YES;
	protected int _includeSystemNodes = IncludeFlag.YES;
	
    protected boolean _includeSubactivities = true;
	protected boolean _includeSubactivityDescendants = true;

	protected Date _lastAccess;
	protected String _lastAccessOperation = Operation.NO_OP;
	
	protected int _includeCompletedActivities = IncludeFlag.YES;
	protected int _includeCompletedEntries = IncludeFlag.YES;

	protected boolean _caseSensitive = true;
	protected boolean _startsWith = false;
	protected boolean _includeSelf = false;
	
	protected Date _dueDateLowerBound;
	protected Date _dueDateUpperBound;
	
	/**
	 * Defaults to the shared EVERYTHING instance. To ask for a different set, pass a new BitSet to
	 * setResultOptions instead of changing the one getCollectionResult returns, since changing it
	 * would alter the constant for every user.
	 */
	protected BitSet _collectionResult = ResultOptionSets.EVERYTHING;
	protected String _includeProperty = null;
	
	protected String _filterPropertyName = null;
	protected Node.Property _filterProperty = null;
	
	public String[] getTags() {
		return _tags;
	}
	public void setTags(String[] tags) {
		this._tags = tags;
	}

	public int getTagSearchType() {
		return _tagSearchType;
	}
	public void setTagSearchType(int tagSearchType) {
		_tagSearchType = tagSearchType;
	}
	
	public int getPriority() {
		return _priority;
	}
	public void setPriority(int priority) {
		this._priority = priority;
	}

	public String[] getMemberIds() {
		return _memberIds;
	}
	public void setMemberIds(String[] memberIds) {
		this._memberIds = memberIds;
	}
	
	public String[] getAncestorNodeMemberIds() {
		return _ancestorNodeMemberIds;
	}
	public void setAncestorNodeMemberIds(String[] ids) {
		this._ancestorNodeMemberIds = ids;
	}
	
	
	public int getIncludeDeleted() {
		return _includeDeleted;
	}
	public void setIncludeDeleted(int includeDeleted) {
		_includeDeleted = includeDeleted;
	}

	public int getIncludeRepliesToDeleted() {
		return _includeRepliesToDeleted;
	}
	public void setIncludeRepliesToDeleted(int includeRepliesToDeleted) {
		_includeRepliesToDeleted = includeRepliesToDeleted;
	}

	public String getType() {
		return _type;
	}
	public void setType(String type) {
		this._type = type;
	}

	
	public int[] getFieldTypes() {
		return _fieldtypes;
	}
	public void setFieldTypes(int[] fieldtypes) {
		this._fieldtypes = fieldtypes;
	}
	
	public String getEntryTemplateUuid() {
		return _entryTemplateUuid;
	}
	public void setEntryTemplateUuid(String entryTemplateUuid) {
		this._entryTemplateUuid = entryTemplateUuid;
	}
	
	
	/**
	 * YES includes both completed entries and completed activities
	 * NO will include neither
	 */
	public int getIncludeCompleted() {
		// Returns only the activities flag, so after setIncludeCompletedEntries is given a
		// different value, this does not reflect the entries setting.
		return _includeCompletedActivities;
	}
	public void setIncludeCompleted(int includeCompleted) {
		// Each known flag is copied to both the activities and the entries setting.
		if (IncludeFlag.YES == includeCompleted) {
			_includeCompletedActivities = IncludeFlag.YES;
			_includeCompletedEntries = IncludeFlag.YES;
		} else if (IncludeFlag.NO == includeCompleted) {
			_includeCompletedActivities = IncludeFlag.NO;
			_includeCompletedEntries = IncludeFlag.NO;
		} else if (IncludeFlag.ONLY == includeCompleted) {
			_includeCompletedActivities = IncludeFlag.ONLY;
			_includeCompletedEntries = IncludeFlag.ONLY;
		} else { // default (YES)
			_includeCompletedActivities = IncludeFlag.YES;
			_includeCompletedEntries = IncludeFlag.YES;
		}
	}
	
	public int getIncludeCompletedActivities() {
		return _includeCompletedActivities;
	}
	public void setIncludeCompletedActivities(int includeCompleted) {
		_includeCompletedActivities = includeCompleted;
	}
	
	
	public int getIncludeCompletedEntries() {
		return _includeCompletedEntries;
	}
	public void setIncludeCompletedEntries(int includeCompleted) {
		_includeCompletedEntries = includeCompleted;
	}
	
	public String getIncludeProperty() {
		return _includeProperty;
	}
	
	public void setIncludeProperty(String include) {
		_includeProperty = include;
	}
	
	public int getIncludeHidden() {
		return _includeHidden;
	}
	public void setIncludeHidden(int includeHidden) {
		this._includeHidden = includeHidden;
	}
	
	public int getIncludePattern() {
		return _includePattern;
	}
	public void setIncludePattern(int includePattern) {
		this._includePattern = includePattern;
	}
	
	public boolean getIncludeSubactivities() {
		return _includeSubactivities;
	}
	public void setIncludeSubactivities(boolean includeSubactivities) {
		this._includeSubactivities = includeSubactivities;
	}
	
	public Date getLastAccessed() {
		return _lastAccess;
	}
	public void setLastAccessed(Date lastAccess) {
		this._lastAccess = lastAccess;
	}

	public String getLastAccessOperation() {
		return _lastAccessOperation;
	}
	public void setLastAccessOperation(String lastAccessOperation) {
		this._lastAccessOperation = lastAccessOperation;
	}

	/**
	 * @return specific users, groups to include in the search.
	 */
	public String[] getAssignedTo() {
		return _assignedTo;
	}
	/**
	 * @param assignedTo specific users, groups to include in the search. 
	 */
	public void setAssignedTo(String[] assignedTo) {
		this._assignedTo = assignedTo;
		// A non-null list turns off unassigned nodes; a null list leaves the unassigned flag as it
		// was.
		if (assignedTo != null) {
			_includeUnassigned = IncludeFlag.NO;
		}
	}
	
	/**
	 * calling this allows you to return unassigned nodes but only assigned to the users in assignedTo
	 * @param assignedTo
	 * @param includeUnassigned
	 */
	public void setAssignedTo(String[] assignedTo, int includeUnassigned) {
		// Unlike the one-argument form, this sets the unassigned flag exactly as given, whether or
		// not assignedTo is null.
		this._assignedTo = assignedTo;
		_includeUnassigned = includeUnassigned;
	}
	
	/**
	 * flag to indicate if unassigned nodes should be included in the search
	 * @return
	 */
	public int getIncludeUnassigned() {
		return _includeUnassigned;
	}
	/**
	 * flag to indicate if unassigned nodes should be included in the search
	 * @param includeUnassigned
	 */
	public void setIncludeUnassigned(int includeUnassigned) {
		this._includeUnassigned = includeUnassigned;
	}
	
	public int getIncludeActivities() {
		return _includeActivities;
	}
	public void setIncludeActivities(int includeActivities) {
		this._includeActivities = includeActivities;
	}
	
	public void setIncludeSystemNodes(int includeSystemNodes) {
		this._includeSystemNodes = includeSystemNodes;
	}
	public int getIncludeSystemNodes() {
		return this._includeSystemNodes;
	}

	
	public int getIncludePublicActivities() {
		return _includePublicActivities;
	}
	public void setIncludePublicActivities(int includePublicActivities) {
		this._includePublicActivities = includePublicActivities;
	}
	
	
	public BitSet getCollectionResult() {
		return _collectionResult;
	}
	
	
	public void setResultOptions(BitSet resultOptions) {
		// Replaces the result set outright; the BitSet passed in is stored as is.
		_collectionResult = resultOptions;
	}
	
	public void setFilterPropertyName(String filterPropertyName) {
		this._filterPropertyName = filterPropertyName;
	}
	public void setFilterPropertyValue(String filterPropertyValue) {
		// The value is always stored as a STRING property in NEW state; the property name is set
		// on its own through setFilterPropertyName.
		this._filterProperty = new Node.Property(filterPropertyValue, Statement.TargetType.STRING);
	}

	public String getFilterPropertyName() {
		return _filterPropertyName;
	}
	public Node.Property getFilterPropertyValue() {
		return _filterProperty;
	}
	public boolean getIncludeSubactivityDescendants() {
		return this._includeSubactivityDescendants;
	}
	public void setIncludeSubactivityDescendants(boolean _includeDescendants) {
		this._includeSubactivityDescendants = _includeDescendants;
	}
	
	public Date getDueDateLowerBound() {
		return _dueDateLowerBound;
	}
	public void setDueDateLowerBound(Date dueDateLowerBound) {
		this._dueDateLowerBound = dueDateLowerBound;
	}
	
	public Date getDueDateUpperBound() {
		return _dueDateUpperBound;
	}
	public void setDueDateUpperBound(Date dueDateUpperBound) {
		this._dueDateUpperBound = dueDateUpperBound;
	}
	public int getIncludeTunedOut() {
		return _includeTunedOut;
	}
	public void setIncludeTunedOut(int includeTunedOut) {
		this._includeTunedOut = includeTunedOut;
	}
	public void setIncludeSelf(boolean includeSelf) {
		this._includeSelf = includeSelf;
	}
	public boolean getIncludeSelf() {
		return this._includeSelf;
	}
	public boolean getCaseSensitive() {
		return _caseSensitive;
	}
	public void setCaseSensitive(boolean caseSensitive) {
		this._caseSensitive = caseSensitive;
	}
	/**
	 * whether the matching pattern is 'starts with' instead of just 'contains'. Defaults to false.
	 * @return
	 */
	public boolean getStartsWith() {
		return _startsWith;
	}
	public void setStartsWith(boolean startsWith) {
		this._startsWith = startsWith;
	}
	
}
