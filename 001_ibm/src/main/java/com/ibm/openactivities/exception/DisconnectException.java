package com.ibm.openactivities.exception;

/**
 * An exception class signalling a disconnect.
 */
public class DisconnectException extends OpenActivitiesException
{

    /**
     * Return the message associated with this exception.
     * 
     * @return The string "Disconnect Exception".
     */
    @Override
    public String getMessage()
    {
        // Fixed text in every case. getLocalizedMessage returns it too, since Throwable's default
        // delegates to getMessage.
        return "Disconnect Exception";
    }
}
