/*
 * Stand-in for the host platform's to-do view and calendar view (one class, two view ids: the part
 * after the id's last dot is the view's kind, "todo" or "calendar"). Lists the documents of every
 * delegate contributed to the extension point com.ibm.rcp.csiviews.externalContent for that kind
 * (the calendar by month: the documents due in it), and hands the user's actions on a document
 * (mark complete, change the due date, set the priority) to the delegate's action delegate. A
 * double-click opens the document at its address, through the handler of the address's scheme.
 */
package stubs.host.app;

import com.ibm.csi.runtime.types.IRuntimeFolder;
import com.ibm.csi.types.BaseDocumentListingProfile;
import com.ibm.csi.types.DocumentSummary;
import com.ibm.csi.types.FindByKeyProfile;
import com.ibm.csi.types.FolderDesign;
import com.ibm.csi.types.UserAction;
import com.ibm.rcp.csiviews.actions.AbstractExternalActionDelegate;
import com.ibm.rcp.csiviews.providers.AbstractExternalContentDelegate;
import com.ibm.rcp.csiviews.providers.IExternalRuntimeDocumentStore;
import com.ibm.rcp.csiviews.viewpart.CSIViewPart;
import com.ibm.workplace.ui.widgets.datepicker.SDatePickerPopup;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class ExternalContentView extends CSIViewPart {

	public static final String TODO_ID = "stubs.host.views.todo"; //$NON-NLS-1$

	public static final String CALENDAR_ID = "stubs.host.views.calendar"; //$NON-NLS-1$

	static final String EXTENSION_POINT = "com.ibm.rcp.csiviews.externalContent"; //$NON-NLS-1$

	static final String MARK_COMPLETE = "$Internal Mark URL Complete"; //$NON-NLS-1$

	static final String CHANGE_DATE = "$Internal Change Date"; //$NON-NLS-1$

	static final String SET_VALUE = "$Internal Set Note Attribute Value"; //$NON-NLS-1$

	/** The shown column titles and the document columns they show (null: the date the document shows at). */
	private static final String[][] TODO_COLUMNS = { { "Priority", "PRIORITYIMAGE$" }, { "Subject", "SUBJECT$" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			{ "Due", "DUEDATE$" }, { "Status", "STATUS$" }, { "Assigned to", "ASSIGNEDTO$" }, { "Category", "CATEGORY$" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

	private static final String[][] CALENDAR_COLUMNS = { { "Due", null }, { "Subject", "AGGREGATEDSUBJECT$" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{ "Description", "AGGREGATEDSUBJECT2$" } }; //$NON-NLS-1$ //$NON-NLS-2$

	/** A contributed delegate, with the store it lists and the delegate of its actions. */
	private static class Source implements IExternalRuntimeDocumentStore {
		final String id;
		final AbstractExternalContentDelegate content;
		final AbstractExternalActionDelegate actions;

		Source(IConfigurationElement element) throws CoreException {
			id = element.getAttribute("id"); //$NON-NLS-1$
			content = (AbstractExternalContentDelegate) element.createExecutableExtension("class"); //$NON-NLS-1$
			actions = element.getAttribute("actionDelegate") == null ? null //$NON-NLS-1$
					: (AbstractExternalActionDelegate) element.createExecutableExtension("actionDelegate"); //$NON-NLS-1$
		}

		public String getUniqueId() {
			return id;
		}

		public String getCurrentUserName() {
			return System.getProperty("user.name"); //$NON-NLS-1$
		}
	}

	private final IRuntimeFolder folder = new IRuntimeFolder() {
	};

	private final List<Source> sources = new ArrayList<>();

	private final Map<DocumentSummary, Source> documentSources = new IdentityHashMap<>();

	private final Calendar month = Calendar.getInstance();

	private boolean calendar;

	private TableViewer viewer;

	public void createPartControl(Composite parent) {
		String id = getViewSite().getId();
		calendar = CALENDAR_ID.equals(id);
		String kind = id.substring(id.lastIndexOf('.') + 1);
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			if (kind.equals(element.getAttribute("view"))) { //$NON-NLS-1$
				try {
					sources.add(new Source(element));
				} catch (CoreException e) {
					Platform.getLog(ExternalContentView.class).log(e.getStatus());
				}
			}
		}
		viewer = new TableViewer(parent, SWT.SINGLE | SWT.FULL_SELECTION);
		viewer.getTable().setHeaderVisible(true);
		for (String[] column : calendar ? CALENDAR_COLUMNS : TODO_COLUMNS)
			column(column[0], column[1]);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		getSite().setSelectionProvider(viewer);
		viewer.addDoubleClickListener(event -> open((DocumentSummary) viewer.getStructuredSelection().getFirstElement()));
		MenuManager menu = new MenuManager();
		menu.setRemoveAllWhenShown(true);
		menu.addMenuListener(manager -> fillMenu(manager));
		viewer.getTable().setMenu(menu.createContextMenu(viewer.getTable()));
		IToolBarManager toolBar = getViewSite().getActionBars().getToolBarManager();
		if (calendar) {
			month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1, 0, 0, 0);
			month.set(Calendar.MILLISECOND, 0);
			toolBar.add(action("<", () -> moveMonth(-1))); //$NON-NLS-1$
			toolBar.add(action(">", () -> moveMonth(1))); //$NON-NLS-1$
		}
		toolBar.add(action("Refresh", () -> refresh(folder))); //$NON-NLS-1$
		refresh(folder);
	}

	private void column(String title, final String name) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(name == null || name.startsWith("PRIORITY") ? 90 : 160); //$NON-NLS-1$
		column.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				DocumentSummary document = (DocumentSummary) element;
				if (name == null)
					return document.getDisplayStartDate() == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(document.getDisplayStartDate()); //$NON-NLS-1$ //$NON-NLS-2$
				String value = document.getColumnValue(name);
				if (name.startsWith("PRIORITY") && value != null) //$NON-NLS-1$
					return value.equals("0") ? "High" : value.equals("2") ? "Low" : "Normal"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				return value;
			}
		});
	}

	private static Action action(String text, Runnable run) {
		return new Action(text) {
			public void run() {
				run.run();
			}
		};
	}

	private void moveMonth(int months) {
		month.add(Calendar.MONTH, months);
		refresh(folder);
	}

	/** Lists every delegate's documents again, in the background. */
	public void refresh(IRuntimeFolder runtimeFolder) {
		final BaseDocumentListingProfile profile;
		if (calendar) {
			Calendar until = (Calendar) month.clone();
			until.add(Calendar.MONTH, 1);
			profile = new FindByKeyProfile(month.getTime(), until.getTime());
			setContentDescription(new SimpleDateFormat("MMMM yyyy").format(month.getTime())); //$NON-NLS-1$
		} else
			profile = new BaseDocumentListingProfile();
		// a delegate that can't list its documents says why above the list
		final StringBuilder description = new StringBuilder(calendar ? getContentDescription() : ""); //$NON-NLS-1$
		new Job("List " + getPartName()) { //$NON-NLS-1$
			protected IStatus run(IProgressMonitor monitor) {
				final Map<DocumentSummary, Source> listed = new IdentityHashMap<>();
				final List<Object> documents = new ArrayList<>();
				for (Source source : sources) {
					try {
						for (Object document : source.content.listDocuments(source, profile, new FolderDesign())) {
							documents.add(document);
							listed.put((DocumentSummary) document, source);
						}
					} catch (Exception e) {
						Platform.getLog(ExternalContentView.class).log(new Status(IStatus.WARNING, "stubs.host", source.id, e)); //$NON-NLS-1$
						description.append(description.length() == 0 ? "" : ": ").append(e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				Display.getDefault().asyncExec(() -> {
					if (viewer.getControl().isDisposed())
						return;
					setContentDescription(description.toString());
					documentSources.clear();
					documentSources.putAll(listed);
					viewer.setInput(documents);
				});
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	/** Opens the document's address (a plug-in's URL handler does the opening). */
	private void open(DocumentSummary document) {
		if (document == null || document.getUrl() == null)
			return;
		try {
			new URL(document.getUrl()).openConnection().connect();
		} catch (IOException e) {
			Platform.getLog(ExternalContentView.class).log(new Status(IStatus.WARNING, "stubs.host", document.getUrl(), e)); //$NON-NLS-1$
		}
	}

	/** The actions that the selected document's action delegate takes. */
	private void fillMenu(IMenuManager menu) {
		final DocumentSummary document = (DocumentSummary) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		final Source source = document == null ? null : documentSources.get(document);
		if (source == null || source.actions == null)
			return;
		try {
			List<?> complete = source.actions.getFolderActions(source, MARK_COMPLETE);
			if (complete != null && !complete.isEmpty())
				menu.add(action("Mark Complete", () -> execute(source, document, (UserAction) complete.get(0), null, null))); //$NON-NLS-1$
		} catch (Exception e) {
			Platform.getLog(ExternalContentView.class).log(new Status(IStatus.WARNING, "stubs.host", source.id, e)); //$NON-NLS-1$
		}
		menu.add(action("Change Due Date...", () -> new SDatePickerPopup(getSite().getShell(), //$NON-NLS-1$
				viewer.getControl().getDisplay().getCursorLocation(), document.getDisplayStartDate(),
				event -> execute(source, document, named(CHANGE_DATE), "duedate", event._date)))); //$NON-NLS-1$
		MenuManager priority = new MenuManager("Priority"); //$NON-NLS-1$
		String[][] priorities = { { "High", "3" }, { "Normal", "2" }, { "Low", "1" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		for (final String[] value : priorities)
			priority.add(action(value[0], () -> execute(source, document, named(SET_VALUE), "priority", value[1]))); //$NON-NLS-1$
		menu.add(priority);
	}

	private static UserAction named(String name) {
		UserAction action = new UserAction();
		action.setName(name);
		return action;
	}

	/** Hands the action on the document (its url, and the one parameter given) to the action delegate. */
	private void execute(Source source, DocumentSummary document, UserAction action, String parameter, Object value) {
		action.setParameter("url", document.getUrl()); //$NON-NLS-1$
		if (parameter != null)
			action.setParameter(parameter, value);
		try {
			source.actions.executeAction(this, folder, action);
		} catch (Exception e) {
			Platform.getLog(ExternalContentView.class).log(new Status(IStatus.WARNING, "stubs.host", source.id, e)); //$NON-NLS-1$
		}
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}
}
