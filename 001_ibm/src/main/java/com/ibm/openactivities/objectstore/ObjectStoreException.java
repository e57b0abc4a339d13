package com.ibm.openactivities.objectstore;

/**
 * A wrapper exception for any <code>ObjectStore</code> exceptions.
 */
public class ObjectStoreException extends Exception
{
	/**
	 * A fixed id keeps the serialized form compatible across recompiles. This is a checked
	 * exception, so callers of ObjectStore methods must handle it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Create an instance of <code>ObjectStoreException</code> with no message.
	 */
	public ObjectStoreException()
	{
	}

	/**
	 * Create an instance of <code>ObjectStoreException</code> with the given detail message
	 *
	 * @param pstrMessage The detail message of the exception
	 */
	public ObjectStoreException(String pstrMessage)
	{
		super(pstrMessage);
	}

	/**
	 * Create an instance of <code>ObjectStoreException</code> from another Throwable
	 *
	 * @param pthrThrowable The cause of the exception
	 */
	public ObjectStoreException(Throwable pthrThrowable)
	{
		// Following Throwable, the message becomes the cause's toString, or null when the cause is
		// null.
		super(pthrThrowable);
	}

	/**
	 * Create an instance of <code>ObjectStoreException</code> from another Throwable
	 * with the given detail message
	 *
	 * @param pstrMessage The detail message of the exception
	 * @param pthrThrowable The cause of the exception
	 */
	public ObjectStoreException(String pstrMessage, Throwable pthrThrowable)
	{
		super(pstrMessage, pthrThrowable);
	}
}
