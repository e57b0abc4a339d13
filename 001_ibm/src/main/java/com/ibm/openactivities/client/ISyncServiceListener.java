package com.ibm.openactivities.client;

/**
 * A listener interface to the operations of the sync service.
 * 
 */
public interface ISyncServiceListener {
	/**
	 * Status codes passed to syncEventCompleted.
	 */
	public static final int STATUS_FAIL = 0;
	public static final int STATUS_OK = 1;
	public static final int STATUS_CANCEL = 2;
	public static final int STATUS_TERMINATE = 3;
	
	/**
	 * Conflict and ACL failure use 10 and 20, apart from the basic outcomes 0 to 3.
	 */
	public static final int STATUS_CONFLICT = 10;
	public static final int STATUS_ACL_FAILURE = 20;
	
	/**
	 * An event that's been requested was completed successfully or not.
	 * 
	 * @param status The status code.
	 * @param operation The operation requested.
	 * @param type The type of object.
	 * @param externalUuid The UUID of the external object.
	 */
	public void syncEventCompleted(int status, int operation, int type, String externalUuid);

	/**
	 * An activity was created.
	 * 
	 * @param externalUuid The UUID of the external object.
	 */
	public void syncActivityCreated(String externalUuid);
}
