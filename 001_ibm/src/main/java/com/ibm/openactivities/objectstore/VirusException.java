package com.ibm.openactivities.objectstore;

/**
 * Wraps any infected file exceptions.
 */
public class VirusException extends ObjectStoreException
{
	/**
	 * A subtype of ObjectStoreException, so a handler for that type also catches this. Catch
	 * VirusException first to tell infected files apart.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance of <code>VirusException</code> with no message.
	 */
	public VirusException()
	{
	}

	/**
	 * Create an instance of <code>VirusException</code> with the given detail message
	 *
	 * @param pstrMessage The detail message of the exception
	 */
	public VirusException(String pstrMessage)
	{
		super(pstrMessage);
	}

	/**
	 * Create an instance of <code>VirusException</code> from another Throwable
	 *
	 * @param pthrThrowable The cause of the exception
	 */
	public VirusException(Throwable pthrThrowable)
	{
		// As with the parent class, the message is taken from the cause.
		super(pthrThrowable);
	}

	/**
	 * Create an instance of <code>VirusException</code> from another Throwable
	 * with the given detail message
	 *
	 * @param pstrMessage The detail message of the exception
	 * @param pthrThrowable The cause of the exception
	 */
	public VirusException(String pstrMessage, Throwable pthrThrowable)
	{
		super(pstrMessage, pthrThrowable);
	}
}
