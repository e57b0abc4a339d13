/*
 * Creates, opens, saves and imports single activity nodes, wrapping an ActivityNode in the NodeBo
 * lifecycle from the base class. Opening reads the node through NodeDao, applies permissions and
 * derives its tree level from the ancestor chain. Creation checks the caller's create-entries
 * permission and the configured content size limits. It then either parses an email upload into a
 * parent node with children or inserts one node with its description and file content, followed by
 * tree, tag, field, log and position updates. The static size-limit map is built once from
 * configuration and shared by every instance.
 */
package com.ibm.openactivities.internal.service.core;

import com.ibm.openactivities.ExecutionContext;
import com.ibm.openactivities.constant.Permission;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.MemberStamp;
import com.ibm.openactivities.data.Node;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.helper.DateHelper;
import com.ibm.openactivities.data.helper.PermissionMaskHelper;
import com.ibm.openactivities.exception.AuthorizationException;
import com.ibm.openactivities.exception.ContentSizeLimitExceededException;
import com.ibm.openactivities.exception.NodeNotFoundException;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.config.OpenActivitiesConfig;
import com.ibm.openactivities.internal.service.store.helper.ContentHelper;
import com.ibm.openactivities.internal.service.store.interfaces.NodeDao;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.util.LogUtil;
import com.ibm.openactivities.util.MimeEmailParser;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.io.IOException;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class ActivityNodeBo extends NodeBo
{   
    // class constructors -------------------------------------------------------------------------
    protected ActivityNodeBo(ExecutionContext ec, ActivityNode inNode, BitSet inOptionSet)
            throws OpenActivitiesException
    {
        this(ec);
        open(inNode, inOptionSet);
    }
   
    public ActivityNodeBo(ExecutionContext ec)
            throws OpenActivitiesException
    {
        super(ec);
        // Assigned in the constructor body, which runs after field initializers, so the field's
        // null initializer does not overwrite it.
        _dao = getDaoFactory().getNodeDao();
    }

    
    public String getUuid() throws OpenActivitiesException 
    {
        return ((ActivityNode)_data).getUuid();
    }
    
    // NodeBo overridden methods ------------------------------------------------------------------
    @Override
    public void open(String inUuid)
            throws OpenActivitiesException
    {
        open(inUuid, null);
    }

    /**
     * Permissions are populated on the raw Node before it is wrapped, so the ActivityNode carries
     * them. getExternalData runs last because it needs the _data set by the inner open. A missing
     * node ends with NodeNotFoundException carrying the trimmed uuid.
     */
    @Override
    public void open(String inUuid, BitSet inOptions)
            throws OpenActivitiesException
    {
        String uuid = trimUuid(inUuid);
    
        Node node = _dao.getNode(uuid);
        if (node == null)
        {
            throw new NodeNotFoundException(uuid);
        }
        populateNodePermissions(node);
        open(new ActivityNode(node), inOptions);
        getExternalData();
    }
    
    /**
     * The tree level is one less than the number of ancestor uuids returned, e.g. three ancestor
     * uuids give level 2.
     */
    protected void getExternalData()
            throws OpenActivitiesException
    {
        // Get parents
        TreeMaintainerBo tmb = new TreeMaintainerBo(getExecutionContext());
        String[] ancestorUuids = tmb.getAncestorUuids(_data.getUuid());
        
        // The level is derived from the number of ancestors
        ((ActivityNode)_data).setLevel(ancestorUuids.length - 1);
    }

	/**
	 * The activity's last-modified stamp is updated before the node itself is saved, both using
	 * the same timestamp and user. Field nodes are saved without an UPDATENODE log entry.
	 */
	@Override
	public void save(boolean updateLastModified)
            throws OpenActivitiesException
    {
	    Date now = DateHelper.getCurrentTimestamp();
	    
	    MemberProfile user = getMemberProfile();
	    
	    if (updateLastModified)
        {
	    	uploadLastModifiedForActivity(((ActivityNode)_data).getActivityUuid(), now, user);
        }
	    
	    // Save the node through the base class
	    super.save(updateLastModified, false, user);
	    
	    if(!((ActivityNode)_data).isField() ){
	    	createLogEntry(new EventLogEntry(EventLogEntry.Type.UPDATENODE, ((ActivityNode)_data).getActivityUuid(), ((ActivityNode)_data).getUuid(), ((ActivityNode)_data).getName(), ((ActivityNode)_data).isPrivate() ), user);
	    }
    }

    @Override
    public void save()
            throws OpenActivitiesException
    {
        // Saving without an argument always updates the activity's last-modified stamp.
        save(true);
    }

    public void createWithContent(String txUuid, ActivityNode inNodeToCreate, Content inContent)
            throws OpenActivitiesException
    {
        create(txUuid, inNodeToCreate, inContent, null);
    }

    /**
     * Parses the content stream as a MIME message and turns it into a small tree. The first
     * NodeData becomes the parent, created through createWithFile on this object, so the later
     * fromDataObject and save apply to it. Each further part gets its own ActivityNodeBo. Parts
     * whose cid is referenced by the parent body become hidden child nodes; the rest become
     * attachment file fields. IOException and MessagingException are wrapped in
     * OpenActivitiesException, and the incoming content is closed in every case.
     */
    public void createFromEmail(String txUuid, ActivityNode inNodeToCreate, Content inContent, BitSet optionSet)
        throws OpenActivitiesException {
        
        try {
            Session session = Session.getInstance(new Properties());
            MimeMessage mimeMessage = new MimeMessage(session, inContent.getInputStream());
            
            inNodeToCreate.setType("activities/email");
            
            // Get list of node data that we're going to save
            String uuid = null;
            if (optionSet != null && optionSet.get(KEEP_UUID))
                uuid = inNodeToCreate.getUuid();
            // Defaults are set on the incoming node before parsing, so the parser receives a node
            // that already has its uuid, activity, parent and timestamps.
            setNodeDefaults(uuid, txUuid, inNodeToCreate, DateHelper.getCurrentTimestamp());
            MimeEmailParser parser = new MimeEmailParser(mimeMessage, txUuid, inNodeToCreate);
            List<MimeEmailParser.NodeData> nodeList = parser.getActivityData();
            Iterator<MimeEmailParser.NodeData> it = nodeList.iterator();
            
            // First node is the parent.  
            MimeEmailParser.NodeData parentNode = it.next();
          
            // Create the parent
            BitSet createOptionSet = new BitSet();
            createOptionSet.set(4);
            // The parent is created with its own option set instead of the caller's, and its
            // content is closed right after.
            createWithFile(txUuid, parentNode.node, parentNode.content, createOptionSet);
            ContentHelper.close(parentNode.content);
            List<String> cids = parser.getCids();
            String descriptionData = parser.getParentDescription();
            
            // Save the rest as children of the first one
            while (it.hasNext()) {
                MimeEmailParser.NodeData nd = it.next();
                ActivityNodeBo bo = new ActivityNodeBo(getExecutionContext());
               
                // Only parts whose content id appears in the parser's cid list are treated as
                // inline; their creation also rewrites the parent description.
                if (cids.contains(nd.cid)) {
                    // Save cid type subnodes as hidden
                    nd.node.setHidden(true);
                    bo.create(txUuid, nd.node, nd.content, optionSet);
                    
                    // Replace content id references with subnode URI.  
                    descriptionData = replaceCids(parentNode, nd.cid, nd, descriptionData);
                } else {
                    // This is a non inlined attachment.  Make a file field of type attachment and add it to the parent
                    bo.create(txUuid, nd.node, null, optionSet);
                    String attachmentString = null;
                    // Falls back to the literal label when the resource lookup throws.
                    try {
                       attachmentString = _resources.getString("label.attachment");
                    } catch (Exception ex) {
                       attachmentString = "Attachment";
                    }
                    bo.createFileField(attachmentString, nd.content);
                }
            }
            
            // If we changed any links, save new description
            parentNode.node.setDescription(descriptionData);
            // The possibly rewritten description is copied back into this object's data before
            // saving; it stays as parsed when no cid was replaced.
            fromDataObject(parentNode.node);
            save();
        } catch (IOException e) {
            throw new OpenActivitiesException(e);
        } catch (MessagingException e) {
            throw new OpenActivitiesException(e);
        } finally {
            ContentHelper.close(inContent);
        }
    }
    
    /**
     * Only descriptions whose mime type starts with text are rewritten. Every match of "cid:" plus
     * the id, used as a regular expression by replaceAll, becomes "/activities" followed by the
     * child's content URI, e.g. cid:img1 becomes /activities plus that URI. Other mime types
     * return the description unchanged.
     */
    private String replaceCids(MimeEmailParser.NodeData parentNode, String cidToReplace, MimeEmailParser.NodeData replacement, String descriptionData) {
        String result = descriptionData;
        // Replace content ids with real URLs.
      String possibleUri = "cid:" + cidToReplace;
      if (parentNode.node.getDescriptionMimeType().startsWith("text")) {
          result = descriptionData.replaceAll(possibleUri, "/activities" + replacement.node.getContentUri());
        }
        return result;
    }
    /**
     * Returns the caller's permission mask for the activity whether or not the check runs. When
     * checks are not skipped and the mask lacks CREATE_ENTRIES, the failure is logged and
     * AuthorizationException is thrown.
     */
    public int checkCreateEntriesPermission(String txUuid)
            throws OpenActivitiesException
        {
            // Permission determination done in line.
            int perms = getPermissions(txUuid);
            if (skipPermissionCheck() == false) {
        		PermissionMaskHelper pm = new PermissionMaskHelper(perms);
        		if (!pm.hasPermission(Permission.CREATE_ENTRIES.getMask()))
        		{
        	        String failureMessage = logPerimissionFailure(txUuid, perms, Permission.CREATE_ENTRIES.getMask());
        			throw new AuthorizationException(failureMessage);
        		}
            }
            return perms;
        }

    public void create(String txUuid, ActivityNode inNode, Content inContent, BitSet optionSet)
            throws OpenActivitiesException
    {
        // The permission mask is stored on the node before anything is written, and over-limit
        // content fails with OpenActivitiesException before any insert.
        inNode.setPermissions(checkCreateEntriesPermission(txUuid));
        
        try {
			checkContentSizeForLimits(inContent);
		} catch (ContentSizeLimitExceededException e) {
			throw new OpenActivitiesException(e);
		}
        boolean createIsEmail = false;
        if (inContent != null)
        {
        	String mimeType = inContent.getMimeType();
        	String fileName = inContent.getFileName();
        	
        	// Content counts as email when its mime type is message/rfc822 in any letter case or,
        	// failing that, when its file name ends in .eml or .msg, e.g. Report.EML.
        	if (mimeType != null && mimeType.equalsIgnoreCase("message/rfc822"))
        	{
        		createIsEmail = true;
        	}
        	else if (fileName != null)
        	{
        		if (fileName.toLowerCase().endsWith(".eml") || fileName.toLowerCase().endsWith(".msg"))
        		{
        			createIsEmail = true;
        		}
        	}
        	
        }
        if (createIsEmail) {
            createFromEmail(txUuid, inNode, inContent, optionSet);
        } else {
          createWithFile(txUuid, inNode, inContent, optionSet);
        }
        // Content is closed here after both branches; the email branch also closes it in its own
        // finally block.
        ContentHelper.close(inContent);
    }
    
    /**
     * One timestamp is shared by every part of the new node. Content references are prepared
     * before the insert but created only after the node row exists and this object is opened on
     * it. Field nodes stop after content creation and get no tree update, log entry, tags, fields,
     * repositioning or activity timestamp update.
     */
    private void createWithFile(String txUuid, ActivityNode inNode, Content inContent, BitSet optionSet)
            throws OpenActivitiesException
    {
        // Save the current timestamp so that all the components get the same
        Date now = DateHelper.getCurrentTimestamp();
        String uuid = null;
        // KEEP_UUID keeps the caller's uuid; otherwise setNodeDefaults generates one.
        if (optionSet != null && optionSet.get(KEEP_UUID))
        		uuid = inNode.getUuid();
        setNodeDefaults(uuid, txUuid, inNode, now);
        
        validateNodeTypeRestrictions(inNode);
        
        ContentReference descriptionContentRef = prepareDescriptionContent(ContentHelper.truncateLongDescription(inNode), inNode);
        ContentReference contentRef = prepareContent(inContent, inNode);
        
        // Integer.MIN_VALUE marks an unset position, so non-field nodes with no position get a
        // computed default.
        if (inNode.getPosition() == Integer.MIN_VALUE && !inNode.isField())
        {
            calculateDefaultCreationPosition(inNode);
        }
        
        _dao.insert(inNode);
        open(inNode, optionSet);
        
        createContentIfExists(descriptionContentRef);
        createContentIfExists(contentRef);
        
        if(!inNode.isField()) {
	        updateTree();
	        
	        getExternalData();
	        
	        MemberProfile user = getMemberProfile();
	        
	        createLogEntry(new EventLogEntry(EventLogEntry.Type.CREATENODE, ((ActivityNode)_data).getActivityUuid(), ((ActivityNode)_data).getUuid(), ((ActivityNode)_data).getName(), ((ActivityNode)_data).isPrivate() ), user);
	
	        createTags();
	        
	        // Create the node's fields
	        saveFields();
	        
	        // Commit before reorganizing positions
	        getExecutionContext().commitAndContinue();
	        // The work so far is committed before sibling positions are reorganised around the new
	        // node.
	        reogranizePositions(((ActivityNode)_data).getPosition(), Integer.MIN_VALUE, ((ActivityNode)_data).getParentUuid(), ((ActivityNode)_data).getUuid());
	        // Only non-private nodes update the activity's last-modified stamp, in a fresh
	        // transaction after a commit, using the new node's own modification date.
	        if (! ((ActivityNode)_data).isPrivate() )
	        {
	        	ExecutionContext ec = getExecutionContext();
	        	ec.commit();
	        	ec.begin();
	            uploadLastModifiedForActivityNoRead(((ActivityNode)_data).getActivityUuid(), ((ActivityNode)_data).getLastModified().getDate(), user);
	        }
        
        }
    }
    
    /**
     * Does nothing for null content; otherwise a short-lived ContentBo creates the referenced
     * content against the given node and is then closed.
     */
    protected void createContentIfExists(ActivityNode node, Content inContent, ContentReference inRef)
        throws OpenActivitiesException
	{
		if (inContent != null)
		{
			ContentBo bo = new ContentBo(getExecutionContext());
			bo.create(inRef, node);
			bo.close();
		}
	}
    
    /**
     * Fills missing values on the node in place. A new uuid, also used as exid, is generated when
     * none is supplied or it begins with the temporary prefix, and an empty exid or alias falls
     * back to the uuid. Content size is name length plus description length, e.g. a 4-character
     * name and a 10-character description give 14. An empty parent becomes the activity itself,
     * and the created and last-modified stamps are set only when absent.
     */
    private void setNodeDefaults(String copyUuid, String txUuid, ActivityNode inNode, Date now)
        throws OpenActivitiesException
    {   
    	if (! inNode.isField() )
         {
	        // Set the defaults
	        if (inNode.getName() == null || inNode.getName().trim().equals(""))
	        {
	            // Only non-field nodes get the localized untitled label, and only when the name is
	            // null or whitespace.
	            inNode.setName(_resources.getString("label.untitled"));
	        }
         }
        
        // Generate a new uuid unless a real one was supplied
        if (copyUuid == null || copyUuid.startsWith("$$tempNewUuid"))
        {
            inNode.setUuid(generateUuid());
            inNode.setExid(inNode.getUuid());
        }
        
        inNode.setActivityUuid(txUuid);
        
        if (inNode.getExid() == null || inNode.getExid().length() == 0)
        {
            inNode.setExid(inNode.getUuid());
        }
        
        if (inNode.getNodeAlias() == null || inNode.getNodeAlias().length() == 0)
        {
            inNode.setNodeAlias(inNode.getUuid());
        }
        
        int size = inNode.getName() == null ? 0 : inNode.getName().length();
        if (inNode.getDescription() != null)
        {
        	size += inNode.getDescription().length();
        }
        inNode.setContentSize(size);
        
        // level is set by tree maintainer
        if (inNode.getParentUuid() == null || inNode.getParentUuid().length() == 0)
        {
            inNode.setParentUuid(txUuid);
        }
        
        if(!inNode.isField() )
        {
        	// Runs after the parent default is applied, so a top-level node already points at the
        	// activity.
        	setupDefaultsFromParentActivity(inNode);
        }
        
        MemberProfile user = getMemberProfile();
        if (inNode.getCreated() == null)
        {
            inNode.setCreated(new MemberStamp(now, user));
        }
        
        if (inNode.getLastModified() == null)
        {
            inNode.setLastModified(new MemberStamp(now, user));
        }
        
        // Nodes created are "last accessed" at creation time.
        inNode.setLastAccessed(now);
    }
    
    @Override
    public Node toDataObject()
            throws OpenActivitiesException
    {
        return this._data;
    }

    /**
     * The NodeSummaryBo is opened on this node's uuid and then discarded; the returned object is
     * this object's own _data, and options is not read.
     */
    public ActivityNode toDataObject(NodeRetrievalOptions options)
            throws OpenActivitiesException
    {
        NodeSummaryBo bo = new NodeSummaryBo(getExecutionContext());
        bo.open(((ActivityNode)this._data).getUuid());
        return (ActivityNode) this._data;
    }
    
    /**
     * Size limits are checked before any change is made. A temp placeholder node then has its file
     * content removed; any other node has the given content applied through updateContent.
     */
    public void fromDataObject(ActivityNode inNode, Content inContent)
            throws OpenActivitiesException
    {
    	try {
			checkContentSizeForLimits(inContent);
		} catch (ContentSizeLimitExceededException e) {
			throw new OpenActivitiesException(e);
		}
        fromDataObject(inNode);
        if (inNode.isTempPlaceholder())
            removeFileContent();
        else
            updateContent(inContent);
    }
    
    /**
     * Inserts the node as given, without permission checks, defaults or size limits, keeping its
     * uuid and setting its alias to that uuid. Description, file and thumbnail content are
     * prepared first and created after the insert. The thumbnail is linked to the file content
     * only when one was prepared. Unlike createWithFile, it writes no log entry and does not
     * reposition siblings.
     */
    public void rawInsert(ActivityNode inNode, Content inContent)
            throws OpenActivitiesException
    {
        // Create the description content
        ContentReference descriptionContentRef = prepareDescriptionContent(ContentHelper.truncateLongDescription(inNode), inNode);
        
        // Create the actual content
        ContentReference contentRef = prepareContent(inContent, inNode);
        
        // Create the thumbnail
        ContentReference thumbnailContentRef = prepareThumbnail(inContent, inNode);
        
        inNode.setExid(inNode.getExid());
        inNode.setNodeAlias(inNode.getUuid());
        
        _dao.insert(inNode);
        open(inNode, null);
        
        createContentIfExists(descriptionContentRef);
        createContentIfExists(contentRef);
        if (thumbnailContentRef != null)
        {
            createContentIfExists(thumbnailContentRef);
            ThumbnailBo tnbo = new ThumbnailBo(getExecutionContext());
            tnbo.create(contentRef, thumbnailContentRef);
        }
        // Create the node's tags
        createTags();
        
        // Create the node's fields
        saveFields();
        
        updateTree();
    }
    
    /**
     * Null content and active sync skip all limits. Each key is a regular expression that must
     * match the whole mime type or the whole file name, and the map's iteration order decides
     * which matching key is tried first. A limit of 0 rejects the content outright. A nonzero size
     * above the limit throws, a nonzero size within it ends the check, and a zero size moves on to
     * the next key, e.g. key .*\.txt with limit 5000 rejects a 6000-byte notes.txt.
     */
    private void checkContentSizeForLimits(Content inContent) throws ContentSizeLimitExceededException
    {
    	String mimeType = "";
    	String fileName = "";
    	Object mapKey = null;
    	long limit = 0;
    	if (inContent == null)
    		return;  // No limits on no content
    	if (this.getExecutionContext().isSyncActive()) {
    		return;  // No limits while sync is active
    	}
    	if (inContent.getMimeType() != null)
    		mimeType = inContent.getMimeType();
    	if (inContent.getFileName() != null)
    		fileName = inContent.getFileName();
    	
    	Set<String> keys = _config.keySet();
    	for (String key: keys)
    	{
    		if (!mimeType.matches(key) && !fileName.matches(key))
    			continue;
    		Long limitValue = (Long)_config.get(key);
    		limit = limitValue.longValue();
    		if (limit == 0)
    		{
    			String limitText = "**" + _rbh.getString("err.content.not.allowed", new String[] {mimeType, fileName});
    			throw new ContentSizeLimitExceededException(limitText);
    		}
    		long fileSize = inContent.getSize();
    		if (fileSize != 0)  // Zero could be unknown or zero bytes
    		{
    			if (fileSize > limit)
    			{
    				String limitText = _rbh.getString("err.content.size.limit.exceeded", new String[] {mimeType, fileName, limitValue.toString()}); 
    				throw new ContentSizeLimitExceededException(limitText);
    			}
    			return;
    		}
    	}
    }
    
    // Static data --------------------------------------------------------------------------------
    private static ResourceBundleHelper _rbh = new ResourceBundleHelper(ActivityNodeBo.class);
    private static ResourceBundleHelper _resources = CSResourceBundle.getResourceHelper();
    /**
     * Maps each configured pattern to its byte limit; it is only written by the static initializer
     * below.
     */
    private static Map _config = new HashMap(); 
    
    // Static initializer ------------------------------------------------------------------------
    static {
    	// Set up the configuration for content size analysis
    	String mimeFilenameRegexs = OpenActivitiesConfig.INSTANCE.getString("size.limits.mimeFilenameRegexs", null);
    	// This is a list of the mime types and filenames which can or cannot be created
    	// e.g. message/rfc822, .*\.(doc|txt), const\.class
    	if (mimeFilenameRegexs != null)
    	{
    		StringTokenizer st = new StringTokenizer(mimeFilenameRegexs, ",");
    		int count = st.countTokens();
    		String [] mimeFilenames = new String[count];
    		int index = 0;
    		while (st.hasMoreElements()) mimeFilenames[index++] = (String)st.nextElement();
    		String limits = OpenActivitiesConfig.INSTANCE.getString("size.limits.limits", null);
    		if (limits != null)
    		{
    			index = 0;
    			st = new StringTokenizer(limits, ",");
    			while (st.hasMoreElements())
    			{
    				String s = (String)st.nextElement();
    				long limit = 0L;
    				try
    				{
    					// A limit that fails to parse becomes 0, which later rejects every
    					// matching content outright.
    					limit = Long.parseLong(s);
    				}
    				catch (NumberFormatException x)
    				{
    					// Treat an unparsable limit as zero
    					limit = 0L;
    				}
    				// Limit tokens beyond the pattern count are dropped; when fewer limits than
    				// patterns are given, the remaining patterns get no entry and so no limit.
    				if (index < count)  // Should always be true in sane configuration
    				{
    					String pattern = mimeFilenames[index++];
    					Long l = new Long(limit);
    					_config.put(pattern, l);
    					if (LogUtil.isTraceEnabled()) LogUtil.traceMessage("ActivityNodeBo", "static", "Configuration: added limit for " + pattern + " of " + l.toString());
    				}
    			}
    		}
    	}
    }
    
    
    // Instance data ------------------------------------------------------------------------------
    private NodeDao _dao = null;
}
