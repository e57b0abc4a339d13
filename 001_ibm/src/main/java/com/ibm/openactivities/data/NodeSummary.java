package com.ibm.openactivities.data;

import com.ibm.openactivities.data.helper.DateHelper;
import com.ibm.openactivities.data.helper.FieldHelper;
import com.ibm.openactivities.data.helper.TagHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Summary of an activity, node or field node. Clones get their own field map but share the Field
 * objects and the per-name field lists with the original.
 */
public class NodeSummary implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	public static class NodeFamily {
		public static final int ACTIVITY = 0;
		public static final int NODE = 1;
		public static final int FIELD = 2;
	}

	public static class State {
		public static final int INACTIVE = 0;
		public static final int ACTIVE = 1;
	}

	public static final String REMOVE = "REMOVE";

	protected String _uuid;

	protected String _nodeAlias;

	/**
	 * Integer.MIN_VALUE is the value held until a position is set.
	 */
	protected int _position = Integer.MIN_VALUE;

	protected int _read;

	protected int _priority = 1;

	protected MemberStamp _lastModified;

	protected MemberStamp _created;

	protected Date _lastAccessed;

	protected boolean _isHidden = false;

	protected boolean _private = false;

	public static final int PATTERN_NOT_SET = -1;
	public static final int PATTERN_CLEAR = 0;
	public static final int PATTERN_SET = 1;
	/**
	 * Starts as PATTERN_NOT_SET, which differs from PATTERN_CLEAR, the value setPattern(false)
	 * writes.
	 */
	protected int _pattern = PATTERN_NOT_SET;

	protected boolean _isCommunityActivity = false;

	protected boolean _isExplicitMembershipCommunityActivity = false;

	protected String _activityUuid;

	protected String _parentUuid;

	protected String _communityUuid;

	protected String _type;

	protected boolean _deleted = false;

	protected String _exid;

	protected String _name;

	protected String _description;

	protected Date _dueDate;

	protected Date _startDate;

	protected MemberProfile _assignedTo;

	protected int _family;

	protected int _completedState;

	protected int _permissions;

	protected int _level = 0;

	protected boolean _hasChildren = false;

	protected String _contentMimeType = "";

	protected String _descriptionMimeType = "text/plain";

	protected long _contentSize;

	protected long _descriptionSize;

	protected String _contentUri;

	protected String _contentReferenceUuid;

	protected String _descriptionUri;

	protected FieldMap _fields = new FieldMap();

	/**
	 * Copies the state into other. The field map becomes a new FieldMap copy, while the tag list
	 * is the same list object. getTags() creates an empty list when none exists, so other never
	 * receives null tags.
	 */
	public void cloneTo(NodeSummary other) {
		other._activityUuid = this.getActivityUuid();
		other._communityUuid = this.getCommunityUuid();
		other._assignedTo = this.getAssignedTo();
		other._contentMimeType = this.getContentMimeType();
		other._contentSize = this.getContentSize();
		other._contentUri = this.getContentUri();
		other._contentReferenceUuid = this.getContentReferenceUuid();
		other._created = this.getCreated();
		other._deleted = this.isDeleted();
		other._description = this.getDescription();
		other._descriptionUri = this.getDescriptionUri();
		other._descriptionMimeType = this.getDescriptionMimeType();
		other._descriptionSize = this.getDescriptionSize();
		other._dueDate = this.getDueDate();
		other._exid = this.getExid();
		other._family = this.getFamily();
		other._hasChildren = this.getHasChildren();
		other._priority = this.getPriority();
		other._isHidden = this.isHidden();
		other._lastAccessed = this.getLastAccessed();
		other._lastModified = this.getLastModified();
		other._level = this.getLevel();
		other._name = this.getName();
		other._nodeAlias = this.getNodeAlias();
		other._parentUuid = this.getParentUuid();
		other._pattern = this.getPatternValue();
		other._isCommunityActivity = this.isCommunityActivity();
		other._isExplicitMembershipCommunityActivity = this.isExplicitMembershipCommunityActivity();

		// The pattern value was copied just above, so a pattern instance that is not a field
		// always arrives with completed state INACTIVE, matching setCompletedState.
		if (other._pattern == NodeSummary.PATTERN_SET && !isField())
			other._completedState = NodeSummary.State.INACTIVE;
		else
			other._completedState = this.getCompletedState();

		other._permissions = this.getPermissions();
		other._position = this.getPosition();
		other._private = this.isPrivate();
		other._read = this.getRead();
		other._startDate = this.getStartDate();
		other._tags = this.getTags();
		other._type = this.getType();
		other._nodeTypeUuid = this.getTypeUuid();
		other._uuid = this.getUuid();
		other._fields = _fields != null ? (FieldMap) _fields.clone() : null;

	}

	public int getCompletedState() {
		return _completedState;
	}

	/**
	 * Pattern members other than fields cannot be completed; any value passed in is replaced by
	 * INACTIVE.
	 */
	public void setCompletedState(int completedState) {

		// make sure that we don't set pattern instances (except fields) to completed
		if (isInPattern() && !isField()) {
			completedState = NodeSummary.State.INACTIVE;
		}

		_completedState = completedState;
	}

	/**
	 * Always builds a plain NodeSummary, whatever the runtime class of this object.
	 */
	public Object clone() {
		NodeSummary summary = new NodeSummary();
		cloneTo(summary);
		return summary;
	}

	/**
	 * The hash follows the uuid when one is set and falls back to identity without one, so setting
	 * the uuid later changes the hash of an object already held in a hash set.
	 */
	public int hashCode() {
		if (getUuid() != null)
			return getUuid().hashCode();
		return super.hashCode();
	}

	/**
	 * Equality is decided by uuid alone.
	 */
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj instanceof NodeSummary) {
			if (((NodeSummary) obj).getUuid() != null && ((NodeSummary) obj).getUuid().equals(getUuid()))
				return true;
		}
		return false;
	}

	/**
	 * MemberStamp for when node was created
	 *
	 * @return MemberStamp for when node was created
	 */
	public MemberStamp getCreated() {
		return _created;
	}

	/**
	 * set the MemberStamp for when node was created
	 *
	 * @param stamp MemberStamp for when node was created
	 */
	public void setCreated(MemberStamp stamp) {
		_created = stamp;

	}

	/**
	 * MemberStamp for when node was last modified
	 *
	 * @return MemberStamp for when node was last modified
	 */
	public MemberStamp getLastModified() {
		return _lastModified;
	}

	/**
	 * set MemberStamp for when node was last modified
	 *
	 * @param stamp MemberStamp for when node was last modified
	 */
	public void setLastModified(MemberStamp stamp) {
		_lastModified = stamp;
	}

	/**
	 * Name of node
	 *
	 * @return Name of node
	 */
	public String getName() {
		return _name;
	}

	/**
	 * set node name
	 *
	 * @param name node name
	 */
	public void setName(String name) {
		_name = name;
	}

	/**
	 * NodeFamily.ACTIVITY if it is activity, NodeFamily.NODE if it is node, and NodeFamily.FIELD if it is field
	 *
	 * @return NodeFamily.ACTIVITY if it is activity, NodeFamily.NODE if it is node, and NodeFamily.FIELD if it is field
	 */
	public int getFamily() {
		return _family;
	}

	/**
	 * set NodeType family. Either NodeFamily.ACTIVITY, NodeFamily.NODE, NodeFamily.FIELD
	 *
	 * @param family Either NodeFamily.ACTIVITY, NodeFamily.NODE, NodeFamily.FIELD
	 */
	public void setFamily(int family) {
		_family = family;
	}

	/**
	 * node UUID
	 *
	 * @return node UUID
	 */
	public String getUuid() {
		return _uuid;
	}

	/**
	 * set node UUID
	 *
	 * @param uuid node UUID
	 */
	public void setUuid(String uuid) {
		_uuid = uuid;
	}

	/**
	 * node extern ID
	 *
	 * @return node extern ID
	 */
	public String getExid() {
		return _exid;
	}

	/**
	 * set node extern ID
	 *
	 * @param exid node extern ID
	 */
	public void setExid(String exid) {
		_exid = exid;
	}

	/**
	 * activity UUID of activity the node is part of
	 *
	 * @return activity UUID of activity the node is part of
	 */
	public String getActivityUuid() {
		return _activityUuid;
	}

	/**
	 * set activity UUID of activity the node is part of
	 *
	 * @param activityUuid activity UUID of activity the node is part of
	 */
	public void setActivityUuid(String activityUuid) {
		_activityUuid = activityUuid;
	}

	/**
	 * get community UUID of activity community the node is part of
	 *
	 * @return community UUID of activity community the node is part of
	 */
	public String getCommunityUuid() {
		return _communityUuid;
	}

	/**
	 * set community UUID of activity community the node is part of
	 *
	 * @param communityUuid community UUID of activity community the node is part of
	 */
	public void setCommunityUuid(String communityUuid) {
		_communityUuid = communityUuid;
	}

	//both fieldsUuidMap and fieldsNameMap point to the same Field objects
	protected class FieldMap implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Lists of fields keyed by field name; one name can hold several fields.
		 */
		private HashMap<String, List<Field>> _fieldsNameMap = new HashMap<String, List<Field>>();

		/**
		 * Main index keyed by field uuid; the same Field objects also appear in the name lists.
		 */
		private HashMap<String, Field> _fieldsUuidMap = new HashMap<String, Field>();

		/**
		 * Map-level flag: 3 until the first change, then 1. Field states use the same codes: 0
		 * new, 1 changed, 2 removed, 3 loaded and unchanged.
		 */
		protected int _updateState = 3;

		/**
		 * Turned on by preapreForUpdate; decides whether re-sending an equal, removed field
		 * restores it to 3 or to 1.
		 */
		protected boolean _updateMode = false;

		protected int _maxPosition = 0;

		/**
		 * Gap between automatically assigned positions: 1000, 2000, 3000 and so on.
		 */
		protected final int POSITION_INTERVAL = 1000;

		public FieldMap() {
			_updateState = 3;
		}

		/**
		 * All fields, sorted by their natural order into a new list that callers may change.
		 */
		public List<Field> getFields() {

			List<Field> fields = new ArrayList<Field>(_fieldsUuidMap.values());
			Collections.sort(fields);
			return fields;
		}

		public Field getField(String uuid) {
			return _fieldsUuidMap.get(uuid);
		}

		/**
		 * Returns null, not an empty list, when no field has this name.
		 */
		public List<Field> getFields(String type) {
			List<Field> fields = _fieldsNameMap.get(type);
			if (fields != null) {
				fields = new ArrayList<Field>(_fieldsNameMap.get(type));
				Collections.sort(fields);
			}
			return fields;
		}

		/**
		 * Like the name lookup, but keeps only fields of the given type. The result is null when
		 * the name is unknown and empty when no type matches.
		 */
		public List<Field> getFields(String name, int type) {
			List<Field> fields = _fieldsNameMap.get(name);
			if (fields != null) {
				fields = new ArrayList<Field>(fields);
				for (int i = 0; i < fields.size(); i++) {
					if (fields.get(i).getType() != type) {
						// Step back so the element shifted into slot i is checked too.
						fields.remove(i);
						i--;
					}
				}
				Collections.sort(fields);
			}
			return fields;
		}

		/**
		 * Scans every field by type. Unlike the other lookups, the result is not sorted and is
		 * never null.
		 */
		public List<Field> getFields(int type) {
			List<Field> fields = new ArrayList<Field>();
			for (Field field : _fieldsUuidMap.values()) {
				if (field.getType() == type) {
					fields.add(field);
				}
			}

			if (fields.size() == 0) {
				return new ArrayList<Field>();
			} else {
				return fields;
			}
		}

		/**
		 * New fields get state 0 and a position. A field whose uuid is already present is handed
		 * to update instead.
		 */
		public void add(Field field) {
			if (field == null) {
				return;
			} else {
				//add a node to the map
				if (!_fieldsUuidMap.containsKey(field.getUuid())) {
					if (field.getUuid() == null) {
						// Fields without a uuid get a temporary one so each can be keyed
						// separately.
						field.setUuid(getTempNewUuid());
					}
					field.setUpdateState(Field.NEW);
					setPosition(field);

					_fieldsUuidMap.put(field.getUuid(), field);
					List<Field> fields = _fieldsNameMap.get(field.getName());
					if (fields == null) {
						fields = new ArrayList<Field>();
						_fieldsNameMap.put(field.getName(), fields);
					}
					fields.add(field);

					// The first change moves the map from 3 to 1.
					if (_updateState == 3) {
						_updateState = 1;
					}
				} else {
					update(field);
				}
			}
		}

		/**
		 * Replaces a stored field that has the same uuid and moves it between name lists if its
		 * name changed. A field not yet present is added instead.
		 */
		public void update(Field field) {
			if (field == null) {
				return;
			} else {
				//update an existing field
				if (_fieldsUuidMap.containsKey(field.getUuid())) {
					Field existingField = _fieldsUuidMap.get(field.getUuid());
					// A field that is not equal replaces the stored one. An equal field only
					// revives a stored field that is marked removed.
					if (!field.equals(existingField)) {
						setPosition(field);
						_fieldsUuidMap.put(field.getUuid(), field);
						List<Field> otherList = _fieldsNameMap.get(existingField.getName());
						List<Field> list = _fieldsNameMap.get(field.getName());
						if (list == null) {
							list = new ArrayList<Field>();
							_fieldsNameMap.put(field.getName(), list);
						}
						if (otherList != null) {
							for (int i = 0; i < otherList.size(); i++) {
								if (otherList.get(i).getUuid().equals(
										field.getUuid())) {
									otherList.remove(i);
									break;
								}
							}
						}
						list.add(field);
						if (_updateState == 3) {
							_updateState = 1;
						}
						// A field that is still new (0) stays new; any other field becomes changed
						// (1).
						if (existingField.getUpdateState() != Field.NEW) {
							field.setUpdateState(Field.UPDATED);
						} else {
							field.setUpdateState(Field.NEW);
						}
					} else {
						// An equal field sent again after removal returns to loaded (3) during an
						// update pass, and counts as changed (1) otherwise.
						if (existingField.getUpdateState() == Field.DELETED) {
							if (_updateMode) {
								existingField.setUpdateState(Field.REFRESHED);
							} else {
								existingField.setUpdateState(Field.UPDATED);
							}
							if (_updateState == 3) {
								_updateState = 1;
							}
						}
					}

				} else {
					add(field);
				}
			}
		}

		public void remove(Field field) {
			if (field == null) {
				return;
			} else
				remove(field.getName(), field.getUuid());
		}

		/**
		 * Fields in state 0 are dropped from both maps. Any other field is kept and marked removed
		 * (2). The name list is looked up by the name passed in, not by the stored field's name.
		 */
		public void remove(String name, String uuid) {
			//remove a field from the map
			if (uuid == null || name == null)
				return;
			if (_fieldsUuidMap.containsKey(uuid)) {
				Field field = _fieldsUuidMap.get(uuid);
				if (field.getUpdateState() == Field.NEW) {
					_fieldsUuidMap.remove(uuid);
					List<Field> list = _fieldsNameMap.get(name);
					if (list != null) {
						for (int i = 0; i < list.size(); i++) {
							if (list.get(i).getUuid().equals(uuid)) {
								list.remove(i);
								break;
							}
						}
					}
				} else {
					field.setUpdateState(Field.DELETED);
					if (_updateState == 3) {
						_updateState = 1;
					}
				}
			}
		}

		/**
		 * Fills the map from stored data: the field gets state 3 and the map-level flag is left
		 * alone. A uuid already present is ignored, not updated.
		 */
		protected void load(Field field) {
			if (field == null) {
				return;
			} else {
				//load a field that is not yet in the map
				if (!_fieldsUuidMap.containsKey(field.getUuid())) {
					setPosition(field);
					field.setUpdateState(Field.REFRESHED);

					_fieldsUuidMap.put(field.getUuid(), field);
					List<Field> fields = _fieldsNameMap.get(field.getName());
					if (fields == null) {
						fields = new ArrayList<Field>();
						_fieldsNameMap.put(field.getName(), fields);
					}
					fields.add(field);
				}
			}
		}

		public boolean hasFields() {
			return !_fieldsUuidMap.isEmpty();
		}

		public void prepareForCopy() {
			//set all fields as new
			_updateState = 1;
			// Every field becomes new (0) and the map is flagged changed.
			if (_fieldsUuidMap != null) {
				Set<String> keys = _fieldsUuidMap.keySet();
				for (String key : keys) {
					Field field = _fieldsUuidMap.get(key);
					field.setUpdateState(Field.NEW);
				}

			}
		}

		public void prepareForCopy(String fieldName) {
			//set all fields as new
			_updateState = 1;
			// Only fields under fieldName become new, but the map-level flag is set regardless.
			if (_fieldsNameMap != null) {
				List<Field> list = _fieldsNameMap.get(fieldName);
				for (Field field : list) {
					field.setUpdateState(Field.NEW);
				}
			}
		}

		protected void prepareForMove() {
			//set all fields as changed
			_updateState = 1;
			// Every field becomes changed (1).
			if (_fieldsUuidMap != null) {
				Set<String> keys = _fieldsUuidMap.keySet();
				for (String key : keys) {
					Field field = _fieldsUuidMap.get(key);
					field.setUpdateState(Field.UPDATED);
				}

			}

		}

		protected void preapreForUpdate() {
			//set all fields as removed until they are updated again
			_updateState = 1;
			// Every field is marked removed (2). Fields sent again through add or update are
			// revived; the rest stay removed.
			if (_fieldsUuidMap != null) {
				Set<String> keys = _fieldsUuidMap.keySet();
				for (String key : keys) {
					Field field = _fieldsUuidMap.get(key);
					field.setUpdateState(Field.DELETED);
				}

			}
			_updateMode = true;

		}

		/**
		 * Builds new hash maps, but the Field objects and the per-name lists are shared with this
		 * map. Adding a field under an existing name through either map therefore changes the list
		 * both maps see. The temporary uuid counter continues from this map's value.
		 */
		public Object clone() {
			FieldMap clonedMap = new FieldMap();
			clonedMap._updateMode = _updateMode;
			clonedMap._updateState = _updateState;
			clonedMap._maxPosition = _maxPosition;
			clonedMap.tempUuidPos = tempUuidPos;
			clonedMap._fieldsNameMap.putAll(_fieldsNameMap);
			clonedMap._fieldsUuidMap.putAll(_fieldsUuidMap);
			return clonedMap;
		}

		/**
		 * Counter for temporary uuids, kept per map instance.
		 */
		int tempUuidPos = 0;
		private String getTempNewUuid() {

			// Example: the first call yields "$$tempNewUuid::0$$", the next "$$tempNewUuid::1$$".
			return "$$tempNewUuid::"+tempUuidPos++ +"$$"; // $NON-NLS-1$
		}

		/**
		 * A negative position means unset, and the field takes the next slot above the highest
		 * seen. Example: with max 2000, a field at -1 gets 3000 and max becomes 3000. A set
		 * position above the max raises the max; lower ones leave it unchanged.
		 */
		private void setPosition(Field field) {
			if ( field.getPosition() < 0 ){
				_maxPosition += POSITION_INTERVAL;
				field.setPosition( _maxPosition );
			}else{
				if ( field.getPosition() > _maxPosition )
					_maxPosition = field.getPosition();
			}
		}

	}

	/**
	 * Type uuid, readable here or through getTypeUuid, and copied by cloneTo.
	 */
	public String _nodeTypeUuid;

	//CHECKSTYLE VIOLATION BEGIN: VisibilityModifier
	public List _tags;
	//CHECKSTYLE VIOLATION END: VisibilityModifier

	protected boolean _tempPlcholder = false;

	/**
	 * get node position within other nodes of the parent entity
	 *
	 * @return node position within other nodes of the parent entity
	 */

	public int getPosition() {
		return _position;
	}

	/**
	 * set node position within other nodes of the parent entity
	 *
	 * @param position node position within other nodes of the parent entity
	 */

	public void setPosition(int position) {
		_position = position;
	}

	public int getRead() {
		return _read;
	}

	public void setRead(int read) {
		_read = read;
	}

	/**
	 * Whether node is private or not
	 *
	 * @return true if node is private
	 */
	public boolean isPrivate() {
		return _private;
	}

	/**
	 * set whether the node is private or not
	 *
	 * @param isPrivate true if the node is private
	 */
	public void setPrivate(boolean isPrivate) {
		_private = isPrivate;
	}

	/**
	 * Whether node is deleted or not
	 *
	 * @return true if node has been deleted
	 */
	public boolean isDeleted() {
		return _deleted;
	}

	/**
	 * set whether the node is deleted or not
	 *
	 * @param deleted true if the node has been deleted
	 */
	public void setDeleted(boolean deleted) {
		_deleted = deleted;
	}

	/**
	 * hierarchy level of node
	 *
	 * @return hierarchy level of node
	 */
	public int getLevel() {
		return _level;
	}

	/**
	 * set hierarchy level of node
	 *
	 * @param level hierarchy level of node
	 */
	public void setLevel(int level) {
		_level = level;

	}

	/**
	 * get mime type of content
	 *
	 * @return mime type of content in node
	 */
	public String getContentMimeType() {
		return _contentMimeType;
	}

	/**
	 * set mime type of content
	 *
	 * @param contentMimeType in node
	 */
	public void setContentMimeType(String contentMimeType) {
		_contentMimeType = contentMimeType;
	}

	/**
	 * whether the node is true node or not. A true node has NodeFamily.NODE.
	 *
	 * @return true if family is NodeFamily.NODE
	 */
	public boolean isNode() {
		if (_family == NodeFamily.NODE) {
			return true;
		}
		return false;
	}

	/**
	 * whether the node is really an activity node or not. An activity has NodeFamily.ACTIVITY.
	 *
	 * @return true if family is NodeFamily.ACTIVITY
	 */
	public boolean isActivity() {
		if (_family == NodeFamily.ACTIVITY) {
			return true;
		}
		return false;
	}

	/**
	 * whether the node is really a field node or not. A field node node has NodeFamily.FIELD. Node family can be NodeFamily.NODE, NodeFamily.ACTIVITY, or NodeFamily.FIELD
	 *
	 * @return true if family is NodeFamily.FIELD
	 */
	public boolean isField() {
		if (_family == NodeFamily.FIELD) {
			return true;
		}
		return false;
	}

	/**
	 * get description of node
	 *
	 * @return description of node
	 */
	public String getDescription() {
		return _description;
	}

	/**
	 * set description of node
	 *
	 * @param description of node
	 */
	public void setDescription(String description) {
		// Replacing an existing description drops the description URI, while the first description
		// set keeps it.
		if (_description != null && _descriptionUri != null) {
			_descriptionUri = null;
		}
		_description = description;
	}

	/**
	 * get priority value of node
	 *
	 * @return priority value of node
	 */
	public int getPriority() {
		return _priority;
	}

	/**
	 * set priority value of node
	 *
	 * @param priority value of node
	 */
	public void setPriority(int priority) {
		_priority = priority;
	}

	public Date getDueDate() {
		return _dueDate;
	}

	/**
	 * Null when there is no due date; the format comes from DateHelper.
	 */
	public String getDueDateString() {
		if (_dueDate == null)
			return null;
		return DateHelper.DateFormat.format(_dueDate);
	}

	public String getDueTimeString() {
		if (_dueDate == null)
			return null;
		return DateHelper.TimeFormat.format(_dueDate);
	}

	public void setDueDate(Date dueDate) {
		_dueDate = dueDate;

	}

	/**
	 * Weblink and file nodes count as placeholders until they have a content URI.
	 */
	public boolean isPlaceholder() {
		if (_contentUri == null
				&& ("activities/weblink".equals(_type) || "activities/file"
						.equals(_type))) {
			return true;
		}
		return false;
	}

	public boolean isTempPlaceholder() {
		return _tempPlcholder;
	}

	public void setTempPlaceholder(boolean temp) {
		_tempPlcholder = temp;
	}

	public String getContentUri() {
		return _contentUri;
	}

	public void setContentUri(String contentUri) {
		_contentUri = contentUri;
	}

	/**
	 * get the content reference UUID
	 *
	 * @return content reference UUID
	 */
	public String getContentReferenceUuid() {
		return _contentReferenceUuid;
	}

	/**
	 * set the content reference UUID
	 *
	 * @param contentReferenceUuid to set
	 */
	public void setContentReferenceUuid(String contentReferenceUuid) {
		_contentReferenceUuid = contentReferenceUuid;
	}

	/**
	 * get an array of tag names for this node
	 *
	 * @return an array of tag names for this node
	 */
	public String[] getTagNames() {
		// Never null: a node without tags gives an empty array. Each list element must be a Tag.
		String[] names = null;
		if (_tags != null) {
			names = new String[_tags.size()];
			int i = 0;
			for (Iterator iter = _tags.iterator(); iter.hasNext(); ) {
				Tag element = (Tag) iter.next();
				names[i++] = element.getName();
			}
		} else {
			names = new String[0];
		}
		return names;
	}

	/**
	 * get tags for this node in comma delimited format
	 *
	 * @param locale for unicode comma separated value
	 * @return tags for this node in comma delimited format
	 */
	public String getTagNamesString(Locale locale) {
		return TagHelper.join(getTagNames(), locale);
	}

	/**
	 * set the tags for this node. Note, this override any previous tags set on the node.
	 * This does not send a save/edit transaction
	 *
	 * @param tagNames to set
	 */
	public void setTagNames(String[] tagNames) {
		// Replaces any existing tags with a new list built from the names.
		_tags = new LinkedList<Tag>();
		if (_tags != null) {
			for (int i = 0; i < tagNames.length; i++) {
				_tags.add(new Tag(tagNames[i]));
			}
		}
	}

	/**
	 * Creates and keeps an empty list on the first call, so the result is never null and changes
	 * made to it are kept.
	 */
	public List getTags() {
		if (_tags == null) {
			_tags = new LinkedList();
		}
		return _tags;
	}

	public void setTags(List tags) {
		_tags = tags;
	}

	/**
	 * get the node permission for the current user
	 *
	 * @return permission
	 */
	public int getPermissions() {
		return _permissions;
	}

	/**
	 * set the node permission for the current user
	 *
	 * @param perms  to set
	 */
	public void setPermissions(int perms) {
		_permissions = perms;
	}

	public boolean getHasChildren() {
		return _hasChildren;
	}

	public void setHasChildren(boolean hasChildren) {
		_hasChildren = hasChildren;
	}

	/**
	 * get node template type
	 *
	 * @return node template type
	 */
	public String getType() {
		return _type;
	}

	/**
	 * set node template type
	 *
	 * @param type
	 */
	public void setType(String type) {
		_type = type;
	}

	public String getTypeUuid() {
		return _nodeTypeUuid;
	}

	public void setTypeUuid(String typeUuid) {
		_nodeTypeUuid = typeUuid;
	}

	/**
	 * get size of content
	 *
	 * @return size of content
	 */
	public long getContentSize() {
		return _contentSize;
	}

	/**
	 * set size of content
	 *
	 * @param size of content
	 */
	public void setContentSize(long size) {
		_contentSize = size;
	}

	/**
	 * get mime type of description
	 *
	 * @return mime type of description
	 */
	public String getDescriptionMimeType() {
		return _descriptionMimeType;
	}

	/**
	 * set mime type of description
	 *
	 * @param mimeType of description
	 */
	public void setDescriptionMimeType(String mimeType) {
		_descriptionMimeType = mimeType;
	}

	/**
	 * whether the node is hidden or not
	 *
	 * @return true if node is hidden
	 */
	public boolean isHidden() {
		return _isHidden;
	}

	/**
	 * whether node is hidden or not
	 *
	 * @param isHidden hidden state
	 */
	public void setHidden(boolean isHidden) {
		_isHidden = isHidden;
	}

	/**
	 * get size of description
	 *
	 * @return size of description
	 */
	public long getDescriptionSize() {
		return _descriptionSize;
	}

	/**
	 * set size of description
	 *
	 * @param size of description
	 */
	public void setDescriptionSize(long size) {
		_descriptionSize = size;
	}

	/**
	 * Date that the node was last accessed by the user
	 *
	 * @return date that last user accessed the node
	 */
	public Date getLastAccessed() {
		return _lastAccessed;
	}

	/**
	 * Date that the node was last accessed by the user
	 *
	 * @param lastAccessed Date that the node was last accessed by the user
	 */
	public void setLastAccessed(Date lastAccessed) {
		_lastAccessed = lastAccessed;
	}

	/**
	 * A null or empty parent uuid both count as top level.
	 */
	public boolean isTopLevel() {
		if (_parentUuid == null || _parentUuid.length() == 0)
			return true;
		return false;
	}

	/**
	 * pattern value of the node: PATTERN_NOT_SET, PATTERN_CLEAR or PATTERN_SET
	 */
	public int getPatternValue() {
		return _pattern;
	}

	/**
	 * set pattern value of the node: PATTERN_NOT_SET, PATTERN_CLEAR or PATTERN_SET. PATTERN_SET also resets the completed state.
	 */
	public void setPatternValue(int patternValue) {
		// PATTERN_SET also forces the completed state to INACTIVE; other values leave it
		// unchanged.
		_pattern = patternValue;
		if (_pattern == PATTERN_SET) {
			_completedState = State.INACTIVE;
			;
		}
	}

	/**
	 * Only a top-level activity with the pattern set is a pattern itself; nodes inside it are only
	 * in a pattern.
	 */
	public boolean isPattern() {
		if (_pattern == PATTERN_SET && isActivity() && isTopLevel()) {
			return true;
		}
		return false;
	}

	/**
	 * whether node is in a pattern or not.
	 *
	 * @return true if node is in pattern
	 */
	public boolean isInPattern() {
		// True for any node with the pattern set, fields included.
		if (_pattern == PATTERN_SET) {
			return true;
		}
		return false;
	}

	/**
	 * whether node is part of a pattern or itself is a pattern
	 *
	 * @param inPattern true if node is in pattern
	 */
	public void setPattern(boolean inPattern) {
		// Passing false gives PATTERN_CLEAR, never PATTERN_NOT_SET.
		_pattern = inPattern ? PATTERN_SET : PATTERN_CLEAR;
		if (inPattern) {
			_completedState = State.INACTIVE;
			;
		}
	}

	public boolean isExplicitMembershipCommunityActivity() {
		return _isExplicitMembershipCommunityActivity;
	}

	public void setExplicitMembershipCommunityActivity(boolean isExplicitMembershipCommunityActivity) {
		_isExplicitMembershipCommunityActivity = isExplicitMembershipCommunityActivity;
	}

	/**
	 * whether node is part of a community activity
	 *
	 * @return true if node is part of a community activity
	 */
	public boolean isCommunityActivity() {
		return _isCommunityActivity;
	}

	/**
	 * whether node is part of a community activity or not
	 *
	 * @param isCommunityActivity true if the node is part of a community activity
	 */
	public void setCommunityActivity(boolean isCommunityActivity) {
		_isCommunityActivity = isCommunityActivity;

	}

	/**
	 * whether node should show membership display. True unless node is part of a community activity without a community UUID.
	 *
	 * @return true if node should show membership display
	 */
	public boolean showMembershipDisplay() {
		// A community activity without a community uuid hides the display.
		if (_isCommunityActivity) {
			if (_communityUuid == null) {
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * whether node should show membership options. True if node is not part of community activity.
	 *
	 * @return true if node should show membership options
	 */
	public boolean showMembershipOptions() {
		if (_isCommunityActivity) {
			return false;
		}
		return true;
	}

	/**
	 * get the user the node is assigned to
	 *
	 * @return the user the node is assigned to
	 */
	public MemberProfile getAssignedTo() {
		return _assignedTo;
	}

	/**
	 * set the user the node is assigned to
	 *
	 * @param user the node is assigned to
	 */
	public void setAssignedTo(MemberProfile user) {
		_assignedTo = user;
	}

	/**
	 * Stores the REMOVE marker as the email instead of clearing the assignee, and creates a
	 * profile when none exists.
	 */
	public void unsetAssignedTo() {
		setAssignedToEmail(REMOVE);
	}

	/**
	 * get the alias of the node
	 *
	 * @return the alias of the node
	 */
	public String getNodeAlias() {
		return _nodeAlias;
	}

	/**
	 * set the alias of the node
	 *
	 * @param alias of the node
	 */
	public void setNodeAlias(String alias) {
		_nodeAlias = alias;
	}

	/**
	 * get the email address of the user the node is assigned to
	 *
	 * @return the email address of the user the node is assigned to
	 */
	public String getAssignedToEmail() {
		if (_assignedTo != null) {
			return _assignedTo.getEmail();
		}
		return null;
	}

	/**
	 * set the email address of the user the node is assigned to
	 *
	 * @param email email address of user the node is assigned to
	 */
	public void setAssignedToEmail(String email) {
		// Creates an empty profile on first use so the email has somewhere to go.
		if (_assignedTo == null) {
			_assignedTo = new MemberProfile(null);

		}
		_assignedTo.setEmail(email);
	}

	/**
	 * Start date of the node
	 *
	 * @return start date of the node
	 */
	public Date getStartDate() {
		return _startDate;
	}

	/**
	 * Start date of the node
	 *
	 * @param date start date of the node
	 */
	public void setStartDate(Date date) {
		_startDate = date;

	}

	public String getDescriptionUri() {
		return _descriptionUri;
	}

	public void setDescriptionUri(String descriptionUri) {
		_descriptionUri = descriptionUri;
	}

	public Field getField(String fieldUuid) {
		return _fields.getField(fieldUuid);
	}

	public List<Field> getFields(String name) {
		return _fields.getFields(name);
	}

	public List<Field> getFields(String name, int type) {
		return _fields.getFields(name, type);

	}

	public List<Field> getFields(int type) {
		return _fields.getFields(type);

	}

	public List<Field> getFields() {
		return _fields.getFields();
	}

	/**
	 * Fields named "$attachments" with type 6. The result is null when no field carries that name.
	 */
	public List<Field> getAttachments() {
		return _fields.getFields("$attachments", 6);
	}

	public boolean hasFields() {
		return _fields.hasFields();
	}

	/**
	 * Each element must be a NodeSummary. A null or empty list does nothing.
	 */
	public void loadFields(List fields) {
		//we go through the field list
		if (fields != null && fields.size() != 0) {
			for (int i = 0; i < fields.size(); i++) {
				loadField((NodeSummary) fields.get(i));
			}
		}
	}

	public void loadField(NodeSummary fieldNode) {
		// Only field nodes whose parent uuid matches this node's uuid are loaded; others are
		// skipped without notice. Loaded fields count as unchanged (3).
		if (fieldNode != null && fieldNode.getParentUuid().equals(getUuid())) {
			Field field = new FieldHelper.NodeSummaryToFieldConverter(fieldNode).getField();
			_fields.load(field);
		}
	}

	/**
	 * Same value as getActivityUuid; the matching setter stores nothing.
	 */
	public String getParentActivityUuid() {
		return getActivityUuid();
	}

	public void setParentActivityUuid(String parentActivityUuid) {

	}

	/**
	 * Returns fixed text, not a name; the matching setter stores nothing.
	 */
	public String getParentActivityName() {
		return "parentActivityName should not be called"; // $NON-NLS-1$
	}

	public void setParentActivityName(String parentActivityName) {
	}

	public String getParentUuid() {
		return _parentUuid;
	}

	public void setParentUuid(String parentUuid) {
		_parentUuid = parentUuid;
	}

	/**
	 * get node field uuid associate with the instance
	 *
	 * @return node field uuid associate with the instance
	 */
	public String getNodeFieldUuid() {

		// A field node reports the node it belongs to; any other node reports its own uuid.
		if (getFamily() == NodeFamily.FIELD) {
			return getParentUuid();
		} else {
			return getUuid();
		}

	}

}
