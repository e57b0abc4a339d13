package com.ibm.openactivities.exception;

/**
 * OpenActivitiesRuntimeException.
 * 
 */
public class OpenActivitiesRuntimeException extends RuntimeException
{

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    public OpenActivitiesRuntimeException()
    {
        // Unchecked counterpart of OpenActivitiesException, so methods need not declare it.
        super();
    }

    /**
     * Constructor.
     * 
     * @param message
     *            An exception message.
     */
    public OpenActivitiesRuntimeException(final String message)
    {
        super(message);
    }

    /**
     * Constructor.
     * 
     * @param cause
     *            A throwable
     */
    public OpenActivitiesRuntimeException(final Throwable cause)
    {
        // The message comes from the cause's toString, or null for a null cause.
        super(cause);
    }

    /**
     * Constructor.
     * 
     * @param message
     *            An exception message.
     * @param cause
     *            A throwable
     */
    public OpenActivitiesRuntimeException(final String message,
            final Throwable cause)
    {
        super(message, cause);
    }
}
