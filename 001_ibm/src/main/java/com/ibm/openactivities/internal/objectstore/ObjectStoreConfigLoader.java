/*
 * Builds the single file-system object store and registers it with the factory as the default. It
 * resolves the data path from the configuration, appends the ObjectStore folder, loads the store
 * class by name through reflection, initialises it under the id "filesystem" and hands it to
 * ObjectStoreFactory.addObjectStore.
 */
package com.ibm.openactivities.internal.objectstore;

import com.ibm.openactivities.internal.config.OpenActivitiesConfig;
import com.ibm.openactivities.objectstore.ObjectStore;
import com.ibm.openactivities.objectstore.ObjectStoreException;
import com.ibm.openactivities.util.LogUtil;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;

/**
 * The ObjectStoreConfigLoader class configures the file system ObjectStore
 * from values read from the application's configuration.
 */
public class ObjectStoreConfigLoader
{
  private static ResourceBundleHelper _rbh = new ResourceBundleHelper(ObjectStoreConfigLoader.class);

  private final static String s_fileSystemStoreClass = "com.ibm.openactivities.objectstore.filesystem.FileSystemObjectStore";

  /**
   * The Object Store Factory to which the ObjectStore instances will be added.
   */
  private final ObjectStoreFactory _osf;

  /**
   * Property used to specify the root directory into which file systems
   * contents are stored.
   */
  private static final String PROP_OS_ROOT = "root.directory";

  /**
   * Default constructor
   * 
   * @param osf the factory the object stores are added to
   */
  protected ObjectStoreConfigLoader(ObjectStoreFactory osf)
  {
    // Keeps the factory that receives the stores; it is the factory still being constructed, so
    // loadConfig only calls addObjectStore on it.
    _osf = osf;
  }

  public void loadConfig(OpenActivitiesConfig config) throws ObjectStoreException
  {
    boolean traceEnabled = LogUtil.isTraceEnabled();
    if (traceEnabled)
    {
      LogUtil.traceMessage(ObjectStoreConfigLoader.class.getSimpleName(), "loadConfig", "entering, config=" + config.getName());
    }

    ObjectStore os = null;
    String commandClassName = s_fileSystemStoreClass;
    String osId = CONFIG_OS_ID_DEFAULT;
    boolean isDefaultStore = true;

    // Example: with activities.data.path unset on a system whose separator is '/', the root is
    // Activities/data, and it becomes Activities/data/ObjectStore after the next line.
    String osRootDirectory = config.getString("activities.data.path", "Activities" + File.separator + "data");
    osRootDirectory += File.separator + "ObjectStore";
    Properties properties = new Properties();
    properties.setProperty(PROP_OS_ROOT, osRootDirectory);

    try
    {
      // The class is loaded by name, so an absent class or one without a usable no-arg constructor
      // shows up as one of the reflective exceptions caught below, each logged as SEVERE and
      // rethrown as ObjectStoreException.
      Class commandClass = Class.forName(commandClassName);
      os = (ObjectStore) commandClass.newInstance();
      try
      {
        os.init(osId, properties);

        _osf.addObjectStore(osId, os, isDefaultStore);
      }
      catch (Throwable ex)
      {
        String msg = _rbh.getString("err.contentstore.notstarted", new Object[] { commandClass });
        LogUtil.getLogger().log(Level.SEVERE, msg, ex);
      }
    }
    catch (ClassNotFoundException cnfe)
    {
      LogUtil.getLogger().log(Level.SEVERE, _rbh.getString("err.class.notfound", new Object[] { "ObjectStoreConfigLoader:", commandClassName }), cnfe);
      throw new ObjectStoreException(cnfe);
    }
    catch (IllegalAccessException iae)
    {
      LogUtil.getLogger().log(Level.SEVERE, _rbh.getString("err.illegal.access.exception", new Object[] { "ObjectStoreConfigLoader:", commandClassName }), iae);
      throw new ObjectStoreException(iae);

    }
    catch (InstantiationException ie1)
    {
      LogUtil.getLogger().log(Level.SEVERE, _rbh.getString("err.class.notinstantiated", new Object[] { "ObjectStoreConfigLoader:", commandClassName }), ie1);
      throw new ObjectStoreException(ie1);
    }

    if (LogUtil.getLogger().isLoggable(Level.INFO))
    {
      LogUtil.getLogger().log(Level.INFO, _rbh.getString("info.parsing.done", new Object[] { "ObjectStoreConfigLoader:" }));
    }
  }

  private final static String CONFIG_OS_ID_DEFAULT = "filesystem";
}
