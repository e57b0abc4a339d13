package com.ibm.openactivities.client.uim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.collaboration.realtime.chat.logging.IChatTranscript;
import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.uim.doc.ChatDocument;
import com.ibm.openactivities.client.uim.doc.ImageSection;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.extension.chat.handler.SignedIn;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AddActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Rule
	public SignedIn alice = new SignedIn("alice:pw:alice@example.com", "bob:pw:bob@example.com");

	/** The add-chat action of a chat with bob, in the chat client's transcript format, showing a picture. */
	private AddActivity actionInChatShowing(File image) {
		return actionInChat(".other1 {color:#0000ff; float:left;}", "Budget for the caf\u00e9 "
				+ "<img keybrd=\":-)\" src=\"smile.gif\"/> see <img src=\"" + image.toURI() + "\"/>");
	}

	/** The add-chat action of a chat with bob, whose one message from bob has the given style and content. */
	private AddActivity actionInChat(String style, String message) {
		String transcript = "<html><head><meta name=\"sametime:creationTime\" content=\"20240105-103000 (+0000)\"/>"
				+ "<style>" + style + "</style></head><body>"
				+ "<div class=\"messageBlock\"><div class=\"showTimestamp tsDisplay\">10:30 AM</div>"
				+ "<div class=\"other1\">Bob</div><div class=\"message\">" + message
				+ "</div></div></body></html>";
		AddActivity action = new AddActivity();
		action.setChatWindowHandler(new Chats.Window(transcript, Chats.person("bob")));
		action.getChatWindow();
		return action;
	}

	private File image() throws Exception {
		File image = tmp.newFile("chart.png");
		Files.write(image.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		return image;
	}

	/**
	 * The transcript becomes the entry's HTML: names bold with their time, text kept (non-ASCII as
	 * character references), keyboard emoticons as their text without end tag, pictures as images
	 * to upload.
	 */
	@Test
	public void transformsTheTranscriptIntoEntryContent() throws Exception {
		File image = image();
		AddActivity action = actionInChatShowing(image);
		ChatDocument doc = transcriptOf(action);
		String html = doc.toString();

		assertTrue(html, html.contains("<b>Bob</b></td><td style=\"color:#0000ff;\" width=\"10%\"> [10:30&nbsp;AM]"));
		assertTrue(html, html.contains("<td>Budget for the caf&#233; :-)\n see <img src=\"" + image.toURI() + "\""));
		assertTrue(html, html.contains("alt=\"" + Messages.str_image_name + "\""));
		assertFalse(html, html.contains("smile.gif"));
		assertEquals(html, html.indexOf("</img>"), html.lastIndexOf("</img>"));
		assertTrue(doc.needUpload());
		List images = doc.getImageList();
		assertEquals(1, images.size());
		assertEquals(image.toURI().toString(), ((ImageSection) images.get(0)).getFileName());
	}

	/**
	 * A style whose last declaration has no semicolon is read, and a quote inside an attribute
	 * stays inside the value.
	 */
	@Test
	public void keepsAStyleWithoutItsLastSemicolonAndAQuotedAttribute() throws Exception {
		AddActivity action = actionInChat(".other1 {color:#0000ff; float:left}", "<span style='font-family:\"Segoe UI\"'>Hi</span>");

		String html = transcriptOf(action).toString();

		assertTrue(html, html.contains("<b>Bob</b>"));
		assertTrue(html, html.contains("<span style=\"font-family:&quot;Segoe UI&quot;\">Hi</span>"));
	}

	private ChatDocument transcriptOf(AddActivity action) throws Exception {
		Method getChatTranscript = AddActivity.class.getDeclaredMethod("getChatTranscript", List.class, IChatTranscript.class);
		getChatTranscript.setAccessible(true);
		return (ChatDocument) getChatTranscript.invoke(action, null, null);
	}

	/**
	 * Saving the chat to a new activity creates it shared with the chat partner, and the chat
	 * entry holds the transcript with its picture uploaded beneath it. (The report into the chat
	 * that follows needs the running workbench: the sidebar's preferences and a UI job.)
	 */
	@Test
	public void addsTheChatWithItsPictureToANewActivity() throws Exception {
		OAService service = alice.service();
		AddActivity action = actionInChatShowing(image());

		DisplayData result = new DisplayData();
		result.setValue(DlgConst.NAMEK, "Chat with Bob");
		result.setValue(DlgConst.NEWACTIVITYK, Boolean.TRUE);
		result.setValue(DlgConst.ACTIVITYK, "Budget");
		result.setValue(DlgConst.SHAREWITHK, "bob@example.com");
		Method saveChat = AddActivity.class.getDeclaredMethod("saveChat", DisplayData.class, List.class, IChatTranscript.class);
		saveChat.setAccessible(true);
		saveChat.invoke(action, result, null, null);
		Job.getJobManager().join(null, null);

		NodeSummary activity = service.getActivities().getNodes()[0];
		assertEquals("Budget", activity.getName());
		Vector<AclEntry> members = service.getMembers(activity.getActivityUuid());
		assertEquals(1, members.size());
		assertEquals(service.getMemberProfileByEmail("bob@example.com").getMemberId(), members.get(0).getMemberId());
		NodeSummary chat = null;
		for (NodeSummary node : service.getNodesInActivity(activity.getActivityUuid()).getNodes()) {
			if ("activities/chat".equals(node.getType())) {
				chat = node;
			}
		}
		assertNotNull(chat);
		ActivityNode entry = service.getActivityNode(chat.getUuid());
		assertEquals("Chat with Bob", entry.getName());
		String description = entry.getDescription();
		assertTrue(description, description.contains("Budget for the caf"));
		assertTrue(description, description.contains("<img src=\"/activities/service/download/"));
		assertFalse(description, description.contains("file:"));
		assertEquals(1, service.getChildrenCount(chat.getUuid()));
	}

	/** A chat window of another kind has no topic, and a broadcast chat asked after it still gives its own. */
	@Test
	public void readsTheBroadcastTopicAfterAChatWindowOfAnotherKind() {
		ChatWindowHandler other = (ChatWindowHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ChatWindowHandler.class }, (proxy, method, args) -> null);
		assertNull(ActivityChatInfo.getInfo(other, "BChatTopic"));
		Chats.Window broadcast = new Chats.Window(null, Chats.person("bob")) {
			public String getStringMetaProperty(String key) {
				return "BChatTopic".equals(key) ? "Launch" : null;
			}
		};
		assertEquals("Launch", ActivityChatInfo.getInfo(broadcast, "BChatTopic"));
	}
}
