/*
 * Declares a serializable library that belongs to an IServer, with id, name, display and
 * local-directory fields, a bit-flag type, an always-publish switch and free-form settings.
 */
package com.ibm.lotus.connectors.api;

import java.io.Serializable;

public interface ILibrary extends Serializable {

	/**
	 * The type values are separate bits that can be combined; for example, 0x101 marks a library
	 * that is both a user library and mine.
	 */
	public int TYPE_USER = 0x01;
	public int TYPE_COMMUNITY = 0x02;
	public int TYPE_MINE = 0x100;
	
	public IServer getServer();
	
	public String getId();
	public void setId(String id);
	
	public String getULID();
	public void setULID(String ulid);
	
	public String getName();
	public void setName(String name);
	
	public String getDisplayName();
	public void setDisplayName(String name);
	
	public String getLocalDir();
	public void setLocalDir(String dir);

	public int getType();
	public boolean isUserLibrary();
	public boolean isCommunity();
	public boolean isMine();
	public void setType(int type);
	
	public boolean isAlwaysPublish();
	public void setAlwaysPublish(boolean alwaysPublish);

	public String getSetting(String key);
	public void setSetting(String key, String value);
	public String[] getSettingsKeys();

}
