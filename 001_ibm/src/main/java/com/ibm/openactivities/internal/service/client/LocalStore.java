package com.ibm.openactivities.internal.service.client;

import com.ibm.openactivities.util.LogUtil;

import java.io.File;

public class LocalStore {

    private String _server;
    private String _user;
    private String _folderPath;

    //Constructor
    protected LocalStore(String server,String userName) {
        // _server is lower-cased here, but the lookup below receives the name as passed in.
        this._server = server.toLowerCase();
        this._user   = userName;
        // This lookup never creates a mapping, and without one it returns the default root/server
        // path, so exists() is what tells whether a store was made. server must not be null, since
        // toLowerCase above would throw first.
        this._folderPath = LocalStoreLocation.findFolderLocation(server,userName);
        LogUtil.traceMessage("LocalStore", "<init>","Local store for "+_user+" on "+_server+" at "+this._folderPath);
    }
    
    protected boolean exists() {
        File f = new File(this._folderPath);
        if (f.exists()) return true;
        return false;
    }

    protected boolean create() {
        //Create everything a store needs, returning true if it worked, or false if it failed
        boolean ok = true;
        // create replaces the path chosen by the constructor with a created mapping, which can
        // point elsewhere.
        this._folderPath = LocalStoreLocation.getFolderLocation(this._server,this._user,true);
        ok = createFolder(this._folderPath);
        if ( ok ) {
            // The ObjectStore subfolder is only attempted once the main folder exists.
            ok = createFolder(getObjStorePath());
        }
        return ok;
    }

    protected boolean delete() {
        //Delete all of a user's subdirs for a server
        boolean ok = true;
        if (this.exists()) {
            LogUtil.traceMessage("LocalStore", "deleteLocalData", "...deleting "+this._folderPath+ " ...");
            ok = deleteDir(new File(this._folderPath));
            LogUtil.traceMessage("LocalStore", "deleteLocalData", "...completed");
        }
        // Reached with ok still true when no folder exists, so the mapping is removed even if
        // nothing was deleted.
        if (ok) {
            LocalStoreLocation.removeFolderLocation(this._server,this._user);
        }
        return (ok);
    }

    protected String getFolderPath() {
        return this._folderPath; 
    }

    protected String getDBPath() {
        return this._folderPath + File.separator + "ActivitiesDB";
    }
    
    protected String getObjStorePath() {
        return this._folderPath + File.separator + "ObjectStore";
    }
    
    /**
     * Create a local file folder
     * @param path - folder pathname
     * @return true if the folder exists or was created
     */
    private boolean createFolder(String path) {
        File f = new File(path);
        boolean created;
        if (!f.exists()) {
            // mkdirs also creates any missing parent folders.
            created = f.mkdirs();
            if (created) {
                if (LogUtil.isTraceEnabled())
                    LogUtil.traceMessage("LocalFolder","create","Local store folder created - "+f.getAbsolutePath());
            } else {
                LogUtil.traceMessage("LocalFolder","create","Local store folder creaion failure - "+f.getAbsolutePath());
            }
           return created;
        } else {
            return true;
        }
    }

    /**
     * Utility to delete all the files in a directory
     * @param dir: File object for the directory
     * @return boolean: true if the directory and files were deleted
     */
    protected static boolean deleteDir(File dir) {
        // delete recursively to avoid leaving subdirs with files behind
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                // Stops at the first child that cannot be deleted and leaves the remaining entries
                // in place.
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // File.delete only removes an empty directory, so the children have to go first.
        return dir.delete();
    }
    
}
