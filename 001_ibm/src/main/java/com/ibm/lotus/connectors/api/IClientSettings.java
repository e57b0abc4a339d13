package com.ibm.lotus.connectors.api;

import java.util.Collection;
import java.util.Properties;

/**
 * Lotus Connections client settings can be accessed through this
 * interface for the sake of customizing activities to the user. 
 * For example, you might want to show just those Lotus Connections
 * accounts that are defined and related to your application. 
 * Or if you write a sharebox extension, you can tell users 
 * whether the sharebox is even going to work against their 
 * configuration of C/C servers. 
 * 
 */
public interface IClientSettings {

	/**
	 * Get a collection of configured accounts to Connections.
	 * 
	 * @return a collection of IServer objects
	 */
	public Collection getServers();
	
	/**
	 * Removes the server with the specified ID from the configured settings.
	 * 
	 * @param serverId is the ID string (from IServer.getId())
	 */
	public void removeServer(String serverId);
	
	/**
	 * Adds the specified server to the configured settings.
	 * 
	 * @param server is the IServer to add
	 * @return 0 on success, -1 on failure
	 */
	public int addServer(IServer server);
	
	/**
	 * Update the server in the configured settings. 
	 * 
	 * @param server is the object to modify, the server ID must be valid
	 * @return 0 on success, -1 on failure
	 */
	public int updateServer(IServer server);
	
	/**
	 * Get the IServer object for the server with the specified Id.
	 * 
	 * @param serverId is the ID string (from IServer.getId())
	 * @return the corresponding IServer object
	 */
	public IServer getServerById(String serverId);
	
	/**
	 * Gets the value of the specified preference. If you obtain your Properties
	 * object from IComponentContext.getScope() then the preference may be
	 * applied specific to the application (that is, it is a special setting 
	 * just for this extension). 
	 * 
	 * @param name is the preference's key
	 * @param context is the scope of the preference
	 * @return the value of the specified preference (IContentDefinitions are
	 * 			stored in this preference store, so they are also accessible
	 * 			through this method)
	 */
	public String getPreference(String name, Properties context);
	
	/**
	 * Sets the value of the specified preference.
	 * 
	 * @param name is the preference's key
	 * @param value is the value of the preference
	 */
	public void setPreference(String name, String value);
	
	/**
	 * Gets the default value for "SavePassword" as defined on the client.
	 * This just tells you the fallback default for the current extension 
	 * or content definition.
	 * 
	 * @param context is the IServer context
	 * @return (String) "Y" or "N", or null if not found
	 */
	public String getDefaultSavePassword(Properties context);
	
	/**
	 * Checks whether the specified extension is groupware (read-only)
	 * or social mode (read-write).
	 * 
	 * @param namespace String of the extension
	 * @return true if this extension is read-only, false if read-write, or indeterminate
	 */
	public boolean isExtensionReadOnly(String namespace);
	
	/**
	 * Tells you whether the client is configured such that it supports
	 * local buckets per server, workspaces/libraries or not
	 * 
	 * @return boolean true for buckets/workspaces/libraries, LDE otherwise
	 */
	public boolean isUsingMyFiles();
	
	/**
	 * Checks whether the specified Connections ID (from the C/C server)
	 * matches an account defined in the client.
	 * 
	 * @param id is the Connections uid from the IServer object
	 * @return true if found, false if not
	 */
	public boolean isAuthIdRegistered(String id);
	
	/**
	 * Gets the proxy server, if any, that the client is
	 * using to connect to the Internet.
	 * 
	 * @return null if no proxy configured, otherwise
	 * 			the URL of the proxy server
	 */
	public String getProxyServer();
	
	/**
	 * Gets a list of C/C servers for which a proxy
	 * is not required, separated by ';'.
	 * 
	 * @return null if no known servers
	 */
	public String getProxyBypassServer();
	
	/**
	 * Gets the proxy server user credential, if any.
	 * 
	 * @return null if no proxy specified or it is not authenticated
	 */
	public String getProxyUserId();
	
	/**
	 * Gets the proxy server password credential, if any.
	 * 
	 * @return null if no proxy, it is not authenticated, or the
	 * 			password is not stored on the proxy credentials
	 */
	public String getProxyPassword();
	
	/**
	 * Sets the proxy server credentials, optionally setting but
	 * not saving the password.
	 * 
	 * @param userId is the server user name
	 * @param password is the server password
	 * @param saveCredential is whether to save the password or not
	 */
	public void setProxyCredential(String userId, String password, boolean saveCredential);
	
}
