/*
 * Checks CommandProcessor's persistence of queued commands, the offline/online uuid maps and the
 * update times in the command set file: each change is saved, and a second getInstance on the same
 * file, spelled through a "." segment, finds the saved state. An unreadable file is moved aside
 * rather than lost.
 */
package com.ibm.openactivities.client.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandProcessorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The offline/online uuid maps stay one-to-one, and the queued commands, the maps and the
	 * update times survive a reload of the encrypted command set file.
	 */
	@Test
	public void keepsUuidMapsOneToOneAndReloadsTheEncryptedSet() throws Exception {
		File file = new File(tmp.getRoot(), "commandSet.xmi");
		CommandProcessor cp = CommandProcessor.getInstance(file.getPath());
		cp.addMapEntry("off-1", "on-1");
		// Mapping off-1 again replaces on-1 with on-2, so the maps stay one-to-one.
		cp.addMapEntry("off-1", "on-2");
		Command cmd = CommandFactory.eINSTANCE.createCommand();
		cmd.setName("createActivity");
		cmd.setArg1("off-1".getBytes());
		cp.addCommand(cmd);
		cp.getCommandSet().setLastUpdateTime("S_off-1", 42L);
		cp.setLastUpdateTime(Long.valueOf(7L));

		assertEquals("on-2", cp.mapOffLineToOnLineUuid("off-1"));
		// on-1 is no longer mapped and comes back unchanged.
		assertEquals("on-1", cp.mapOnLineToOffLineUuid("on-1"));
		assertEquals("off-1", cp.mapOnLineToOffLineUuid("on-2"));
		// Read byte for byte as ISO-8859-1, the saved file still does not contain the command name
		// as plain text.
		assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("createActivity"));

		CommandProcessor reloaded = CommandProcessor.getInstance(tmp.getRoot().getPath() + File.separator + "." + File.separator + "commandSet.xmi");
		assertEquals("on-2", reloaded.mapOffLineToOnLineUuid("off-1"));
		assertEquals("createActivity", reloaded.getCommand().getName());
		assertEquals("off-1", new String(reloaded.getCommand().getArg1()));
		assertEquals(42L, reloaded.getCommandSet().getLastUpdateTime("S_off-1"));
		assertEquals(7L, reloaded.getLastUpdateTime());

		// reset clears the queued commands, sets the last update time to 0 and empties the uuid
		// map.
		reloaded.reset();
		assertFalse(reloaded.hasCommands());
		assertEquals(0L, reloaded.getLastUpdateTime());
		assertTrue(reloaded.getCommandSet().getOfflineOnlineMap().isEmpty());
	}

	/** A set that cannot be read is moved aside, not overwritten; a removed mapping stays removed. */
	@Test
	public void anUnreadableSetIsKeptAsideAndRemovalsAreSaved() throws Exception {
		File file = new File(tmp.getRoot(), "broken.xmi");
		Files.write(file.toPath(), "not a command set".getBytes(StandardCharsets.ISO_8859_1));
		CommandProcessor cp = CommandProcessor.getInstance(file.getPath());
		assertFalse(cp.hasCommands());
		// The unreadable bytes are kept whole in a file with the suffix .unreadable beside the
		// original path.
		assertEquals("not a command set", new String(Files.readAllBytes(new File(file.getPath() + ".unreadable").toPath()), StandardCharsets.ISO_8859_1));

		cp.addMapEntry("off-1", "on-1");
		// The removal is saved too, so the reload finds the map empty rather than the added entry.
		cp.removeMapEntries("off-1");
		CommandProcessor reloaded = CommandProcessor.getInstance(tmp.getRoot().getPath() + File.separator + "." + File.separator + "broken.xmi");
		assertTrue(reloaded.getCommandSet().getOfflineOnlineMap().isEmpty());
	}
}
