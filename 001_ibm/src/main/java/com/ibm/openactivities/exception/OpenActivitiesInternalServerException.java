package com.ibm.openactivities.exception;

/**
 * An internal server error with additional details on the exception.
 */
public class OpenActivitiesInternalServerException extends OpenActivitiesException
{
    /**
     * Standard serial UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * 
     * @param message
     *            The exception message.
     * @param th
     *            The throwable exception.
     */
    public OpenActivitiesInternalServerException(String message, Throwable th)
    {
        // Checked, being a subclass of OpenActivitiesException.
        super(message, th);
    }

    /**
     * Constructor for exception that doesn't have exception to accompany.
     * 
     * @param message
     *            The exception message.
     */
    public OpenActivitiesInternalServerException(String message)
    {
        super(message);
    }

    /**
     * Constructor with just the exception.
     * 
     * @param t
     *            The throwable exception.
     */
    public OpenActivitiesInternalServerException(Throwable t)
    {
        // The message comes from the cause's toString.
        super(t);
    }

    /**
     * Constructor with no fields.
     */
    public OpenActivitiesInternalServerException()
    {
        // Both the message and the cause are null.
        super();
    }

}
