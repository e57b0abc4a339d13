/*
 * Keeps one server's connection settings as string entries in a single Properties map and passes
 * server-scoped cookie and library requests to native code in the LFJNI library. Each typed getter
 * and setter maps one field onto a fixed key constant, and booleans are stored as "1" or "0". The
 * cookie calls pass the server URL and user id to native methods. The library calls pass the
 * server id, and the Properties they get back are wrapped in LibraryImpl objects that refer back
 * to this server. main shows the intended flow: load the configured servers, take the first one
 * and list its libraries.
 */
package com.ibm.lotus.connectors.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class ServerImpl implements IServer {

static {
	// may throw java.lang.UnsatisfiedLinkError
	System.loadLibrary("LFJNI");
}


/**
 * Loads the class named by className and calls its no-argument constructor; any failure, such as
 * an unknown class or no public constructor, is printed to standard error and null is returned.
 */
private Object createObject(String className) {
	Object obj = null;

	try {
		Class classDefinition = Class.forName(className);
		obj = classDefinition.newInstance();
	} 
	catch (Exception e) {
		System.err.println(e);
	}
	return obj;
}


/**
 * Keys under which each field is stored in _properties; the getter and setter of a field share one
 * key, so changing a key's text stops existing entries from being read back.
 */
static final String ID = "id"; //$NON-NLS-1$
static final String NAME = "Name"; //$NON-NLS-1$
static final String URL = "URL"; //$NON-NLS-1$
static final String USERID = "UserId"; //$NON-NLS-1$
static final String PWD = "Pwd"; //$NON-NLS-1$
static final String SAVEPWD = "SavePwd"; //$NON-NLS-1$
static final String UUID = "UUID"; //$NON-NLS-1$
static final String CNAME = "CommonName"; //$NON-NLS-1$
static final String EMAIL = "EMail"; //$NON-NLS-1$
static final String ATOMURL = "AtomURL"; //$NON-NLS-1$
static final String VERSION = "Version"; //$NON-NLS-1$
static final String APIVER = "APIVersion"; //$NON-NLS-1$
static final String AUTHID = "AuthId"; //$NON-NLS-1$
static final String AUTHTYPE = "AuthType"; //$NON-NLS-1$
static final String AUTHEXT = "AuthExt"; //$NON-NLS-1$

// applications
static final String APP_FILES = "Files"; //$NON-NLS-1$
static final String APP_COMMUNITIES = "Communities"; //$NON-NLS-1$
static final String APP_PROFILES = "Profiles"; //$NON-NLS-1$
static final String APP_ACTIVITIES = "Activities"; //$NON-NLS-1$
static final String APP_NEWS = "News"; //$NON-NLS-1$
static final String APP_BLOGS = "Blogs"; //$NON-NLS-1$
static final String APP_WIKIS = "Wikis"; //$NON-NLS-1$
static final String APP_BOOKMARKS = "Bookmarks";
static final String APP_SEARCH = "Search";
static final String CLOUD = "Cloud";
static final String MULTI_TENANT = "MultiTenant";
static final String VISITOR_MODEL = "VistorModel";

/**
 * Backing store for every field and extra setting; it starts empty and may be replaced by the
 * constructors with a map owned by someone else.
 */
Properties _properties = new Properties();

/**
 * A null map keeps the empty default; a non-null map is used as is, so later changes through
 * either reference are seen by both.
 */
ServerImpl(Properties props) { // package private constructor
	if (props != null) {
		_properties = props;
	}
}

public ServerImpl(IServer server) {
	if (server == null) {
		return;
	}
	// Another ServerImpl hands over its own map instance, so a setter called on either object
	// changes both.
	if (server instanceof ServerImpl) {
		_properties = ((ServerImpl)server)._properties;
		return;
	}
	
	// Any other implementation is copied field by field; a null field leaves its key absent,
	// because setSetting removes keys on null, while the four boolean fields are always written as
	// "1" or "0".
	setId(server.getId());
	setName(server.getName());
	setURL(server.getURL());
	setUserId(server.getUserId());
	setPassword(server.getPassword());
	setUUID(server.getUUID());
	setUserCommonName(server.getUserCommonName());
	setUserEmail(server.getUserEmail());
	setSavePwd(server.isSavePwd());
	setAuthType(server.getAuthType());
	setAuthId(server.getAuthId());
	setAtomURL(server.getAtomURL());
	setServiceVersion(server.getServiceVersion());
	setProductVersion(server.getProductVersion());
	setFilesURL(server.getFilesURL());
	setCommunitiesURL(server.getCommunitiesURL());
	setProfilesURL(server.getProfilesURL());
	setActivitiesURL(server.getActivitesURL());
	setNewsURL(server.getNewsURL());
	setBlogsURL(server.getBlogsURL());
	setWikisURL(server.getWikisURL());
	setBookmarksURL(server.getBookmarksURL());
	setSearchURL(server.getSearchURL());
	setServerCloud(server.isServerCloud());
	setServerMT(server.isServerMT());
	setVisitorModelEnabled(server.isVisitorModelEnabled());
	
	// check for properties that don't have 
	// shortcuts (getter/setter methods)
	String[] ary = server.getSettingsKeys();
	// Copies extra keys that have no setter of their own; a null array means the source has no
	// extras.
	if (ary != null) {
		for (int i=0; i < ary.length; i++) {
			String key = ary[i];
			String value = server.getSetting(key);
			setSetting(key, value);
		}
	}
}

/**
 * Gives the map's text form, which lists every stored key and value.
 */
public String toString() {
	String value = null;
	if (_properties != null) {
		value = _properties.toString();
	}
	return value;
}

public String getId() {
	return getSetting(ID);
}

public void setId(String id) {
	setSetting(ID, id);
}

public String getName() {
	return getSetting(NAME);
}

public void setName(String name) {
	setSetting(NAME, name);
}

public String getURL() {
	return getSetting(URL);
}

public void setURL(String url) {
	setSetting(URL, url);
}

public String getUserId() {
	return getSetting(USERID);
}


public void setUserId(String userid) {
	setSetting(USERID, userid);
}

public String getPassword() {
	return getSetting(PWD);
}

public void setPassword(String pwd) {
	setSetting(PWD, pwd);
}

/**
 * Only the exact text "1" reads as true; a missing key or any other value, for example "true",
 * reads as false.
 */
public boolean isSavePwd() {
	String value = _properties.getProperty(SAVEPWD);
	return (value != null && value.equals("1"));
}


/**
 * Writes "1" or "0" so that isSavePwd reads the value back; unlike the string setters, this never
 * removes the key.
 */
public void setSavePwd(boolean b) {
	if (b == true) {
		_properties.setProperty(SAVEPWD, "1"); //$NON-NLS-1$
	}
	else {
		_properties.setProperty(SAVEPWD, "0"); //$NON-NLS-1$
	}
}

/**
 * The cloud, multi-tenant and visitor-model flags follow the same "1"/"0" pattern as SavePwd, each
 * under its own key.
 */
public boolean isServerCloud() {
	String value = _properties.getProperty(CLOUD);
	return (value != null && value.equals("1"));
}


public void setServerCloud(boolean b) {
	if (b == true) {
		_properties.setProperty(CLOUD, "1"); //$NON-NLS-1$
	}
	else {
		_properties.setProperty(CLOUD, "0"); //$NON-NLS-1$
	}
}

public boolean isServerMT() {
	String value = _properties.getProperty(MULTI_TENANT);
	return (value != null && value.equals("1"));
}


public void setServerMT(boolean b) {
	if (b == true) {
		_properties.setProperty(MULTI_TENANT, "1"); //$NON-NLS-1$
	}
	else {
		_properties.setProperty(MULTI_TENANT, "0"); //$NON-NLS-1$
	} 
}

public boolean isVisitorModelEnabled() {
	String value = _properties.getProperty(VISITOR_MODEL);
	return (value != null && value.equals("1"));
}

public void setVisitorModelEnabled(boolean b) {
	if (b == true) {
		_properties.setProperty(VISITOR_MODEL, "1"); //$NON-NLS-1$
	}
	else {
		_properties.setProperty(VISITOR_MODEL, "0"); //$NON-NLS-1$
	}
}

public String getUUID() {
	return getSetting(UUID);
}


public void setUUID(String uuid) {
	setSetting(UUID, uuid);
}


public String getUserCommonName() {
	return getSetting(CNAME);
}

public void setUserCommonName(String cname) {
	setSetting(CNAME, cname);
}

public String getUserEmail() {
	return getSetting(EMAIL);
}

public void setUserEmail(String email) {
	setSetting(EMAIL, email);
}

public String getAuthType() {
	return getSetting(AUTHTYPE);
}

public void setAuthType(String authType) {
	setSetting(AUTHTYPE, authType);
}

public String getAuthId() {
	return getSetting(AUTHID);
}

public void setAuthId(String authId) {
	setSetting(AUTHID, authId);
}

public String getAuthExt() {
	return getSetting(AUTHEXT);
}

public void setAuthExt(String authExt) {
	setSetting(AUTHEXT, authExt);
}

public String getAtomURL() {
	return getSetting(ATOMURL);
}

public void setAtomURL(String atomUrl) {
	setSetting(ATOMURL, atomUrl);
}

public String getFilesURL() {
	return getSetting(APP_FILES);
}

public void setFilesURL(String filesUrl) {
	setSetting(APP_FILES, filesUrl);
}

public String getCommunitiesURL() {
	return getSetting(APP_COMMUNITIES);
}

public void setCommunitiesURL(String communitiesUrl) {
	setSetting(APP_COMMUNITIES, communitiesUrl);
}

public String getProfilesURL() {
	return getSetting(APP_PROFILES);
}

public void setProfilesURL(String profilesUrl) {
	setSetting(APP_PROFILES, profilesUrl);
}

public String getActivitesURL() {
	return getSetting(APP_ACTIVITIES);
}

public void setActivitiesURL(String activitiesUrl) {
	setSetting(APP_ACTIVITIES, activitiesUrl);
}

public String getNewsURL() {
	return getSetting(APP_NEWS);
}

public void setNewsURL(String newsUrl) {
	setSetting(APP_NEWS, newsUrl);
}

public String getBlogsURL() {
	return getSetting(APP_BLOGS);
}

public void setBlogsURL(String blogsUrl) {
	setSetting(APP_BLOGS, blogsUrl);
}

public String getWikisURL() {
	return getSetting(APP_WIKIS);
}

public void setWikisURL(String wikisUrl) {
	setSetting(APP_WIKIS, wikisUrl);
}

public String getBookmarksURL() {
	return getSetting(APP_BOOKMARKS);
}

public void setBookmarksURL(String bookmarksUrl) {
	setSetting(APP_BOOKMARKS, bookmarksUrl);
}

public String getSearchURL() {
	return getSetting(APP_SEARCH);
}

public void setSearchURL(String searchUrl) {
	setSetting(APP_SEARCH, searchUrl);
}

public String getServiceVersion() {
	return getSetting(APIVER);
}

public void setServiceVersion(String serviceVersion) {
	setSetting(APIVER, serviceVersion);
}

public String getProductVersion() {
	return getSetting(VERSION);
}

public void setProductVersion(String productVersion) {
	setSetting(VERSION, productVersion);
}

/**
 * A null name returns null here instead of reaching Properties, whose Hashtable lookup throws
 * NullPointerException on a null key.
 */
public String getSetting(String name) {
	if (name == null) {
		return null;
	}
	return _properties.getProperty(name);
}

/**
 * A null name is ignored; a null value removes the key, because Properties cannot hold null
 * values, so a getter afterwards returns null.
 */
public void setSetting(String name, String value) {
	if (name == null) {
		return;
	}
	if (value == null) {
		_properties.remove(name);
	}
	else {
		_properties.setProperty(name, value);
	}
}

/**
 * Returns null, so a copy made from this object by another implementation gets no extra keys from
 * this loop.
 */
public String[] getSettingsKeys() {
	return null;
}
/**
 * Returns a String containing all the cookies for this server.
 * @return the cookies stored for this server's URL and user
 */

public String getCookies() {
	// The native cookie store receives only the URL and user id, so two server entries with the
	// same URL and user reach the same cookies.
	return getCookies0(getURL(), getUserId());
}

private native String getCookies0(String serverURL, String username);

public void storeCookies(String cookies) {
	// Saves the cookie string under the same URL and user id pair that getCookies reads.
	storeCookies0(getURL(), getUserId(), cookies);
}

private native void storeCookies0(String serverURL, String username, String cookies);

public void clearCookies() {
	// Clears the cookies kept for the current URL and user id pair.
	clearCookies0(getURL(), getUserId());
}

private native void clearCookies0(String serverURL, String username);
/**
 * Returns the List of libraries of this server.
 * The special 'My Library' of the logged user can be retrieved
 * by calling the {@link #getMyLibrary()} method.
 * @return the list of {@link ILibrary} objects, empty if no libraries were found.
 *
 */
@SuppressWarnings("unchecked")
public Collection getLibraries() {
	// A fresh list is returned on every call; a null or empty native result gives an empty list,
	// never null.
	List list = new ArrayList();
	List ary = getLibraries0(getId());
	if (ary == null || ary.size() == 0) {
		return list;
	}
	for (Iterator i = ary.iterator(); i.hasNext(); ) {
		// Each native element is cast to Properties, so any other element type throws
		// ClassCastException.
		Properties props = (Properties) i.next();
		// Each wrapper is given this server as its owner.
		ILibrary library = new LibraryImpl(this, props);
		list.add(library);
	}
	return list;
}

private native List getLibraries0(String serverId);

/**
 * A null library returns -1 with no native call; otherwise the native call's result is returned
 * unchanged.
 */
public int addLibrary(ILibrary library) {
	if (library == null) {
		return -1;
	}
	Properties props = null;
	// A LibraryImpl passes its own map; any other ILibrary is first copied into a temporary
	// LibraryImpl to get a Properties form.
	if (library instanceof LibraryImpl) {
		props = ((LibraryImpl) library)._properties;
	}
	else {
		LibraryImpl li = new LibraryImpl(library);
		props = li._properties;
	}
	return addLibrary0(getId(), props);
}

private native int addLibrary0(String serverId, Properties props);

public void removeLibrary(String id) {
	// A null id is ignored and no native call is made.
	if (id == null) {
		return;
	}
	removeLibrary0(getId(), id);
}

private native void removeLibrary0(String serverId, String libId);

/**
 * Converts the library to Properties in the same way as addLibrary, and a null library likewise
 * returns -1.
 */
public int updateLibrary(ILibrary library) {
	if (library == null) {
		return -1;
	}
	Properties props = null;
	if (library instanceof LibraryImpl) {
		props = ((LibraryImpl) library)._properties;
	}
	else {
		LibraryImpl li = new LibraryImpl(library);
		props = li._properties;
	}
	return updateLibrary0(getId(), props);
}


private native int updateLibrary0(String serverId, Properties props);

public ILibrary getLibraryById(String id) {
	// A null id returns null; otherwise the native result is wrapped as returned, with no check
	// for null.
	if (id == null) {
		return null;
	}
	Properties props = getLibraryById0(getId(), id);
	return new LibraryImpl(this, props);
}

private native Properties getLibraryById0(String serverId, String instanceId);


public ILibrary getMyLibrary() {
	Properties props = getMyLibrary0(getId());
	// A null native result means there is no such library, and null is returned instead of a
	// wrapper.
	if (props == null) {
		return null;
	}
	return new LibraryImpl(this, props);
}


private native Properties getMyLibrary0(String serverId);
/**
 * Demo entry point: it returns silently when no servers are configured and otherwise lists the
 * libraries of the first server.
 */
public static void main(String[] args) {
	ClientSettingsImpl clientSettings = new ClientSettingsImpl();
	@SuppressWarnings("unchecked")
	List servers = (List)clientSettings.getServers();
	if (servers == null || servers.size() == 0) {
		return;
	}
	IServer server = (IServer)servers.get(0);
	System.out.println("Libraries for server " + server.getName() + ":");
	@SuppressWarnings("unchecked")
	List libraries = (List)server.getLibraries();
	// ServerImpl.getLibraries never returns null, so for it an empty result prints "Libraries =
	// 0"; this branch is reached only by implementations that return null.
	if (libraries == null) {
		System.out.println("no libraries found");
		return;
	}
	System.out.println("Libraries = " + libraries.size());
	for (Iterator i = libraries.iterator(); i.hasNext(); ) {
		ILibrary library = (ILibrary)i.next();
		System.out.print(" - " + library.getDisplayName());
		// Adds the "(mine)" suffix to each library that isMine reports as belonging to the current
		// user.
		if (library.isMine() == true) {
			System.out.print(" (mine)");
		}
		System.out.println(" ");
	}
}

}
