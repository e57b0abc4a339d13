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
	 * @param count The number of steps completed so far.
	 * @param total The total number of steps.
	 * @param message A label for the step, such as a command name or an activity UUID.
	 */
	public void syncEventCompleted(int status, int count, int total, String message);

	/**
	 * An activity was created.
	 * 
	 * @param activityUuid The on-line UUID of the created activity.
	 */
	public void syncActivityCreated(String activityUuid);
}
