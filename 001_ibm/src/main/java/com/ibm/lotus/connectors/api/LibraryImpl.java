/*
 * Keeps every library field in one Properties map under fixed keys and holds the owning server
 * separately. Named setters store strings and remove their key on null, so an unset field reads
 * back as null. Type and always-publish are stored as text and parsed on each read. Free-form
 * settings share the same map, so a setting with a field key such as "Name" reads and writes that
 * field.
 */
package com.ibm.lotus.connectors.api;

import java.util.Properties;

public class LibraryImpl implements ILibrary {
	/**
	 * Keys are case-sensitive: the id key is lowercase, while the others are capitalized.
	 */
	static final String ID = "id";
	static final String ULID = "ULID";
	static final String NAME = "Name";
	static final String DISPLAYNAME = "DisplayName";
	static final String TYPE = "Type";
	static final String LOCALDIR = "LocalDir";
	static final String ALWAYSPUBLISH = "AlwaysPublish";
	
	IServer _server;
	/**
	 * Starts empty, and the package constructor replaces it only with a non-null map, so it is
	 * never null after construction.
	 */
	Properties _properties = new Properties();
	
	/* package */ LibraryImpl(IServer server, Properties properties) {
		_server = server;
		if (properties != null) {
			_properties = properties;
		}
	}
	
	/**
	 * Copies the source one field at a time; a null source leaves the server null and the map
	 * empty. LibraryImpl.getSettingsKeys returns null, so copying from a LibraryImpl brings over
	 * only the named fields.
	 */
	public LibraryImpl(ILibrary library) {
		super();
		if (library == null) {
			return;
		}
		
		_server = new ServerImpl(library.getServer());
		
		setId(library.getId());
		setULID(library.getULID());
		setName(library.getName());
		setDisplayName(library.getDisplayName());
		setLocalDir(library.getLocalDir());
		// setType and setAlwaysPublish always write their keys: a source with neither key yields a
		// copy with Type "0" and AlwaysPublish "1".
		setType(library.getType());
		setAlwaysPublish(library.isAlwaysPublish());
		
		String[] keys = library.getSettingsKeys();
		if (keys != null) {
			for (int i = 0; i < keys.length; i++) {
				String key = keys[i];
				setSetting(key, library.getSetting(key));
			}
		}
	}
	
	public String toString() {
		String s = null;
		if (_properties != null) {
			s = _properties.toString();
		}
		return s;
	}

	public IServer getServer() {
		return _server;
	}
	
	public String getId() {
		return _properties.getProperty(ID);
	}
	public void setId(String id) {
		if (id == null) {
			_properties.remove(ID);
		}
		else {
			_properties.setProperty(ID, id);
		}
	}
	
	public String getULID() {
		return _properties.getProperty(ULID);
	}
	public void setULID(String ulid) {
		if (ulid == null) {
			_properties.remove(ULID);
		}
		else {
			_properties.setProperty(ULID, ulid);
		}
	}
	
	public String getName() {
		return _properties.getProperty(NAME);
	}
	public void setName(String name) {
		if (name == null) {
			_properties.remove(NAME);
		}
		else {
			_properties.setProperty(NAME, name);
		}
	}
	
	public String getDisplayName() {
		return _properties.getProperty(DISPLAYNAME);
	}
	public void setDisplayName(String name) {
		if (name == null) {
			_properties.remove(DISPLAYNAME);
		}
		else {
			_properties.setProperty(DISPLAYNAME, name);
		}
	}
	
	public String getLocalDir() {
		return _properties.getProperty(LOCALDIR);
	}
	public void setLocalDir(String localDir) {
		if (localDir == null) {
			_properties.remove(LOCALDIR);
		}
		else {
			_properties.setProperty(LOCALDIR, localDir);
		}
	}
	
	/**
	 * A missing or non-numeric Type, such as "abc", leaves 0 because the parse exception is
	 * swallowed.
	 */
	public int getType() {
		int rc = 0;
		String s = _properties.getProperty(TYPE);
		try {
			rc = Integer.parseInt(s);
		}
		catch (Exception e) {
			
		}
		return rc;
	}
	
	public boolean isUserLibrary() {
		// Each test masks one flag bit; for Type "258" (0x102), isCommunity and isMine are true
		// and isUserLibrary is false.
		return ((getType() & ILibrary.TYPE_USER) == ILibrary.TYPE_USER);
	}
	public boolean isCommunity() {
		return ((getType() & ILibrary.TYPE_COMMUNITY) == ILibrary.TYPE_COMMUNITY);
	}
	public boolean isMine() {
		return ((getType() & ILibrary.TYPE_MINE) == ILibrary.TYPE_MINE);
	}
	
	public void setType(int type) {
		_properties.setProperty(TYPE, ""+type);
	}
	
	public boolean isAlwaysPublish() {
		String s = _properties.getProperty(ALWAYSPUBLISH);
		// Defaults to true when unset, and only the exact text "0" means false, so "false" or "no"
		// still reads as true.
		boolean rc = true;
		if (s != null) {
			rc = (s.compareTo("0") != 0);
		}
		return rc;
	}
	public void setAlwaysPublish(boolean b) {
		if (b) {
			_properties.setProperty(ALWAYSPUBLISH, "1");
		}
		else {
			_properties.setProperty(ALWAYSPUBLISH, "0");
		}
	}

	public String getSetting(String key) {
		if (key == null) {
			return null;
		}
		return _properties.getProperty(key);
	}
	/**
	 * A null key is ignored, and a null value removes the key instead of storing it.
	 */
	public void setSetting(String key, String value) {
		if (key == null) {
			return;
		}
		if (value != null) {
			_properties.setProperty(key,  value);
		}
		else {
			_properties.remove(key);
		}
	}
	public String[] getSettingsKeys() {
		return null;
	}
	
}
