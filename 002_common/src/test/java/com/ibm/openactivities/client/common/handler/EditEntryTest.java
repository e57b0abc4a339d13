/*
 * Exercises the edit path of the entry and comment handlers against a signed-in server. A node is
 * created directly through OAService, opened, turned into dialog data, then updated from a
 * DisplayData filled as the entry dialog would fill it. The saved node is read back to check
 * title, description and its mime type, tags, a URI field, and file fields whose content is
 * downloaded by content URI. A third test checks the Utilities helpers the dialog uses to accept a
 * file path and a link. Each test gets a fresh temporary folder for the files it attaches.
 */
package com.ibm.openactivities.client.common.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.openactivities.client.common.SignedIn;
import com.ibm.openactivities.client.common.dialog.DisplayData;
import com.ibm.openactivities.client.common.dialog.DlgConst;
import com.ibm.openactivities.client.common.dialog.EntryFieldDataObject;
import com.ibm.openactivities.client.common.dialog.ResultObject;
import com.ibm.openactivities.client.common.service.OAService;
import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.client.common.util.Utilities;
import com.ibm.openactivities.data.ActivityNode;
import com.ibm.openactivities.data.Content;
import com.ibm.openactivities.data.Field;
import com.ibm.openactivities.data.FieldFileValue;
import com.ibm.openactivities.data.FieldUriValue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Open an entry, edit it, attach a file, add a bookmark field, download the file. */
public class EditEntryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@ClassRule
	public static final SignedIn SERVER = SignedIn.users("alice:pw");

	/** What the entry dialog hands back for one added field (its keys run "0_FILEPATH", "1_LINK"). */
	private static void field(DisplayData edited, String key, String type, String label, String value) {
		// The key is both the field's identity and its result map key; the type decides whether it
		// becomes a file or a link field, and the label is what the saved node is later searched
		// by.
		EntryFieldDataObject field = new EntryFieldDataObject(key);
		field.setType(type);
		field.setLabel(label);
		field.setValue(value);
		if (type == DlgConst.LINKK) {
			// A link's title travels in the misc map under NAMEOFLINK; the saved URI field gives
			// it back as its title.
			field.addEntryToMiscMap("NAMEOFLINK", "Example site");
		}
		edited.addToResultMap(key, new ResultObject(key, field));
	}

	@Test
	public void anEditedEntryKeepsItsTextTagsBookmarkAndFileForDownload() throws Exception {
		OAService oa = OAServiceManager.getOAService();
		// A bare activity with an empty member list, to hold the entry.
		String activity = oa.createActivity("Plan", Collections.emptyList(), "", new String[0]);
		ActivityNode created = new ActivityNode();
		created.setType("activities/entry");
		created.setName("Kick-off");
		created.setDescription("We met.");
		String entry = oa.createActivityNode(activity, created);
		EntryHandler handler = new EntryHandler();
		ActivityNode opened = oa.getActivityNode(entry);
		// Opening an entry converts the node to the dialog's default values; its name appears
		// under the TITLE key.
		DisplayData shown = handler.convertToDisplayData(opened);
		assertEquals("Kick-off", shown.getDefaultValue(DlgConst.TITLE));

		File file = tmp.newFile("budget.txt");
		Files.write(file.toPath(), "42 euros".getBytes(StandardCharsets.UTF_8));
		DisplayData edited = new DisplayData(true);
		edited.addToResultMap(DlgConst.TITLE, new ResultObject(DlgConst.TITLE, "Kick-off notes"));
		edited.addToResultMap(DlgConst.MESSAGEK, new ResultObject(DlgConst.MESSAGEK, "We met and agreed."));
		edited.addToResultMap(DlgConst.TAGSK, new ResultObject(DlgConst.TAGSK, "notes, kickoff"));
		// Fields are numbered 0, 1, 2 ahead of their type, so the two file fields sharing the
		// label File stay distinct; both must survive the save.
		field(edited, "0_" + DlgConst.FILEPATHK, DlgConst.FILEPATHK, "File", file.getPath());
		field(edited, "1_" + DlgConst.LINKK, DlgConst.LINKK, "Link", "http://example.com/page");
		File second = tmp.newFile("minutes.txt");
		Files.write(second.toPath(), "we met".getBytes(StandardCharsets.UTF_8));
		field(edited, "2_" + DlgConst.FILEPATHK, DlgConst.FILEPATHK, "File", second.getPath());
		// The update is applied to the node as opened, so its uuid is kept; the server copy is
		// then read back afresh.
		handler.updateActivityNode(opened, edited);

		ActivityNode saved = oa.getActivityNode(entry);
		assertEquals("Kick-off notes", saved.getName());
		assertEquals("We met and agreed.", saved.getDescription());
		assertEquals("the editor's text is stored as HTML, as on create", "text/html", saved.getDescriptionMimeType());
		assertArrayEquals(new String[] { "notes", "kickoff" }, saved.getTagNames());
		// Fields are looked up by label and type; the one link field is the first URI field
		// labelled Link.
		FieldUriValue link = (FieldUriValue) saved.getFields("Link", Field.FieldType.URI).get(0);
		assertEquals("http://example.com/page", link.getUriValue());
		assertEquals("Example site", link.getUriTitle());
		List<String> downloads = new ArrayList<String>();
		for (Object attached : saved.getFields("File", Field.FieldType.FILE)) {
			// Each file field holds a content URI that the service resolves to the stored bytes;
			// reading them back shows the upload carried the file's content, not just its name.
			byte[] downloaded = oa.getContentByUuid(((FieldFileValue) attached).getContentUri()).getInputStream().readAllBytes();
			downloads.add(((FieldFileValue) attached).getFileName() + ": " + new String(downloaded, StandardCharsets.UTF_8));
		}
		// The downloads come back in the order the files were added: budget first, then minutes.
		assertEquals(Arrays.asList("budget.txt: 42 euros", "minutes.txt: we met"), downloads);
	}

	@Test
	public void anEditedPlainTextCommentIsStoredAsHtml() throws Exception {
		OAService oa = OAServiceManager.getOAService();
		String activity = oa.createActivity("Garden", Collections.emptyList(), "", new String[0]);
		ActivityNode comment = new ActivityNode();
		comment.setType("activities/reply");
		comment.setName("Lime question");
		comment.setDescription("Should we add lime?");
		// Created with a text/plain description, so the edit below has a mime type to change.
		comment.setDescriptionMimeType("text/plain");
		String uuid = oa.createActivityNode(activity, comment);
		assertEquals("text/plain", oa.getActivityNode(uuid).getDescriptionMimeType());

		DisplayData edited = new DisplayData(true);
		// Only the message is supplied, and the edited text carries an HTML line break.
		edited.addToResultMap(DlgConst.MESSAGEK, new ResultObject(DlgConst.MESSAGEK, "Should we add lime?<br>Yes, in March."));
		// EntryCommentHandler updates the reply; the saved text keeps the break and its type
		// becomes text/html.
		new EntryCommentHandler().updateActivityNode(oa.getActivityNode(uuid), edited);

		ActivityNode saved = oa.getActivityNode(uuid);
		assertEquals("Should we add lime?<br>Yes, in March.", saved.getDescription());
		assertEquals("the editor's text is stored as HTML, as on create", "text/html", saved.getDescriptionMimeType());
	}

	@Test
	public void theDialogTakesAFileThatExistsAndALinkWithMoreThanItsProtocol() throws Exception {
		File file = tmp.newFile("Report.PDF");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		Content content = Utilities.contentFromFile(file.getPath());
		// Name, type and size are read after dispose, so they stay on the Content object once it
		// is disposed.
		content.dispose();
		assertEquals("Report.PDF", content.getFileName());
		// An upper-case .PDF still yields application/pdf, and the size is the three bytes
		// written.
		assertEquals("application/pdf", content.getMimeType());
		assertEquals(3, content.getSize());
		// A path to a file that does not exist gives null instead of Content.
		assertNull(Utilities.contentFromFile(new File(tmp.getRoot(), "missing.txt").getPath()));

		// An empty string and a bare protocol are rejected; a host with a path is accepted with or
		// without the protocol.
		assertFalse(Utilities.isValidUrl(""));
		assertFalse(Utilities.isValidUrl("http://"));
		assertTrue(Utilities.isValidUrl("http://example.com/page"));
		assertTrue(Utilities.isValidUrl("example.com/page"));
	}
}
