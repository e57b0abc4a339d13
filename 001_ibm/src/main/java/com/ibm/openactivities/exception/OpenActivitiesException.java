package com.ibm.openactivities.exception;

/**
 * OpenActivitiesException.
 * 
 */
public class OpenActivitiesException extends Exception
{
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * default constructor
     */
    public OpenActivitiesException()
    {
    }

    /**
     * constructor
     * 
     * @param message
     *            A message for the exception.
     */
    public OpenActivitiesException(final String message)
    {
        // Checked base for the application's exceptions, so callers must declare or catch it.
        super(message);
    }

    /**
     * constructor
     * 
     * @param cause
     *            The cause.
     */
    public OpenActivitiesException(final Throwable cause)
    {
        // With only a cause, the message is the cause's toString, or null for a null cause.
        super(cause);
    }

    /**
     * constructor
     * 
     * @param message
     *            A message for the exception.
     * @param cause
     *            The cause.
     */
    public OpenActivitiesException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
