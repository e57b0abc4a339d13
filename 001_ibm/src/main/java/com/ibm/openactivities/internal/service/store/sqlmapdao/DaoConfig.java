/*
 * Builds and holds the process-wide DaoManager from the packaged dao.xml, using database
 * properties assembled from the given path and from OpenActivitiesConfig. getDaoManager(path) must
 * run first. The no-argument getDaoManager only returns whatever the last successful build stored.
 */
package com.ibm.openactivities.internal.service.store.sqlmapdao;

import com.ibatis.common.resources.Resources;
import com.ibatis.dao.client.DaoManager;
import com.ibatis.dao.client.DaoManagerBuilder;
import com.ibm.openactivities.internal.config.OpenActivitiesConfig;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.util.Properties;


public class DaoConfig {
	private static ResourceBundleHelper _csresource = CSResourceBundle.getResourceHelper();

	/**
	 * Null until a build succeeds; each later successful build replaces it.
	 */
	private static DaoManager daoManager; 
	
    public static DaoManager getDaoManager(String path)
    {
      try
      {
    	  daoManager = DaoManagerBuilder.buildDaoManager(Resources.getResourceAsReader("com/ibm/openactivities/internal/service/store/sqlmapdao/dao.xml"), setDatabaseProperties(path));
      }
      catch (Exception ex)
      {
        // The path appears in the message. A failed build leaves the previously stored manager in
        // place.
        throw new RuntimeException(_csresource.getString("err.initialize.daoconfig1", new Object[] {"DaoConfig", path}), ex);
      }
      return daoManager;
    }
    
    private static Properties setDatabaseProperties(String path){
    	Properties prop = new Properties();   	    	
    	// The path is used as the JDBC url, and the schema name is fixed.
    	prop.setProperty("activities.database.url", path);
    	prop.setProperty("oaschema","ACTIVITIES");
    	// Driver, username and password come from configuration, each with a fallback when unset.
    	// The driver falls back to the embedded Derby driver.
    	prop.setProperty("activities.database.driver", OpenActivitiesConfig.INSTANCE.getString("activities.database.driver", "org.apache.derby.jdbc.EmbeddedDriver"));
    	prop.setProperty("activities.database.username", OpenActivitiesConfig.INSTANCE.getString("activities.database.username", "oaadmin"));
    	prop.setProperty("activities.database.password", OpenActivitiesConfig.INSTANCE.getString("activities.database.password", "oaadmin"));    	
    	return prop;
    }
    
    public static DaoManager getDaoManager()
    {
      return daoManager;
    }
}
