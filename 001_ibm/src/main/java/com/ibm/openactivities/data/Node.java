/*
 * Holds one node's data on top of NodeSummary: a map of typed properties that tracks changes, a
 * cache of field nodes, and content, description and pattern references. Properties loaded from
 * Statement arrays start as REFRESHED. preparePropertiesForUpdate then marks every property
 * DELETED and turns on update mode. After that, each setProperty call marks an unchanged value
 * REFRESHED and a changed one UPDATED, so any key not set again stays DELETED. loadFields copies
 * this node's permissions onto each field node and caches it by UUID, and setPermissions later
 * pushes new permissions to those cached nodes. cloneTo shares the collection and the field-node
 * cache with the copy rather than duplicating them.
 */
package com.ibm.openactivities.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Node extends NodeSummary implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;
	
	// false = create mode
	// true = update mode
	boolean _updateMode = false;
	
	public static class SortColumns {
		public static String ID = "NODEUUID";
		public static String FAMILY = "NODEFAMILY";
		public static String TYPE = "NODETYPE";
		public static String ACTIVITY = "ACTIVITYUUID";
		public static String PARENT = "PARENTUUID";
		public static String NAME = "NAME";
		public static String DESCRIPTION = "DESCRIPTION";
		public static String CREATED = "CREATED";
		public static String CREATOR = "CREATEDBY";
		public static String LAST_MODIFIED = "LASTMOD";
		public static String LAST_MODIFIER = "LASTMODBY";
		public static String CONTENT_SIZE = "CSIZE";
		public static String CONTENT_MIME_TYPE = "CMIMETYPE";
		public static String DUE_DATE = "DUEDATE";
		public static String COMPLETED_STATE = "COMPLETESTAT";
		public static String POSITION = "POSITION";
		
	}
	
	/**
	 * Pairs a typed value with an updateState that records what happened to it since it was built
	 * or loaded. Node's setProperty, deleteProperty and preparePropertiesForUpdate move a property
	 * between these states.
	 */
	public static class Property {

		/**
		 *	Prefix used by the BE for all system properties.  Useful for matching.
		 */
		public static final String SYSTEM_PREFIX = "$";
		
		/**
		 * Prefix of system properties that are not copied.
		 */
		public static final String SYSTEM_NOCOPY_PREFIX = "$$";
		
		
		/**
		 *	Used in property document field to indicate a node was duplicated from.
		 */
		public static final String DUPLICATED_FROM = "$$duplicatedFrom";
		/**
		 * Like DUPLICATED_FROM, this key begins with "$$", so it matches both SYSTEM_NOCOPY_PREFIX
		 * and SYSTEM_PREFIX.
		 */
		public static final String DESIGNNODE = "$$designNode";
		
		
		/**
		 *	Default view
		 */
		public static final String DEFAULTVIEW = "defaultView";
		

		protected Object value;

		/**
		 * Type code for value, taken from Statement.TargetType constants, or -1 when
		 * deleteProperty has to create the entry.
		 */
		protected int type;

		/**
		 * NEW comes from the public constructors, UPDATED from update(), and DELETED from delete()
		 * and preparePropertiesForUpdate. REFRESHED comes from the Statement constructor and from
		 * setProperty when an unchanged value is set in update mode.
		 */
		public static final int NEW = 0;
		public static final int UPDATED = 1;
		public static final int DELETED = 2;
		public static final int REFRESHED = 3;
				

		/**
		 * Both public constructors leave this at NEW; only the Statement constructor starts at
		 * REFRESHED.
		 */
		protected int updateState = NEW;
		
		public String toString() {
			return value.toString();
		}
		
		public Property(Object value, int type) {
			this.value = value;
			this.type = type;
		}
		
		/**
		 * To be used internally for properties coming out of the BE.
		 * 
		 * @param statement
		 */
		protected Property(Statement statement) {
			// The predicate is not kept here; loadProperties uses it as the map key.
			this.value = statement.getTarget();
			this.type = statement.getTargetType();
			this.updateState = REFRESHED;
		}
		
		public Property(String value) {
			this.value = value;
			this.type = Statement.TargetType.STRING;
		}
		
		/**
		 * Marks the property UPDATED even if the value is the same. setProperty only calls this
		 * when update mode is off or the value differs. Returns this so calls can be chained.
		 */
		public Property update(Object value, int type) {
			updateState = UPDATED;
			this.value = value;
			this.type = type;
			return this;
		}

		public int getUpdateState() {
			return updateState;
		}
		
		/**
		 * Only the state changes: value, type and the map entry all stay in place.
		 */
		public void delete() {
			updateState = Property.DELETED;
		}
		
		public int getType() {
			return type;
		}
		
		public Object getValue() {
			return value;
		}	
		
		
	}

	
	// properties to be sent to the BE
	private Map properties = null;
	
	public static final int MAX_DESC_LENGTH = 1800;
	public static final int DESC_BYTE_LIMIT = 2048;
	public static final int UNSET_POSITION = Integer.MIN_VALUE;		
	NodeCollection _nodeCollection;
	protected String _contentReferenceUuid;
	protected String _descriptionContentReferenceUuid;
	protected String _descriptionChecksum;
	protected String _patternAlias;

    // TODO: should we clear these when the collection is commited?
    protected Map<String, Node> _origFieldNodes = new HashMap<String, Node>(); // used to retain Node, not NodeSummary

	public Node() {
		super();
	}
	
	public Node(Node node) {
		super();
		// A null source leaves the new node with the defaults from the no-argument constructor.
		if (node != null)
		    node.cloneTo(this);
	}

	/**
	 * Copies NodeSummary state first, then this class's fields. _nodeCollection and
	 * _origFieldNodes are assigned by reference, so the copy and the source share the same
	 * collection and field cache, and a put on either is seen by both.
	 */
	protected void cloneTo(Node node) {
	    super.cloneTo(node);

	    node._patternAlias = getPatternAlias();
	    node._nodeCollection = getNodeCollection();
	    node._contentReferenceUuid = getContentReferenceUuid();
	    node._descriptionContentReferenceUuid = getDescriptionContentReferenceUuid();
	    node._origFieldNodes = _origFieldNodes;
	    node._descriptionChecksum = getDescriptionChecksum();
	}
	
    public Object clone() {
        // Builds a new Node and fills it through cloneTo instead of using Object.clone, so the
        // properties map and _updateMode are not carried over.
        Node node = new Node();
        cloneTo(node);
        return node;
    }
	
	public NodeCollection getNodeCollection() {
		return _nodeCollection;
	}
	
	public void setNodeCollection(NodeCollection nodeCollection) {
		_nodeCollection = nodeCollection;
	}
	
	public void addField(Field field) {
		_fields.add(field);
	}
	public void updateField(Field field) {
		_fields.update(field);
	}
	public void removeField(Field field) {
		_fields.remove(field);
	}
	
	public void removeField(String memberId, String fieldUuid) {
		_fields.remove(memberId, fieldUuid);
	}
	
	public int getFieldUpdateState() {
		return _fields._updateState;
	}
	
	/**
	 * 
	 * should only be called if is fieldCollection
	 */
	public void prepareFieldsForUpdate() {
		_fields.preapreForUpdate();
	}
	
	/**
	 * 
	 * should only be called if is fieldCollection
	 */
	public void prepareFieldsForMove() {
		_fields.prepareForMove();
	}
	
	/**
	 * 
	 * should only be called if is fieldCollection
	 */
	public void prepareFieldsForCopy() {
		_fields.prepareForCopy();
	}

	/**
	 * 
	 * should only be called if is fieldCollection
	 */
	public void prepareFieldsForCopy(String targetAid) {
		_fields.prepareForCopy(targetAid);
	}	
	
	/**
	 * Cache the list of field nodes on this node.
	 */
    public void loadFields(List fieldNodes) {
         // A null or empty list does nothing.
         if (null != fieldNodes && 0 != fieldNodes.size()) {
            for (int i = 0; i < fieldNodes.size(); i++) {
                Node fieldNode = (Node) fieldNodes.get(i);

                // set the node field permission to match this node (implicit field permissions)
                fieldNode.setPermissions(super.getPermissions());

                // Keyed by the field node's UUID; a repeated UUID replaces the earlier node in the
                // cache, but loadField still runs for both.
                _origFieldNodes.put(fieldNode.getUuid(), fieldNode);
                loadField(fieldNode);
            }
        }
    }
	
    public Node getOriginalFieldNode(String memberUuid){
        return _origFieldNodes.get(memberUuid);
    }

	// Override
	public void setPermissions(int permissions) {
		super.setPermissions(permissions);
		
		// Back propagate
		if (!this.isField() && _origFieldNodes != null) {
			for (Iterator it = _origFieldNodes.values().iterator(); it.hasNext();) {
				Node fnode = (Node)it.next();
				fnode.setPermissions(permissions);
			}
		}
	}

    public Object getProperty(String id) {
		if (properties == null)
			return null;
        return properties.get(id);
    }
    public Map getProperties() {
    	// The empty map returned here is immutable, so callers must add entries through
    	// setProperty rather than through this map.
    	return (properties == null ? Collections.EMPTY_MAP : properties);
    }
    
    public boolean hasProperties() {
		if (properties == null || properties.isEmpty())
			return false;
		return true;
    }
    
    public void loadProperties(Statement[] props) {
    	// Null or empty input returns early without creating the map.
    	if (props == null || props.length == 0)
    		return;
    	if (properties == null)
    		properties = new HashMap();
		
		// A predicate that appears twice keeps the last statement, and existing keys not named in
		// props are left untouched.
		for (int i =0; i < props.length; i++)
			properties.put(props[i].getPredicate(), new Property(props[i]));
    }
    
    public void preparePropertiesForUpdate() {
    	// Update mode is turned on even when there are no properties yet. Example: with {a:"x",
    	// b:"y"}, this call marks both DELETED; then setPropertyString("a","x") makes a REFRESHED,
    	// setPropertyString("b","z") makes b UPDATED, and any key not set again stays DELETED.
    	_updateMode = true;
    	if (properties == null)
    		return;
		Iterator ite = properties.values().iterator();
		while (ite.hasNext()) {
			Property p = (Property)ite.next();
			p.updateState = Property.DELETED;
		}   	
		// use a flag to indicate we're in update mode. that way setProperty will 
		// update updateState to refreshed if values haven't changed
    }
    
	public Property setProperty(String id, Object value, int type) {
		if (properties == null)
			properties = new HashMap();
		Property p = (Property)properties.get(id);
		// A key not yet present always gets a NEW entry, even in update mode.
		if (p == null) {
			p = new Property(value, type);
			properties.put(id, p);
		} else {
			// Null-safe equality on the value only; the type is not compared, so an equal value
			// passed with another type is marked REFRESHED and keeps its old type.
			if (_updateMode && (p.getValue() == null ? value == null : p.getValue().equals(value))) {
				p.updateState = Property.REFRESHED;
			} else {
				p.update(value, type);
			}
		}
		return p;
	}
	
	public Property setProperty(String id, Property p) {
		// Stores p as given, replacing any existing entry. A null p deletes the key, but if no map
		// exists yet, nothing is created and null is returned.
		if (properties == null) {
			if (p == null)
				return null;
			properties = new HashMap();
		}
		if (p == null)
			deleteProperty(id);
		else
			properties.put(id, p);
		return p;
	}
	
	
	public Property setPropertyString(String id, String value) {
		return setProperty(id, value, Statement.TargetType.STRING);
	}
	
	
	public Property setPropertyURI(String id, String value) {
		return setProperty(id, value, Statement.TargetType.URI);
	}
	
	public Property setPropertyDate(String id, Date date) {
		return setProperty(id, date, Statement.TargetType.DATE);
	}

	public Property setPropertyInt(String id, int value) {
		return setProperty(id, new Integer(value), Statement.TargetType.INTEGER);
	}
    
	public void deleteProperty(String id) {
		// When the key is missing, setProperty adds an entry with a null value and type -1, and
		// this line then marks it DELETED. When the key exists, the entry is either updated to
		// null/-1 or refreshed, and then forced to DELETED.
		setProperty(id, null, -1).updateState = Property.DELETED;
	}
    
	
	public String getContentReferenceUuid() {
		return _contentReferenceUuid;
	}
	public void setContentReferenceUuid(String contentReferenceUuid) {
		this._contentReferenceUuid = contentReferenceUuid;
	}

	public String getDescriptionContentReferenceUuid() {
		return _descriptionContentReferenceUuid;
	}
	public void setDescriptionContentReferenceUuid(String descriptionContentReferenceUuid) {
		this._descriptionContentReferenceUuid = descriptionContentReferenceUuid;
	}
	
	public String getDescriptionChecksum() {
		return _descriptionChecksum;
	}
	public void setDescriptionChecksum(String descriptionChecksum) {
		this._descriptionChecksum = descriptionChecksum;
	}
	
	
	public String getPatternAlias() {
		return _patternAlias;
	}
	public void setPatternAlias(String patternAlias) {
		this._patternAlias = patternAlias;
	}
}
