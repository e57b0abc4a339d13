/*
 * Declares a serializable server account: its identity and credentials, one URL per service,
 * version strings, free-form settings, stored cookies and the libraries that belong to it. Almost
 * every field has a getter and setter pair, and the switches are plain booleans.
 * ILibrary.getServer points back to an IServer, so a server and its libraries can be reached from
 * either side.
 */
package com.ibm.lotus.connectors.api;

import java.io.Serializable;
import java.util.Collection;

public interface IServer extends Serializable {
	
	/**
	 * Authentication types are string codes, not ints, so compare them to getAuthType with equals.
	 */
	public final String AUTH_TYPE_BASIC = "0";
	public final String AUTH_TYPE_CUSTOM = "1";
	public final String AUTH_TYPE_SSO = "2";
	public final String AUTH_TYPE_OAUTH = "3";

	public String getId();
	public void setId(String id);
	
	public String getName();
	public void setName(String name);
	
	public String getURL();
	public void setURL(String url);
	
	public String getUserId();
	public void setUserId(String userId);
	
	public String getPassword();
	public void setPassword(String password);
	
	public boolean isSavePwd();
	public void setSavePwd(boolean savePwd);
	
	public String getUUID();
	public void setUUID(String uuid);
	
	public String getUserCommonName();
	public void setUserCommonName(String commonName);
	
	public String getUserEmail();
	public void setUserEmail(String email);
	
	public String getAuthType();
	public void setAuthType(String authType);

	public String getAuthId();
	public void setAuthId(String authId);
	
	public String getAtomURL();
	public void setAtomURL(String atomURL);
	
	public String getFilesURL();
	public void setFilesURL(String filesURL);
	
	public String getCommunitiesURL();
	public void setCommunitiesURL(String communitiesURL);
	
	public String getProfilesURL();
	public void setProfilesURL(String profilesURL);
	
	public String getActivitesURL();
	public void setActivitiesURL(String activitiesURL);
	
	public String getNewsURL();
	public void setNewsURL(String newsURL);
	
	public String getBlogsURL();
	public void setBlogsURL(String blogsURL);
	
	public String getWikisURL();
	public void setWikisURL(String wikisURL);
	
	public String getBookmarksURL();
	public void setBookmarksURL(String bookmarksURL);
	
	public String getSearchURL();
	public void setSearchURL(String searchURL);
	
	public String getServiceVersion();
	public void setServiceVersion(String version);
	
	public String getProductVersion();
	public void setProductVersion(String version);
	
	/**
	 * Free-form settings use string keys and values alongside the named fields; getSettingsKeys
	 * lists the keys that can be read back.
	 */
	public String getSetting(String key);
	public void setSetting(String key, String value);
	public String[] getSettingsKeys();
	
	/**
	 * Cookies are kept as one string; storeCookies replaces them, and clearCookies drops them.
	 */
	public String getCookies();
	public void storeCookies(String cookies);
	public void clearCookies();
	
	/**
	 * Returns a raw Collection of ILibrary objects; addLibrary and updateLibrary return an int
	 * status, and removeLibrary and getLibraryById use the library id.
	 */
	public Collection getLibraries();
	public int addLibrary(ILibrary library);
	public void removeLibrary(String id);
	public int updateLibrary(ILibrary library);
	public ILibrary getLibraryById(String id);
	/**
	 * Separate from the id lookup, this returns the single library that belongs to the current
	 * user.
	 */
	public ILibrary getMyLibrary();

	public boolean isServerCloud();
	public void setServerCloud(boolean serverCloud);
	
	public boolean isServerMT();
	public void setServerMT(boolean serverMT);
	
	public boolean isVisitorModelEnabled();
	public void setVisitorModelEnabled(boolean visitorModelEnabled);

}
