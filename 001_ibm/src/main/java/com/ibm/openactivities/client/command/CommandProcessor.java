/*
 * Keeps one processor per command-set file path, each holding the CommandSet loaded from or
 * created in an XMI resource. Callers get an instance through getInstance, then queue and drain
 * commands, record offline/online id pairs and track a last update time. Every method here that
 * changes the set saves the whole resource at once, so the file follows each change.
 */
package com.ibm.openactivities.client.command;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.XMLResource;

public class CommandProcessor {
	/**
	 * Keyed by the exact path passed to getInstance, so null and the empty string are separate
	 * keys; its size also numbers the default file name in init.
	 */
	private static Map instanceMap = new HashMap();

	private CommandSet commandSet = null;
	private ResourceSet resourceSet = null;
	private XMLResource resource = null;
	private static Logger _logger = null;

	private void init(String filePath) {
		resourceSet = new ResourceSetImpl();

		// Registers the package under its namespace URI so that loading can map the file's
		// elements to the command model classes.
		resourceSet.getPackageRegistry().put(CommandPackage.eINSTANCE.getNsURI(), CommandPackage.eINSTANCE);
		// The "*" key matches every file extension, so each resource this set creates or loads
		// comes from EncryptedResourceFactoryImpl.
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new EncryptedResourceFactoryImpl());

		if (filePath == null || filePath.length() == 0) {
			// With two processors already cached, c is 2 and the file becomes commandset2.xmi.
			int c = instanceMap.keySet().size();
			filePath = "c:/notes/activities/commandset" + c + ".xmi";

		}
		URI fileURI = URI.createFileURI(filePath);

		// Loads the existing file. An existing file that cannot be loaded is renamed to
		// <file>.unreadable (it throws if that fails); then, or when there is no file, it creates an
		// empty resource, and if that also fails, it retries with "c:/" put before the path.
		try {
			resource = (XMLResource) resourceSet.getResource(fileURI, true);
		} catch (Exception ex) {
			File existing = new File(fileURI.toFileString());
			if (existing.exists()) {
				// An unreadable set is moved aside, not overwritten by the empty set saved below,
				// so the queued commands and id maps can still be recovered.
				ex.printStackTrace();
				File aside = new File(existing.getPath() + ".unreadable");
				// Clears any earlier .unreadable copy first, since File.renameTo may fail when the
				// target already exists.
				aside.delete();
				if (!existing.renameTo(aside))
					throw new RuntimeException("Command set file could not be loaded: " + filePath, ex);
			}

			try {
				resource = (XMLResource) resourceSet.createResource(fileURI);
			} catch (Exception ey) {
				URI contextURI = URI.createFileURI("c:/" + filePath);
				resource = (XMLResource) resourceSet.createResource(contextURI);
			}
		}

		EList contents = resource.getContents();

		// Contents are empty for a new file; the new CommandSet is saved at once so the file
		// exists on disk, and a failed save is only printed while the in-memory set stays usable.
		if (contents.isEmpty()) {
			/*
			 * Create a new command set and add it to the contents of the resource.
			 */
			contents.add(CommandFactory.eINSTANCE.createCommandSet());

			try {
				resource.save(Collections.EMPTY_MAP);
			} catch (Exception ey) {
				ey.printStackTrace();
			}
		}
		// If the resource holds several CommandSet roots, the last one wins.
		for (int i = 0; i < contents.size(); i++) {
			EObject eObj = (EObject) contents.get(i);
			if (eObj instanceof CommandSet) {
				commandSet = (CommandSet) eObj;
			}
		}

		traceMessage("CommandSet initialised: " + resource.toString());
	}

	/**
	 * Errors are printed and swallowed, so callers cannot tell when an in-memory change was not
	 * written to the file.
	 */
	private void save() {
		try {
			resource.save(Collections.EMPTY_MAP);

		} catch (Exception ey) {
			ey.printStackTrace();
		}
	}

	public void reset() {
		commandSet.reset();
		save();
		traceMessage("CommandSet reset");
	}

	public void setLastUpdateTime(Long serverTime) {

		commandSet.setLastUpdateTime(serverTime);
		save();
		traceMessage("CommandSet set last Update Time: " + serverTime);

	}

	public long getLastUpdateTime() {

		// eIsSet tells a never-set time from a stored one, so callers get 0 until
		// setLastUpdateTime is first called.
		if (commandSet.eIsSet(CommandPackage.eINSTANCE.getCommandSet_LastUpdateTime()))
			return commandSet.getLastUpdateTime();
		else
			return 0;

	}

	public void addCommand(Command cmd) {
		commandSet.getCommands().add(cmd);
		save();
		traceMessage("CommandSet added command: " + cmd.getName());

	}

	public void removeCommand(Command cmd) {

		commandSet.getCommands().remove(cmd);
		save();
		traceMessage("CommandSet removed command: " + cmd.getName());

	}

	/**
	 * Returns the head of the queue without removing it; call hasCommands first, since an empty
	 * list throws on get(0), and call removeCommand once the command is handled.
	 */
	public Command getCommand() {

		return (Command) commandSet.getCommands().get(0);

	}

	public boolean hasCommands() {

		if (commandSet.getCommands().size() > 0)
			return true;
		else
			return false;

	}

	/**
	 * Keeps the two maps as inverses of each other. With A->X and X->A stored, addMapEntry(A, Y)
	 * gives off = X, finds no reverse entry for Y, removes X->A, then stores A->Y and Y->A. A null
	 * argument changes and saves nothing, but the trace is still written.
	 */
	public void addMapEntry(String offline, String online) {

		if (offline != null && online != null) {
			EMap mapTemp = commandSet.getOfflineOnlineMap();
			EMap mapRev = commandSet.getOnlineOfflineMap();

			// Find any other map entries that refer to the offline id or the online id and remove them

			String off = (String) mapTemp.get(offline);
			mapTemp.removeKey((String) mapRev.get(online));
			mapRev.removeKey(off);

			mapTemp.put(offline, online);
			mapRev.put(online, offline);

			save();
		}
		traceMessage("CommandSet added Map entry - off-line:" + offline + ", on-line:" + online);

	}

	/**
	 * An id with no mapping is returned unchanged, so ids that were never remapped pass straight
	 * through.
	 */
	public String mapOffLineToOnLineUuid(String offLineUuid) {
		EMap mapTemp = commandSet.getOfflineOnlineMap();

		if (mapTemp.containsKey(offLineUuid))
			return (String) mapTemp.get(offLineUuid);
		else
			return offLineUuid;

	}

	public String mapOnLineToOffLineUuid(String onLineUuid) {
		EMap mapTemp = commandSet.getOnlineOfflineMap();

		if (mapTemp.containsKey(onLineUuid))
			return (String) mapTemp.get(onLineUuid);
		else
			return onLineUuid;

	}

	public CommandSet getCommandSet() {

		return commandSet;

	}

	/**
	 * Accepts either an online or an offline id. With A->Y and Y->A stored, removeMapEntries(Y)
	 * finds uuid2 = A in the reverse map and removes both keys from both maps. The file is saved
	 * even when nothing matched.
	 */
	public void removeMapEntries(String uuid) {
		EMap mapReverse = commandSet.getOnlineOfflineMap();
		EMap mapTemp = commandSet.getOfflineOnlineMap();

		String uuid2 = (String) mapReverse.get(uuid);

		if (uuid2 == null)
			uuid2 = (String) mapTemp.get(uuid);

		mapReverse.removeKey(uuid);
		mapReverse.removeKey(uuid2);
		mapTemp.removeKey(uuid);
		mapTemp.removeKey(uuid2);
		save();

	}

	public static CommandProcessor getInstance(String filePath) {

		if (instanceMap.containsKey(filePath)) {
			return (CommandProcessor) instanceMap.get(filePath);
		}

		CommandProcessor i = new CommandProcessor();
		i.init(filePath);
		// Stored under the caller's path rather than the generated default, so a later call with
		// that same path returns this instance.
		instanceMap.put(filePath, i);

		return i;
	}

	public static CommandProcessor getInstance() {
		// The fixed default path used when no path is given.
		String fp = "c:/notes/framework/commandset1.xmi";
		return getInstance(fp);
	}

	private CommandProcessor() {

		// do nothing
	}

	/**
	 * Creates the logger once, with a resource bundle named after the package plus ".command";
	 * later calls reuse it.
	 */
	private static void getLogger() {
		if (_logger == null) { // Lazy load the logger.
			String pkgName = CommandProcessor.class.getPackage().getName();
			_logger = Logger.getLogger(pkgName, pkgName + "." + "command");
			if (_logger != null)
				_logger.info("Activities Service logging instantiated at level " + (_logger.getLevel() == null ? "UNKNOWN" : _logger.getLevel().getLocalizedName()));
			else
				System.out.println("Activities Service logging instantiation failed!");
		}
	}

	private static void traceMessage(String text) {
		getLogger();
		if (_logger != null && _logger.isLoggable(Level.FINEST))
			_logger.finest(text);
	}

	/**
	 * Lets callers skip building costly trace text when FINEST logging is off.
	 */
	public static boolean isTraceEnabled() {
		getLogger();
		if (_logger != null && _logger.isLoggable(Level.FINEST)) {
			return true;
		}
		return false;
	}
}
