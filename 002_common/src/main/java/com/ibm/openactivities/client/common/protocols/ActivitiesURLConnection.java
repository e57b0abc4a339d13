package com.ibm.openactivities.client.common.protocols;

import com.ibm.openactivities.client.common.cor.ActivitiesContentOpen;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Connection for an <code>activities://&lt;uuid&gt;</code> URL: connecting opens the node it names,
 * an activity in the sidebar and any other node in its handler's dialog.
 */
public class ActivitiesURLConnection extends URLConnection
{
   public ActivitiesURLConnection(URL url)
   {
      super(url);
   }

   @Override
   public void connect() throws IOException
   {
      if (connected)
         return;
      try
      {
         new ActivitiesContentOpen().open(url.toURI());
      }
      catch (URISyntaxException e)
      {
         throw new IOException(e.getMessage());
      }
      connected = true;
   }
}
