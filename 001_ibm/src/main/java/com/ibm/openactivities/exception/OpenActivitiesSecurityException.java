package com.ibm.openactivities.exception;

/**
 * OpenActivitiesSecurityException.
 * 
 */
public class OpenActivitiesSecurityException extends OpenActivitiesException
{
    /**
     * serial UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor with message and cause.
     * 
     * @param message
     *            A message.
     * @param exc
     *            A throwable exception.
     */
    public OpenActivitiesSecurityException(final String message, Throwable exc)
    {
        super(message, exc);
    }

    /**
     * Handlers for OpenActivitiesException also catch this type and its subclasses.
     */
    public OpenActivitiesSecurityException(final String message)
    {
        super(message);
    }

    public OpenActivitiesSecurityException()
    {
        super();
    }

    /**
     * The message comes from the cause's toString.
     */
    public OpenActivitiesSecurityException(Throwable cause)
    {
        super(cause);
    }
}
