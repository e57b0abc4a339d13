/*
 * Stand-in for the host platform's web content as the content registry knows it: the location of the
 * http and https links. It names a link by itself, gives no metadata of its own (a dropped link keeps
 * the title it came with), and opens it in the system's browser (BrowserLauncher).
 */
package stubs.host.app;

import com.ibm.content.operations.eclipse.api.OpenAction;
import com.ibm.content.operations.registry.api.Context;
import com.ibm.content.operations.registry.spi.ContentLocation;
import com.ibm.content.operations.registry.spi.ContentLocationFactory;
import com.ibm.content.operations.registry.spi.Introspector;
import com.ibm.rcp.ui.browser.launcher.BrowserLauncher;

import java.net.URI;
import java.util.Properties;

public class WebContent implements ContentLocationFactory, ContentLocation, Introspector, OpenAction {

	public URI findByURI(URI uri) {
		return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()) ? uri : null; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public ContentLocation getContentLocation(URI uri) {
		return this;
	}

	public ContentLocation getContentLocation(String id) {
		return this;
	}

	public Introspector getIntrospector(URI uri) {
		return this;
	}

	public String getDisplayName(URI uri, Context context) {
		return uri.toString();
	}

	public Properties getMetaData(URI uri, Context context) {
		return new Properties();
	}

	public void open(URI uri) {
		BrowserLauncher.getLauncher().launchURLasDefault(uri.toString());
	}
}
