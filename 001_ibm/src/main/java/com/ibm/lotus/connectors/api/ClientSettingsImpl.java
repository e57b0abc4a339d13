/*
 * Connects the client settings interface to native code. Each public method forwards to a private
 * native method of the same name with a 0 suffix, and some first return early on a null key, id or
 * server. A static initializer loads the native library when the class is first initialized, and
 * every native call needs that library. Server records cross the boundary as Properties maps.
 * Reads wrap each returned map in a ServerImpl, and writes pass down a ServerImpl's _properties
 * map.
 */
package com.ibm.lotus.connectors.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class ClientSettingsImpl implements IClientSettings {
	
	private Object createObject(String className) {
		Object object = null;
		try {
			object = Class.forName(className).newInstance();
		} catch (Exception e) {
			System.err.println(e);
		}
		return object;
	}
	
	static {
		// Runs once at class initialization; if the library cannot be found, Java throws
		// UnsatisfiedLinkError and no method of this class can be used.
		System.loadLibrary("LFJNI");
	}
	
	//
	// IClientSettings
	//
	
	@SuppressWarnings("unchecked")
	@Override
	public Collection getServers() {
		// Starts with an empty list so that callers get an empty collection, not null, when native
		// code returns no list.
		List servers = new ArrayList();
		List s = getServers0();
		if (s == null) {
			return servers;
		}
		for (Iterator it=s.iterator(); it.hasNext();) {
			// Each element from native code is cast to Properties, so any other element type makes
			// this loop throw ClassCastException.
			Properties p = (Properties)it.next();
			servers.add(new ServerImpl(p));
		}
		return servers;
	}
	private native List getServers0();

	@Override
	public int addServer(IServer server) {
		// A null server returns -1, the failure value of the interface contract, without reaching
		// native code.
		if (server == null) {
			return -1;
		}
		ServerImpl s = null;
		Properties p;
		// A ServerImpl's own properties map is sent as is; any other IServer is first wrapped in a
		// new ServerImpl so that its values travel as a Properties map.
		if (server instanceof ServerImpl) {
			s = (ServerImpl)server;
			p = s._properties;
		}
		else {
			s = new ServerImpl(server);
			p = s._properties;
		}
		return addServer0(p);
	}
	private native int addServer0(Properties server);

	@Override
	public void removeServer(String id) {
		// A null id is ignored silently, so nothing is removed and no error is reported.
		if (id == null) {
			return;
		}
		removeServer0(id);
	}
	private native void removeServer0(String id);

	@Override
	public int updateServer(IServer server) {
		if (server == null) {
			return -1;
		}
		ServerImpl s = null;
		Properties p;
		// Same conversion as in addServer; the map sent must carry an id that native code can
		// match to an existing record.
		if (server instanceof ServerImpl) {
			s = (ServerImpl)server;
			p = s._properties;
		}
		else {
			s = new ServerImpl(server);
			p = s._properties;
		}
		return updateServer0(p);
	}
	private native int updateServer0(Properties server);

	@Override
	public IServer getServerById(String serverId) {
		if (serverId == null) {
			return null;
		}
		Properties p = getServerById0(serverId);
		return new ServerImpl(p);
	}
	private native Properties getServerById0(String serverId);
	
	public String getExtraCookies() {
		return getExtraCookies0();
	}
	private native String getExtraCookies0();

	@Override
	public String getPreference(String key, Properties scope) {
		// A null key returns null before the native call, but a null scope is passed through
		// unchanged.
		if (key == null) {
			return null;
		}
		return getPreference0(key, scope);
	}
	private native String getPreference0(String key, Properties scope);

	@Override
	public void setPreference(String key, String value) {
		if (key == null) {
			return;
		}
		setPreference0(key, value);
	}
	private native void setPreference0(String key, String value);

	@Override
	public String getDefaultSavePassword(Properties agent) {
		return getDefaultSavePassword0(agent);
	}
	private native String getDefaultSavePassword0(Properties agent);

	@Override
	public boolean isExtensionReadOnly(String extension) {
		// A null extension reports false, the same answer as read-write or indeterminate.
		if (extension == null) {
			return false;
		}
		return isExtensionReadOnly0(extension);
	}
	private native boolean isExtensionReadOnly0(String extension);

	@Override
	public boolean isUsingMyFiles() {
		return isUsingMyFiles0();
	}
	private native boolean isUsingMyFiles0();

	@Override
	public boolean isAuthIdRegistered(String authId) {
		// A null id reports false, meaning not registered.
		if (authId == null) {
			return false;
		}
		return isAuthIdRegistered0(authId);
	}
	private native boolean isAuthIdRegistered0(String authId);

	@Override
	public String getProxyServer() {
		return getProxyServer0();
	}
	private native String getProxyServer0();

	@Override
	public String getProxyBypassServer() {
		return getProxyBypassServer0();
	}
	private native String getProxyBypassServer0();

	@Override
	public String getProxyUserId() {
		return getProxyUserId0();
	}
	private native String getProxyUserId0();

	@Override
	public String getProxyPassword() {
		return getProxyPassword0();
	}
	private native String getProxyPassword0();

	@Override
	public void setProxyCredential(String userId, String password,	boolean savePassword) {
		setProxyCredential0(userId, password, savePassword);
	}
	private native void setProxyCredential0(String userId, String password, boolean savePassword);

	/**
	 * Sample run that prints each server's name, URL and user id. If any exist, it fetches the
	 * server with id "1", prints details, sets a custom setting and writes it back through
	 * updateServer.
	 */
	public static void main(String[] args) {
		ClientSettingsImpl settings = new ClientSettingsImpl();
		@SuppressWarnings("unchecked")
		List<IServer> servers = (List<IServer>)settings.getServers();
		if (servers == null) {
			System.out.println("no servers returned");
			return;
		}
		System.out.println("Servers = " + servers.size());
		for (Iterator<IServer> it=servers.iterator(); it.hasNext();) {
			IServer server = it.next();
			System.out.println(" - " + server.getName() + ": " + server.getURL() + " " + server.getUserId());
		}
		
		// Stops before the lookup by id when no servers are configured.
		if (servers.size() == 0) {
			return;
		}
		
		IServer server = settings.getServerById("1");
		System.out.println("[1] " + server.getName() + ": " + server.getUserCommonName() + " " + server.getUUID());
		server.setSetting("special", "whatever");
		settings.updateServer(server);
	}
}
