package com.ibm.openactivities.internal.service.client;

import com.ibm.openactivities.exception.OpenActivitiesException;

import java.io.FileNotFoundException;

/**
 * Every operation that touches the store takes the encryption password: create, connect and
 * runScriptFile take the current or new one, and changeEncryptionKey takes both. create fails when
 * a database already exists. delete reports failure through its boolean result and declares no
 * OpenActivitiesException. disconnect and the accessors take no password and declare no checked
 * exceptions.
 */
public interface LocalDatabase {

    /*
     * Determine whether the database exists, and is connect-able.
     */
    public boolean exists();

    /**
     * Create the local database for this user.<br>
     * The creation will fail if a database already exists.
     * 
     * @param password
     *            the new encryption password.
     * @throws OpenActivitiesException
     *             if an error occurs during database / file creation.
     * @throws FileNotFoundException
     *             if the file path cannot be supported.
     */
    public void create(String password) throws OpenActivitiesException, FileNotFoundException;

    /**
     * Open a connection to the local store for this user.
     * 
     * @param password
     *            the current encryption password.
     * @throws OpenActivitiesException
     *             if an error occurs during database file access.
     * @throws FileNotFoundException
     *             if the file path cannot be supported.
     */
    public void connect(String password) throws OpenActivitiesException, FileNotFoundException;

    /**
     * Delete the local database for this user.<br>
     * The actions will fail if the password does not match.
     * 
     * @param password
     *            the current encryption password.
     * @throws FileNotFoundException
     *             if the file path cannot be supported.
     * @return true is the deletion was successful.
     */
    public boolean delete(String password) throws FileNotFoundException;

    /**
     * Run a script on the current local database. Intended for testing only.
     * @param filename
     *              file containing commands
     * @param password
     *              the current encryption password
     * @throws OpenActivitiesException
     *              if an error occurs during database / file creation.
     * @throws FileNotFoundException
     *              if the specified file does not exist
     */
    public void runScriptFile(String filename, String password) throws OpenActivitiesException, FileNotFoundException;

    /**
     * Changes the database password.<br>
     * The actions will fail if the old password does not match.
     * 
     * @param oldPassword
     *            the current encryption password.
     * @param newPassword
     *            the new encryption password.
     * @throws FileNotFoundException
     *             if the file path cannot be supported.
     * @throws OpenActivitiesException
     *             if an error occurs during change processing.
     */
    public void changeEncryptionKey(String oldPassword, String newPassword) throws OpenActivitiesException, FileNotFoundException;

    /**
     * Disconnect from the connected database, if any.
     */
    public void disconnect();

    /*
     * Utility methods to access database information
     */

    /**
     * @return the URL to connect to this database.
     */
    public String getDbUrl();

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString();

}
