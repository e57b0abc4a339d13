/*
 * Stand-in for the host platform's mail view (the mail client's inbox): lists the .eml files of the
 * folder named by the system property stubs.host.mail.dir (none: an empty list) as documents with
 * notes:// addresses, gives the selected ones to the workbench as its selection, carries the popup
 * menu that other plug-ins contribute to, and lets them be dragged as links (address and subject).
 */
package stubs.host.app;

import com.ibm.csi.types.DocumentSummary;
import com.ibm.rcp.swt.dnd.URLTransfer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.ViewPart;

public class MailListView extends ViewPart {

	public static final String ID = "stubs.host.views.mail"; //$NON-NLS-1$

	static final String FOLDER_PROPERTY = "stubs.host.mail.dir"; //$NON-NLS-1$

	private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?]+)\\?([BbQq])\\?([^?]*)\\?="); //$NON-NLS-1$

	private TableViewer viewer;

	public void createPartControl(Composite parent) {
		viewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION);
		viewer.getTable().setHeaderVisible(true);
		column("Subject", 300, "Subject"); //$NON-NLS-1$ //$NON-NLS-2$
		column("From", 180, "From"); //$NON-NLS-1$ //$NON-NLS-2$
		column("Date", 160, "Date"); //$NON-NLS-1$ //$NON-NLS-2$
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setInput(readFolder(System.getProperty(FOLDER_PROPERTY)));
		getSite().setSelectionProvider(viewer);
		MenuManager menu = new MenuManager();
		menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		viewer.getTable().setMenu(menu.createContextMenu(viewer.getTable()));
		getSite().registerContextMenu(menu, viewer);
		viewer.addDragSupport(DND.DROP_COPY | DND.DROP_LINK, new Transfer[] { URLTransfer.getInstance() }, new DragSourceAdapter() {
			public void dragSetData(DragSourceEvent event) {
				StringBuilder links = new StringBuilder();
				for (Object mail : viewer.getStructuredSelection().toList()) {
					String subject = ((DocumentSummary) mail).getColumnValue("Subject"); //$NON-NLS-1$
					links.append(((DocumentSummary) mail).getUrl()).append('\n').append(subject == null ? "" : subject).append('\n'); //$NON-NLS-1$
				}
				event.data = links.toString().getBytes(StandardCharsets.UTF_8);
			}
		});
	}

	private void column(String title, int width, final String name) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				return ((DocumentSummary) element).getColumnValue(name);
			}
		});
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}

	/** The mails of the folder, by file name; none without a folder. */
	static List<DocumentSummary> readFolder(String folder) {
		List<DocumentSummary> mails = new ArrayList<>();
		File[] files = folder == null ? null : new File(folder).listFiles((dir, name) -> name.toLowerCase().endsWith(".eml")); //$NON-NLS-1$
		if (files == null)
			return mails;
		Arrays.sort(files);
		for (File file : files) {
			try {
				mails.add(readMail(file));
			} catch (IOException e) {
				// an unreadable file is no mail
			}
		}
		return mails;
	}

	/** The mail's Subject, From and Date headers; its address is notes:// and the file's path. */
	static DocumentSummary readMail(File file) throws IOException {
		DocumentSummary mail = new DocumentSummary();
		String url = "notes://" + file.getAbsoluteFile().toURI().getRawPath(); //$NON-NLS-1$
		mail.setUrl(url, url);
		try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.ISO_8859_1)) {
			String name = null;
			StringBuilder value = new StringBuilder();
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				if ((line.startsWith(" ") || line.startsWith("\t")) && name != null) { //$NON-NLS-1$ //$NON-NLS-2$
					value.append(' ').append(line.trim());
					continue;
				}
				header(mail, name, value.toString());
				int colon = line.indexOf(':');
				name = colon < 0 ? null : line.substring(0, colon).trim();
				value.setLength(0);
				value.append(line.substring(colon + 1).trim());
			}
			header(mail, name, value.toString());
		}
		return mail;
	}

	private static void header(DocumentSummary mail, String name, String value) {
		if ("Subject".equalsIgnoreCase(name) || "From".equalsIgnoreCase(name)) //$NON-NLS-1$ //$NON-NLS-2$
			mail.setColumnValue(name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase(), decode(value));
		else if ("Date".equalsIgnoreCase(name)) { //$NON-NLS-1$
			mail.setColumnValue("Date", value); //$NON-NLS-1$
			try {
				String date = value.replaceAll("\\s*\\(.*\\)\\s*$", ""); //$NON-NLS-1$ //$NON-NLS-2$
				mail.setDisplayStartDate(Date.from(ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()));
			} catch (RuntimeException e) {
				// a date in another form is shown as written
			}
		}
	}

	/** A header's encoded words (RFC 2047, B and Q) as text; as written when they can't be read. */
	static String decode(String value) {
		try {
			return decodeWords(value);
		} catch (RuntimeException e) {
			return value;
		}
	}

	private static String decodeWords(String value) {
		Matcher matcher = ENCODED_WORD.matcher(value.replaceAll("\\?=\\s+=\\?", "?==?")); //$NON-NLS-1$ //$NON-NLS-2$
		StringBuilder text = new StringBuilder();
		while (matcher.find()) {
			byte[] bytes;
			if (matcher.group(2).equalsIgnoreCase("B")) //$NON-NLS-1$
				bytes = Base64.getMimeDecoder().decode(matcher.group(3));
			else {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				String q = matcher.group(3);
				for (int i = 0; i < q.length(); i++) {
					char c = q.charAt(i);
					if (c == '=' && i + 2 < q.length()) {
						out.write(Integer.parseInt(q.substring(i + 1, i + 3), 16));
						i += 2;
					} else
						out.write(c == '_' ? ' ' : c);
				}
				bytes = out.toByteArray();
			}
			matcher.appendReplacement(text, Matcher.quoteReplacement(new String(bytes, Charset.forName(matcher.group(1)))));
		}
		matcher.appendTail(text);
		return text.toString();
	}
}
