/*
 * Registers the activities URL protocol as an OSGi URL stream handler service, and opens each such
 * URL as an ActivitiesURLConnection.
 */
package com.ibm.openactivities.client.common.protocols;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.osgi.service.url.AbstractURLStreamHandlerService;

public class ActivitiesURLHandler extends AbstractURLStreamHandlerService
{
   public static String PROTOCOL = "activities";

   @Override
   public URLConnection openConnection(URL url) throws IOException
   {
      return new ActivitiesURLConnection(url);
   }

}
