/*
 * Process-wide registry of object stores keyed by trimmed id, created eagerly as the static
 * INSTANCE. The constructor has ObjectStoreConfigLoader build and register stores through
 * addObjectStore, then requires that one of them was marked default. Lookups go through the map,
 * and term shuts every store down and empties it.
 */
package com.ibm.openactivities.internal.objectstore;

import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.exception.OpenActivitiesRuntimeException;
import com.ibm.openactivities.internal.config.OpenActivitiesConfig;
import com.ibm.openactivities.objectstore.ObjectStore;
import com.ibm.openactivities.objectstore.ObjectStoreException;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.util.LogUtil;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class ObjectStoreFactory
{
  private static ResourceBundleHelper _rbh = new ResourceBundleHelper(ObjectStoreFactory.class);
  private static ResourceBundleHelper _csresource = CSResourceBundle.getResourceHelper();

  /**
   * Created during class initialisation. Static initialisers run in textual order, so _rbh and
   * _csresource, declared above, are already set when this constructor uses them; if the
   * constructor throws, the first use of the class fails with ExceptionInInitializerError.
   */
  public static ObjectStoreFactory INSTANCE = new ObjectStoreFactory();

  private String _defaultObjectStore = null;

  private Map _objectStores = new HashMap();
  /**
   * Builder responsible for configuring the object stores with values read from the application configuration.
   */
  private ObjectStoreConfigLoader _configLoader = null;
 
  /**
   * Constructor.
   */
  private ObjectStoreFactory()
  {
    boolean traceEnabled = LogUtil.isTraceEnabled();
    if (traceEnabled)
    {
      LogUtil.traceMessage(ObjectStoreFactory.class.getSimpleName(), "ObjectStoreFactory", "entering constructor");
    }
 
    try
    {
      getConfigLoader().loadConfig(OpenActivitiesConfig.INSTANCE);
    }
    catch (ObjectStoreException ose)
    {
      //Rethrow exception as nothing for us to do here.
      if (traceEnabled)
      {
        LogUtil.traceMessage(ObjectStoreFactory.class.getSimpleName(), "ObjectStoreFactory", "Exception while loading ObjectStore configuration: " + ose.toString());
      }
      throw new OpenActivitiesRuntimeException(ose);
    }

    // Reached with a null default when the loader logged an init or registration failure instead
    // of throwing, so startup is stopped with a runtime exception.
    if (_defaultObjectStore == null)
    {
      // no default object store was configured
      throw new OpenActivitiesRuntimeException(_csresource.getString("err.default.contentstore"));
    }
 
    if (traceEnabled)
    {
      LogUtil.traceMessage(ObjectStoreFactory.class.getSimpleName(), "ObjectStoreFactory", "exiting constructor");
    }
  }
  
  /**
   * After term has cleared the map this returns null, since the default id is kept but its entry
   * is gone.
   */
  public ObjectStore getDefaultObjectStore(Content content)
  {
    return getObjectStore(_defaultObjectStore);
  }

  public String getDefaultObjectStoreId()
  {
    return _defaultObjectStore;
  }
  
  public Set getStoreIds()
  {
    return _objectStores.keySet();
  }

  public ObjectStore getObjectStore(String id)
  {
    if (_objectStores == null)
    {
      if (LogUtil.isTraceEnabled())
      {
        LogUtil.traceMessage(ObjectStoreFactory.class.getSimpleName(), "getObjectStore", "NULL object store");
      }
      return null;
    }
    // The id is trimmed to match keys, which addObjectStore also trims; for example " filesystem "
    // finds the store added as "filesystem".
    return (ObjectStore) _objectStores.get(id.trim());
  }

  public String getIdForStore(ObjectStore objectStore)
  {
    String id = null;

    Iterator iter = getStoreIds().iterator();
    while ((id == null) && (iter.hasNext()))
    {
      String storeID = (String) iter.next();
      ObjectStore store = getObjectStore(storeID);

      // Matches by reference identity, so an equal but distinct instance is not found; the loop
      // stops at the first hit and returns null if nothing matches.
      if (objectStore == store)
        id = storeID;
    }
    return id;
  }

  
  
  public void init()
  {
  }
  

  public void term()
  {
    Iterator iter = _objectStores.values().iterator();

    while (iter.hasNext())
    {
      ObjectStore objectStore = (ObjectStore) iter.next();
      try
      {
        // A failing term is logged and the loop continues, so the remaining stores still get shut
        // down.
        objectStore.term();
      }
      catch (ObjectStoreException ex)
      {
        LogUtil.getLogger().log(Level.SEVERE, _rbh.getString("err.initialize.contentstore"), ex);
      }
    }
    _objectStores.clear();
  }
 
  protected void addObjectStore(String id, ObjectStore objectStore, boolean isDefault)
  {
    boolean traceEnabled = LogUtil.isTraceEnabled();
    if (traceEnabled)
    {
      LogUtil.traceMessage(ObjectStoreFactory.class.getSimpleName(), "addObjectStore", "entering, id=" + id + ",objectStore=" + objectStore + ",isDefault=" + isDefault);
    }
    // A second add with the same id replaces the earlier store, and the last store flagged default
    // wins.
    id = id.trim();
    _objectStores.put(id, objectStore);

    if (isDefault)
    {
      _defaultObjectStore = id;
    }
    
    if (traceEnabled)
    {
      LogUtil.traceMessage(ObjectStoreFactory.class.getSimpleName(), "addObjectStore", "exiting, id=" + id + ",objectStore=" + objectStore + ",isDefault=" + isDefault);
    }
  }
  
  private ObjectStoreConfigLoader getConfigLoader()
  {
    if (_configLoader == null)
    {
      _configLoader = new ObjectStoreConfigLoader(this);
    }
    return _configLoader;
  }
}
