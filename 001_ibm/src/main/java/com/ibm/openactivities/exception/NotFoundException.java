package com.ibm.openactivities.exception;

/**
 * Thrown when a requested object does not exist on the server or in the local store.
 */
public class NotFoundException extends OpenActivitiesException
{
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 1L;

    public NotFoundException()
    {
    }

    public NotFoundException(final String message)
    {
        super(message);
    }

    public NotFoundException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
