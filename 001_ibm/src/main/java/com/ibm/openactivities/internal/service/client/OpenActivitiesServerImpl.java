package com.ibm.openactivities.internal.service.client;

import com.ibm.openactivities.client.OpenActivitiesServer;

import java.util.Properties;

/**
 * OpenActivitiesServerImpl holds information about an Open Activities server.
 */
public class OpenActivitiesServerImpl implements OpenActivitiesServer {

	private Properties	_properties;
	private long		_serverSkew	= 0;

	/**
	 * Instantiate OpenActivitiesServerImpl using a server name, version and clock skew.
	 */
	public OpenActivitiesServerImpl(String serverName, String serverVersion, long serverSkew) {
		_properties = new Properties();
		// Properties rejects null values, so a null name is stored as an empty string.
		_properties.setProperty("ServerName", (null == serverName) ? "" : serverName);

		// A null version defaults to "3.0".
		_properties.setProperty("ServerVersion", (null == serverVersion) ? "3.0" : serverVersion);

		_serverSkew = serverSkew;
	}

	/* (non-Javadoc)
	 * @see
	 * com.ibm.openactivities.client.OpenActivitiesServer#getServerTime()
	 */
	@Override
	public long getServerTime() {
		// The skew is added to the local clock. For example, local 1,000,000 ms with skew -2,000
		// gives 998,000.
		return System.currentTimeMillis() + _serverSkew;
	}

	/* (non-Javadoc)
	 * @see
	 * com.ibm.openactivities.client.OpenActivitiesServer#getServerSkew()
	 */
	@Override
	public long getServerSkew() {
		return _serverSkew;
	}

	/* (non-Javadoc)
	 * @see
	 * com.ibm.openactivities.client.OpenActivitiesServer#getServerProperty(java.lang.String)
	 */
	@Override
	public String getServerProperty(String propertyName) {
		// Returns null for names that were never set.
		return (_properties.getProperty(propertyName));
	}

	/* (non-Javadoc)
	 * @see
	 * com.ibm.openactivities.client.OpenActivitiesServer#isServerProperty(java.lang.String, boolean)
	 */
	@Override
	public boolean isServerProperty(String propertyName, boolean defaultValue) {
		String value = getServerProperty(propertyName);
		if (value == null) {
			return (defaultValue);
		}
		// Only "true", ignoring case, yields true. For example, "yes" or "1" yields false, while
		// "TRUE" yields true. The default applies only when the property is absent.
		return (new Boolean(value));
	}

	/* (non-Javadoc)
	 * @see
	 * com.ibm.openactivities.client.OpenActivitiesServer#setServerProperty(java.lang.String, java.lang.String)
	 */
	@Override
	public void setServerProperty(String propertyName, String serverValue) {
		// Properties throws NullPointerException for a null name or value.
		_properties.setProperty(propertyName, serverValue);
	}

	/**
	 * Stores a boolean property as "true" or "false".
	 */
	protected void setServerProperty(String propertyName, boolean serverValue) {
		_properties.setProperty(propertyName, serverValue ? "true" : "false");
	}

	/* (non-Javadoc)
	 * @see
	 * com.ibm.openactivities.client.OpenActivitiesServer#getServerName()
	 */
	@Override
	public String getServerName() {
		return getServerProperty("ServerName");
	}

	/* (non-Javadoc)
	 * @see
	 * com.ibm.openactivities.client.OpenActivitiesServer#getServerVersion()
	 */
	@Override
	public String getServerVersion() {
		return getServerProperty("ServerVersion");
	}
}
