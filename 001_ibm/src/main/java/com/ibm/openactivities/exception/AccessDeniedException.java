package com.ibm.openactivities.exception;

/**
 * Thrown when access is denied.
 */
public class AccessDeniedException extends OpenActivitiesException
{
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor with message and cause.
     * 
     * @param message
     *            The error message.
     * @param throwable
     *            The throwable object associated with this exception.
     */
    public AccessDeniedException(String message, Throwable throwable)
    {
        super(message, throwable);
    }

    /**
     * Constructor with message.
     * 
     * @param message
     *            The error message.
     */
    public AccessDeniedException(String message)
    {
        super(message);
    }

    /**
     * Leaves both the message and the cause null.
     */
    public AccessDeniedException(){}

    /**
     * As with Throwable, the message becomes the cause's toString, or null when the cause is null.
     */
    public AccessDeniedException(Throwable cause)
    {
        super(cause);
    }
}
