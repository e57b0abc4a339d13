package com.ibm.openactivities.internal.service.core;

/**
 * Reference to an actual binary content that is stored by using the object store
 * facility. Here it is called store.
 *
 */
public class ContentReference
{
    /**
     * A reference points to content held in an object store; the store type and store uri together
     * locate it.
     */
    private String _uuid;           // uid
    private String _nodeUuid;       // activity node uuid
    private String _storeType;      // type of object store
    private String _storeUri;       // how that store identifies the actual content
    /**
     * Byte count; 0 until set.
     */
    private long   _size;           // byte count
    private String _mimeType;       // standard descriptor
    private String _contentUri;

    public ContentReference()
    {
    }

    /**
     * Copies all seven fields; the strings are shared with the source object.
     */
    public ContentReference(ContentReference dataObject) {
        _uuid = dataObject.getUuid();
        _nodeUuid = dataObject.getNodeUuid();
        _storeType = dataObject.getStoreType();
        _storeUri = dataObject.getStoreUri();
        _size = dataObject.getSize();
        _mimeType = dataObject.getMimeType();
        _contentUri = dataObject.getContentUri();
    }

    public String getStoreType()
    {
        return _storeType;
    }

    public void setStoreType(String storeType)
    {
        _storeType = storeType;
    }

    public String getStoreUri()
    {
        return _storeUri;
    }

    public void setStoreUri(String storeUri)
    {
        _storeUri = storeUri;
    }

    public long getSize()
    {
        return _size;
    }

    public void setSize(long size)
    {
        _size = size;
    }

    public String getMimeType()
    {
        return _mimeType;
    }

    public void setMimeType(String mimeType)
    {
        _mimeType = mimeType;
    }

    public String getUuid()
    {
        return _uuid;
    }

    public void setUuid(String uuid)
    {
        _uuid = uuid;
    }

    public String getContentUri()
    {
        return _contentUri;
    }

    public void setContentUri(String contentUri)
    {
        _contentUri = contentUri;
    }

    public String getNodeUuid()
    {
        return _nodeUuid;
    }

    public void setNodeUuid(String nodeUuid)
    {
        _nodeUuid = nodeUuid;
    }
}
