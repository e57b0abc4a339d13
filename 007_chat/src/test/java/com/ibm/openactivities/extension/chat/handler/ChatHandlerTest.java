package com.ibm.openactivities.extension.chat.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.data.Activity;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.extension.chat.ChatPlugin;

import org.eclipse.jface.resource.DeviceResourceDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

public class ChatHandlerTest {

	@Rule
	public final SignedIn alice = new SignedIn("alice:pw:alice@example.com");

	/** The chat plug-in as the platform would load it, with no display for images. */
	@BeforeClass
	public static void loadPlugins() {
		new ChatPlugin() {
			@Override
			protected ImageRegistry createImageRegistry() {
				// Every create and find yields null and destroy does nothing, so no image is ever
				// made.
				return new ImageRegistry(new ResourceManager() {
					public Device getDevice() { return null; }
					public <R> R create(DeviceResourceDescriptor<R> descriptor) { return null; }
					public <R> void destroy(DeviceResourceDescriptor<R> descriptor) { }
					protected Image getDefaultImage() { return null; }
					public <R> R find(DeviceResourceDescriptor<R> descriptor) { return null; }
				});
			}
		};
	}

	/** A chat node opened from the sidebar and edited keeps its transcript and stays a chat. */
	@Test
	public void editsAChatNodeKeepingItsTranscript() throws Exception {
		OAService service = alice.service();
		Activity activity = new Activity();
		activity.setName("Budget");
		String activityUuid = service.createActivity(activity);
		ActivityNode chat = new ActivityNode();
		// Created with type "chat"; the server returns it as "activities/chat", which the final
		// check expects after the edit.
		chat.setType("chat");
		chat.setName("Chat between Alice and Bob");
		chat.setDescriptionMimeType("text/html");
		chat.setDescription("<HTML><BODY><b>Bob</b> Shall we plan?</BODY></HTML>");
		// The node is created under the new activity, so the test starts from a stored chat rather
		// than one held in memory.
		String chatUuid = service.createActivityNode(activityUuid, chat, true);

		ChatHandler handler = new ChatHandler();
		ActivityNode opened = service.getActivityNode(chatUuid);
		// The default values of this data are what the edit dialog would show.
		DisplayData shown = handler.convertToDisplayData(opened);
		assertEquals("Chat between Alice and Bob", shown.getDefaultValue(DlgConst.NAMEK));

		// what the edit dialog hands back: a new name and a tag, the transcript as it was shown
		DisplayData edited = new DisplayData();
		edited.setValue(DlgConst.NAMEK, "Budget chat");
		edited.setValue(DlgConst.TAGSK, "budget");
		// The description goes back exactly as shown, as the dialog does when the transcript is
		// left untouched.
		edited.setValue(DlgConst.DESCRIPTIONK, shown.getDefaultValue(DlgConst.DESCRIPTIONK));
		// The handler saves to the server itself, as the fresh fetch below shows.
		handler.updateActivityNode(opened, edited);

		ActivityNode saved = service.getActivityNode(chatUuid);
		assertEquals("Budget chat", saved.getName());
		assertEquals("budget", saved.getTagNames()[0]);
		assertEquals("activities/chat", saved.getType());
		// Only the inner fragment is checked, so the test holds whatever wrapping the saved
		// description has.
		assertTrue(saved.getDescription(), saved.getDescription().contains("<b>Bob</b> Shall we plan?"));
	}
}
