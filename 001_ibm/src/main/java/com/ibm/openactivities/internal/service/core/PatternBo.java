/*
 * Copies activity trees in three ways: duplicating a whole activity or pattern into a new
 * activity, inserting a node and its descendants into another activity, and turning one node into
 * a node-type template. Each path loads source nodes through the shared retrieval options nro,
 * picks a NodeFilter, and passes the node array to iInsertIntoActivity. That method gives every
 * node a fresh uuid, rewires parents through a uuid map, copies attachments, descriptions and
 * field contents, and calls the filter's hooks per node. Callers run finalProcessing once after
 * the insert so filters can fix child positions.
 */
package com.ibm.openactivities.internal.service.core;

import com.ibm.openactivities.ExecutionContext;
import com.ibm.openactivities.constant.Role;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.data.Field;
import com.ibm.openactivities.data.FieldFileValue;
import com.ibm.openactivities.data.FieldTextValue;
import com.ibm.openactivities.data.FieldUriValue;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.MemberStamp;
import com.ibm.openactivities.data.Node;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.Tag;
import com.ibm.openactivities.data.TagRetrievalOptions;
import com.ibm.openactivities.data.helper.DateHelper;
import com.ibm.openactivities.data.helper.UuidHelper;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.service.store.helper.ContentHelper;
import com.ibm.openactivities.internal.service.store.helper.IconFactory;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.collections.iterators.EntrySetMapIterator;

/**
 * PatternBo
 *    inherits from ActivityBo
 * 
 * Contains methods to manage pattern activities.
 * 
 */

public class PatternBo extends ActivityBo {

	/**
	 * Resource helper used only to build the icon error message in createIconImage.
	 */
	private static ResourceBundleHelper _csresource = CSResourceBundle.getResourceHelper();
    /**
     * Shared retrieval options: the constructor sets the include and result flags, setSortOrder
     * adds position sort and threading, and duplicate adds type "*", so later calls on this
     * instance reuse the accumulated settings.
     */
    private NodeRetrievalOptions nro = new NodeRetrievalOptions();
	
    /**
     * Hooks that duplicate and iInsertIntoActivity call on the activity and on each copied node; a
     * node rejected by acceptNode is not inserted, and its children are reattached to that node's
     * new parent.
     */
    public static interface NodeFilter {
    	boolean acceptNode(Node node);
    	void postProcessNode(Node node);
    	boolean acceptActivity(Activity activity);
    	void postProcessActivity(Activity activity);
		void finalProcessing(Activity originalActivity) throws OpenActivitiesException;
    }

    /**
     * Accepts everything and does nothing, so subclasses override only the hooks they need.
     */
    public static class BaseNodeFilter implements NodeFilter {
    	public boolean acceptNode(Node node) { return true; }
    	public void postProcessNode(Node node) {}
    	public boolean acceptActivity(Activity activity) { return true; }
    	public void postProcessActivity(Activity activity) {}
		public void finalProcessing(Activity originalActivity) throws OpenActivitiesException {}
    }

    /**
     * Plain copy filter: options bit 4 drops the activity ACL, and every node is given the
     * permission mask passed as r.
     */
    public static class StdNodeFilter extends BaseNodeFilter {
    	
    	boolean dontCopyAcl;
    	private int targetPermissions;
    	
    	StdNodeFilter(int options, int r) {
    		dontCopyAcl = (options & 4) != 0;
    		targetPermissions = r;
    	}
    	
    	public boolean acceptNode(Node node) {
    		node.setPermissions(targetPermissions);
    		return true;
    	}
    	
    	/**
    	 * Deletes each property whose key begins with "$$"; it is applied to the activity only, so
    	 * node properties such as "$$designNode" remain for the design-node check.
    	 */
    	protected void filterProperties(Node node) {
    		EntrySetMapIterator it = new EntrySetMapIterator(node.getProperties());
    		while (it.hasNext()) {
    			String key = (String) it.next();
				if (key.startsWith("$$"))
    				((Node.Property)it.getValue()).delete();
    		}
    	}
    	
    	/**
    	 * Strips "$$" properties copied from the source before duplicate sets a fresh
    	 * "$$duplicatedFrom" marker.
    	 */
    	public boolean acceptActivity(Activity activity) {
    		filterProperties(activity);
    		if (dontCopyAcl) {
    			activity.setAcl(null);
    		}
    		return true;
    	}
    }
    
    /**
     * Converts between pattern and activity: with options bit 2 clear the copies become pattern
     * nodes. Timestamps come from one instant captured at construction and stepped back on each
     * acceptNode call.
     */
    public class InstantiateNodeFilter extends StdNodeFilter {
    	boolean makePattern;
    	Date now = DateHelper.getCurrentTimestamp();
    	MemberStamp memberstamp;

    /**
     * An inner class is needed because the member stamp comes from the enclosing bo's
     * getMemberProfile; options 1 gives makePattern true and options 2 gives false.
     */
    public InstantiateNodeFilter(int options, int r) throws OpenActivitiesException {
    		super(options, r);
    		makePattern = (options & 2) == 0;
    		memberstamp = new MemberStamp(now, getMemberProfile());
    	}
    	
    	public boolean acceptNode(Node node) {
    		if (!super.acceptNode(node))
    			return false;
    		
    		node.setPattern(makePattern);

    		// tasks copied into a pattern lose their dates and completion state
        
    		if (makePattern && node.getType().equals("activities/task")) {
    			node.setDueDate(null);			
    			node.setStartDate(null);
    			node.setCompletedState(NodeSummary.State.INACTIVE);
    		}

    		// Each call moves the instant back 1 ms, so with start time T the first node gets T-1
    		// and the second T-2, giving each copy a distinct created and modified time.
    		now.setTime(now.getTime() - 1);
    		memberstamp.setDate(now);
    		node.setCreated(memberstamp);
    		node.setLastModified(memberstamp);
    		node.setLastAccessed(now);

    		// skip design nodes, but process all subtree nodes

    		return !node.getProperties().containsKey("$$designNode");
    	}
    }
    
    /**
     * Places nodes that land directly under targetUuid: the first takes the default creation
     * position and each later one is positioned from the previous one. If no position can be
     * computed, or one reaches an int bound, the children of targetUuid are reorganized in
     * finalProcessing.
     */
    public class InsertNodesFilter extends InstantiateNodeFilter {
        String targetUuid;
        boolean needToReorganize = false;
        int lastToplevelPosition = Integer.MIN_VALUE;
        
        public InsertNodesFilter(int options, String targetUuid, int r) throws OpenActivitiesException {
        	super(options, r);
        	this.targetUuid = targetUuid;
        }
        
        public boolean acceptNode(Node node) {
            if (!super.acceptNode(node))
                return false;
            
            // iInsertIntoActivity has already rewritten the parent uuid, so this matches only the
            // top-level copies; deeper descendants are not repositioned here.
            if (node.getParentUuid().equals(targetUuid)) {
            	// MIN_VALUE marks that no top-level node has been placed yet during this call.
            	if (lastToplevelPosition == Integer.MIN_VALUE) {
					try {
						lastToplevelPosition = calculateDefaultCreationPosition(node);
					} catch (OpenActivitiesException e) {
						/* no default position available: use a fixed position and
						 * reorganize the children afterwards
						 */
						LOGGER.logp(java.util.logging.Level.WARNING, "PatternBo", "InsertNodesFilter:acceptNode", e.getMessage(), e);
						needToReorganize  = true;
						lastToplevelPosition = 1000;
					}
            	}
            	else {
            		lastToplevelPosition = calculateDefaultCreationPosition(node, lastToplevelPosition);
            	}
            	// At either int limit no further positions fit, so a full reorganize is scheduled.
            	if (lastToplevelPosition >= Integer.MAX_VALUE || lastToplevelPosition <= Integer.MIN_VALUE) {
            		needToReorganize = true;
            	} 
            }
            return true;
        }
        
        /**
         * Runs once all nodes exist, because reorganizing needs the new children in place; a
         * failure is only logged so the copy still succeeds, and the flag is reset so a repeated
         * call does nothing.
         */
        public void finalProcessing(Activity originalActivity) throws OpenActivitiesException {
        	super.finalProcessing(originalActivity);
        	
        	if (needToReorganize) {
        		try {
        			reorganizeChildren(targetUuid);
				} catch (OpenActivitiesException e) {
					LOGGER.logp(java.util.logging.Level.WARNING, "PatternBo", "InsertNodesFilter:finalProcessing", e.getMessage(), e);
				}
				needToReorganize = false;
        	}
        }
    }        
      
    
    /**
     * Turns a copied node into a node-type template: it renames the node, switches its type to
     * "application/activitynode+template", strips field values and hidden bookkeeping fields, and
     * records the effective original type in a hidden "$nodeType" field.
     */
    public class InsertNodeTypeTemplateFilter extends InsertNodesFilter {

        private String _typeName = null;

        public InsertNodeTypeTemplateFilter(int options, String targetUuid, String nodetypeName, int r) throws OpenActivitiesException {
        	super(options, targetUuid, r);
        	_typeName = nodetypeName;
        }
        
        public boolean acceptNode(Node node) {
            if (!super.acceptNode(node)) 
                return false;

            node.setName(_typeName);

            // The original type is captured before it is overwritten, because it feeds the
            // "$nodeType" field.
            String type = node.getType();

            node.setType("application/activitynode+template");
            
            // Add a file field so that it will allow a name for the attachment 
            boolean isDocumentType = ("activities/file".equals(type) || 
            		"activities/weblink".equals(type) || 
            		"activities/comment".equals(type));
            
            // File and weblink nodes get a placeholder field for their attachment or link, and all
            // three document types, comments included, are recorded as "activities/entry"; for
            // example, a weblink node ends up with a "Bookmark" uri field and "$nodeType" set to
            // "activities/entry".
            if (isDocumentType) {
            	if ("activities/file".equals(type)) {
            		node.addField(new FieldFileValue("File name"));
            	} else if ("activities/weblink".equals(type)) {
            		node.addField(new FieldUriValue("Bookmark"));
            	}
                type = "activities/entry";
            }
            
            
            // Prepare the fields for copying
            node.prepareFieldsForCopy();
            
            // Make sure to remove icon field if it is not supposed to be on the template
            List f = node.getFields("$icon");
            // Only hidden "$icon" fields are removed; a visible one stays on the template.
            if (f != null) {
            	for (int i=0; i < f.size(); i++) {
            		if (((Field)f.get(i)).isHidden()) {
            			node.removeField((Field)f.get(i));
            		}
            	}
            }
            // Make sure to remove the node type field
            f = node.getFields("$nodeType");
            if (f != null) {
            	for (int i=0; i < f.size(); i++) {
            		if (((Field)f.get(i)).isHidden()) {
            			node.removeField((Field)f.get(i));
            		}
            	}
            }
            
            // Clear out values on existing fields
            List fields = node.getFields();
            // Resets every remaining field, including the placeholders added above, so the
            // template keeps field definitions without values; "$nodeType" is added afterwards so
            // its value survives.
            if (fields != null && fields.size() > 0) {
            	for (int i=0; i < fields.size(); i++) {
            		((Field)fields.get(i)).resetValue();
            	}
            }
            // Add a hidden field with node type.
            Field field = new FieldTextValue("$nodeType", type, "text/plain");
            field.setHidden(true);
            node.addField(field);
            
            
    		return true;
    	}
    }
    
    /**
     * Copies activity sourceUuid and its nodes into a new activity and returns the new root uuid,
     * or null when the filter rejects the activity. With target null, the loaded source object
     * itself is created as the new activity. Options bit 1 asks for a pattern, bit 2 for an
     * activity, and bit 4 drops the ACL.
     */
    public String duplicate(String sourceUuid, Activity target, int options) throws OpenActivitiesException {
        nro.setType("*");
        open(sourceUuid);
        String title = _data.getName();
        boolean sourceIsPattern = _data.isPattern();
        
        if (target != null)
            _data = target;

        NodeFilter filter;
        // A plain copy is made when no conversion is requested or the source is already the
        // requested kind: a pattern with options 1 uses StdNodeFilter, while a pattern with
        // options 2 uses InstantiateNodeFilter with makePattern false.
        if ((options & 3) == 0 || sourceIsPattern == ((options & 1) != 0)) {
            filter = new StdNodeFilter(options, Role.OWNER.getMask());
            setSortOrder(false);
        }
        else {
            filter = new InstantiateNodeFilter(options, Role.OWNER.getMask());
            setSortOrder(true);
        }
        
        // The target's view is read before toDataObject, so it can be reapplied after the source
        // is loaded.
        Node.Property defaultView = target != null ? (Node.Property) target.getProperty("defaultView") : null;
        Activity source = toDataObject(nro);
                
        if (target == null)
            target = source;
        else if (sourceIsPattern && (options & 2) != 0) {
			if (target.getProperty("defaultView") == null) {
				if (defaultView == null)
					target.setPropertyString("defaultView", "outline");
			}
			else if (defaultView != null && !defaultView.toString().equals("recent"))
				target.setProperty("defaultView", defaultView);
        }
        else if (defaultView != null)
			target.setProperty("defaultView", defaultView);
        
        
        if (!filter.acceptActivity(target))
            return null;

        // Set after acceptActivity, so filterProperties, which deletes "$$" keys, cannot remove
        // it.
        target.setPropertyString("$$duplicatedFrom", sourceUuid);
        
        target.setDeleted(false);
        
        create(target); // create new activity

        filter.postProcessActivity(target);

        String rootNodeUuid = target.getUuid();
        // The new root serves as both parent and activity uuid, so source nodes whose parent is
        // sourceUuid land directly under it.
        iInsertIntoActivity(sourceUuid, rootNodeUuid, rootNodeUuid, source.getNodeCollection().getNodes(), filter);
        
        filter.finalProcessing(target);

		// One entry links the source to the copy, and the other links the copy back to the source
		// under the original title.
		createLogEntry(new EventLogEntry(EventLogEntry.Type.DUPLICATEACTIVITY, sourceUuid, rootNodeUuid, target.getName(), true));
		createLogEntry(new EventLogEntry(EventLogEntry.Type.DUPLICATEDFROM, rootNodeUuid, sourceUuid, title, false));
		
        return rootNodeUuid; 
    }
    
	/**
	 * Copies the single node templateUuid, without description or content, as a node-type template
	 * under targetActivityUuid (by default the template's own activity) and returns the new node
	 * uuid. An icon, when given and convertible, is stored on the new node through createFileField
	 * as "$icon".
	 */
	public String insertNodeTypeTemplateIntoActivity(String templateUuid, String targetActivityUuid, String NodeTypeName, Content icon) throws OpenActivitiesException {
        Content attachment = null;
        NodeSummary [] nodes = null;
        NodeSummaryBo sbo = new NodeSummaryBo(getExecutionContext());
        sbo.open(templateUuid);
        NodeSummary node = sbo.toDataObject();
        // when inserting template, don't include description or content
        node.setDescription(null);
        node.setDescriptionUri(null);
        node.setDescriptionSize(0);
        node.setContentReferenceUuid(null);
        node.setContentSize(0);
        node.setContentUri(null);
              
        if (targetActivityUuid == null || targetActivityUuid.length()==0)
			targetActivityUuid = node.getActivityUuid();

		nodes = new NodeSummary[]{node};
		
        // The template's parent is used as the mapping key, so the copy gets targetActivityUuid as
        // its parent.
        String targetParentUuid = node.getParentUuid();
        ActivityNodeBo bo = new ActivityNodeBo(getExecutionContext());
        bo.open(targetActivityUuid);
        Node target = bo.toDataObject();
        
        String targetPatternUuid = target.getActivityUuid();
        int targetPermissions = bo.checkCreateEntriesPermission(targetPatternUuid);
        // Mode 1 makes pattern nodes when the target is in a pattern and 2 makes activity nodes
        // otherwise; bit 4 added below drops ACLs.
        int mode = target.isInPattern() ? 1 : 2; 
        NodeFilter filter = new InsertNodeTypeTemplateFilter(mode | 4, targetActivityUuid, NodeTypeName, targetPermissions);
        
        String newNodeUuid = iInsertIntoActivity(targetParentUuid, targetActivityUuid, targetPatternUuid, nodes, filter);
        // Null is passed because these filters do not use the argument; the call only triggers any
        // pending position reorganize.
        filter.finalProcessing(null);
        
        sbo.close();
        bo.close();
        
        // save icon image
        if (icon != null) {
			Content iconAttachment = createIconImage(icon);
			if (iconAttachment != null) {
				iconAttachment.setGenerateThumbnail(false);
				ActivityNodeBo anBo = new ActivityNodeBo(getExecutionContext());
				anBo.open(newNodeUuid);
				anBo.createFileField("$icon", iconAttachment, true);
				anBo.close();
			}
        }        
        return newNodeUuid;
	}
	
	/**
	 * Returns null for a null icon, or when IconFactory throws IOException, which is logged, so a
	 * bad icon never aborts the insert.
	 */
	public Content createIconImage(Content icon) {
		Content iconImage = null;
		if (icon != null) {
			try {
				iconImage = IconFactory.create(icon.getInputStream(), icon.getFileName(), icon.getMimeType());
			} catch (IOException e) {
				LOGGER.logp(java.util.logging.Level.WARNING, "PatternBo", "createIconImage", _csresource.getString("err.creating.icon", icon.getFileName()), e);
				// Dont bother throwing an exception for losing the icon but just log and return no icon
			}
		}
		return iconImage;
	}
	
	
            
	/**
	 * Copies the descendants of sourceUuid, plus the node itself when includeSource is true, under
	 * targetActivityUuid (by default the source's activity). Returns the uuid of the first node
	 * inserted, or null if none was; without includeSource the children become direct children of
	 * the target.
	 */
	public String insertIntoActivity(String sourceUuid, String targetActivityUuid, boolean includeSource) throws OpenActivitiesException {
        Content attachment = null;
        
        NodeSummary source = null;
        NodeSummary [] nodes;
        
        NodeSummaryBo bo = new NodeSummaryBo(getExecutionContext());
        bo.open(sourceUuid);
        source = bo.toDataObject();

        setSortOrder(source.isInPattern());

		if (targetActivityUuid == null || targetActivityUuid.length()==0)
			targetActivityUuid = source.getActivityUuid();

		nodes = bo.getDescendents(nro).getNodes();
		
		if (includeSource) {
	        TagCatalogBo tbo = new TagCatalogBo(getExecutionContext());
	        Tag[] tags = tbo.getTagsForNode(sourceUuid, new TagRetrievalOptions());

			List taglist = new ArrayList();
			if(tags != null && tags.length > 0) {
				for(int i=0; i< tags.length; i++ ) {
					taglist.add(tags[i]);
				}
			}
			source.setTags(taglist);
			
			// The source goes first so it is inserted before its descendants; its parent becomes
			// the mapping key, so the source copy, not its children, attaches to the target.
			NodeSummary[] nodes2 = new NodeSummary[1+nodes.length];
			System.arraycopy(nodes, 0, nodes2, 1, nodes.length);
			nodes2[0] = source;
			nodes = nodes2;
			sourceUuid = source.getParentUuid();
		}
		
        ActivityNodeBo anbo = new ActivityNodeBo(getExecutionContext());
        anbo.open(targetActivityUuid);
        Node target = anbo.toDataObject();
        
        String targetPatternUuid = target.getActivityUuid();
        int targetPermissions = anbo.checkCreateEntriesPermission(targetPatternUuid);
        int mode = target.isInPattern() ? 1 : 2; 
        NodeFilter filter = new InsertNodesFilter(mode | 4, targetActivityUuid, targetPermissions);
        
        String newNodeUuid = iInsertIntoActivity(sourceUuid, targetActivityUuid, targetPatternUuid, nodes, filter);
        filter.finalProcessing(null);
        
        bo.close();
        anbo.close();
        
        return newNodeUuid;
	}
	
    /**
     * Sorts by position and asks for threaded results, so each node's children are retrieved along
     * with it.
     */
    private void setSortOrder(boolean inPattern) {
    	nro.setSimpleSort(Node.SortColumns.POSITION, true);
        nro.setThreaded(true);	// Gets all the children as well
   }
    
	
	
	// return a map of uuids for all nodes in nodes array 
	private Map mapNewUuids(NodeSummary [] nodes) throws OpenActivitiesException {
		// Sized at twice the node count to limit rehashing; each source uuid maps to a newly
		// generated uuid.
		HashMap map = new HashMap(nodes.length * 2);
		
		for (int i=0; i<nodes.length; i++) {
			map.put (nodes[i].getUuid(), generateUuid()); 
		}
		
		return map;
	}
	

	
	/**
	 * Inserts copies of nodes under targetParentUuid in activity targetActivityUuid and returns
	 * the uuid of the first node the filter accepted, or null. Each parent must precede its
	 * children in the array, because a rejected node's map entry is rewritten only for the
	 * children processed after it.
	 */
	private String iInsertIntoActivity(String sourceParentUuid, String targetParentUuid, String targetActivityUuid, NodeSummary [] nodes, NodeFilter f) throws OpenActivitiesException
	{
		String result = null;
		boolean any = false;
		
		// The nodes passed in create a tree. Ancestors of this tree are mapped to sourceParentUuid. 
		// Some of these ancestors may be in the set of nodes to be copied. The foreign 
		// key chain from these nodes back to sourceParentUuid has to be rebuilt to reflect the new ancestry 
		// starting at targetParentUuid 
		Map uuidMap = mapNewUuids(nodes);
		MemberProfile member = null;
		
		// Nodes whose parent is sourceParentUuid then resolve to targetParentUuid; for example,
		// with map {A→T, n1→x1}, the copy x1 of n1 is placed under T.
		uuidMap.put(sourceParentUuid, targetParentUuid);
		
		ActivityNodeBo anbo = new ActivityNodeBo(getExecutionContext());

		for (int i = 0; i < nodes.length; i++)
		{
			ActivityNode node;
			Content content = null;
			List<Content> fieldContents = new ArrayList<Content>();

			try
			{
				NodeSummary p = nodes[i]; 
				String oldUuid = p.getUuid();
			
				node = new ActivityNode();
				p.cloneTo(node);
				
				// assign new uuid
				String newUuid = (String) uuidMap.get(p.getUuid());
				node.setUuid(newUuid);

				// assign new parent uuid
				String parentUuid = (String) uuidMap.get(p.getParentUuid());
				// A parent that is not in the map yields no valid uuid, so the node falls back to
				// the activity root.
				node.setParentUuid(UuidHelper.validUuidString(parentUuid) ? parentUuid : targetActivityUuid);
				
				node.setTags(p.getTags());
				
				// copy attachment, if any
				String contentUri = p.getContentUri();
				// Only real file nodes carry their attachment; every other node has its content
				// reference cleared so the copy does not point at the source's stored content.
				if (contentUri != null && contentUri.length() > 0 && !p.isPlaceholder() && "activities/file".equalsIgnoreCase(p.getType()))
				{
					anbo.open(p.getUuid());
					content = anbo.getContent();
					try {
						// Makes the attachment rereadable before it is handed to rawInsert.
						ContentHelper.enableImageContentForReread(content);
					} catch (IOException e) {
						throw new OpenActivitiesException(e);
					}
				}
				else
				{
					// null the contentReferenceUuid
					node.setContentReferenceUuid(null);
				}
				
				// The description is copied into new content from the source's stored description;
				// the source bo is opened lazily, at most once per node.
				if (p.getDescriptionUri() != null) {
					if (!anbo.isOpen()) {
						anbo.open(p.getUuid());
					}
					Node n = anbo.toDataObject();
					ContentBo cbo = new ContentBo(getExecutionContext());
					cbo.open(n.getDescriptionContentReferenceUuid());
					Content originalContent = cbo.getContent();
					try {
						node.setDescription(ContentHelper.copyContent(originalContent));
					} catch (IOException e) {
						throw new OpenActivitiesException(e);
					} finally {
						ContentHelper.close(originalContent);
					}
					cbo.close();
				} else {
					// null the description content reference
					node.setDescriptionContentReferenceUuid(null);
				}
				
				// The filter runs after the copy is prepared and before insertion, so its changes
				// to permissions, dates, name, type or fields are what gets stored.
				if (f.acceptNode(node)) {
				
					// Clean up empty fields and create the holder to create file and image fields below
					node.prepareFieldsForCopy();
					
					class FileFieldMeta {
						final String name;
						final int position;
						final Content content;
						public FileFieldMeta(String name, int position, Content content ) {
							this.name = name;
							this.position = position;
							this.content = content;
						}
					}
					List<FileFieldMeta> allFileFields = new ArrayList<FileFieldMeta>();
					// Copy all custom fields to the node too
					List<Field> fields = node.getFields();
					if (fields != null && fields.size() > 0) {
						for (int j=0; j < fields.size(); j++) {
							Field field = fields.get(j);
							if (field.getType() == Field.FieldType.TEXT) {
								// If we find a field that has not been loaded. GET IT NOW.
								FieldTextValue ftv = (FieldTextValue)field;
								// Text stored outside the field is read from the original field
								// node and written into the copy's short text.
								if (ftv.getContentUri() != null && ftv.getContentUri().length() > 0) {		// If no URI then leave it alone. Nothing to copy
									if (!anbo.isOpen()) {
										anbo.open(p.getUuid());
									}
									Node n = anbo.toDataObject();
									Node originalField = n.getOriginalFieldNode(ftv.getUuid());
									ContentBo cbo = new ContentBo(getExecutionContext());
									cbo.open(originalField.getDescriptionContentReferenceUuid());
									Content originalContent = cbo.getContent();
									try {
										ftv.setShortText(ContentHelper.copyContent(originalContent));
										node.updateField(ftv);
									} catch (IOException e) {
										throw new OpenActivitiesException(e);
									} finally {
										ContentHelper.close(originalContent);
									}
									cbo.close();
									
								}
							}
							else if (field.getType() == Field.FieldType.FILE) {
								// If we find a field that has not been loaded. GET IT NOW.
								FieldFileValue ffile = (FieldFileValue)field;
								Content originalContent = null;
								if (ffile.getContentUri() != null && ffile.getContentUri().length() > 0) {
									if (!anbo.isOpen()) {
										anbo.open(p.getUuid());
									}
									Node n = anbo.toDataObject();
									Node originalField = n.getOriginalFieldNode(ffile.getUuid());
									ContentBo cbo = new ContentBo(getExecutionContext());
									cbo.open(originalField.getContentReferenceUuid());
									originalContent = cbo.getContent();
									// Kept in fieldContents so the finally block closes it even if
									// a later step throws.
									fieldContents.add(originalContent);
									cbo.close();
									try {
										ContentHelper.enableImageContentForReread(originalContent);
									} catch (IOException e) {
										throw new OpenActivitiesException(e);
									}
									
								}
								// Recorded even when there is no content, so the field itself is
								// still created after insertion.
								allFileFields.add(new FileFieldMeta(ffile.getName(), ffile.getPosition(), originalContent));
							}
						}
					}
					
					node.setActivityUuid(targetActivityUuid);
		
					// File fields are created only after rawInsert, once the new node exists.
					anbo.rawInsert(node, content);
					
					// Create all the file field items along with its contents
					for (FileFieldMeta meta : allFileFields) {
						anbo.createFileField(meta.name, meta.position, meta.content);
					}
					
					// This is the first accepted node, which for insertIntoActivity with
					// includeSource is the source copy.
					if (result == null) result = newUuid;
					// Any non-private copy triggers the activity's last-modified update after the
					// loop.
					if (!node.isPrivate()) any = true;
					
					f.postProcessNode(node);
					
					// log the insertion of the node: target, source 
					if (member == null) {
						member = getMemberProfile();
					}
					
					createLogEntry(new EventLogEntry(EventLogEntry.Type.DUPLICATENODE, targetActivityUuid, newUuid, node.getName(), oldUuid, node.isPrivate()), member);
				} else {
					// Children of a skipped node are placed under that node's parent.
					uuidMap.put(oldUuid, node.getParentUuid());
				}
			}
			finally
			{
				ContentHelper.close(content);
				for (Content fieldContent : fieldContents) {
					ContentHelper.close(fieldContent);
				}
			}
			
			// Closed on every iteration so the next node's lazy open reads that node's own source.
			if (anbo.isOpen()) {	// If bo was opened in the above loop... close it
				anbo.close();
			}
			
			getExecutionContext().commitAndContinue();
		}
		
		if (any) {
			// update the last modified stamp of the activity
			if (member == null)
				member = getMemberProfile();
			// Skipped when no node was accepted or every copy is private.
			anbo.uploadLastModifiedForActivity(targetActivityUuid, new Date(), member);
		}

		return result;
	}
	
    /**
     * Deleted nodes are excluded, and all properties and the full result set are loaded for every
     * copy.
     */
    public PatternBo(ExecutionContext ctx) throws OpenActivitiesException {
        super(ctx);

        nro.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.NO);	
        nro.setIncludeProperty("*");

        // We need to retrieve all completed nodes when duplicating an activity - statuses are part of the activity
        // state that should be propagated 
        nro.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.YES);	
    	nro.setResultOptions(NodeRetrievalOptions.ResultOptionSets.EVERYTHING);
    } 
}
