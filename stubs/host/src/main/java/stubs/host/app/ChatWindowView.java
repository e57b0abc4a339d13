/*
 * Stand-in for the chat client's chat window: one chat, whose people come from the system property
 * stubs.host.chat.participants (comma-separated "contact id=display name", the first being the local
 * user, who is logged in to the default community; default: the system's user alone) and whose
 * transcript (the chat client's XML) is the file named by stubs.host.chat.transcript. Its toolbar
 * shows the actions contributed to com.ibm.collaboration.realtime.chatwindow.chatAction, each handed
 * this window; its list of people gives person selections, drags a person as an HTML mailto: link
 * and carries the popup menu that other plug-ins contribute to, after the host's own entry (Copy Name).
 */
package stubs.host.app;

import com.ibm.collaboration.realtime.chat.actions.ChatWindowAction;
import com.ibm.collaboration.realtime.chatwindow.ChatWindowPartner;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.livenames.PersonSelection;
import com.ibm.collaboration.realtime.people.Person;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.HTMLTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.ViewPart;

public class ChatWindowView extends ViewPart implements ImChatWindowHandler {

	public static final String ID = "stubs.host.views.chat"; //$NON-NLS-1$

	static final String EXTENSION_POINT = "com.ibm.collaboration.realtime.chatwindow.chatAction"; //$NON-NLS-1$

	private final String conversationId = UUID.randomUUID().toString();

	private final List<ChatWindowAction> actions = new ArrayList<>();

	private Person[] participants;

	private String transcript;

	private Text transcriptText;

	private Label statusLabel;

	public void createPartControl(Composite parent) {
		participants = readParticipants(System.getProperty("stubs.host.chat.participants", "")); //$NON-NLS-1$ //$NON-NLS-2$
		if (participants.length == 0)
			participants = readParticipants(System.getProperty("user.name")); //$NON-NLS-1$
		CommunityUtil.login(new Community(participants[0].getContactId()));
		String file = System.getProperty("stubs.host.chat.transcript"); //$NON-NLS-1$
		try {
			transcript = file == null ? null : new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			transcript = null;
		}
		parent.setLayout(new GridLayout(2, false));
		TableViewer people = new TableViewer(parent, SWT.SINGLE | SWT.BORDER);
		GridDataFactory.fillDefaults().grab(false, true).hint(160, SWT.DEFAULT).applyTo(people.getControl());
		people.setContentProvider(ArrayContentProvider.getInstance());
		people.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				return ((PersonSelection) element).getPerson().getDisplayName();
			}
		});
		List<PersonSelection> selections = new ArrayList<>();
		for (Person person : participants)
			selections.add(new PersonSelection(person));
		people.setInput(selections);
		// a person is dragged as an HTML link to their mail address, with their name
		people.addDragSupport(DND.DROP_COPY, new Transfer[] { HTMLTransfer.getInstance() }, new DragSourceAdapter() {
			public void dragStart(DragSourceEvent event) {
				event.doit = mailAddress(people) != null;
			}

			public void dragSetData(DragSourceEvent event) {
				event.data = "<a href=\"mailto:" + mailAddress(people) + "\">" //$NON-NLS-1$ //$NON-NLS-2$
						+ ((PersonSelection) people.getStructuredSelection().getFirstElement()).getPerson().getDisplayName() + "</a>"; //$NON-NLS-1$
			}
		});
		getSite().setSelectionProvider(people);
		MenuManager menu = new MenuManager();
		menu.add(new Action("Copy Name") { //$NON-NLS-1$
			public void run() {
				Object selected = people.getStructuredSelection().getFirstElement();
				if (selected != null) {
					Clipboard clipboard = new Clipboard(people.getControl().getDisplay());
					clipboard.setContents(new Object[] { ((PersonSelection) selected).getPerson().getDisplayName() },
							new Transfer[] { TextTransfer.getInstance() });
					clipboard.dispose();
				}
			}
		});
		menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		people.getTable().setMenu(menu.createContextMenu(people.getTable()));
		getSite().registerContextMenu(menu, people);
		transcriptText = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(transcriptText);
		transcriptText.setText(transcript == null ? "(no transcript)" //$NON-NLS-1$
				: transcript.replaceAll("(?s)<(style|head)[^>]*>.*?</\\1>", "").replaceAll("<[^>]*>", " ").replaceAll("[ \\t]+", " ").replaceAll("\\s*\\n\\s*", "\n").trim()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		statusLabel = new Label(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(statusLabel);
		addActions(getViewSite().getActionBars().getToolBarManager());
	}

	/** The contributed actions, each made for this window. */
	private void addActions(IToolBarManager toolBar) {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			try {
				ChatWindowAction action = (ChatWindowAction) element.createExecutableExtension("class"); //$NON-NLS-1$
				action.setId(element.getAttribute("id")); //$NON-NLS-1$
				action.setText(element.getAttribute("label")); //$NON-NLS-1$
				action.setToolTipText(element.getAttribute("tooltip")); //$NON-NLS-1$
				if (element.getAttribute("image") != null) //$NON-NLS-1$
					action.setImageDescriptor(ResourceLocator.imageDescriptorFromBundle(element.getContributor().getName(),
							element.getAttribute("image")).orElse(null)); //$NON-NLS-1$
				action.setChatWindowHandler(this);
				actions.add(action);
				toolBar.add(action);
			} catch (CoreException e) {
				Platform.getLog(ChatWindowView.class).log(e.getStatus());
			}
		}
		toolBar.update(true);
	}

	/** The selected person's mail address; null with none. */
	private static String mailAddress(TableViewer people) {
		Object selected = people.getStructuredSelection().getFirstElement();
		return selected == null ? null : ((PersonSelection) selected).getPerson().getDirectoryInfo().get("MailAddress"); //$NON-NLS-1$
	}

	/** "id=name" entries; the name is the id without one, and an id with an @ is also the mail address. */
	static Person[] readParticipants(String list) {
		List<Person> people = new ArrayList<>();
		for (String entry : list.split(",")) { //$NON-NLS-1$
			if (entry.isBlank())
				continue;
			int equals = entry.indexOf('=');
			String id = (equals < 0 ? entry : entry.substring(0, equals)).trim();
			String name = equals < 0 ? id : entry.substring(equals + 1).trim();
			Map<String, String> directory = new HashMap<>();
			directory.put("Name", name); //$NON-NLS-1$
			if (id.contains("@")) //$NON-NLS-1$
				directory.put("MailAddress", id); //$NON-NLS-1$
			people.add(new Person(id, name, new DirectoryInfo(directory), 1));
		}
		return people.toArray(new Person[0]);
	}

	public String getConversationId() {
		return conversationId;
	}

	public String getCommunityId() {
		return null;
	}

	/** The chat partners, without the local user; the local user alone in a chat alone. */
	public Person[] getParticipants() {
		return participants.length > 1 ? Arrays.copyOfRange(participants, 1, participants.length) : participants;
	}

	public ChatWindowPartner getLocalPartner() {
		return new ChatWindowPartner(participants[0]);
	}

	/** The first other person; the local user in a chat alone. */
	public ChatWindowPartner getFirstPartner() {
		return new ChatWindowPartner(participants[participants.length > 1 ? 1 : 0]);
	}

	public String getChatTranscriptContents(boolean rich) {
		return transcript;
	}

	public void sendText(String plainText, String richText) {
		transcriptText.append("\n" + participants[0].getDisplayName() + ": " + plainText); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void setStatusText(String text) {
		statusLabel.setText(text == null ? "" : text); //$NON-NLS-1$
	}

	/** The action's item shows the action's state again. */
	public void updateChatAction(String actionId, String property) {
		IContributionItem item = getViewSite().getActionBars().getToolBarManager().find(actionId);
		if (item != null)
			item.update(property);
	}

	public String getStringMetaProperty(String key) {
		return null;
	}

	public void dispose() {
		for (ChatWindowAction action : actions)
			action.dispose();
		super.dispose();
	}

	/** The window comes forward: its actions' state is read again. */
	public void setFocus() {
		transcriptText.setFocus();
		for (ChatWindowAction action : actions)
			updateChatAction(action.getId(), IAction.ENABLED);
	}
}
