/*
 * Stand-in for the host platform's mail store as the content registry knows it: the location of the
 * notes:// addresses of the mail list's .eml files. It names a mail by its subject, tells its
 * metadata (title, and public=false: a mail, not a web page), gives it as a MIME stream (the file),
 * tells whether it is still there, and opens it (shows its text).
 */
package stubs.host.app;

import com.ibm.content.operations.common.api.DataAsMIMEStream;
import com.ibm.content.operations.common.api.ResourceAvailabilityService;
import com.ibm.content.operations.eclipse.api.OpenAction;
import com.ibm.content.operations.registry.api.Context;
import com.ibm.content.operations.registry.spi.ContentLocation;
import com.ibm.content.operations.registry.spi.ContentLocationFactory;
import com.ibm.content.operations.registry.spi.Introspector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class MailContent implements ContentLocationFactory, ContentLocation, Introspector, DataAsMIMEStream, ResourceAvailabilityService,
		OpenAction {

	/** The mail's file; null for an address that is no mail's. */
	private static File file(URI uri) {
		return "notes".equalsIgnoreCase(uri.getScheme()) && uri.getPath() != null && uri.getPath().toLowerCase().endsWith(".eml") //$NON-NLS-1$ //$NON-NLS-2$
				? new File(uri.getPath()) : null;
	}

	public URI findByURI(URI uri) {
		return file(uri) == null ? null : uri;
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

	/** The subject; null when the mail can't be read. */
	public String getDisplayName(URI uri, Context context) {
		try {
			return MailListView.readMail(file(uri)).getColumnValue("Subject"); //$NON-NLS-1$
		} catch (IOException e) {
			return null;
		}
	}

	public Properties getMetaData(URI uri, Context context) {
		Properties metaData = new Properties();
		String title = getDisplayName(uri, context);
		if (title != null)
			metaData.setProperty("title", title); //$NON-NLS-1$
		metaData.setProperty("public", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		return metaData;
	}

	public InputStream getDataInputStream(URI uri, Context context) throws IOException {
		return new FileInputStream(file(uri));
	}

	public boolean isAvailable(URI uri, Context context) {
		return file(uri).isFile();
	}

	public void open(URI uri) {
		String text;
		try {
			text = new String(Files.readAllBytes(file(uri).toPath()), StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			text = e.toString();
		}
		MessageDialog.openInformation(Display.getCurrent().getActiveShell(), getDisplayName(uri, null), text);
	}
}
