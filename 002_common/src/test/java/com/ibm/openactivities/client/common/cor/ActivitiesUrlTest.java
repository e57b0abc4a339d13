package com.ibm.openactivities.client.common.cor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.content.operations.registry.api.COR;
import com.ibm.content.operations.registry.api.ContentIntrospector;
import com.ibm.openactivities.client.common.preferences.PlatformOutsideOsgi;
import com.ibm.openactivities.client.common.protocols.ActivitiesURLConnection;
import com.ibm.openactivities.client.common.protocols.ActivitiesURLHandler;

import java.net.URI;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.junit.Test;

/**
 * The activities: URL handler. An activities://&lt;uuid&gt; address opens through the content
 * registry's open action that plugin.xml contributes, and through the URL stream handler that the
 * plug-in registers for the scheme.
 */
public class ActivitiesUrlTest {

	@Test
	public void anActivitiesAddressOpensThroughTheRegistryAndTheUrlHandler() throws Exception {
		// COR reads the contributions of the platform that this call sets up, so the call comes
		// before the registry is asked.
		PlatformOutsideOsgi.load();
		ContentIntrospector registry = COR.getContentIntrospector();
		URI node = new URI("activities://0fc7ed4b-bc90-4b0c-a206-556052eabac9");
		assertTrue(registry.getActionHandler(node, "commoninbox.open", null, null).getAction(node, null) instanceof ActivitiesContentOpen);
		URI web = new URI("http://www.example.com/");
		// The http address must still get a handler, since getAction is called on it; only the
		// action differs.
		assertFalse(registry.getActionHandler(web, "commoninbox.open", null, null).getAction(web, null) instanceof ActivitiesContentOpen);

		// the framework hands the scheme's URLs to the registered service
		final ActivitiesURLHandler service = new ActivitiesURLHandler();
		// Passing a handler to the URL constructor bypasses the JVM's lookup by scheme, so no
		// handler needs to be registered for activities. openConnection is routed to the service.
		URL url = new URL(null, node.toString(), new URLStreamHandler() {
			protected URLConnection openConnection(URL u) throws IOException {
				return service.openConnection(u);
			}
		});
		assertEquals(ActivitiesURLHandler.PROTOCOL, url.getProtocol());
		URLConnection connection = url.openConnection();
		assertTrue(connection instanceof ActivitiesURLConnection);
		// The connection keeps the very URL it was opened for.
		assertEquals(url, connection.getURL());
	}

	@Test
	public void onlyTheActivitiesSchemeBelongsToTheLocationWhateverItsCase() throws Exception {
		ActivitiesContentLocationFactory factory = new ActivitiesContentLocationFactory();
		URI upper = new URI("ACTIVITIES://abc");
		// An upper-case scheme still matches, and the same URI is handed back.
		assertEquals(upper, factory.findByURI(upper));
		// A scheme that only begins with activities does not match.
		assertNull(factory.findByURI(new URI("activitiesx://abc")));
		assertNull(factory.findByURI(new URI("notes:///tmp/mail.eml")));
	}
}
