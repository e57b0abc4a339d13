package com.ibm.openactivities.internal.service.core;

import com.ibm.openactivities.ExecutionContext;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.Node;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.NotFoundException;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.objectstore.ContentAsObjectData;
import com.ibm.openactivities.internal.objectstore.ObjectDataAsContent;
import com.ibm.openactivities.internal.objectstore.ObjectStoreFactory;
import com.ibm.openactivities.internal.service.store.helper.ContentHelper;
import com.ibm.openactivities.internal.service.store.interfaces.ContentReferenceDao;
import com.ibm.openactivities.objectstore.ObjectData;
import com.ibm.openactivities.objectstore.ObjectStore;
import com.ibm.openactivities.objectstore.ObjectStoreException;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.util.BitSet;

/**
 * Business object for loading/saving content references.
 * 
 */
public class ContentBo extends BaseBo
{
    private static ResourceBundleHelper _resources = CSResourceBundle.getResourceHelper();

    private ContentReferenceDao _dao = null;
    private ContentReference _data = null;

    /**
     * Opens with flags but no data, so no permission check runs here.
     */
    protected ContentBo(ExecutionContext ec, BitSet flags) throws OpenActivitiesException
    {
        this(ec);
        this.open(flags);
    }

    public ContentBo(ExecutionContext ec) throws OpenActivitiesException
    {
        super(ec);
        _dao = getDaoFactory().getContentReferenceDao();
    }

    /**
     * Returns false instead of throwing when the reference is missing; the object is still left
     * open, with null data.
     */
    public boolean openForPurge(String contentUuid) throws OpenActivitiesException
    {
        return open(contentUuid, false, null);
    }

    public void open(String contentUuid) throws OpenActivitiesException
    {
        this.open(contentUuid, true, null);
    }

    public void open(String contentUuid, BitSet flags) throws OpenActivitiesException
    {
        this.open(contentUuid, true, flags);
    }

    /**
     * When the reference is missing and no exception is requested, the object is still opened, so
     * isOpen() is true and toDataObject() returns null.
     */
    protected boolean open(String contentUuid, boolean throwOnNotFound, BitSet flags) throws OpenActivitiesException
    {
        boolean result = true;
        ContentReference data = _dao.getContentReference(contentUuid);

        if (data == null)
        {
            result = false;

            if (throwOnNotFound)
            {
                throw new NotFoundException(_resources.getString("err.contentref.uuid", contentUuid));
            }
        }

        this.open(data, null, flags);

        return result;
    }

    protected void open(ContentReference data, ActivityNode potentialParent, BitSet flags) throws OpenActivitiesException
    {
        // Must run first so that skipPermissionCheck() sees these flags.
        super.open(flags);

        _data = data;

        if (!this.skipPermissionCheck() && _data != null)
        {
            boolean needToOpenNode = true;

            if (potentialParent != null)
            {
                // The uuid comparison ignores case. When the reference belongs to the given
                // parent, the node is not opened a second time; a parent with a null uuid always
                // causes the node to be opened.
                if (potentialParent.getUuid() != null && _data.getNodeUuid().compareToIgnoreCase(potentialParent.getUuid()) == 0)
                {
                    needToOpenNode = false;
                }
            }

            if (needToOpenNode)
            {
                // The owning node is opened with the same flags only to apply its checks; the
                // NodeBo is not kept.
                NodeBo nodeBo = new NodeBo(getExecutionContext());
                nodeBo.open(_data.getNodeUuid(), flags);
            }
        }
    }

    public ContentReference toDataObject() throws OpenActivitiesException
    {
        return _data;
    }

    /**
     * Update the opened DAO with what was loaded.
     */
    public void save() throws OpenActivitiesException
    {
        _dao.update(_data);
    }

    public void create(ContentReference data) throws OpenActivitiesException
    {
        this.create(data,  null, null);
    }

    protected void create(ContentReference data, ActivityNode potentialParent) throws OpenActivitiesException
    {
        this.create(data, potentialParent, null);
    }

    public void create(ContentReference data, ActivityNode potentialParent, BitSet flags) throws OpenActivitiesException
    {
        // A uuid is kept only if it is exactly 36 characters long; a null or 32-character value is
        // replaced.
        if (data.getUuid() == null || data.getUuid().length() != 36)
        {
            data.setUuid(generateUuid());
        }

        // The row is inserted before open(), so any node check runs after the insert.
        _dao.insert(data);
        this.open(data, potentialParent, flags);
    }

    /**
     * Copy the updatable fields of the given content reference into the loaded data.
     */
    public void fromDataObject(ContentReference data) throws OpenActivitiesException
    {
        // Requires an opened reference. The uuid and node uuid are not copied, so save() updates
        // the row that was loaded.
        _data.setSize(data.getSize());
        _data.setStoreType(data.getStoreType());
        _data.setStoreUri(data.getStoreUri());
        _data.setMimeType(data.getMimeType());
        _data.setContentUri(data.getContentUri());
    }

    public void fromFullDataObject(ContentReference data) throws OpenActivitiesException
    {
        // Works on an object that was never opened; all seven fields are copied from the argument.
        if (_data == null)
        {
            _data = new ContentReference();
            //make sure all fields are copied in so they don't get updated as null.
        }

        _data.setNodeUuid(data.getNodeUuid());
        _data.setUuid(data.getUuid());
        _data.setSize(data.getSize());
        _data.setStoreType(data.getStoreType());
        _data.setStoreUri(data.getStoreUri());
        _data.setMimeType(data.getMimeType());
        _data.setContentUri(data.getContentUri());
    }

    /**
     * Hard delete the object from the database and file store.
     */
    public void purge() throws OpenActivitiesException
    {
        // delete the content from storage
        removeContent();

        _dao.purge(_data.getUuid());
        this.close();
    }

    /**
     * Get the content based on this reference.
     * @return the content
     */
    public Content getContent() throws OpenActivitiesException
    {
        // The store type selects the object store; the store uri locates the content within it.
        ObjectStore objectStore = ObjectStoreFactory.INSTANCE.getObjectStore(_data.getStoreType());
        ObjectData objectData = null;

        try
        {
            objectData = objectStore.getObjectData(_data.getStoreUri());
        }
        catch (ObjectStoreException e)
        {
            throw new OpenActivitiesException(e);
        }

        Content content = new ObjectDataAsContent(objectData);
        content.setMimeType(_data.getMimeType());
        return content;
    }

    /**
     * Remove the content from the binary store associated with this content reference.
     */
    private void removeContent() throws OpenActivitiesException
    {
        ObjectStore objectStore = ObjectStoreFactory.INSTANCE.getObjectStore(_data.getStoreType());

        try
        {
            objectStore.removeObjectData(_data.getStoreUri());
        }
        catch (ObjectStoreException e)
        {
            throw new OpenActivitiesException(e);
        }
    }

    /**
     * Update the content reference with the given uuid, or add a new one if no uuid is given.
     * @return the saved content reference.
     */
    public ContentReference updateOrCreateContentReference(String contentUuid, ContentReference contentRef) throws OpenActivitiesException
    {
        // A separate object is used so this object's own state is not touched. With a uuid, the
        // reference is opened (which throws if it is not found) and then updated; without one,
        // create() generates a uuid.
        ContentBo contentBo = new ContentBo(getExecutionContext());

        if (contentUuid != null)
        {
            contentBo.open(contentUuid);
            contentBo.fromDataObject(contentRef);
            contentBo.save();
        }
        else
        {
            contentBo.create(contentRef);
        }

        ContentReference cr = contentBo.toDataObject();
        contentBo.close();

        return cr;
    }

    /**
     * Update the existing content reference with all fields of the given one.
     */
    public void updateContentReference(ContentReference contentRef) throws OpenActivitiesException
    {
        // Never opened, so no permission check runs, and every field is taken from the argument.
        ContentBo contentBo = new ContentBo(getExecutionContext());

        contentBo.fromFullDataObject(contentRef);
        contentBo.save();
        contentBo.close();
    }

    /**
     * This method create a new content reference object based on the input parameters. It also invokes
     * the object store to save the actual content into the underlying store.
     */
    public ContentReference getContentReference(Content content, String existingContentUuid, NodeSummary potentialParent) throws OpenActivitiesException
    {
        // The parent's activity uuid is used as the activity uuid.
        return this.getContentReference(content, existingContentUuid, potentialParent.getActivityUuid(), potentialParent);
    }

    public ContentReference getContentReference(Content content, String existingContentUuid, NodeSummary potentialParent, boolean isExternal) throws OpenActivitiesException
    {
        return this.getContentReference(content, existingContentUuid, potentialParent.getActivityUuid(), potentialParent, isExternal);
    }

    public ContentReference getContentReference(Content content, String existingContentUuid,  String actUuid, NodeSummary parentNode) throws OpenActivitiesException
    {
        String nodeUuid = parentNode.getUuid();
        String fieldUuid = parentNode.getNodeFieldUuid();

        ContentReference contentRef = new ContentReference();
        // Left null so that a later create() generates one.
        contentRef.setUuid(null);

        // With null content, the result has only a null uuid and nothing is written to the store.
        if (content != null)
        {
            ObjectStoreFactory objectStoreFactory = ObjectStoreFactory.INSTANCE;
            ObjectStore objectStore = objectStoreFactory.getDefaultObjectStore(content);

            contentRef.setNodeUuid(nodeUuid);
            contentRef.setSize(content.getSize());
            contentRef.setMimeType(content.getMimeType());
            contentRef.setStoreType(objectStoreFactory.getDefaultObjectStoreId());

            ObjectData objectData = new ContentAsObjectData(content);
            // The stored object takes the parent's last-modified date, which must not be null.
            objectData.setModifiedDate(parentNode.getLastModified().getDate());

            String fileName = null;

            if (existingContentUuid != null)
            {
                // then it's an update, remove existing item
                ContentReference oldContentRef = _dao.getContentReference(existingContentUuid);

                // When the store type has changed, the old content is removed from the old store
                // and a new name is used. Otherwise the old store uri is reused so that the
                // content is overwritten in place. The existing reference must be present.
                if (!oldContentRef.getStoreType().equals(objectStoreFactory.getDefaultObjectStoreId()))
                {
                    // then switching the object store,  remove the old one
                    ContentBo contentBo = new ContentBo(getExecutionContext());
                    contentBo.open(oldContentRef.getUuid());
                    contentBo.removeContent();
                }
                else
                {
                    // use the same filename, just overwrite it
                    fileName = oldContentRef.getStoreUri();
                }
            }

            try
            {
                // The store returns the uri that locates the new content.
                String storeUri = objectStore.putObjectData(actUuid, fieldUuid, nodeUuid, fileName, objectData);
                contentRef.setStoreUri(storeUri);
            }
            catch (ObjectStoreException e)
            {
                throw new OpenActivitiesException(e);
            }
        }

        return contentRef;
    }

    /**
     * This method is used to generate the content reference obj based on the
     * information on the content obj for the meta data picked up by an external process.
     *
     * @param content Content Object
     * @param existingContentUuid the content uuid reference which needs to be updated with this new info
     * @return ContentReference obj. The store uri is not set. The caller needs to handle both 
     * the content storage and the update of the metadata via DB API operations.
     */
    public ContentReference getContentReference(Content content, String existingContentUuid,  String actUuid, NodeSummary parentNode, boolean isExternal) throws OpenActivitiesException
    {

        String nodeUuid = parentNode.getUuid();

        ContentReference contentRef = new ContentReference();
        // The content uri is derived from the existing uuid and the file name.
        contentRef.setUuid(existingContentUuid); // because it is an update
        // use the site wide content uri
        contentRef.setContentUri(content != null ? ContentHelper.defaultContentUri(existingContentUuid, content.getFileName()) : null);

        if (content != null)
        {
            ObjectStoreFactory objectStoreFactory = ObjectStoreFactory.INSTANCE;

            contentRef.setNodeUuid(nodeUuid);
            contentRef.setSize(content.getSize());
            contentRef.setMimeType(content.getMimeType());
            contentRef.setStoreType(objectStoreFactory.getDefaultObjectStoreId());

            // this is not setting up the contentRef.setStoreUri, which should be null
            contentRef.setStoreUri(null);
        }

        return contentRef;
    }

    /**
     * @param contentUri the id of the reference you are trying to check
     * @return boolean exists or not
     */
    public boolean contentUriExists(String contentUri)
    {
        ContentReference ref = _dao.getContentReferenceByUri(contentUri);
        if (ref != null)
        {
            return true;
        }

        return false;
    }

    public void writeMetaData(Content content, Node nodeOb) throws OpenActivitiesException
    {
        nodeOb.getActivityUuid();
        nodeOb.getNodeFieldUuid();
        nodeOb.getUuid();
    }

}
