package com.ibm.openactivities.exception;

import com.ibm.openactivities.resources.ResourceBundleHelper;

/**
 * Carries the UUID that was looked up, with a localized message from the err.uuid.notfound key.
 */
public class NodeNotFoundException extends NotFoundException
{
    /**
     * serial UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Resource bundle package
     */
    private static ResourceBundleHelper _resources = new ResourceBundleHelper("com.ibm.openactivities.resources.caresources");

    /**
     * A UUID for the node not found.
     */
    private String _uuid;

    /**
     * Constructor with the UUID.
     * 
     * @param uuid
     *            The UUID of the Node that was not found.
     */
    public NodeNotFoundException(final String uuid)
    {
        // The message is formatted from the argument before _uuid is set, because the super call
        // must come first.
        super(_resources.getString("err.uuid.notfound", uuid));
        _uuid = uuid;
    }

    /**
     * Constructor with the UUID and cause.
     * 
     * @param uuid
     *            The UUID of the Node that was not found.
     * @param exc
     *            A throwable exception.
     */
    public NodeNotFoundException(final String uuid, final Throwable exc)
    {
        super(_resources.getString("err.uuid.notfound", uuid), exc);
        _uuid = uuid;
    }

    /**
     * Gets the UUID.
     * 
     * @return the UUID
     */
    public String getUuid()
    {
        return _uuid;
    }

    /**
     * Sets the UUID field.
     * 
     * @param uuid
     *            the UUID to set.
     */
    public void setUuid(String uuid)
    {
        // Changes only what getUuid returns; the message keeps the UUID given to the constructor.
        _uuid = uuid;
    }
}
