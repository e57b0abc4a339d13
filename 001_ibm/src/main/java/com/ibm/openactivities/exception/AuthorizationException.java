package com.ibm.openactivities.exception;

/**
 * AuthorizationException.
 * 
 */
public class AuthorizationException extends OpenActivitiesSecurityException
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
    public AuthorizationException(final String message, Throwable exc)
    {
        super(message, exc);
    }

    /**
     * A subclass of OpenActivitiesSecurityException, so handlers for that type also catch this
     * one.
     */
    public AuthorizationException(final String message)
    {
        super(message);
    }

    public AuthorizationException()
    {
        super();
    }

    /**
     * The message is taken from the cause's toString.
     */
    public AuthorizationException(Throwable cause)
    {
        super(cause);
    }
}
