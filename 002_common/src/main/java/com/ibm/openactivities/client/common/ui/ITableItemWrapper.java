package com.ibm.openactivities.client.common.ui;

/**
 * Wrapps a data object with a type that is used as a key when finding the data
 * to display
 *
 */
public interface ITableItemWrapper{
	
	/**
	 * Type codes stored through setType and read by getType; each home section has its own value,
	 * from 0 to 3.
	 */
	public static final int ACTIVITES_HOME_DUE_THIS_WEEK     = 0;
	public static final int ACTIVITES_HOME_UPDATES_TODAY     = 1;
	public static final int ACTIVITES_HOME_OVER_DUE          = 2;
	public static final int ACTIVITES_HOME_RECENT_UPDATES    = 3;
	    	
	public int getType();
	public void setType(int type);
	public Object getData();
	public void setData(Object data);

}
