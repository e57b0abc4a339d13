/*
 * Wraps another ObjectStore and passes every call straight through except putObjectData, which
 * runs the content through a pluggable ObjectStoreFilter before storing it. The constructor
 * resolves the filter class from the properties and checks that it can be built. Each put then
 * builds a fresh filter, optionally swaps in a test payload, counts scan statistics, replaces the
 * content's stream and size with the filtered result, calls the wrapped store, and finally has the
 * filter clean up. Reads are not filtered.
 */
package com.ibm.openactivities.internal.objectstore;

import com.ibm.openactivities.internal.service.store.helper.ContentHelper;
import com.ibm.openactivities.objectstore.ObjectData;
import com.ibm.openactivities.objectstore.ObjectStore;
import com.ibm.openactivities.objectstore.ObjectStoreException;
import com.ibm.openactivities.objectstore.ObjectStoreFilter;
import com.ibm.openactivities.objectstore.ObjectStoreMetaData;
import com.ibm.openactivities.objectstore.VirusException;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.util.ResourceBundleHelper;
import com.ibm.openactivities.util.statistics.NumberStatistic;
import com.ibm.openactivities.util.statistics.StatisticsCollector;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The FilteredObjectStore is a class that applies an ObjectStoreFilter
 * to the content before storing it.
 * This implementation of ObjectStore uses another ObjectStore.
 */

public class FilteredObjectStore implements ObjectStore
{
  /**
   * Property key naming the filter class; the value must name a class with a public constructor
   * taking a Properties object, or the shorthand below.
   */
  public static final String s_configFilterClass = "filterClass";
  private static final String s_icapFilter = "icapfilter";
  private static final String s_icapFilterClass = "com.ibm.openactivities.icap.ICAPFilter";

  // used when running tests of the filter
  private static final byte[] s_eicarBuffer = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*".getBytes();

  private static final Logger LOGGER = Logger.getLogger(FilteredObjectStore.class.getPackage().getName());

  private static ResourceBundleHelper _rbh = new ResourceBundleHelper(FilteredObjectStore.class);

  private ObjectStore _objectStore = null;
  /**
   * The constructor is kept instead of an instance because putObjectData builds a new filter per
   * call; it stays null when no class is configured, which turns putObjectData into a plain
   * pass-through.
   */
  private Constructor _filterConstructor = null;
  private Properties _filterProperties = new Properties();
  /**
   * Set by the mere presence of the do.eicar key, whatever its value.
   */
  private boolean _bDoEICAR = false;
  /**
   * True when virus.scan is present with any value other than false, ignoring case; "FALSE" leaves
   * it off, "no" turns it on.
   */
  private boolean _isVirusScan = false;

  public static ObjectStore getObjectStore(Properties properties, ObjectStore os) throws ObjectStoreException
  {
    return new FilteredObjectStore(properties, os);
  }

  private FilteredObjectStore(Properties properties, ObjectStore os) throws ObjectStoreException
  {
    _objectStore = os;
    
    // A null properties argument is treated as empty: no filter, no test swap and no statistics.
    if (properties == null)
    {
      properties = new Properties();
    }

    // Instantiate the filter
    String classname = properties.getProperty(s_configFilterClass, null);

    if (classname != null)
    {
      if (classname.equalsIgnoreCase(s_icapFilter))
      {
        classname = s_icapFilterClass;
      }
      try
      {
        // Looks up the constructor taking Properties; a missing class or constructor, or a failure
        // in the trial instance below, is logged and rethrown as ObjectStoreException, so the
        // store cannot be created with a filter that will not build.
        _filterConstructor = Class.forName(classname).getConstructor(new Class[] { Properties.class });
        // The whole property set is handed to the filter, so filter settings sit alongside
        // filterClass in the same properties.
        _filterProperties = properties;
        // Instantiate now simply to verify that we can
        _filterConstructor.newInstance(new Object[] { _filterProperties });
        if (LOGGER.isLoggable(Level.FINER))
        {
          LOGGER.finer("Filter instantiated: " + classname);
        }
      }
      catch (Exception e)
      {
        LOGGER.logp(Level.WARNING, "FilteredObjectStore", "FilteredObjectStore", CSResourceBundle.getResourceHelper().getString("err.class.notfound", new Object[] { "ObjectStoreFilter:", classname }), e);
        throw new ObjectStoreException(e);
      }
    }
    else
    {
      if (LOGGER.isLoggable(Level.FINER))
      {
        LOGGER.finer("No filter class provided");
      }
    }

    if (properties.containsKey("do.eicar"))
    {
      if (LOGGER.isLoggable(Level.FINER))
      {
        LOGGER.finer("do.eicar recognised");
      }
      _bDoEICAR = true;
    }

    // the virus.scan tag enables the scan statistics
    if (properties.containsKey("virus.scan"))
    {
      String tag = properties.getProperty("virus.scan");
      if (!tag.equalsIgnoreCase("false"))
      {
        _isVirusScan = true;
      }
      if (LOGGER.isLoggable(Level.FINER))
      {
        LOGGER.finer("virus scan filter tag: " + tag);
      }
    }
  }

  /**
   * Lifecycle and read calls delegate unchanged; init receives the caller's properties, not the
   * ones given to the constructor.
   */
  public void init(String storeId, Properties properties) throws ObjectStoreException
  {
    _objectStore.init(storeId, properties);
  }

  public void term() throws ObjectStoreException
  {
    _objectStore.term();
  }

  public ObjectData getObjectData(String uri) throws ObjectStoreException
  {
    return _objectStore.getObjectData(uri);
  }

  /**
   * Applies the filter to the contents before writing it out.
   * 
   * @param activityUuid passed on to the underlying store
   * @param fieldUuid passed on to the underlying store
   * @param nodeUuid passed on to the underlying store
   * @param objectUri passed on to the underlying store
   * @param objectdata the content
   * @return The content identifier
   * @throws ObjectStoreException
   */
  public String putObjectData(String activityUuid, String fieldUuid, String nodeUuid, String objectUri, ObjectData objectdata) throws ObjectStoreException
  {

    if (_filterConstructor == null)
    {
      // Nothing to do
      return _objectStore.putObjectData(activityUuid, fieldUuid, nodeUuid, objectUri, objectdata);
    }

    ObjectStoreFilter objectstorefilter = null;

    try
    {
      // Built from the stored constructor and properties on every call, so no filter instance is
      // shared between puts; instantiation failures are wrapped before any stream is touched.
      objectstorefilter = (ObjectStoreFilter) _filterConstructor.newInstance(new Object[] { _filterProperties });
    }
    catch (Exception e)
    {
      throw new ObjectStoreException(e);
    }

    if (LOGGER.isLoggable(Level.FINER))
    {
      LOGGER.finer("Filtering " + (objectdata.getName() == null ? "-null-" : objectdata.getName()));
    }

    try
    {
      InputStream inputstream1 = null;
      // The size is read before filtering so the scanned-bytes statistic and the log record the
      // original length.
      long originalSize = objectdata.getSize();

      if (_isVirusScan)
      {
        recordStat("activities.service.virus.scan.bytes", originalSize);
        recordStat("activities.service.virus.scan.file.count", 1);
      }

      InputStream inputstream = objectdata.getInputStream();

      // change the stream for any file named eicar.txt if do.eicar is present
      if (_bDoEICAR && objectdata.getName() != null && objectdata.getName().equalsIgnoreCase("eicar.txt"))
      {
        // replace the stream with one containing the EICAR string.
        inputstream.close();
        // The original stream is closed and replaced by the fixed test buffer, so the filter sees
        // that buffer instead of the uploaded bytes; the swap needs a non-null name equal to
        // eicar.txt ignoring case.
        inputstream = new ByteArrayInputStream(s_eicarBuffer);
      }
      inputstream1 = objectstorefilter.filter(inputstream);
      // The old content is closed through ContentHelper before the filtered stream is installed on
      // the same ObjectData, which the wrapped store then reads.
      ContentHelper.close(objectdata);
      objectdata.setInputStream(inputstream1);
      // The new size is taken from available() on the filtered stream; for example, a
      // ByteArrayInputStream over 500 bytes reports 500.
      int filteredSize = inputstream1.available();
      objectdata.setSize(filteredSize);

      if (LOGGER.isLoggable(Level.FINER))
      {
        LOGGER.finer("Content filtered, original size " + originalSize + ", new size " + filteredSize);
      }

      // Since our inputstream will have ended, we need to provide
      // a new version.
      ContentHelper.enableImageContentForReread(objectdata);
    }
    catch (VirusException e)
    {
      // record the detection
      recordStat("activities.service.virus.scan.found.count", 1);
      // Every failure path logs, lets the filter clean up and rethrows; VirusException is caught
      // first so each detection is counted before it propagates unchanged, while other errors are
      // wrapped in ObjectStoreException.
      LOGGER.logp(Level.WARNING, "FilteredObjectStor", "FilteredObjectStore", _rbh.getString("err.filter", "ObjectStoreFilter:", e.getMessage()));
      objectstorefilter.cleanup();
      throw e;
    }
    catch (ObjectStoreException e)
    {
      LOGGER.logp(Level.WARNING, "FilteredObjectStor", "FilteredObjectStore", _rbh.getString("err.filter", "ObjectStoreFilter:", e.getMessage()));
      objectstorefilter.cleanup();
      throw e;
    }
    catch (Exception e)
    {
      LOGGER.logp(Level.WARNING, "FilteredObjectStor", "FilteredObjectStore", _rbh.getString("err.filter", "ObjectStoreFilter:", e.getMessage()));
      objectstorefilter.cleanup();
      throw new ObjectStoreException(e);
    }

    // Cleanup runs once the wrapped store has finished with the filtered content.
    String result;
    // Once filtering has succeeded, cleanup is tied to the wrapped put in a finally block, so it
    // runs whether the store succeeds or throws; the failure paths above clean up and then throw,
    // so no path cleans up twice.
    try
    {
      result = _objectStore.putObjectData(activityUuid, fieldUuid, nodeUuid, objectUri, objectdata);
    }
    finally
    {
      objectstorefilter.cleanup();
    }

    return result;
  }

  public void removeObjectData(String deleteUri) throws ObjectStoreException
  {
    _objectStore.removeObjectData(deleteUri);
  }

  public String getStoreId()
  {
    return _objectStore.getStoreId();
  }

  public Properties getProperties()
  {
    return _objectStore.getProperties();
  }

  private void recordStat(String name, long amount)
  {
    // Statistics are skipped when no global collector exists; otherwise the named counter is
    // looked up and the amount added to it.
    StatisticsCollector sc = StatisticsCollector.getGlobalInstance();
    if (sc != null)
    {
      NumberStatistic stat = (NumberStatistic) sc.get(name);
      if (stat == null)
      {
        stat = new NumberStatistic(name, 1);
      }
      if (stat != null)
        stat.add(amount);
    }
  }

  public boolean saveMetaData(String activityUuid, String fieldUuid, String nodeUuid, ObjectStoreMetaData meta) throws ObjectStoreException
  {
    return _objectStore.saveMetaData(activityUuid, fieldUuid, nodeUuid, meta);
  }

  public void removeMetaData(String metaDataUri) throws ObjectStoreException
  {
    _objectStore.removeMetaData(metaDataUri);
  }

  public String getObjectStoreRoot()
  {
    return _objectStore.getObjectStoreRoot();
  }

  public boolean isUsingHistoric()
  {
    return _objectStore.isUsingHistoric();
  }

  public boolean deleteObjectData(String key) throws ObjectStoreException
  {
    return _objectStore.deleteObjectData(key);
  }
}
