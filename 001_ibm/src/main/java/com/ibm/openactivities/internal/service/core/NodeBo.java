package com.ibm.openactivities.internal.service.core;

import com.ibm.openactivities.ExecutionContext;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.data.Field;
import com.ibm.openactivities.data.FieldFileValue;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.MemberStamp;
import com.ibm.openactivities.data.Node;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.RetrievalOptions;
import com.ibm.openactivities.data.Tag;
import com.ibm.openactivities.data.TagRetrievalOptions;
import com.ibm.openactivities.data.helper.DateHelper;
import com.ibm.openactivities.data.helper.FieldHelper;
import com.ibm.openactivities.data.helper.PermissionHelper;
import com.ibm.openactivities.exception.AuthorizationException;
import com.ibm.openactivities.exception.NodeNotFoundException;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.data.TagEntry;
import com.ibm.openactivities.internal.service.store.helper.ContentHelper;
import com.ibm.openactivities.internal.service.store.interfaces.NodeDao;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.util.ResourceBundleHelper;
import com.ibm.openactivities.util.StringHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.iterators.EntrySetMapIterator;

/**
 * This is the base Bo for all node like objects.  Anything that has a uuid and parent relationships.
 */
@SuppressWarnings("unchecked")
public class NodeBo extends BaseBo  {

	//data object
	protected Node _data = null;
	
	//dao
	protected NodeDao _dao = null;
	
	//keep track of change to persist later - important to detect changes in save
	protected String _orgParentUuid;
	protected int _orgPosition;
	protected boolean _orgDeleted;
	private String _origCheckSum;
	
	protected final int LAST_ACCESSED_DELAY_MINUTES = 30;	//in minutes - i.e. 30 = 30 minutes, will only update last accessed once every 30 minutes
	
	protected final Logger LOGGER = Logger.getLogger(NodeBo.class.getPackage().getName());
	private static ResourceBundleHelper _csresource = CSResourceBundle.getResourceHelper();


	
	private static final int MAX_CHILDREN                    = Integer.MAX_VALUE / 2 - 1; // the maximum number of children that are allowed under one parent
	protected static final int MAX_POSITION	                 = Integer.MAX_VALUE;     // the maximum position to calculated new positions
	protected static final int MIN_POSITION	                 = Integer.MIN_VALUE;     // the minimum position to calculated new positions
	protected static final int START_POSITION                = 1000;                  // if no child exists, start with this position
	protected static final int POSITION_INTERVAL             = 1000;                  // the interval to increase the new position with
	
	

	/**
	 * default constructor
	 * @throws OpenActivitiesException 
	 */
	public NodeBo(ExecutionContext ec) throws OpenActivitiesException {
		super(ec);
		_dao = getDaoFactory().getNodeDao();
	}

	public void open(String uuid) throws OpenActivitiesException{
		open(uuid, false, null);
	}
	
	public boolean openForPurge(String uuid) throws OpenActivitiesException{
		return open(uuid, true, null);
	}
	
	public void open(String uuid, BitSet flags) throws OpenActivitiesException{
		open(uuid, false, null);
	}
	
	
	/**
	 * this will fetch the data object and validate it.  If used, this must called once before any
	 * other method is used. 
	 * @param uuid
	 * @throws OpenActivitiesException
	 */
	private boolean open(String uuid, boolean forPurge, BitSet flags) throws OpenActivitiesException {
		uuid = trimUuid(uuid);
		Node data = _dao.getNode(uuid);
		
		// A missing node throws, except in the purge path, which reports false so callers can skip
		// the purge.
		if(data == null){
			if(!forPurge)
				throw new NodeNotFoundException(uuid);
			else 
				return false;
		}
		
		// Permissions are loaded for every normal open. A purge open skips this only when
		// permission checks are also skipped.
		if(!forPurge || !skipPermissionCheck()){
			populateNodePermissions(data);
		}


		// updateLastAccessed runs only after the view check in open(Node, BitSet), so a denied
		// open never touches the access time.
		open(data, flags);
		updateLastAccessed();
		return true;
	}
	
	protected void open(Node data, BitSet flags) throws OpenActivitiesException{	
		super.open(flags);
		// _data is assigned before the view check. After an AuthorizationException the object
		// still holds the node and must not be used.
		_data = data;

		//check the user can view this node
		if(!skipPermissionCheck() && !new PermissionHelper(this.getExecutionContext().getMemberId(), _data).canView()) throw new AuthorizationException();

		// These snapshots record parent, position, deleted flag and description checksum at open
		// time. save and fromDataObject compare against them.
		initUpdateCallbacks();
		initDesciptionCallbacks();
	}
	

	
	
	/**
	 * upload a new file
	 * @throws OpenActivitiesException 
	 */
	public void updateContent(Content content) throws OpenActivitiesException {
		if(content != null){
			// removeFileContent clears the reference uuid, so uploadContent then always stores the
			// new file under a new uuid.
			removeFileContent();
			uploadContent(content);
		}
	}


	/**
	 * remove file and description content
	 * @throws OpenActivitiesException 
	 */
	public void removeContent() throws OpenActivitiesException {
		removeFileContent();
		removeDescContent();
	}



	/**
	 * remove file content
	 * @throws OpenActivitiesException
	 */
	public void removeFileContent() throws OpenActivitiesException{

		//no file associated, do nothing
		if(_data.getContentReferenceUuid() == null) return;
		
		//purge the content
		ContentBo contentBo = new ContentBo(this.getExecutionContext());
		// The thumbnail is purged only when the content record was found. The node's reference is
		// cleared either way.
		if(contentBo.openForPurge(_data.getContentReferenceUuid())){
			contentBo.purge();
			ThumbnailBo thumbnailBo = new ThumbnailBo(this.getExecutionContext());
			thumbnailBo.purge(_data.getContentReferenceUuid());
		}
		
		//null out the info in the node
		_data.setContentReferenceUuid(null);
		
	}



	/**
	 * remove description content
	 * @throws OpenActivitiesException
	 */
	public void removeDescContent() throws OpenActivitiesException{

		//no file associated, do nothing
		if(_data.getDescriptionContentReferenceUuid() == null) return;
		
		//purge the content
		ContentBo contentBo = new ContentBo(this.getExecutionContext());
		if(contentBo.openForPurge(_data.getDescriptionContentReferenceUuid())){
			contentBo.purge();
		}
		
		//null out the info in the node
		_data.setDescriptionContentReferenceUuid(null);
		// Clearing the checksum makes the next description comparison report a change.
		_data.setDescriptionChecksum("");
		
	}
	
	
	/**
	 * download the content
	 * @return
	 * @throws OpenActivitiesException
	 */
	public Content getContent() throws OpenActivitiesException{
		ContentBo contentBo = new ContentBo(this.getExecutionContext());
		contentBo.open(_data.getContentReferenceUuid());
		return contentBo.getContent();
	}
	
	/**
	 * download the description content
	 * @return
	 * @throws OpenActivitiesException
	 */
	public Content getExtendedDescription() throws OpenActivitiesException{
		ContentBo contentBo = new ContentBo(this.getExecutionContext());
		contentBo.open(_data.getDescriptionContentReferenceUuid());
		return contentBo.getContent();
	}
	
	


	/**
	 *set the read status on the node
	 */
	public void setReadStatus(int readStatus) throws OpenActivitiesException {
		
			NodeMemberBo nodeMemberBo = new NodeMemberBo(this.getExecutionContext());
			// The read status is stored on the current member's record for this node, not on the
			// node.
			nodeMemberBo.openByNodeAndMember(_data.getUuid(), this.getExecutionContext().getMemberId());
			nodeMemberBo.getDataObject().setReadStatus(readStatus);
			nodeMemberBo.save();
				
	}
	
	protected boolean hasLongDescription() throws OpenActivitiesException{
		return ContentHelper.hasLongDescription(_data);
	}
	


	public void fromDataObject(Node data) throws OpenActivitiesException{
		fromDataObject(data, false, null);
	}

	
	public void fromDataObject(Node data, boolean isMove) throws OpenActivitiesException{
		fromDataObject(data, isMove, null);
	}
	
	
	public void fromDataObject(Node data, boolean isMove, MemberProfile authMember) throws OpenActivitiesException{
		
		//validate this can be edited
		MemberProfile auth = authMember;
		if(!skipPermissionCheck()){
			
			PermissionHelper permHlpr = new PermissionHelper(this.getExecutionContext().getMemberId(), _data);
			if(!permHlpr.canEdit()){
				String message = logPerimissionFailure(_data.getUuid(), _data.getPermissions(), permHlpr.getEditPermission().getMask());
				throw new AuthorizationException(message);
			}
			// Turning a placeholder into a real node stamps its creation with the acting member.
			// This only happens when permission checks run.
			if (_data.isPlaceholder() && !data.isPlaceholder()) {
				if (auth == null) auth = this.getMemberProfile();
				_data.setCreated(new MemberStamp(DateHelper.getCurrentTimestamp(), auth));
			}
		}

		// Validation runs before anything is copied, so a rejected type placement leaves _data
		// unchanged.
		validateNodeTypeRestrictions(data);

		if(!isMove){
			// The long description is truncated into content and stored before the checksum
			// snapshot is refreshed. handleDescriptionContent needs the old checksum for its
			// comparison.
			handleDescriptionContent(ContentHelper.truncateLongDescription(data), _data);
			initDesciptionCallbacks();
		}else{ //default the position in move case
			// In a move, Integer.MIN_VALUE marks "no position given", and the node is placed after
			// the last child of its new parent.
			if(data.getPosition() == Integer.MIN_VALUE)
				calculateDefaultCreationPosition(data);	    
		}
		
		//an empty parent uuid means no parent
		if(data.getParentUuid() != null && data.getParentUuid().length() == 0){
			_data.setParentUuid(null);
		}
		
		if(!_data.isField()){
			// Move and reposition run before the incoming values are copied, because they compare
			// the incoming parent and position with the snapshots from initUpdateCallbacks.
			handleUpdateCallbacks(data);
		}

		//set editable fields
		_data.setName(data.getName());
		// Non-field nodes never keep an empty name; they fall back to the localized untitled
		// label.
		if (!data.isField() && (_data.getName() == null || _data.getName().equals(""))){
			_data.setName(_csresource.getString("label.untitled"));
		}
		
		_data.setActivityUuid(data.getActivityUuid());

		_data.setPrivate(data.isPrivate());

		_data.setCompletedState(data.getCompletedState());
		// A due date at or before the epoch (time <= 0) is stored as no due date.
		if(data.getDueDate() != null && data.getDueDate().getTime() > 0)
			_data.setDueDate(data.getDueDate());
		else
			_data.setDueDate(null);

		_data.setTypeUuid(data.getTypeUuid());
		_data.setHidden(data.isHidden());
		_data.setDeleted(data.isDeleted());
		_data.setDescription(data.getDescription());
		_data.setDescriptionMimeType(data.getDescriptionMimeType());
		_data.setDescriptionChecksum(data.getDescriptionChecksum());


		_data.setHasChildren(data.getHasChildren());
		_data.setPriority(data.getPriority());
		_data.setRead(data.getRead());
		// A pattern value of -1 means "not given" and leaves the stored value as it is.
		if (data.getPatternValue() != -1){
			_data.setPatternValue(data.getPatternValue());
		}
		_data.setPatternAlias(data.getPatternAlias());
		_data.setFamily(data.getFamily());

		// An assignee whose email is REMOVE (any case) clears the assignment. Any other value,
		// including null, replaces it.
		if (data.getAssignedTo() != null && "REMOVE".equalsIgnoreCase(data.getAssignedTo().getEmail())){
			_data.setAssignedTo(null);
		}else{
			_data.setAssignedTo(data.getAssignedTo());
		}
		_data.setStartDate(data.getStartDate());

		// A null external id or alias in the input keeps the stored one.
		if(data.getExid() != null)
			_data.setExid(data.getExid());

		if(data.getNodeAlias() != null)
			_data.setNodeAlias(data.getNodeAlias());
		
		if(data.getDescriptionMimeType() != null) {
			_data.setDescriptionMimeType(data.getDescriptionMimeType());
		}
		
		
		
		//use default if no position given
		if(data.getPosition() != Integer.MIN_VALUE)
			_data.setPosition(data.getPosition());
		
		
		
		//copy the fields if this isn't a move operation -- with a move operation, 
		// you need to carry over custom fields in the case of moving between acticity templates
		if(!isMove){
			// Stored fields are marked for update before the type conversion and before the
			// incoming fields are merged. Those steps then work on the marked state.
			if(_data.hasFields())
				_data.prepareFieldsForUpdate();	
			
			handleNodeTypeConversion(data);
			
			if(data.hasFields())
				setFields(data);
			
		}else if(isMove && _data.hasFields()){	
			// A move keeps custom fields and only prepares them for the move, so fields survive
			// moving between templates.
			_data.prepareFieldsForMove();
		}

		if(data.getLastModified() != null){
			_data.setLastModified(data.getLastModified());
		}
		
		_data.setType(data.getType());
		_data.setContentReferenceUuid(data.getContentReferenceUuid());
		_data.setContentUri(data.getContentUri());
		_data.setContentMimeType(data.getContentMimeType());

		//tags aren't saved for field entry nodes
		if(!_data.isField())
			setTags(data.getTagNames(), false);
		
		//re-init the update callbacks with new values
		initUpdateCallbacks();
		
	}

	
	/**
	 * Validates node type restrictions for the data
	 * 
	 * -- node type "reply" cannot be moved to another parent and cannot be
	 *    placed directly under a section or an activity, unless sync is active.
	 *    
	 * -- node type "section" can only be placed directly under its activity.
	 *    
	 *    
	 * @param data
	 * @throws OpenActivitiesException - once in the wrong place
	 */
	protected void validateNodeTypeRestrictions(Node data) throws OpenActivitiesException {
		// A reply that is not deleted may not change parent, and may not sit directly under a
		// section or an activity. Sync-driven changes are exempt from both rules.
		if("activities/reply".equals(data.getType())
		&& !data.isDeleted()){
			
			if(_orgParentUuid != null && !_orgParentUuid.equals(data.getParentUuid()) && !getExecutionContext().isSyncActive()){	
				throw new OpenActivitiesException(_csresource.getString("err.validate.nodetype.reply.move"));
			}
			
				NodeSummaryBo parentBo = new NodeSummaryBo(this.getExecutionContext());
				parentBo.open(data.getParentUuid());
				NodeSummary parent = parentBo.toDataObject();
				
			if(("activities/section".equals(parent.getType())
			 || "application/activity".equals(parent.getType()))
			 && !getExecutionContext().isSyncActive()) {
				throw new OpenActivitiesException(_csresource.getString("err.validate.nodetype", new Object[]{"activities/reply", parent.getType()}));

			}

		}else if("activities/section".equals(data.getType())
		   && !data.getParentUuid().equals(data.getActivityUuid())){
			throw new OpenActivitiesException(_csresource.getString("err.validate.nodetype.section"));

		}
		
	}
	
	

	/**
	 * This method will consolidate functions to handle the case where clients try to change node types
	 * in particular, we want to check the following conversions:
	 * file node to basic node - change the node type to basic and remove the file attachment content
	 * @throws OpenActivitiesException 
	 */
	private void handleNodeTypeConversion(Node node) throws OpenActivitiesException{
		
		//check if we need to take a file node and convert it to a regular node
		if("activities/file".equals(_data.getType())){
			if("activities/entry".equals(node.getType())){
				
				List fieldsList = node.getFields();
				
				for(int i=0; i<fieldsList.size(); i++){
				
					// Only type 6 fields are handled here; they are cast to FieldFileValue.
					if(((Field)fieldsList.get(i)).getType() != Field.FieldType.FILE) continue;
					FieldFileValue field = (FieldFileValue)fieldsList.get(i);
					
					//switch from a file node to an entry node with a file attachment
					if(field.getUuid() != null && field.getUuid().length() > 0 && field.getUuid().equals(_data.getContentReferenceUuid())){
						// The content is read before removeContent purges it, and is made
						// re-readable so it can be stored again as a field file.
						Content content = getContent();
						try{
							ContentHelper.enableImageContentForReread(content);
						}catch(IOException e){
							throw new OpenActivitiesException(e);
						}
						createFileField(field, content, new BitSet());
						node.removeField(field);
						removeContent();
						return;
					}
				}
			}
		}else if("application/activitynode+template".equals(_data.getType()) 
				&& !("application/activitynode+template".equals(node.getType())) ){
			throw new OpenActivitiesException(_csresource.getString("err.validate.nodetype.nodetemplate.change"));
		}	
	}



	private void initDesciptionCallbacks() {
		String checkSum = _data.getDescriptionChecksum();
        if (checkSum == null)
        	_origCheckSum = "";
        else
        	_origCheckSum = checkSum;
    }


	/**
	 * this method will update any custom fields on the node
	 */
	protected void setFields(Node data){
			
		List fieldList = data.getFields();
		for (int i = 0; i < fieldList.size(); i++) {
			Field field = (Field) fieldList.get(i);
			
			//add new entries
			if (field.getUpdateState() != Field.DELETED) {
				_data.updateField(field);

			} else { //delete entries
				_data.removeField(field);
			}
		}				
	}	
	
	
	
	
	/**
	 * this method will update any properties on the node
	 */
	protected void setProperties(Node data){

		EntrySetMapIterator propIter = new EntrySetMapIterator(data.getProperties());
		while(propIter.hasNext()){
			String name = (String)propIter.next();
			Node.Property value = (Node.Property)propIter.getValue();
			
			//add new entries
			if(value.getUpdateState() != Node.Property.DELETED){
				_data.setProperty( name, value.getValue(), value.getType());
						
			}else{ //delete entries
				_data.deleteProperty(name);
			}			    				
		}
	}


	/**
	 * initialize callback data
	 */
	protected void initUpdateCallbacks(){
		_orgParentUuid = _data.getParentUuid();
		_orgPosition = _data.getPosition();
		_orgDeleted = _data.isDeleted();		
	}

	/**
	 * This method moves the thread if the parent changed and reorganizes the positions
	 * if a position was given.
	 * @throws OpenActivitiesException
	 */
	private void handleUpdateCallbacks(Node data) throws OpenActivitiesException {
	
		//check if child is being moved -- 1st check below is for normal move activity, if the original parent is null, that means the node is being moved between 2 activities.
		//However, in that case, this node needs to be validated as well, hence the 2nd check below when parent is not null, but the parent uuid length is 36
		if((data.getParentUuid() != null && _orgParentUuid != null && !_orgParentUuid.equals(data.getParentUuid())) || (_orgParentUuid == null && data.getParentUuid() != null && data.getParentUuid().length() == 36)){
			moveThread(data.getParentUuid(),data);
		}

		//call back in case we need to re-organize positions
		if(data.getPosition() != Integer.MIN_VALUE){
			reogranizePositions(data.getPosition(), _orgPosition, data.getParentUuid(),data.getUuid());
		}
		
	}
	
	/**
	 * reorganize positions.  This method will generate new positions if the new request overlaps and otherwise
	 * do nothing.  If the order is being decided by the user, then positions can overwrite or increment between
	 * new values
	 * @throws OpenActivitiesException
	 */
	protected void reogranizePositions(int newPostition, int oldPosition, String parentUuid,String uuidToMove) throws OpenActivitiesException {		
		
		// Nodes without a parent have no siblings to order.
		if(parentUuid == null) return;
		
		//see if the position changed.  If the position was specified in the toDataObject
		//(i.e. from the client) and it equals the old position, then don't do anything
		if(newPostition != oldPosition || (newPostition == 0 && oldPosition == 0)){
			
			//fetch all existing children at the same position
			NodeSummary[] sharedPositions =  getDaoFactory().getNodeSummaryDao().getChildrenAtPosition(parentUuid,newPostition);
		
			boolean needToReorderPositions = false;
			
			//if any other node shares the position, we need to re-organize
			for(int i=0; i<sharedPositions.length; i++){
				
				// The node being moved may already hold the target position, so it is not counted
				// as a clash.
				if(!sharedPositions[i].getUuid().equals(uuidToMove)){
					needToReorderPositions = true;
				}
			}

			//check if there is overlap that doesn't belong to the current node, if so re-organize
			if(newPostition >= MAX_POSITION || newPostition <= MIN_POSITION || needToReorderPositions){
				reorganizeChildren(parentUuid);				
			}
			
		}
	}
		
	
	/**
	 * this method actually moves around children on the same level so there is a position difference between them
	 * @throws OpenActivitiesException
	 */
	protected void reorganizeChildren(final String parentUuid) throws OpenActivitiesException {
		
		// All siblings are reloaded and re-saved inside ExecutionContext.runAsPrivledged.
		ExecutionContext.runAsPrivledged(new ExecutionContext.OARunnable(){

			/**
			 * get all children that exist
			 * @return
			 * @throws OpenActivitiesException
			 */
			private NodeSummary[] getAllChildren() throws OpenActivitiesException {
				//fetch all children of this node, regardless of status
				NodeRetrievalOptions getAllChildrenQuery = new NodeRetrievalOptions();
				getAllChildrenQuery.setPriority(NodeRetrievalOptions.Priority.ALL);
				// Siblings come back sorted by position, and new positions are handed out in that
				// sorted order.
				getAllChildrenQuery.setSortKeys(new RetrievalOptions.SortKey[]{new RetrievalOptions.SortKey(Node.SortColumns.POSITION, RetrievalOptions.SortKey.SortOrder.ASCENDING)});
				
				return NodeBo.this.getDaoFactory().getNodeSummaryDao().getChildren(parentUuid, getAllChildrenQuery);
			}
			
			@Override
			public void run() throws OpenActivitiesException {
				
				//fetch all siblings
				NodeSummary[] siblings = getAllChildren();
	
				//validate the offsets are within the maximum number of children that can be in an activity
				if(siblings.length > MAX_CHILDREN){	
					String toManyChildren = _csresource.getString("err.number.children.exceeded", new Object[]{new Integer(MAX_CHILDREN),parentUuid}) ;
					throw new OpenActivitiesException(toManyChildren);
				}
	
				//determine the distance between children, shrinking it so that all siblings fit below MAX_POSITION
				int dynamicDistance = Math.min(MAX_POSITION / (siblings.length + 1),POSITION_INTERVAL);
				
				//re-save all siblings, spacing them dynamicDistance apart
				int nextPosition = dynamicDistance;
				for(int i=0; i<siblings.length; i++){
					
					NodeBo nodeBo = new NodeBo(NodeBo.this.getExecutionContext());
					nodeBo.open(siblings[i].getUuid());
					nodeBo.toDataObject().setPosition(nextPosition);
					// Respacing does not update the siblings' last-modified stamps.
					nodeBo.save(false);
					
					//move to the next sibling
					nextPosition += dynamicDistance;
				}	
				
			}
			
		});
	}


	public void moveThread(String parentUuid, Node data) throws OpenActivitiesException{
		NodeSummaryBo nodeSummaryBo = new NodeSummaryBo(this.getExecutionContext());
		MemberProfile auth = null;
		nodeSummaryBo.open(parentUuid);
		NodeSummary parent = nodeSummaryBo.toDataObject();
	
		// The old activity uuid is read from the incoming data before this method overwrites it
		// below.
		String oldActUuid = data.getActivityUuid(); 
		TreeMaintainerBo maintainerBo = new TreeMaintainerBo(this.getExecutionContext());
		// The tree is reparented before any activity reassignment. _data still holds the old
		// parent at this point.
		maintainerBo.reparentThread(_data.getUuid(), _data.getParentUuid(), parentUuid);
	
		nodeSummaryBo.close();
		
		// Descendants are revisited only when the new parent belongs to a different activity.
		if( !parent.getActivityUuid().equals(_data.getActivityUuid()) ){
			
			//an activity node takes over the activity of its new parent
			if(_data.isNode()){
				data.setActivityUuid(parent.getActivityUuid());
				_data.setActivityUuid(parent.getActivityUuid());
			}
			
			nodeSummaryBo.open(_data.getUuid());
			NodeRetrievalOptions options = new NodeRetrievalOptions();
			options.setThreaded(true);
			NodeSummary[] nodes = nodeSummaryBo.getDescendents(options).getNodes();

			//check the pattern of the activity we are getting moved under
			NodeSummaryBo nsBo = new NodeSummaryBo(this.getExecutionContext());
			nsBo.open(parent.getActivityUuid());
			boolean isInPattern = nsBo.toDataObject().isInPattern();
			nsBo.close();
			
			data.setPattern(isInPattern);
			NodeBo nodeBo = new NodeBo(this.getExecutionContext());
			for(int i=0; i<nodes.length; i++){
				nodeBo.open(nodes[i].getUuid());
				
				//if the node was part of the activity, you need to move that too
				if(oldActUuid.equals(nodeBo.toDataObject().getActivityUuid()))
					nodeBo.toDataObject().setActivityUuid(parent.getActivityUuid());
				
				nodeBo.toDataObject().setPattern(isInPattern);
				if (auth == null) auth = this.getMemberProfile();
				// isMove true keeps descendant fields and descriptions as they are. save(false)
				// leaves their last-modified stamps unchanged.
				nodeBo.fromDataObject(nodeBo.toDataObject(), true, auth);
				nodeBo.save(false);
				nodeBo.close();
			}
		}

		// The new parent is written to both objects last, after the subtree work has used the old
		// one.
		data.setParentUuid(parentUuid);
		_data.setParentUuid(parentUuid);
		
	}
	
	
	
	public void save() throws OpenActivitiesException {
		save(true,false,null);
	}
	
	public void save(boolean updateTimeStamp) throws OpenActivitiesException {
		save(updateTimeStamp,false,null);
	}
	
	public void save(boolean updateTimeStamp,boolean createLogEntry) throws OpenActivitiesException {
		save(updateTimeStamp,createLogEntry,null);
	}

	public void save(boolean updateTimeStamp,boolean createLogEntry, MemberProfile member) throws OpenActivitiesException {
		
		Date lastUpdate = null;
		MemberProfile auth = member;
		
		// Last modified is stamped before the update so it is saved in the same write. The member
		// is looked up only when no member was passed in.
		if(updateTimeStamp) {
			lastUpdate = DateHelper.getCurrentTimestamp();
			if (auth == null) auth = this.getMemberProfile();
			_data.setLastModified(new MemberStamp(lastUpdate, auth));
		}

		_dao.update(_data);
		
		//if there are fields to be saved, save them out
		if(!_data.isField() && _data.hasFields())
			saveFields();

		if(createLogEntry){
			if(lastUpdate == null) DateHelper.getCurrentTimestamp();

			if (auth == null) auth = this.getMemberProfile();
			// Field nodes never produce event log entries.
			if(!_data.isField())
				createLogEntry(new EventLogEntry(EventLogEntry.Type.UPDATENODE, _data.getActivityUuid(),_data.getUuid(), _data.getName(), _data.isPrivate()), auth);
		}
	
		
	}
	
	public String createFileField(String name, Content content) throws OpenActivitiesException{
		return createFileField(name, content, false);
	}
	
	public String createFileField(String name, Content content, boolean hidden) throws OpenActivitiesException{
		FieldFileValue fieldVal = new FieldFileValue(name);
		fieldVal.setHidden(hidden);
		return createFileField(fieldVal, content, new BitSet());
	}
	
	public String createFileField(String name, int position, Content content) throws OpenActivitiesException{
		FieldFileValue fieldVal = new FieldFileValue(name);
		fieldVal.setPosition(position);
		return createFileField(fieldVal, content, new BitSet());
	}
	
	public String createFileField(FieldFileValue value, Content content, BitSet flags) throws OpenActivitiesException{
		if(!skipPermissionCheck()){
			//validate this can be edited
			PermissionHelper permHlpr = new PermissionHelper(this.getExecutionContext().getMemberId(), _data);
			if(!permHlpr.canEdit()){
				String message = logPerimissionFailure(_data.getUuid(), _data.getPermissions(), permHlpr.getEditPermission().getMask());
				throw new AuthorizationException(message);
			}
		}
		
		// The field is added to this node before its own node is created from it.
		_data.addField(value);
		FieldHelper.FieldToNodeConverter fieldConvertor = new FieldHelper.FieldToNodeConverter(value, _data, new MemberStamp(new Date(), this.getMemberProfile()));
		ActivityNodeBo actNodeBo;
		// This sets bit 1 on the caller's BitSet, so a reused set keeps it afterwards.
		flags.set(OpenFlags.OVERRIDE_PERMISSION_CHECK);
		actNodeBo = new ActivityNodeBo(this.getExecutionContext());
		actNodeBo.create(_data.getActivityUuid(), fieldConvertor.getFieldNode(), content, flags);
		return actNodeBo.getUuid();
	}
	
	public void updateFileField(String uuid, String name, int position, Content content) throws OpenActivitiesException{
		// This overload works on a copy of the original field node. The two-argument overload
		// passes the stored original itself.
		Node origFileNode = (Node)_data.getOriginalFieldNode(uuid).clone();
		updateFileField(origFileNode, content, name, new Integer(position));
	}
	
	public void updateFileField(String uuid, Content content) throws OpenActivitiesException{
		Node origFileNode = _data.getOriginalFieldNode(uuid);
		updateFileField(origFileNode, content, null, null);
	}

	private void updateFileField(Node origFileNode, Content content, String name, Integer position) throws OpenActivitiesException{
		if(!skipPermissionCheck()){
			//validate this can be edited
			PermissionHelper permHlpr = new PermissionHelper(this.getExecutionContext().getMemberId(), _data);
			if(!permHlpr.canEdit()){
				String message = logPerimissionFailure(_data.getUuid(), _data.getPermissions(), permHlpr.getEditPermission().getMask());
				throw new AuthorizationException(message);
			}
		}
		
		NodeBo nodeBo = new NodeBo(this.getExecutionContext());	
		BitSet flags = new BitSet();
		flags.set(OpenFlags.OVERRIDE_PERMISSION_CHECK);
		// The file node is opened from the in-memory original, with bit 1 set, rather than
		// reloaded by uuid.
		nodeBo.open(origFileNode, flags);
		nodeBo.updateContent(content);
		Node fileNode = nodeBo.toDataObject();
			
		Field field = new FieldHelper.NodeSummaryToFieldConverter(fileNode).getField();
		if(name != null){
			field.setName(name);
		}
		if(position != null){
			field.setPosition(position);
		}
		Node node = new FieldHelper.FieldToNodeConverter(field, _data, new MemberStamp(new Date(), this.getMemberProfile())).getFieldNode();
  		// The converted node would lose the new file reference, so it is copied back from the
  		// updated file node.
  		node.setContentReferenceUuid(fileNode.getContentReferenceUuid());

		nodeBo.fromDataObject(node);
		nodeBo.save(true, true);		
	}
	
	public void removeField(String uuid) throws OpenActivitiesException{
		if(!skipPermissionCheck()){
			//validate this can be edited
			PermissionHelper permHlpr = new PermissionHelper(this.getExecutionContext().getMemberId(), _data);
			if(!permHlpr.canEdit()){
				String message = logPerimissionFailure(_data.getUuid(), _data.getPermissions(), permHlpr.getEditPermission().getMask());
				throw new AuthorizationException(message);
			}
		}
		
		NodeBo nodeBo = new NodeBo(this.getExecutionContext());	
		Node origFieldNode = _data.getOriginalFieldNode(uuid);
		BitSet flags = new BitSet();
		flags.set(OpenFlags.OVERRIDE_PERMISSION_CHECK);
		nodeBo.open(origFieldNode, flags);
		nodeBo.remove(_data.isPrivate());	
	}
	
	


	/**
	 * this will update the node numeric tree values to support tree traversal
	 */
	protected void updateTree() throws OpenActivitiesException {
		
		TreeMaintainerBo treeBo = new TreeMaintainerBo(this.getExecutionContext());
		treeBo.updateAddNode(_data,this.getFlags());
		
	}


	/**
	 * this will save tags out to the tag table
	 */
	protected void createTags() throws OpenActivitiesException {
 		addTags(_data.getTagNames(), false);
	}

	protected void saveFields() throws OpenActivitiesException{
		saveFields(false);
	}
	
	protected void saveFields(boolean generateValIds) throws OpenActivitiesException{

		//if all the fields are marked as deleted, don't save them out
		if(_data.getFieldUpdateState() == 3) return;
		
		List fieldList = _data.getFields();
		
		List<Field> addList = null;
		List<Field> updateList = null;
		List<Field> deleteList = null;
		
		if(fieldList != null){
		
			addList = new ArrayList<Field>();
			updateList = new ArrayList<Field>();
			deleteList = new ArrayList<Field>();

			Iterator iterator = fieldList.iterator();

			while (iterator.hasNext()) {
				Field field = (Field) iterator.next();

				// Fields are split by their update state: 0 adds, 1 updates, 2 deletes. A new file
				// field is added here only when it is a placeholder.
				if (field.getUpdateState() == Field.NEW) {
					if (field.getType() == Field.FieldType.FILE){
						FieldFileValue file = (FieldFileValue)field;
						if (!file.getPlaceholder()) continue; // only file placeholders are added here
					}
					addList.add(field);
					
				} else{
					if (field.getUpdateState() == Field.UPDATED) {
						updateList.add(field);

					} else
						if (field.getUpdateState() == Field.DELETED) {
							deleteList.add(field);
						}
				}
			}

			MemberStamp memberStampLatest = new MemberStamp(new Date(), this.getMemberProfile());
			// Updates run before adds and deletes, and all three share one member stamp.
			updateFields(updateList, memberStampLatest);
			addFields(addList, memberStampLatest, generateValIds);

			deleteFields(deleteList, memberStampLatest);
		}
	}
	
	/**
	 * to be used to cleanup fields and all children
	 * @throws OpenActivitiesException
	 */
	protected void removeFields() throws OpenActivitiesException {
		_data.prepareFieldsForUpdate();
		saveFields();
	}
	
	
	/**
	 * stores the description content and updates the description reference of the node
	 * @param content
	 * @return true if content was given
	 * @throws OpenActivitiesException
	 */
	protected boolean handleDescriptionContent(Content content, Node node) throws OpenActivitiesException{
		boolean changed = false;
		ContentReference newContentRef = new ContentReference();
		if(content != null){
			ContentBo contentBo =new ContentBo(this.getExecutionContext());
			if(node.getDescriptionContentReferenceUuid() != null){
				if (LOGGER.isLoggable(Level.FINER)) 
					LOGGER.finer("handleDescriptionContent: before getContentReference - comparing\n - old checksum is >" + node.getDescriptionChecksum() + "<" + "\n - new checksum is >" + content.getDescriptionChecksum() + "<");
				// _origCheckSum was captured when the node was opened or last saved. Equal
				// checksums mean the stored description is reused without writing. A different
				// checksum overwrites the content under the existing reference uuid.
				if (isCheckSumDifferent(content.getDescriptionChecksum())){
					String oldContentRefUuid = node.getDescriptionContentReferenceUuid();
					//HACK: the content bo requires the new reference to have the same uuid as existing
					newContentRef = contentBo.getContentReference(content, oldContentRefUuid, node);
					newContentRef.setUuid(oldContentRefUuid);
					newContentRef.setContentUri(ContentHelper.defaultContentUri(oldContentRefUuid, content.getFileName()));
					contentBo.open(oldContentRefUuid);
					contentBo.fromDataObject(newContentRef);
					contentBo.save();
				}else{
					newContentRef = contentBo.getContentReference(content, node.getDescriptionContentReferenceUuid(), node, false);
				}
			}else{
				newContentRef = contentBo.getContentReference(content, node.getDescriptionContentReferenceUuid(), node);
				newContentRef.setUuid(this.generateUuid());
				newContentRef.setContentUri(ContentHelper.defaultContentUri(newContentRef.getUuid(), content.getFileName()));
				contentBo.create(newContentRef);
			}

			node.setDescriptionUri(newContentRef.getContentUri());
			changed = true;
		}

		//update the node with the uuid of the new. 
		String oldContentUuid = node.getDescriptionContentReferenceUuid();
		// If there was a stored description and no new reference uuid came out, the old content is
		// purged. The node's reference and checksum are then cleared.
		if(oldContentUuid != null && newContentRef.getUuid() == null){
			
			//purge old, if exists
			ContentBo contentBo =new ContentBo(this.getExecutionContext());
			if(contentBo.openForPurge(oldContentUuid)){
				contentBo.purge();
			}
			
			//null it out
			node.setDescriptionContentReferenceUuid(null);
			node.setDescriptionChecksum("");
			
		}else{
			node.setDescriptionContentReferenceUuid(newContentRef.getUuid());
			// A node kept without new content gets an empty checksum. This makes any later
			// description compare as changed.
			if (content == null){
				node.setDescriptionChecksum("");
				
			}else
				node.setDescriptionChecksum(content.getDescriptionChecksum());


		}
		if (newContentRef.getMimeType() != null){
			node.setDescriptionMimeType(newContentRef.getMimeType());
		}
		
		return changed;
	}
	
	
	private boolean isCheckSumDifferent(String checkSum){
		boolean checkSumDiff = true;
		// open must have run first, so that _origCheckSum is set. A null checksum always counts as
		// different.
		if (_origCheckSum.equals(checkSum)) {
			checkSumDiff = false;
		}
		return checkSumDiff;
	}


	
	/**
	 * upload a new file
	 * @throws OpenActivitiesException 
	 */
	public void uploadContent(Content content) throws OpenActivitiesException {
		
		if(content != null){
			ContentBo contentBo = new ContentBo(this.getExecutionContext());
			ContentReference newContentRef = contentBo.getContentReference(content, _data.getContentReferenceUuid(), _data);
			contentBo.writeMetaData(content, _data);
			ContentReference newThumbRef = prepareThumbnail(content, _data);
			
			
			// An existing file keeps its reference uuid, and its URI is rebuilt from that uuid and
			// the new file name. Only a node without a file gets a new uuid.
			if(_data.getContentReferenceUuid() != null){
			
				//HACK: by copying uuid and name here prevents the need to update the metadata and re-work the originalfilename
				newContentRef.setUuid(_data.getContentReferenceUuid());
				newContentRef.setContentUri(ContentHelper.defaultContentUri(_data.getContentReferenceUuid(), content.getFileName()));
				contentBo.open(_data.getContentReferenceUuid());
				contentBo.fromDataObject(newContentRef);
				contentBo.save();
				
			} else {
				newContentRef.setUuid(this.generateUuid());
				newContentRef.setContentUri(ContentHelper.defaultContentUri(newContentRef.getUuid(), content.getFileName()));
				contentBo.create(newContentRef);
			}

			// The thumbnail is linked only after newContentRef has its final uuid. Moving this
			// block above the uuid assignment would link a reference without one.
			if(newThumbRef != null){
				createContentIfExists(newThumbRef);
				ThumbnailBo thumbBo = new ThumbnailBo(this.getExecutionContext());
				thumbBo.create(newContentRef, newThumbRef);
			}
			
			_data.setContentReferenceUuid(newContentRef.getUuid());
			_data.setContentUri(newContentRef.getContentUri());
		
		}
	}
	
	public void remove(boolean isPrivate) throws OpenActivitiesException{
		_data.setPrivate(isPrivate);
		remove();
	}

	public void remove() throws OpenActivitiesException {
		//fetch the permission denial before a commit
		if(!skipPermissionCheck()){
			//validate this can be deleted
			PermissionHelper permHlpr = new PermissionHelper(this.getExecutionContext().getMemberId(), _data);
			if(!permHlpr.canDelete()){
				String message = logPerimissionFailure(_data.getUuid(), _data.getPermissions(), permHlpr.getDeletePermission().getMask());
				throw new AuthorizationException(message);
			}
		}
		
		MemberProfile auth = this.getMemberProfile();
		MemberStamp memberStampLatest = new MemberStamp(DateHelper.getCurrentTimestamp(), auth);
		
		//only remove if not a field node
		if(!_data.isField()){	

			// if we remove a template node, then first the relation to the entries have to be removed
			if("application/activitynode+template".equals(_data.getType())){
				// Links from entries to a template are removed before the template itself.
				_dao.removeEntryTemplateDependencies(_data.getUuid());
			}
		
			//set deleted and remove
			_data.setDeleted(true);
			
			//remove all reply comments too if it's not an activity or a section
			if (!_data.isActivity() && !_data.getType().equals("activities/section")) {
				removeReplyComments(memberStampLatest);
			}
			
			_dao.remove(_data.getUuid(), memberStampLatest);
			
			//commit the removal
			ExecutionContext ec = this.getExecutionContext();
			// The removal is committed on its own. The activity's last-modified update runs in a
			// new transaction, so a failure there does not undo the removal.
			ec.commit();
			
			//start a new transaction for the last modified update
			ec.begin();
			
			Date modified = DateHelper.getCurrentTimestamp();
			uploadLastModifiedForActivityNoRead(_data.getActivityUuid(), modified, auth);
			
		}else {
			//if this is a field, it most likely has content and descriptions on it, purge them
			purge();
		}
		
		//create the event log entry
		if(_data.isActivity()){
			createLogEntry(new EventLogEntry(EventLogEntry.Type.DELETEACTIVITY,_data.getActivityUuid(),_data.getUuid(), _data.getName(), false), auth);
		}else if(!_data.isField()){
			createLogEntry(new EventLogEntry(EventLogEntry.Type.DELETENODE,_data.getActivityUuid(),_data.getUuid(), _data.getName(), _data.isPrivate()), auth);
		}
		
	}
	
	
	/**
	 * actually removes all reply comments on given root node
	 * @param memberStampLatest
	 * @throws OpenActivitiesException
	 */
	private void removeReplyComments(MemberStamp memberStampLatest) throws OpenActivitiesException {
		NodeRetrievalOptions ops = new NodeRetrievalOptions();
		ops.setResultOptions(NodeRetrievalOptions.ResultOptionSets.NODES);
		ops.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.YES);
		ops.setIncludeHidden(NodeRetrievalOptions.IncludeFlag.YES);
		ops.setIncludePattern(NodeRetrievalOptions.IncludeFlag.YES);
		ops.setIncludeTunedOut(NodeRetrievalOptions.IncludeFlag.YES);
		ops.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.YES);
		ops.setIncludeRepliesToDeleted(NodeRetrievalOptions.IncludeFlag.YES);
		ops.setSortKeys(new RetrievalOptions.SortKey[] {new RetrievalOptions.SortKey("slevel", RetrievalOptions.SortKey.SortOrder.ASCENDING)});
		ops.setType("activities/reply");
		
		NodeSummaryBo summaryBo = new NodeSummaryBo(this.getExecutionContext());
		summaryBo.open(_data, null);
		NodeSummary[] nss = summaryBo.getDescendentsForPurge(ops, false).getNodes();
		int nextLevel = _data.getLevel() + 1;
		if (nss.length > 0 && nss[0].getLevel() == nextLevel) {
			// there are replies to delete
			ArrayList replies1stLevel = new ArrayList(nss.length);
			ArrayList toPurge = new ArrayList(nss.length);
			int level = nextLevel;
			int siblings = 0;
			for(int offset = 0; offset < nss.length; offset++) {
				if (!"activities/reply".equals(nss[offset].getType())) continue;
				// A deeper reply is taken only when its parent has already been collected. This
				// works only because the results are sorted by slevel, so parents arrive before
				// their children. A reply under a non-reply node is skipped.
				if (nss[offset].getLevel() != nextLevel
						&& !replies1stLevel.contains(nss[offset].getParentUuid())
						&& !toPurge.contains(nss[offset].getParentUuid())) continue;
				// Replies that are already deleted are purged for good. The rest, including
				// children of purged replies, are marked removed with the shared stamp.
				if (nss[offset].isDeleted()) {
					toPurge.add(nss[offset].getUuid());
				} else {
					replies1stLevel.add(nss[offset].getUuid());
				}
				if (level == nss[offset].getLevel()) {
					siblings++;
				} else if (siblings == 0) {
					break;
				} else {
					siblings = 1;
					level = nss[offset].getLevel();
				}
			}
			
			// permanently remove replies that are already deleted
			if(toPurge.size() > 0) {
				// Ids go to the dao in batches of 50. 120 ids become calls with 50, 50 and 20.
				for (int i = 0; i < toPurge.size(); i += 50) {
					LinkedList batch = new LinkedList();
					for(int j = i; j < Math.min((i+50), toPurge.size()); j++)
						batch.add(toPurge.get(j));
	
					String[] ids = (String[])batch.toArray(new String[batch.size()]);					
					_dao.permanentlyRemove(ids);
				}
			}
			
			//remove 50 replies at a time
			if(replies1stLevel.size() > 0){
				for (int i = 0; i < replies1stLevel.size(); i += 50) {
					LinkedList batch = new LinkedList();
					for(int j = i; j < Math.min((i+50), replies1stLevel.size()); j++)
						batch.add(replies1stLevel.get(j));
	
					String[] ids = (String[])batch.toArray(new String[batch.size()]);					
					_dao.remove(ids, memberStampLatest);
				}
			}
			
			
		}
	}

	
	/**
	 * removes the delete flag
	 * @throws OpenActivitiesException
	 */
	public void undelete() throws OpenActivitiesException{
			
		//fetch the permission denial before a commit
		if(!skipPermissionCheck()){
			//validate this can be deleted
			PermissionHelper permHlpr = new PermissionHelper(this.getExecutionContext().getMemberId(), _data);
			if(!permHlpr.canDelete()){
				String message = logPerimissionFailure(_data.getUuid(), _data.getPermissions(), permHlpr.getDeletePermission().getMask());
				throw new AuthorizationException(message);
			}
		}

		_data.setDeleted(false);
		// Replies are undeleted after the node, and only for nodes that are neither activities nor
		// sections.
		_dao.undelete(_data.getUuid());
		
		//if there are removed replies, undelete them
		if(!_data.isActivity() && !_data.getType().equals("activities/section"))
			undeleteReplyComments();
		
		MemberProfile auth = this.getMemberProfile();
		
		//update the last modified time of the activity
		uploadLastModifiedForActivity(_data.getActivityUuid(), null, auth);
		
		//create the event log entry
		if(_data.isActivity()){
			createLogEntry(new EventLogEntry(EventLogEntry.Type.UNDELETEACTIVITY,_data.getActivityUuid(),_data.getUuid(), _data.getName(), false), auth);	
		}else{
			createLogEntry(new EventLogEntry(EventLogEntry.Type.UNDELETENODE,_data.getActivityUuid(),_data.getUuid(), _data.getName(), _data.isPrivate()), auth);	
		}
	}
	
	/**
	 * restores all deleted reply comments on this node
	 * @throws OpenActivitiesException
	 */
	private void undeleteReplyComments() throws OpenActivitiesException {
		NodeRetrievalOptions ops = new NodeRetrievalOptions();
		ops.setResultOptions(NodeRetrievalOptions.ResultOptionSets.NODES);
		ops.setIncludeCompleted(NodeRetrievalOptions.IncludeFlag.YES);
		ops.setIncludeHidden(NodeRetrievalOptions.IncludeFlag.YES);
		ops.setIncludePattern(NodeRetrievalOptions.IncludeFlag.YES);
		ops.setIncludeTunedOut(NodeRetrievalOptions.IncludeFlag.YES);
		ops.setIncludeDeleted(NodeRetrievalOptions.IncludeFlag.ONLY);
		ops.setIncludeRepliesToDeleted(NodeRetrievalOptions.IncludeFlag.YES);
		ops.setSortKeys(new RetrievalOptions.SortKey[] {new RetrievalOptions.SortKey("slevel", RetrievalOptions.SortKey.SortOrder.ASCENDING)});
		ops.setType("activities/reply");
		
		NodeSummaryBo summaryBo = new NodeSummaryBo(this.getExecutionContext());
		summaryBo.open(_data, null);
		NodeSummary[] nss = summaryBo.getDescendentsForPurge(ops, false).getNodes();
		int nextLevel = _data.getLevel() + 1;
		if (nss.length > 0 && nss[0].getLevel() == nextLevel) {
			// there are replies to undelete
			ArrayList replies1stLevel = new ArrayList(nss.length);
			int level = nextLevel;
			int siblings = 0;
			for(int offset = 0; offset < nss.length; offset++) {
				if (!"activities/reply".equals(nss[offset].getType())) continue;
				// Same walk as removeReplyComments, but there is no purge list. Every collected
				// reply is undeleted.
				if (nss[offset].getLevel() != nextLevel
						&& !replies1stLevel.contains(nss[offset].getParentUuid())) continue;
				replies1stLevel.add(nss[offset].getUuid());
				
				if (level == nss[offset].getLevel()) {
					siblings++;
				} else if (siblings == 0) {
					break;
				} else {
					siblings = 1;
					level = nss[offset].getLevel();
				}
			}
			
			//undelete 50 replies at a time
			if(replies1stLevel.size() > 0){
				for (int i = 0; i < replies1stLevel.size(); i += 50) {
					LinkedList batch = new LinkedList();
					for(int j = i; j < Math.min((i+50), replies1stLevel.size()); j++)
						batch.add(replies1stLevel.get(j));
	
					String[] ids = (String[])batch.toArray(new String[batch.size()]);					
					_dao.undelete(ids);
				}
			}
			
			
		}
	}
	
	
	
	/**
	 * remove the node from the database with FK removal
	 * @throws OpenActivitiesException
	 */
	public void purge() throws OpenActivitiesException{
		
		//purge any content things that might exist
		removeFileContent();
		// Content, description and fields go first, then template links, and the node row is
		// purged last.
		removeDescContent();
		
		//remove fields
		if(_data.hasFields())
			removeFields();
		
		// delete the relation to the template
		if("application/activitynode+template".equals(_data.getType())){
			_dao.removeEntryTemplateDependencies(_data.getUuid());
		}
		
		_dao.purge(_data.getUuid());
		
		//close since the node no longer exists
		close();
	}
	

	
	/**
	 * update the last modified time of the activity that
	 * this node is bound to
	 * @throws OpenActivitiesException
	 */
	public void uploadLastModifiedForActivity(String activityUuid,  Date date) throws OpenActivitiesException{
		uploadLastModifiedForActivity(activityUuid, date, null);
	}

	
	/**
	 * @param activityUuid
	 * @param date
	 * @param member
	 * @throws OpenActivitiesException
	 */
	public void uploadLastModifiedForActivity(String activityUuid,  Date date, MemberProfile member) throws OpenActivitiesException{
		
		// all 'last access' updates are ignored during sync
		if (getExecutionContext().isSyncActive()){
			if (LOGGER.isLoggable(Level.FINER)) LOGGER.finer("uploadLastModifiedForActivity preempted by Sync");
			return;
		}


		if(activityUuid != null){
			if(date == null)
				date = DateHelper.getCurrentTimestamp();
				
			ActivityBo actBo = new ActivityBo(this.getExecutionContext());
			actBo.open(activityUuid,this.getFlags());
			actBo.uploadLastModified(date, member);			
	
		}
	}

	/**
	 * @param activityUuid
	 * @param date
	 * @param member
	 * @throws OpenActivitiesException
	 */
	protected void uploadLastModifiedForActivityNoRead(String activityUuid,  Date date, MemberProfile member) throws OpenActivitiesException{
		if (getExecutionContext().isSyncActive()){
			if (LOGGER.isLoggable(Level.FINER)) LOGGER.finer("uploadLastModifiedForActivityNoRead preempted by Sync");
			return;
		}
		if(activityUuid != null){
			if(date == null)
				date = DateHelper.getCurrentTimestamp();
				
			ActivityBo actBo = new ActivityBo(this.getExecutionContext());
			// Unlike uploadLastModifiedForActivity, this updates by uuid without opening the
			// activity first.
			actBo.uploadLastModified(activityUuid, date, member);			
	
		}
	}

	/**
	 * update the last accessed time for this node
	 * @throws OpenActivitiesException
	 */
	protected void updateLastAccessed() throws OpenActivitiesException{
		boolean finer = LOGGER.isLoggable(Level.FINER);
		
		// The access time is never written when flag 2 is set or for administrators.
		if(isFlagSet(SKIP_LASTACCESSED_UPDATE) || this.getExecutionContext().isAdministrator()) {
			if (finer) LOGGER.finer("last accessed update skipped because flag was set");
			return;
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd G 'at' hh:mm:ss z");
		
		if (finer) LOGGER.finer("checking if last accessed needs updating");
		boolean updateLastAccessed = false;
		Date activityLastAccesed = _data.getLastAccessed();
		if (finer) LOGGER.finer("activity last accessed stored in db: " + sdf.format(activityLastAccesed));
		GregorianCalendar cdoLastAccessedAdjusted = new GregorianCalendar();
		cdoLastAccessedAdjusted.setTime(activityLastAccesed);
		cdoLastAccessedAdjusted.add(GregorianCalendar.MINUTE, LAST_ACCESSED_DELAY_MINUTES);
		if (finer) LOGGER.finer("cdo last accessed adjusted: " + sdf.format(cdoLastAccessedAdjusted.getTime()));
		GregorianCalendar now = new GregorianCalendar();
		if (finer) LOGGER.finer("now: " + sdf.format(now.getTime()));
        // The access time is written at most once per LAST_ACCESSED_DELAY_MINUTES. If the stored
        // time is 10:00, the first access after 10:30 writes it.
        if (now.after(cdoLastAccessedAdjusted))
        	updateLastAccessed = true;
        if (updateLastAccessed) {
        	if (finer) LOGGER.finer("updating last accessed to now: " + sdf.format(now.getTime()));
        	_dao.updateLastAccessed(_data.getUuid(), now.getTime());
        } else {
        	if (finer) LOGGER.finer("NOT updating last accessed to now: " + sdf.format(now.getTime()));
        }
	}

	
	public Node toDataObject() throws OpenActivitiesException {
		return _data;
	}

	
	protected void createContentIfExists(ContentReference contentRef) throws OpenActivitiesException{
		// A null reference creates nothing.
		if(contentRef != null){
			BitSet flags = new BitSet();
			flags.set(OpenFlags.OVERRIDE_PERMISSION_CHECK);
			ContentBo contentBo = new ContentBo(this.getExecutionContext(), flags);
			contentBo.create(contentRef, null, flags);
			contentBo.close();
		}
	}

	/**
	 * internal helper method to generate the content refence for fetching content
	 * @throws OpenActivitiesException 
	 */
	protected ContentReference prepareDescriptionContent(Content content, Node node) throws OpenActivitiesException {
		ContentReference newContentRef = null;
		if(content != null){
			newContentRef = new ContentReference();
			ContentBo contentBo =new ContentBo(this.getExecutionContext());
			newContentRef = contentBo.getContentReference(content, node.getDescriptionContentReferenceUuid(), node);
			
			// Unlike uploadContent, these helpers always create a new reference uuid and point the
			// node at it.
			newContentRef.setUuid(this.generateUuid());
			newContentRef.setContentUri(ContentHelper.defaultContentUri(newContentRef.getUuid(), content.getFileName()));
			node.setDescriptionContentReferenceUuid(newContentRef.getUuid());
			node.setDescriptionMimeType(newContentRef.getMimeType());
			node.setDescriptionChecksum(content.getDescriptionChecksum());


		}


		return newContentRef;
	}
	
	/**
	 * internal helper method to generate the content refence for fetching content
	 * @throws OpenActivitiesException 
	 */
	protected ContentReference prepareContent(Content content, Node node) throws OpenActivitiesException {
		ContentReference newContentRef = null;
		if(content != null){
			newContentRef = new ContentReference();
			ContentBo contentBo =new ContentBo(this.getExecutionContext());
			newContentRef = contentBo.getContentReference(content, node.getContentReferenceUuid(), node);
			
			newContentRef.setUuid(this.generateUuid());
			newContentRef.setContentUri(ContentHelper.defaultContentUri(newContentRef.getUuid(), content.getFileName()));
			node.setContentReferenceUuid(newContentRef.getUuid());
			node.setContentUri(newContentRef.getContentUri());
			node.setContentMimeType(newContentRef.getMimeType());
			contentBo.writeMetaData(content, node);
		}

		return newContentRef;
	}
	

	/**
	 * internal helper method to generate the content refence for fetching content
	 * @throws OpenActivitiesException 
	 */
	protected ContentReference prepareThumbnail(Content content, Node node) throws OpenActivitiesException {
		ContentReference newContentRef = null;
		Content thumbContent = null;
		// A thumbnail is made only for supported image types, and only when the content asks for
		// one.
		if(content != null && ThumbnailBo.isValidImageMimeType(content.getMimeType()) && content.getGenerateThumbnail()){
			ThumbnailBo thumbnailBo =new ThumbnailBo(this.getExecutionContext());
			thumbContent = thumbnailBo.createThumbnailContent(content);

			if(thumbContent != null){
				ContentBo contentBo =new ContentBo(this.getExecutionContext());
				newContentRef = contentBo.getContentReference(thumbContent, null, node.getActivityUuid(),node);
				
				newContentRef.setUuid(this.generateUuid());
				newContentRef.setContentUri(ContentHelper.defaultContentUri(newContentRef.getUuid(), thumbContent.getFileName()));
				// The thumbnail stream is closed after its reference is built from it.
				ContentHelper.close(thumbContent);
			}
		}

		return newContentRef;
	}	

	
	public void setExternalUuid(String exid) throws OpenActivitiesException{

		// An empty or null external id changes nothing.
		if (exid == null || exid.length() == 0) return;
		this._data.setExid(exid);
		_dao.updateExternalUuid(_data.getUuid(), exid);
	}
	
	public String getUuidByExternalUuid(String exid) throws OpenActivitiesException{

		// Empty or null keys return null without a lookup.
		if (exid == null || exid.length() == 0) return null;
		return _dao.getUuidByExid(exid);
	}
	
	public String getExternalUuidByUuid(String nodeuuid) throws OpenActivitiesException{

		if (nodeuuid == null || nodeuuid.length() == 0) return null;
		return _dao.getExidByUuid(nodeuuid);
	}
	
	public void setNodeSyncDate(Date syncDate) throws OpenActivitiesException{
		// A null date changes nothing.
		if (syncDate == null)return;
		_dao.updateLastSyncDate(_data.getUuid(), syncDate);
	}
	
	public Date getNodeSyncDate() throws OpenActivitiesException{
		return _dao.getLastSyncDate(_data.getUuid());
	}
	
	public void setNodeReplayDate(Date replayDate) throws OpenActivitiesException{
		if (replayDate == null) return;
		_dao.updateLastReplayDate(_data.getUuid(), replayDate);
	}
	
	public Date getNodeReplayDate() throws OpenActivitiesException{
		return _dao.getLastReplayDate(_data.getUuid());
	}

	/**
	 * set the completion state of the node
	 */
	public void setCompletion(int state) throws OpenActivitiesException {
		
		if(!skipPermissionCheck()){	
			PermissionHelper permHlpr = new PermissionHelper(this.getExecutionContext().getMemberId(), _data);
			// Completion uses the task check against the assignee instead of the edit permission.
			if(!permHlpr.canCheckTask(_data.getAssignedTo())){
				String message = logPermissionFailure(_data.getUuid(), _data.getPermissions(), "setCompletion");
				throw new AuthorizationException(message);
			}
		}
	
		_data.setCompletedState(state);
		_dao.updateCompletedState(_data.getUuid(), state);
		
		if(_data.isActivity()){
			// State 1 and every other state use separate event log codes.
			if(state == 1)
				createLogEntry(new EventLogEntry(EventLogEntry.Type.COMPLETEACTIVITY, _data.getActivityUuid(),_data.getUuid(), _data.getName(), false));	
			else
				createLogEntry(new EventLogEntry(EventLogEntry.Type.UNCOMPLETEACTIVITY, _data.getActivityUuid(),_data.getUuid(), _data.getName(), false));	
		}else{
			if(state == 1)
				createLogEntry(new EventLogEntry(EventLogEntry.Type.COMPLETENODE, _data.getActivityUuid(),_data.getUuid(), _data.getName(), _data.isPrivate()));	
			else
				createLogEntry(new EventLogEntry(EventLogEntry.Type.UNCOMPLETENODE, _data.getActivityUuid(),_data.getUuid(), _data.getName(), _data.isPrivate()));	

		}
		
	}
	
	
	


	/**
	 * this method will create field nodes for the given new fields
	 *
	 */
	protected void addFields(List<Field> addList, MemberStamp memberStampLatest, boolean generateValIds) throws OpenActivitiesException {
		if(addList == null) return;
		
		List<ActivityNode> fieldsToSave = null;
		Iterator iterator = addList.iterator();
		fieldsToSave = new ArrayList<ActivityNode>(addList.size());
		
		while(iterator.hasNext()){
			Field field = (Field)iterator.next();
			
			// A new file field has its value reset before conversion.
			if (field.getType() == Field.FieldType.FILE) {
				field.resetValue();
			}			
			
			FieldHelper.FieldToNodeConverter fieldConvertor = new FieldHelper.FieldToNodeConverter(field, _data, memberStampLatest);
			fieldsToSave.add(fieldConvertor.getFieldNode());
		}
		
		if(fieldsToSave.size() > 0){
			
			for(int i=0; i<fieldsToSave.size(); i++){
				ActivityNode entry = fieldsToSave.get(i);
				
				ActivityNodeBo entryBo = new ActivityNodeBo(this.getExecutionContext());
				BitSet flags = new BitSet();
				flags.set(OpenFlags.OVERRIDE_PERMISSION_CHECK);
				// Bit 4 is added only when value ids should be generated.
				if (generateValIds)
					flags.set(OpenFlags.KEEP_UUID);
				entryBo.create(_data.getActivityUuid(), entry, null, flags);
				
			}	
		}
			
	}	


	/**
	 * this method will update the field nodes of the given changed fields
	 *
	 */
	protected void updateFields(List<Field> updateList, MemberStamp memberStampLatest) throws OpenActivitiesException {
		if(updateList == null) return;
		
		class FileMeta {
			public FileMeta(String uuid, String name, int position) {
				this.uuid = uuid;
				this.name = name;
				this.position = position;
			}
			
			public String uuid;
			public String name;
			public int position;
		}
		
		List<ActivityNode> fieldsToSave = null;
		List<FileMeta> metaToSave = null;
		Iterator iterator = updateList.iterator();
		fieldsToSave = new ArrayList<ActivityNode>(updateList.size());
		metaToSave = new ArrayList<FileMeta>(updateList.size()); 
		
		while(iterator.hasNext()){
			Field field = (Field)iterator.next();
			// For file fields only the metadata changes. Position, name and owner values are
			// copied onto a copy of the stored file node, so its content reference stays.
			if (field.getType() == Field.FieldType.FILE) {
				metaToSave.add(new FileMeta(field.getUuid(), field.getName(), field.getPosition()));
			} else {
				FieldHelper.FieldToNodeConverter fieldConvertor = new FieldHelper.FieldToNodeConverter(field, _data, memberStampLatest);
				fieldsToSave.add(fieldConvertor.getFieldNode());
			}
		}
		
		if(fieldsToSave.size() > 0){
			
			for(int i=0; i<fieldsToSave.size(); i++){
				ActivityNode entry = fieldsToSave.get(i);
				
				NodeBo updEntryBo = new NodeBo(this.getExecutionContext());
				Node origNode = _data.getOriginalFieldNode(entry.getUuid());
				BitSet flags = new BitSet();
				flags.set(OpenFlags.OVERRIDE_PERMISSION_CHECK);
				updEntryBo.open(origNode, flags);
				updEntryBo.fromDataObject(entry);
				updEntryBo.save();
				
			}	
		}
		
		if(metaToSave.size() > 0){
			for (int i=0; i<metaToSave.size(); i++) {
				FileMeta fileMeta = metaToSave.get(i);
				NodeBo updEntryBo = new NodeBo(this.getExecutionContext());
				Node origNode = _data.getOriginalFieldNode(fileMeta.uuid);
				Node fileNode = (Node)origNode.clone();

				fileNode.setPosition(fileMeta.position);
				fileNode.setNodeAlias(fileMeta.name);
				fileNode.setLastModified(memberStampLatest);
				fileNode.setParentUuid(_data.getUuid());
				fileNode.setPrivate(_data.isPrivate());		
				fileNode.setPermissions(_data.getPermissions());
				fileNode.setActivityUuid(_data.getActivityUuid());
				// Field file nodes are never part of a pattern.
				fileNode.setPattern(false); //files in field values are never in pattern
				
				BitSet flags = new BitSet();
				flags.set(OpenFlags.OVERRIDE_PERMISSION_CHECK);
				updEntryBo.open(origNode, flags);
				updEntryBo.fromDataObject(fileNode);
				updEntryBo.save();
			}
			
		}
	}

	/**
	 * this method will remove the field nodes of the given fields
	 *
	 */
	protected void deleteFields(List<Field> deleteList, MemberStamp memberStampLatest) throws OpenActivitiesException {
		if(deleteList == null) return;
		List<ActivityNode> fieldsToSave = null;
		Iterator iterator = deleteList.iterator();
		fieldsToSave = new ArrayList<ActivityNode>(deleteList.size());
		
		while(iterator.hasNext()){
			Field field = (Field)iterator.next();
			FieldHelper.FieldToNodeConverter fieldConvertor = new FieldHelper.FieldToNodeConverter(field, _data, memberStampLatest);
			fieldsToSave.add(fieldConvertor.getFieldNode());
		}
		
		if(fieldsToSave.size() > 0){
			
			for(int i=0; i<fieldsToSave.size(); i++){
				ActivityNode entry = fieldsToSave.get(i);
				
				NodeBo removeEntryBo = new NodeBo(this.getExecutionContext());
				Node origNode = _data.getOriginalFieldNode(entry.getUuid());

				// A field with no stored node has nothing to remove and is skipped.
				if(origNode != null){
					BitSet flags = new BitSet();
					flags.set(OpenFlags.OVERRIDE_PERMISSION_CHECK);
					removeEntryBo.open(origNode, flags);
					removeEntryBo.remove();
				}
				
			}	
		}		
		
	}
	
	/**
	 * this method will replace any existing tags with new ones for this node -
	 * and update logs entries accordingly
	 */
	public void setTags(String[] tagNames) throws OpenActivitiesException {
		setTags(tagNames, true);
	}
	
	public void setTags(String[] tagNames, boolean createLogEntry) throws OpenActivitiesException {

		//check for permissions for
		if(!skipPermissionCheck()){	
			PermissionHelper permHlpr = new PermissionHelper(this.getExecutionContext().getMemberId(), _data);
			if(!permHlpr.canTag()){
				String message = logPerimissionFailure(_data.getUuid(), _data.getPermissions(), permHlpr.getTagPermission().getMask());
				throw new AuthorizationException(message);
			}
		}
		
		HashSet tagsToAdd = new HashSet();
		for(int i=0; i<tagNames.length; i++){
			// Incoming names are lowercased and compared with stored names as they are. With
			// stored a and b and input B and C, a is removed, b is kept and c is added.
			tagsToAdd.add(tagNames[i].toLowerCase());
		}

		List tagsToRemove = new LinkedList();
		TagEntry[] currentTagObjects = getTagObjects(null);

		for(int i=0; i<currentTagObjects.length; i++){
			if(!tagsToAdd.contains(currentTagObjects[i].getName())){
				tagsToRemove.add(currentTagObjects[i].getUuid());
			}else{
				tagsToAdd.remove(currentTagObjects[i].getName());
			}
		}

		MemberProfile auth = null;
		// The member profile is loaded only when a tag will actually change.
		if(tagsToRemove.size() > 0 || tagsToAdd.size() > 0) auth = this.getMemberProfile();

		TagBo tagBo = new TagBo(this.getExecutionContext());
		Iterator tagUuidIter = tagsToRemove.iterator();
		while(tagUuidIter.hasNext()){

			//remove from the database
			tagBo.open((String)tagUuidIter.next());
			tagBo.remove();

			
			//log removal
			if(createLogEntry){
				if(_data.isActivity())
					createLogEntry(new EventLogEntry(EventLogEntry.Type.DELETEACTVITIYTAG,_data.getActivityUuid(),_data.getUuid(), tagBo.getDataObject().getName(), _data.getName(), false), auth);
				else
					createLogEntry(new EventLogEntry(EventLogEntry.Type.DELETENODETAG,_data.getActivityUuid(),_data.getUuid(), tagBo.getDataObject().getName(), _data.getName(), _data.isPrivate()), auth);
			}
		}


		//add newly added tags to the database
		Iterator tagAddIter = tagsToAdd.iterator();
		while(tagAddIter.hasNext()){

			TagEntry tag = new TagEntry();
			tag.setNodeUuid(_data.getUuid());
			tag.setName((String)tagAddIter.next());
			tagBo.create(tag);
			
			//log tag entry
			if(createLogEntry){
				if(_data.isActivity())
					createLogEntry(new EventLogEntry(EventLogEntry.Type.CREATEACTVITIYTAG,_data.getActivityUuid(),_data.getUuid(), tag.getName(), _data.getName(), false), auth);
				else
					createLogEntry(new EventLogEntry(EventLogEntry.Type.CREATENODETAG,_data.getActivityUuid(),_data.getUuid(), tag.getName(), _data.getName(), _data.isPrivate()), auth);
			}
		}
		
	}
	
	/**
	 * this method will add the given tags to this node
	 */
	public void addTags(String[] tagNames) throws OpenActivitiesException {
		addTags(tagNames, true);
	}
	
	public void addTags(String[] tagNames, boolean createLogEntry) throws OpenActivitiesException {

		//nothing to add
		if(tagNames == null) return;
		
		//check for permissions for
		if(!skipPermissionCheck()){	
			PermissionHelper permHlpr = new PermissionHelper(this.getExecutionContext().getMemberId(), _data);
			if(!permHlpr.canTag()){
				String message = logPerimissionFailure(_data.getUuid(), _data.getPermissions(), permHlpr.getTagPermission().getMask());
				throw new AuthorizationException(message);
			}
		}
		
		TagBo tagBo = new TagBo(this.getExecutionContext());
		// Duplicates are dropped, but names are stored as given, without the lowercasing done by
		// setTags.
		String[] uniqueTagNames = StringHelper.getUniqueStrings(tagNames);
		TagEntry[] tags = new TagEntry[uniqueTagNames.length];
		
		MemberProfile auth = null;
		if(tags.length > 0) auth = this.getMemberProfile();
		
		
		for(int i=0; i<tags.length; i++){
			tags[i] = new TagEntry();
			tags[i].setNodeUuid(_data.getUuid());
			tags[i].setName(uniqueTagNames[i]);
			tagBo.create(tags[i]);

			//log tag entry
			if(createLogEntry){
				if(_data.isActivity())
					createLogEntry(new EventLogEntry(EventLogEntry.Type.CREATEACTVITIYTAG,_data.getActivityUuid(),_data.getUuid(), tagBo.getDataObject().getName(), _data.getName(), false), auth);
				else
					createLogEntry(new EventLogEntry(EventLogEntry.Type.CREATENODETAG,_data.getActivityUuid(),_data.getUuid(), tagBo.getDataObject().getName(), _data.getName(), _data.isPrivate()), auth);
			}
		}
		
	}
	
	/**
	 * this method will remove the given tags from the node
	 */
	public void removeTags(String[] tagNames) throws OpenActivitiesException {

		if(!skipPermissionCheck()){
			PermissionHelper permHlpr = new PermissionHelper(this.getExecutionContext().getMemberId(), _data);
			if(!permHlpr.canTag()){
				String message = logPerimissionFailure(_data.getUuid(), _data.getPermissions(), permHlpr.getTagPermission().getMask());
				throw new AuthorizationException(message);
			}
		}
		
		HashSet tagsToRemove = new HashSet();
		for(int i=0; i<tagNames.length; i++){
			// Matching is exact, including case. Every removal is logged, as there is no option to
			// skip it.
			tagsToRemove.add(tagNames[i]);
		}
		
		TagEntry[] existingTags = getTagObjects(null);
		
		MemberProfile auth = null;
		if(existingTags.length > 0) auth = this.getMemberProfile();
		
		TagBo tagBo = new TagBo(this.getExecutionContext());
		
		for(int i=0; i<existingTags.length; i++){
			if(tagsToRemove.contains(existingTags[i].getName())){
				tagBo.open(existingTags[i].getUuid());
				tagBo.remove();
				if(_data.isActivity())
					createLogEntry(new EventLogEntry(EventLogEntry.Type.DELETEACTVITIYTAG,_data.getActivityUuid(),_data.getUuid(), tagBo.getDataObject().getName(), _data.getName(), false), auth);
				else
					createLogEntry(new EventLogEntry(EventLogEntry.Type.DELETENODETAG,_data.getActivityUuid(),_data.getUuid(), tagBo.getDataObject().getName(), _data.getName(), _data.isPrivate()), auth);
			}
		}

	}
	
	public Tag[] getTags(TagRetrievalOptions options) throws OpenActivitiesException{
		return this.getDaoFactory().getTagDao().getTagsForNode(_data.getUuid(),  options);
	}
	
	public TagEntry[] getTagObjects(TagRetrievalOptions options) throws OpenActivitiesException{
		return this.getDaoFactory().getTagDao().getTagObjectsForNode(_data.getUuid(), options);
	}
	
	
	/**
	 * calculates the default position after the last child of the node's parent
	 * @throws OpenActivitiesException 
	 */
	protected int calculateDefaultCreationPosition(Node data) throws OpenActivitiesException {
		return calculateDefaultCreationPosition(data,getDaoFactory().getNodeSummaryDao().getMaxChildPosition(data.getParentUuid()));
	}
	
	
	
	/**
	 * this method will handle any default positioning of nodes when created
	 *  --the default positioning works as follows...
	 *  --a parent 
	 *    --1st child will have value 1000
	 *    --2nd child will have value 2000 and so on
	 * If multiple users create nodes, you could have clashing with positioning
	 */
	protected int calculateDefaultCreationPosition(Node data, int siblingPosition) {
			
		//create starting position
		if(siblingPosition != Integer.MIN_VALUE){
			// The step that would cross MAX_POSITION is clamped instead, because adding 1000 could
			// overflow int. If the last sibling is at 5000, the new node gets 6000. If it is at
			// MAX_POSITION - 500, the new node gets MAX_POSITION exactly. That value later makes
			// reogranizePositions respace all children.
			if((MAX_POSITION - POSITION_INTERVAL) <= siblingPosition){
				siblingPosition = MAX_POSITION;
			}else{
				siblingPosition += POSITION_INTERVAL;
			}
		}else{
			// Integer.MIN_VALUE from getMaxChildPosition means the parent has no children yet, so
			// numbering starts at START_POSITION.
			siblingPosition = START_POSITION;
		}
		
		data.setPosition(siblingPosition);
		
		return siblingPosition;
	}


	
	
	public boolean exists(String uuid){
		return false;
	}

	public boolean isNodeDeleted() {
		return _data.isDeleted();
	}

	public boolean isNodeAnActivity() {
		return _data.isActivity();
	}

	public boolean isNodeAnActivityNode() {
		return _data.isNode();
	}
	
	/**
	 * This method will take the node passed in and populate anything that should be
	 * defaulted to the parent's value
	 * @param child
	 */
	protected void setupDefaultsFromParentActivity(Node child) throws OpenActivitiesException
	{

		//make sure the parent uuid is valid
		if(child.getParentUuid() != null && child.getParentUuid().length() == 36){
			NodeSummaryBo summaryBo = new NodeSummaryBo(this.getExecutionContext());
			summaryBo.open(child.getParentUuid());
			NodeSummary nodeSum = summaryBo.toDataObject();
	
			//if this isn't an in pattern entry creation, create entry based off parent activity
			if(child.getPatternValue() == -1)
				child.setPattern(nodeSum.isInPattern());
			
		}else{
			//if this isn't an in pattern entry creation, create entry based off parent activity
			if(child.getPatternValue() == -1)
				child.setPattern(false);
		}
	}



}
