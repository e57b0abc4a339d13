package com.ibm.openactivities.client;

/**
 * Server details kept as string properties keyed by the constants below, with typed getters.
 */
public interface OpenActivitiesServer {
	
	/**
	 * These constants are the keys for getServerProperty, setServerProperty and isServerProperty;
	 * changing a value changes which property is read.
	 */
	public static final String SERVER_NAME = "ServerName";

	/**
	 * Property holding the UserName for this server.
	 */
	public static final String SERVER_USER_NAME = "UserName";

	/**
	 * Property holding the Version for this server.
	 */
	public static final String SERVER_VERSION = "ServerVersion";

	/**
	 * Property holding the UUID for this server.
	 */
	public static final String SERVER_UUID = "ServerUUID";

	/**
	 * Property holding the Local nature status for this server.
	 */
	public static final String SERVER_LOCAL = "ServerLocal";

	/**
	 * Property holding the Display Email status for this server.
	 */
	public static final String SERVER_DISPLAY_EMAIL = "ServerDisplayEmail";

	/**
	 * Property holding the Hide Public status for this server.
	 */
	public static final String SERVER_HIDE_PUBLIC = "ServerHidePublic";

	/**
	 * Property holding whether this server is a cloud based service.
	 */
	public static final String SERVER_IS_CLOUD_BASED_SERVICE = "IsCloudBasedService";

	/**
	 * Gets a String property of the server.
	 * 
	 * @param key
	 *            The name of the property.
	 * @return The value of the property.
	 */
	public String getServerProperty(String key);

	/**
	 * Sets a String property of the server.
	 * 
	 * @param key
	 *            The name of the property.
	 * @param value
	 *            The value of the property.
	 */
	void setServerProperty(String key, String value);
	
	/**
	 * Gets a boolean property of the server.
	 * 
	 * @param key
	 *            The name of the property.
	 * @param defaultValue
	 *            The default value of the property.
	 * @return Whether this is the property is set
	 */
	public boolean isServerProperty(String key, boolean defaultValue);
	
	String getServerName();

	public String getServerVersion();

	/**
	 * Gets the time on the live feed server where the client is connected.
	 * 
	 * @return Current server time if known, otherwise 0.
	 */
	public long getServerTime();

	/**
	 * Gets the difference in time between the client and the server.
	 * 
	 * @return Server skew if known, local clock time (0) otherwise.
	 */
	public long getServerSkew();
	
}
