/*
 * Declares the persisted root that CommandProcessor loads: a command list, offline-to-online and
 * reverse id maps, a last update time, and update times kept per resource name.
 */
package com.ibm.openactivities.client.command;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;

public interface CommandSet extends EObject {
	public EMap getOfflineOnlineMap();

	public EMap getOnlineOfflineMap();

	public EList getCommands();

	public long getLastUpdateTime();

	public void setLastUpdateTime(long value);

	public EMap getLastUpdateTimeMap();

	public void reset();

	public long getLastUpdateTime(String resourceName);

	public void setLastUpdateTime(String resourceName, long value);
}
