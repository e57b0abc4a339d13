package com.ibm.openactivities.exception;

/**
 * Thrown when content exceeds the size limit.
 */
public class ContentSizeLimitExceededException extends Exception
{
    /**
     * serial UID.
     */
    private static final long serialVersionUID = 33;

    /**
     * Constructor passing the exception message forward to the base exception.
     * @param message
     *            The exception message.
     */
    public ContentSizeLimitExceededException(String message) {
        // Extends Exception directly, so a catch of OpenActivitiesException does not catch it.
        super(message);
    }
}
