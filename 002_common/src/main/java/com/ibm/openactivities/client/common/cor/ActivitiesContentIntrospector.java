package com.ibm.openactivities.client.common.cor;

import com.ibm.content.operations.registry.api.ContentType;
import com.ibm.content.operations.registry.api.Context;
import com.ibm.content.operations.registry.spi.AbstractBatchIntrospector;
import com.ibm.content.operations.registry.spi.ContentLocation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.UnknownServiceException;
import java.util.Date;
import java.util.Properties;

/**
 * Introspector for activities URIs. Only the content type is derived from the URI; every other
 * lookup returns null, so callers must treat null as "no data".
 */
public class ActivitiesContentIntrospector extends AbstractBatchIntrospector{

	 public ActivitiesContentIntrospector() {
		 super();
	    }
	 
	    /**
	     * Return the content type associated with this URI.
	     *
	     * @param uri  the input URI.
	     * @param context  context information.
	     * @return  the activities content type for the URI.
	     *
	     */
	    public ContentType getContentType(URI uri, Context context){
	    	// A new type object is built on each call and wraps the URI's full string form. A null
	    	// URI throws NullPointerException here.
	    	return new ActivitiesContentType(uri.toString());
	    }
	    

	    /**
	     * Returns the ContentLocation associated with this Introspector.
	     * Always <code>null</code>.
	     */
	    public ContentLocation getContentLocation(){
	    	// Returns null rather than an ActivitiesContentLocation, so this introspector gives no
	    	// way back to its location.
	    	return null;
	    }
	    
	    /**
	     * Return the display name associated with the URI.
	     *
	     * @param uri  The input URI.
	     * @param context  Context information.
	     * @return  always <code>null</code>.
	     *
	     */
	    public String getDisplayName(URI uri, Context context)
	    {
	        return null;
	    }

	    /**
	     * Return the properties representing the meta data associated with the URI.
	     *
	     * @param uri  the URI associated with the content
	     * @param context  context information.
	     * @return  always <code>null</code>.
	     *
	     */
	    public Properties getMetaData(URI uri, Context context){
	        return null;
	    }

	    /**
	     * Meta data for the URI and the given properties.
	     *
	     * @param uri  the URI associated with the content.
	     * @param properties  the properties representing the meta data.
	     * @param context  context information.
	     * @return  always <code>null</code>.
	     *
	     */
	    public Properties getMetaData(URI uri, Properties properties, Context context){
	        return null;
	    }


	    /**
	     * Returns the <code>InputStream</code> from which content can be read.
	     *
	     * 
	     * @param uri  URI of the content from which to read.
	     * @param context  context information.
	     * @return  always <code>null</code>.
	     *
	     */
	    public InputStream getInputStream(URI uri, Context context)
	        throws IOException, UnknownServiceException

	    {
	        return null;
	    }

	    /**
	     * Returns the <code>OutputStream</code> to which content can be written.
	     *
	     * @param uri  URI of the content where data will be written.
	     * @param context  context information.
	     * @return  always <code>null</code>.
	     *
	     */
	    public OutputStream getOutputStream(URI uri, Context context)
	        throws IOException

	    {
	        return null;
	    }

	    /**
	    *
	    * @param uri  the Navigator Node
	    * @param context  Context information.
	    * @return  always <code>null</code>; there is no creator information.
	    *
	    */
	    public String getCreatedBy(URI uri, Context context)
	    {
	        return null;
	    }


	    /**
	    * Returns the date and time the content was created.
	    *
	    * @param uri  the Navigator Node
	    * @param context  Context information.
	    * @return  always <code>null</code>.
	    */
	    public Date  getCreationTime(URI uri, Context context)
	    {
	        return null;
	    }

	    /**
	    * Returns the name of the user who last modified the workitem.
	    *
	    * @param uri  the Navigator Node
	    * @param context  Context information.
	    * @return   always <code>null</code>; there is no modifier information.
	    */
	   public String getModifiedBy(URI uri, Context context)
	   {
	       return null;
	   }
	    

	    /**
	    * Returns the time the workitem was last modified.
	    *
	    * @param uri  the Navigator Node
	    * @param context  Context information.
	    * @return always <code>null</code>.
	    */
	    public Date getModificationTime(URI uri, Context context)
	    {
	        return null;
	    }

	    /**
	     * Returns the userId of the user who last accessed this node.
	     *
	     * @param uri  the Navigator Node
	     * @param context  Context information.
	     * @return  always <code>null</code>.
	     *
	     */
	     public String getAccessedBy(URI uri, Context context)
	     {
	         return null;
	     }

	     /**
	      * Returns the time that the given node was last accessed.
	      *
	      * @param uri  the Navigator Node
	      * @param context  Context information.
	      * @return  always <code>null</code>.
	      *
	      */
	      public Date getAccessTime(URI uri, Context context)
	      {
	          return null;
	      }


}
