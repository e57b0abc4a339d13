package com.ibm.openactivities.internal.service.client;

import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.config.OpenActivitiesConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;

import org.apache.derby.tools.ij;

/**
 * Local Derby database.
 */
public class DerbyDatabase implements LocalDatabase
{
    // The script to create a new database
    private static final String sqlCreateScript = "createDb.sql";

    // Default Derby database protocol
    private static final String derbyProtocol = "jdbc:derby:";

    // Default Derby database user
    private static final String derbyUser = "dbadmin";

    // Default Derby database password
    private static final String derbyPassword = "dbsecret";

    // The command for changing the encryption key
    private static final String CHANGE_PASSWORD_COMMAND = "call syscs_util.syscs_set_database_property(''bootPassword'', ''{0}, {1}'')";

    // Driver already loaded?
    private static boolean driverLoaded = false;

    // Properties
    private String _folder;
    private String _name;
    private String _path; // folder + name
    private String _dbProtocol;
    private String _dbUser;
    private String _dbPassword;

    /**
     * Get a local database, creating its folder if needed.
     * 
     * @param folder The folder containing the database
     * @param name The database name
     * @return A LocalDatabase instance, or null if the folder could not be created
     */
    public static LocalDatabase getInstance(String folder, String name)
    {
        // Only the folder is created here. The database itself is neither created nor opened.
        // Returns null if the folder cannot be made.
        File parent;

        // Create output dir if it does not exist
        parent = new File(folder);
        if (! parent.exists())
        {
            if (! parent.mkdirs())
                return null;
        }

        return new DerbyDatabase(folder, name);
    }

    /**
     * Constructor
     * 
     * @param folder The folder containing the database
     * @param name The database name
     */
    private DerbyDatabase(String folder, String name)
    {
        _folder = folder;
        _name = name;
        _path = _folder + File.separator + _name;

        // Look up (1) Derby database protocol, (2) database user, and (3) database password.
        // To be flexible, all can be specified in OpenActivitiesConfig.
        // Same values will be used for all Activities data sets.
        _dbProtocol = OpenActivitiesConfig.INSTANCE.getString("activities.database.protocol", derbyProtocol);
        // A configured protocol without a trailing colon gets one. For example, "jdbc:derby"
        // becomes "jdbc:derby:", so appending the path still gives a valid URL.
        if (! _dbProtocol.endsWith(":"))
            _dbProtocol = _dbProtocol + ":";
        // These credentials are shared by every data set. Only runScript passes them; connect and
        // disconnect use the bare URL.
        _dbUser = OpenActivitiesConfig.INSTANCE.getString("activities.database.username", derbyUser);
        _dbPassword = OpenActivitiesConfig.INSTANCE.getString("activities.database.password", derbyPassword);
    }

    /**
     * Check whether the database exists.
     * 
     * @return true -- The database exists
     *         false -- The database does not exist
     */
    public boolean exists()
    {
        // File system must exist
        if (! new File(_path).exists())
            return false;

        // And must contain at least one segment
        if (new File(_path + File.separator + "seg0").exists())
            return true;

        // A folder without a seg0 subfolder, such as an empty leftover directory, counts as no
        // database.
        return false;
    }

    /**
     * Create a new database
     * 
     * @param bootPassword Optional encryption key. If null, creates a database without encryption key.
     * @throws OpenActivitiesException If a database exists
     * @throws FileNotFoundException If the SQL create script is not found
     */
    public void create(String bootPassword) throws OpenActivitiesException, FileNotFoundException
    {
        // The exception message is the database URL.
        if (exists())
            throw new OpenActivitiesException(toString());

        loadDerbyDriver();

        // Example: protocol "jdbc:derby:", folder "x" and name "db" on Unix give
        // "jdbc:derby:x/db;create=true". With a key, ";dataEncryption=true;bootPassword=<key>" is
        // appended.
        String dbUrl = _dbProtocol + _path;
        dbUrl += ";create=true";

        if (bootPassword != null)
        {
            dbUrl += ";dataEncryption=true;bootPassword=" + bootPassword;
        }

        // The first connection inside runScript creates the database and then runs the script on
        // it. If the script is not on the classpath, FileNotFoundException is thrown before any
        // connection, so nothing is created.
        runScript(sqlCreateScript, dbUrl);
    }

    /**
     * Connect to a database
     * 
     * @param bootPassword Optional encryption key
     * @throws OpenActivitiesException Database access error
     * @throws FileNotFoundException Database does not exist
     */
    public void connect(String bootPassword) throws OpenActivitiesException, FileNotFoundException
    {
        if (! exists())
            throw new FileNotFoundException(toString());

        loadDerbyDriver();

        String dbUrl = _dbProtocol + _path;

        if (bootPassword != null)
        {
            dbUrl += ";bootPassword=" + bootPassword;
        }

        try
        {
            // Opening the connection boots the database, which checks the key. The connection
            // object itself is not kept.
            DriverManager.getConnection(dbUrl).close();
        }
        catch (SQLException e)
        {
            throw new OpenActivitiesException(e);
        }
    }

    /**
     * Run a SQL script.
     * 
     * @param script Name of the SQL script
     * @param bootPassword Optional encryption key
     * @throws OpenActivitiesException Script error
     * @throws FileNotFoundException Database or script does not exist
     */
    public void runScriptFile(String script, String bootPassword) throws OpenActivitiesException, FileNotFoundException
    {
        if (! exists())
            throw new FileNotFoundException(toString());

        loadDerbyDriver();

        String dbUrl = _dbProtocol + _path;

        if (bootPassword != null)
        {
            dbUrl += ";bootPassword=" + bootPassword;
        }

        runScript(script, dbUrl);
    }

    /**
     * Change the encryption key.
     * 
     * @param oldPassword Old encryption key
     * @param newPassword New encryption key
     * @throws OpenActivitiesException Database script error
     * @throws FileNotFoundException Database does not exist
     */
    public void changeEncryptionKey(String oldPassword, String newPassword) throws OpenActivitiesException,
            FileNotFoundException
    {
        if (! exists())
            throw new FileNotFoundException(toString());

        loadDerbyDriver();

        String dbUrl = _dbProtocol + _path;

        // An encrypted database only boots with its current key, so the old key goes into the URL.
        if (oldPassword != null)
        {
            dbUrl += ";bootPassword=" + oldPassword;
        }

        // MessageFormat turns the doubled quotes in the pattern into single quotes. The call then
        // reads ('bootPassword', 'old, new'), and a null key is formatted as the text "null".
        String command = MessageFormat.format(CHANGE_PASSWORD_COMMAND, escapeSqlLiteral(oldPassword),
                escapeSqlLiteral(newPassword));
        ByteArrayInputStream bais = new ByteArrayInputStream(command.getBytes(Charset.forName("UTF-8"))); // same character set as the script reader

        try
        {
            runScript(bais, dbUrl);
        }
        finally
        {
            try
            {
                bais.close();
            }
            catch (Exception x)
            {
            }
        }
    }

    /**
     * Double single quotes so the value stays inside the SQL string literal.
     * 
     * @param value The value, may be null
     * @return The escaped value, or null
     */
    private static String escapeSqlLiteral(String value)
    {
        if (value == null)
            return null;
        // Example: "a'b" becomes "a''b", so the quote cannot end the SQL literal early.
        return value.replace("'", "''");
    }

    /**
     * Delete a database.
     * 
     * @param bootPassword Not used
     * @return true if Database could be deleted, false otherwise
     * @throws FileNotFoundException Database does not exist
     */
    public boolean delete(String bootPassword) throws FileNotFoundException
    {
        if (! exists())
            throw new FileNotFoundException(toString());

        // The database is shut down first so Derby releases its files before they are removed.
        disconnect();

        return deleteDir(new File(_path));
    }

    /**
     * Disconnect from a database by shutting it down.
     */
    public void disconnect()
    {
        // Derby signals a successful shutdown by throwing SQLException. It also throws when the
        // database was not booted, so both cases are ignored here.
        String dbUrl = _dbProtocol + _path + ";shutdown=true";

        try
        {
            DriverManager.getConnection(dbUrl);
        }
        catch (SQLException e)
        {
            // ignore
        }
    }

    /**
     * Get the database URL
     * 
     * @return The database URL
     */
    public String getDbUrl()
    {
        return _dbProtocol + _path;
    }

    /**
     * Return a string representation of this local database.
     * 
     * @return The database URL
     */
    public String toString()
    {
        return getDbUrl();
    }

    /**
     * Delete a directory.
     * 
     * @param dir the directory to delete.
     */
    private boolean deleteDir(File dir)
    {
        if (dir.isDirectory())
        {
            // Deletes depth first. It stops at the first failure, which can leave part of the tree
            // on disk.
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success)
                {
                    return false;
                }
            }
        }

        return dir.delete();
    }

    /**
     * Load the embedded Derby driver
     * 
     * @throws OpenActivitiesException Error loading Derby driver
     */
    private void loadDerbyDriver() throws OpenActivitiesException
    {
        // Instantiating the embedded driver registers it with DriverManager. The static flag keeps
        // this to once for all instances.
        if (driverLoaded)
            return;

        String driverName = "org.apache.derby.jdbc.EmbeddedDriver";
        try
        {
            Class.forName(driverName).newInstance();
        }
        catch (Exception e)
        {
            throw new OpenActivitiesException(e);
        }

        driverLoaded = true;
    }

    /**
     * Run a SQL script
     * 
     * @param script The SQL script
     * @param url The database URL
     * @throws OpenActivitiesException Database access error
     * @throws FileNotFoundException The script could not be found
     */
    private void runScript(String script, String url) throws OpenActivitiesException, FileNotFoundException
    {
        // The script is looked up on the class path, not in the file system.
        InputStream scriptStream = this.getClass().getClassLoader().getResourceAsStream(script);

        if (scriptStream == null)
            throw new FileNotFoundException(script);

        try
        {
            runScript(scriptStream, url);
        }
        finally
        {
            try
            {
                scriptStream.close();
            }
            catch (Exception e)
            {
                // Ignore
            }
        }
    }

    /**
     * Run a SQL script
     * 
     * @param scriptStream InputStream for the SQL script
     * @param url The database URL
     * @throws OpenActivitiesException Database access error
     */
    private void runScript(InputStream scriptStream, String url) throws OpenActivitiesException
    {
        OutputStream os = new ByteArrayOutputStream();
        Connection conn = null;

        try
        {
            // The URL may carry create, dataEncryption or bootPassword attributes, so this
            // connection can create or boot the database.
            conn = DriverManager.getConnection(url, _dbUser, _dbPassword);
            // ij.runScript returns the number of failed statements. On any failure, ij's captured
            // output becomes the message, and the catch below wraps that exception again.
            if (ij.runScript(conn, scriptStream, "UTF-8", os, "UTF-8") != 0)
                throw new OpenActivitiesException(os.toString());
        }
        catch (Exception e)
        {
            throw new OpenActivitiesException(e);
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (Exception e)
                {
                    // Ignore
                }
            }
            if (os != null)
            {
                try
                {
                    os.close();
                }
                catch (Exception e)
                {
                    // Ignore
                }
            }
        }
    }
}
