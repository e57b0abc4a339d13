package com.ibm.openactivities.client.common.cor;

import com.ibm.content.operations.registry.spi.ContentLocation;
import com.ibm.content.operations.registry.spi.Introspector;

import java.net.URI;
import java.util.Properties;

public class ActivitiesContentLocation implements ContentLocation{
	/**
	 * The same string is returned by both getType and getId, so the location's type and its
	 * registry id are always equal.
	 */
	private static String CONTENT_LOCATION_TYPE = "com.ibm.actvities";
	
	  public ActivitiesContentLocation()
	    {
	        super();
	    }
	  public String getType()
	    {
	        return CONTENT_LOCATION_TYPE;
	    }
	  
	  /**
	     * This is the unique identification of the target service implementation.
	     *
	     * @return  the registry id
	     */
	    public String getId()
	    {
	        return CONTENT_LOCATION_TYPE;
	    }
	    
	  /**
	     * Obtain the Introspector service through which Content Operations
	     * attempts to acquire all information about Content UID.
	     *
	     * @param uri - uri of object to obtain information for.
	     * @return Introspector
	     */
	    public Introspector getIntrospector(URI uri) {
	        // Each call builds a new introspector. The URI is not looked at, so every URI gets the
	        // same behaviour.
	        return new ActivitiesContentIntrospector();
	    }

	    /**
	     * Obtain the Introspector service through which Content Operations
	     * attempts to acquire all information about Array of Content UID's.
	     */
	    public Introspector[] getIntrospectors(URI [] uris) {
	        int size = uris.length;
	        return new ActivitiesContentIntrospector[size];
	    }
	    
	    /**
	     * Attributes of this ContentLocation; always <code>null</code>.
	     */
		public Properties getAttributes() {
			return null;
		}

}
