package com.ibm.openactivities.exception;

/**
 * SchemaVersionMismatchException.
 * 
 */
public class SchemaVersionMismatchException extends OpenActivitiesRuntimeException
{

    /**
     * serial UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor with no arguments.
     */
    public SchemaVersionMismatchException()
    {
        // Unchecked, being an OpenActivitiesRuntimeException, so it passes up through methods
        // without a throws clause.
        super();
    }

    /**
     * Constructor with message.
     * 
     * @param message
     *            The exception message.
     */
    public SchemaVersionMismatchException(final String message)
    {
        super(message);
    }

    /**
     * Constructor with throwable.
     * 
     * @param cause
     *            The throwable.
     */
    public SchemaVersionMismatchException(final Throwable cause)
    {
        // The message comes from the cause's toString, or null for a null cause.
        super(cause);
    }

    /**
     * Constructor with message and throwable.
     * 
     * @param message
     *            The exception message.
     * @param cause
     *            The throwable.
     */
    public SchemaVersionMismatchException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
