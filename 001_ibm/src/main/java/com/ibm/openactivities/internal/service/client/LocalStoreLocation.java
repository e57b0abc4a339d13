package com.ibm.openactivities.internal.service.client;

import com.ibm.openactivities.internal.config.OpenActivitiesConfig;
import com.ibm.openactivities.util.LogUtil;
import com.ibm.openactivities.util.ServiceUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Properties;
import java.util.logging.Level;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.osgi.service.prefs.Preferences;

/**
 * All state lives in one lazily created instance. getFolderLocation and setServerIDMapping are
 * synchronized, while findFolderLocation and removeFolderLocation are not.
 */
public class LocalStoreLocation {
    /*
     * The Local Store Location is held in a file servers.xml in the root folder.
     * Its content is a set of key=value pairs, stored as Properties:
     * - id-<UUID> = folderPath (property key = prefix "id-"+ UUID of server as lower case, property value = absolute path of server folder)
     * - server-<ServerID> = <UUID> (property key = prefix "server-"+ Server ID in lower case)
     */

    private static final String DEPLOYMENT_ID_PREFIX_IBM = "urn:lsid:ibm.com:config:activities:com.ibm.lc."; //$NON-NLS-1$
    private static final String DEPLOYMENT_ID_PREFIX = "urn:lsid:ibm.com:config:activities:"; //$NON-NLS-1$

	private static final int _typeServer=1;
	private static final String _serverPrefix="server-"; //$NON-NLS-1$
	private static final int _typeId=2;
	private static final String _idPrefix="id-"; //$NON-NLS-1$

	private static final String _dataFile = "servers.xml"; //$NON-NLS-1$
	private static final String _fileComment = "Folder location configuration file"; //$NON-NLS-1$

	/**
	 * Created on first use by getInstance, so the first call also reads the root folder and
	 * servers.xml from disk.
	 */
	private static LocalStoreLocation _this = null; // We always have a static location manager

	private String _rootDirectory;
	private Properties _data;

	/* ---  public operations  --- */

	public static synchronized String getFolderLocation(String serverName, String userName, boolean createLocation) {
		// get or create a location name for a server/userName (keyed on the "machine" found in the URL)
		if (serverName==null) return null;
		return getInstance().lookupItem(serverName,userName,createLocation);
	}

	public static String findFolderLocation(String serverName, String userName) {
		//find a location name for a server/userName (keyed on the "machine" found in the URL)
		if (serverName==null) return null;
		return getInstance().findItem(serverName,userName);
	}

	public static synchronized void removeFolderLocation(String serverName, String userName) {
		if (serverName==null) return;
		getInstance().removeItem(serverName, userName);
	}

	public static synchronized String setServerIDMapping(String serverURL, String serverDeploymentID) {
		// save the server-ID data
		if (serverURL==null || serverDeploymentID==null) return null;
		return getInstance().saveIDData(serverURL,serverDeploymentID);
	}

	/* --- private operations --- */

	private static synchronized LocalStoreLocation getInstance() {
		if (_this==null) {
			_this = new LocalStoreLocation();
		}
		return _this;
	}


	private LocalStoreLocation() {
		//Constructor
		_rootDirectory = getOAProperty("activities.data.folder",null); //$NON-NLS-1$
		if (_rootDirectory==null) {
			// Falls back to the Notes "Directory" preference, or to "." when that is unavailable,
			// which gives for example ./Activities.
			_rootDirectory = getNotesDataFolder(".") + File.separator + "Activities";  //$NON-NLS-1$//$NON-NLS-2$ //We use our own root here
		}
		File root = new File(_rootDirectory);
		if (!root.exists()) {
			boolean created = false;
			// A failed creation is only logged, and loadData then finds no folder list and returns
			// with just the file data.
			try {created = root.mkdirs();}
			catch (Exception e) {}
			if (!created) LogUtil.getLogger().logp(Level.INFO,"LocalStoreLocation","<init>",LogUtil.getString("info.folder.creation.failed",  //$NON-NLS-1$//$NON-NLS-2$
					root.getAbsolutePath()));
		}
		loadData();
	}


	private String getNotesDataFolder(String defaultValu) {
		try {
			IPreferencesService prefs = Platform.getPreferencesService();
			if (prefs == null) return defaultValu;
			IEclipsePreferences root = prefs.getRootNode();
			if (prefs == null) return defaultValu;
			Preferences local = root.node("NotesPreferences"); //$NON-NLS-1$
			if (prefs == null) return defaultValu;
			Preferences id = local.node("com.ibm.notes.desktopsets"); //$NON-NLS-1$
			if (prefs == null) return defaultValu;
			// Any Throwable from the preference service leaves the passed default in place.
			defaultValu = id.get("Directory",defaultValu);  // Get the local folder from the settings in "Directory" //$NON-NLS-1$
		} catch (Throwable e) {}
		return defaultValu;
	}

	private void loadData() {
		// open and read the XML file, if present

		_data = new Properties();
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(_rootDirectory+File.separator+_dataFile);
			// A missing or unreadable file leaves _data empty rather than failing construction.
			_data.loadFromXML(inputStream);
		} catch (IOException e) {
		} finally {
			if(inputStream != null) {
				try { inputStream.close(); }
				catch (IOException ignore) {}
			}
		}


		// Now check all the sub-folders present in our root folder, since some may not have been cataloged
		boolean changed = false;
		// values() is a live view of _data, so paths added inside the loop are also seen by later
		// checks.
		Collection<Object> properties = _data.values();
		File root = new File(_rootDirectory);
		if (root==null) {
			traceMessage("loadData","Root directory File is null: "+_rootDirectory); //$NON-NLS-1$//$NON-NLS-2$
			return;
		}
		String[] folders = root.list();
		if (folders==null) {
			// the root folder could not be listed (e.g. it does not exist)
			traceMessage("loadData","Root directory cannot be listed: "+_rootDirectory); //$NON-NLS-1$//$NON-NLS-2$
			return;
		}
		for (String folder:folders) {
			File f = new File(root,folder);
			if (f.isDirectory()) {
				String fullPath = f.getAbsolutePath();
				if (!properties.contains(fullPath)) {
					// The inner call stores server-<folder> and returns the value it stored, which
					// becomes the ID for id-<ID> = fullPath. An uncataloged folder is therefore
					// treated as a server named after the folder.
					setProperty(_typeId,setProperty(_typeServer,folder,folder),fullPath);
					traceMessage("loadData","Added entry for "+folder); //$NON-NLS-1$//$NON-NLS-2$
					changed = true;
				}
			}
		}

		// servers.xml is only rewritten when the scan added an entry.
		if (changed) saveData();
		traceMessage("loadData","Completed");
	}


	private String lookupItem(String serverName, String userName, boolean createLocation) {
		String ID = getProperty(_typeServer,serverName);
		String folder;
		if (ID==null) {
			if (createLocation) {
				// With no deployment ID known yet, the server's own name becomes its ID.
				ID = setProperty(_typeServer,serverName,serverName);
				saveData();
				traceMessage("lookupItem","No ID available for server "+serverName+" - created mapping"); //$NON-NLS-1$//$NON-NLS-2$
			} else {
				traceMessage("lookupItem","No ID available for server "+serverName); //$NON-NLS-1$ //$NON-NLS-2$
				return null;
			}
		}
		if (ID!=null) {
			folder = getProperty(_typeId,ID);
			if (folder!=null) {
				traceMessage("lookupItem","Found location "+folder+" for server "+serverName); //$NON-NLS-1$ //$NON-NLS-2$
				return folder;
			} else if (createLocation) {
				// The path is root + separator + serverName, and userName does not change it. For
				// example, root /data/Activities with server host1 gives /data/Activities/host1.
				folder = getDefaultFolder(serverName,userName);
				setProperty(_typeId,ID,folder);
				saveData();
				traceMessage("lookupItem","Generated location "+folder+" for server "+serverName); //$NON-NLS-1$//$NON-NLS-2$
				return folder;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}


	private String findItem(String serverName, String userName) {
		// look up (but do not create) a local folder name for the server name
		String folder = getDefaultFolder(serverName,userName);
		String ID = getProperty(_typeServer,serverName);
		if (ID==null) {
			traceMessage("findItem","No ID available for server "+serverName+", using default"); //$NON-NLS-1$//$NON-NLS-2$
		} else {
			folder = getProperty(_typeId, ID);
			if (folder==null) {
				traceMessage("findItem","No location available for server "+serverName+", using default"); //$NON-NLS-1$ //$NON-NLS-2$
				folder = getDefaultFolder(serverName,userName);
			} else {
				traceMessage("findItem","Found location "+folder+" for server "+serverName); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return folder;
	}


	private String saveIDData(String serverURL, String serverID) {
		// Add the server URL and its ID to the mapping
		String newID = parseDeploymentID(serverID);
		if (newID==null || serverURL==null ) return null;
		String oldID = getProperty(_typeServer,serverURL);
		// equalsIgnoreCase(null) is false, so a first-time mapping carries on to be stored.
		if (newID.equalsIgnoreCase(oldID)) return newID;
		if (oldID!=null) {
			traceMessage("saveIDData","Overwriting previous ID "+oldID+" with new ID "+newID+" for server "+serverURL); //$NON-NLS-1$//$NON-NLS-2$
			String folder = getProperty(_typeId,oldID);
			if (folder!=null) {
				// The old id entry is removed and its folder is re-keyed under the new ID, so the
				// existing folder stays attached to the server.
				_data.remove(_idPrefix+oldID.toLowerCase());
				setProperty(_typeId,newID,folder);
			}
		}
		setProperty(_typeServer,serverURL,newID);
		traceMessage("saveIDData","Mapping ID "+newID+" for server "+serverURL); //$NON-NLS-1$ //$NON-NLS-2$
		saveData();
		return newID;
	}

	private String parseDeploymentID(String serverID) {
		//Parse the ServerID to get our own mapping key.
		// - The serverID may be the pure UUID or URI or the SC flavor deployment ID looking like urn:lsid:ibm.com:config:activities:<GUID>
		if (serverID==null) 
		    return null;
		String newID = null;
		// The longer com.ibm.lc. prefix must be tested before DEPLOYMENT_ID_PREFIX, which also
		// matches it. For example, "...activities:com.ibm.lc.abc" gives abc, and
		// "...activities:xyz" gives xyz.
		if (serverID.startsWith("urn:lsid:ibm.com:config:activities:com.ibm.lc.")) //$NON-NLS-1$
			newID = serverID.substring("urn:lsid:ibm.com:config:activities:com.ibm.lc.".length()); //$NON-NLS-1$

		else if (serverID.startsWith(DEPLOYMENT_ID_PREFIX)) 
			newID = serverID.substring(DEPLOYMENT_ID_PREFIX.length());
		else if (serverID.startsWith("http")) 
			newID = ServiceUtilities.getServerHostName(serverID);
		// An empty remainder, such as an ID that is exactly a prefix, falls back to the whole ID.
		if (newID==null || newID.length()==0) 
		    newID = serverID;
		
		return newID;
	}


	private void removeItem(String serverName, String userName) {
		// remove entries for the specified key
		String ID = getProperty(_typeServer,serverName); // find the ID to delete the mapping entry
		if (ID==null) {
			traceMessage("removeItem","No UUID available for server "+serverName); //$NON-NLS-1$//$NON-NLS-2$
		} else {
			// Only the id- entry is removed. The server- entry stays, so a later lookupItem reuses
			// the ID and generates a new folder path for it.
			_data.remove(_idPrefix+ID.toLowerCase());  // Opportunistically remove the mapping, since we own the server
			saveData();
			traceMessage("removeItem","Removed mapping for server "+serverName); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/*--- private utilities --- */

	private String getProperty(int type, String key) {
		// get the value of a key of a specified type
		String prefix = ""; //$NON-NLS-1$
		switch (type) {
		case _typeServer:
			prefix = _serverPrefix;
			// Server keys are reduced to the host name before lookup, so full URLs for the same
			// host share one entry.
			key = ServiceUtilities.getServerHostName(key);  //we only use the "server" as keys for folder mapping, not any complete URI
			break;
		case _typeId:
			prefix = _idPrefix;
			break;
		default: //error would ensue
		}
		// Keys are lower-cased here and in setProperty, which makes lookups case-insensitive.
		if (key!=null) key = key.toLowerCase();  //Case folding for both IDs and server names
		return _data.getProperty(prefix+key, null);
	}


	private String setProperty(int type, String key, String value) {
		// set the value of a key of a specified type
		String prefix = ""; //$NON-NLS-1$
		switch (type) {
		case _typeServer:
			prefix = _serverPrefix;
			// For server entries the stored value, which is the ID, is passed through
			// getServerHostName, and the reduced value is what gets returned.
			value = ServiceUtilities.getServerHostName(value);  //we only use the "server" as keys for folder mapping, not any complete URI
			break;
		case _typeId:
			prefix = _idPrefix;
			break;
		default: //error would ensue
		}
		// A null key stores nothing, but the value is still returned to the caller.
		if (key!=null) _data.setProperty(prefix+key.toLowerCase(), value);
		return value;
	}



	private void saveData() {
		// save the data file
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(_rootDirectory+File.separator+_dataFile);
			// The whole file is rewritten on every save. Write errors are dropped, so the
			// in-memory map can differ from the file.
			_data.storeToXML(outputStream, _fileComment);
		} catch (IOException e) {
		} finally {
			if(outputStream != null) {
				try { outputStream.close(); }
				catch (IOException ignore) {}
			}
		}
	}


	private String getDefaultFolder(String serverName, String userName) {
		// Our default folder name is the server name in the path
		return _rootDirectory + File.separator + serverName;
	}


	private String getOAProperty(String name, String def) {
		// A JVM system property takes precedence over the OpenActivitiesConfig setting of the same
		// name.
		String value = System.getProperty(name,null);
		if (value==null) {
			value = OpenActivitiesConfig.INSTANCE.getString(name,def);
		}
		return value;
	}


	private void traceMessage(String function, String message) {
		if (LogUtil.isTraceEnabled())
			LogUtil.traceMessage("LocalStoreLocation",function,message); //$NON-NLS-1$
	}


	public static void main(String[] args) {
		//Debug code
		System.setProperty("activities.data.folder", "."); //$NON-NLS-1$//$NON-NLS-2$
		setServerIDMapping("gondolin", "g1"); //$NON-NLS-1$//$NON-NLS-2$
		setServerIDMapping("bondolin", "g1"); //$NON-NLS-1$//$NON-NLS-2$
		setServerIDMapping("dondolin", "d1"); //$NON-NLS-1$//$NON-NLS-2$
		LocalStoreLocation.getFolderLocation("gondolin", null, true);
		LocalStoreLocation.getFolderLocation("bondolin", "bonzo", true);
		LocalStoreLocation.getFolderLocation("dondolin", "donzo", true);
		System.out.println("Done");
	}

}
