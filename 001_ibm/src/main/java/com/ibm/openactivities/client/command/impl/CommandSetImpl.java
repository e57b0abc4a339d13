/*
 * Holds the offline command queue as an EMF model object: a containment list of commands, two
 * string-to-string maps between offline and online uuids, one last update time, and a per-resource
 * map of update times whose entries are EStringToELongMapEntryImpl objects. Each list and map is
 * created on first access, so its field stays null until its getter runs. The reflective eGet,
 * eSet, eUnset and eIsSet methods route each CommandPackage feature id to those same getters and
 * setters, so EMF loading, saving and notification see the same state as direct calls.
 */
package com.ibm.openactivities.client.command.impl;

import com.ibm.openactivities.client.command.Command;
import com.ibm.openactivities.client.command.CommandPackage;
import com.ibm.openactivities.client.command.CommandSet;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.impl.EStringToStringMapEntryImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.EcoreEMap;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * The queued offline commands, the offline/online uuid maps and the last update times.
 */
public class CommandSetImpl extends EObjectImpl implements CommandSet {
	/**
	 * Stays null until getCommands first runs; being a containment list, it owns the commands
	 * added to it.
	 */
	protected EList commands = null;

	protected EMap offlineOnlineMap = null;

	protected EMap onlineOfflineMap = null;

	/**
	 * A time of 0 equals this default, so eIsSet reports it as unset and eUnset sets it back to 0.
	 */
	protected static final long LAST_UPDATE_TIME_EDEFAULT = 0L;

	protected long lastUpdateTime = LAST_UPDATE_TIME_EDEFAULT;

	protected EMap lastUpdateTimeMap = null;

	protected CommandSetImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return CommandPackage.Literals.COMMAND_SET;
	}

	/**
	 * Binds the lazily created list to this object and the COMMANDS feature id, which is how
	 * eInverseRemove finds it again.
	 */
	public EList getCommands() {
		if (commands == null) {
			commands = new EObjectContainmentEList(Command.class, this, CommandPackage.COMMAND_SET__COMMANDS);
		}
		return commands;
	}

	public EMap getOfflineOnlineMap() {
		if (offlineOnlineMap == null) {
			offlineOnlineMap = new EcoreEMap(EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY, EStringToStringMapEntryImpl.class, this, CommandPackage.COMMAND_SET__OFFLINE_ONLINE_MAP);
		}
		return offlineOnlineMap;
	}

	public EMap getOnlineOfflineMap() {
		if (onlineOfflineMap == null) {
			onlineOfflineMap = new EcoreEMap(EcorePackage.Literals.ESTRING_TO_STRING_MAP_ENTRY, EStringToStringMapEntryImpl.class, this, CommandPackage.COMMAND_SET__ONLINE_OFFLINE_MAP);
		}
		return onlineOfflineMap;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	/**
	 * A SET notification with the old and new values goes out only when adapters are listening.
	 */
	public void setLastUpdateTime(long newLastUpdateTime) {
		long oldLastUpdateTime = lastUpdateTime;
		lastUpdateTime = newLastUpdateTime;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CommandPackage.COMMAND_SET__LAST_UPDATE_TIME, oldLastUpdateTime, lastUpdateTime));
	}

	public EMap getLastUpdateTimeMap() {
		if (lastUpdateTimeMap == null) {
			// Entries are EStringToELongMapEntryImpl objects, so every value read from this map
			// comes back as a Long.
			lastUpdateTimeMap = new EcoreEMap(CommandPackage.Literals.ESTRING_TO_ELONG_MAP_ENTRY, EStringToELongMapEntryImpl.class, this, CommandPackage.COMMAND_SET__LAST_UPDATE_TIME_MAP);
		}
		return lastUpdateTimeMap;
	}

	/**
	 * Drops every queued command, both uuid maps and all update times.
	 */
	public void reset() {
		// Each getter first creates its list or map if it is still null, so clearing never meets a
		// null field.
		getCommands().clear();
		getOfflineOnlineMap().clear();
		getOnlineOfflineMap().clear();
		getLastUpdateTimeMap().clear();
		// Going through eUnset resets the time to 0 via setLastUpdateTime, so listeners are
		// notified of the change.
		eUnset(CommandPackage.COMMAND_SET__LAST_UPDATE_TIME);
	}

	/**
	 * Returns 0 for a resource name that has no time yet.
	 */
	public long getLastUpdateTime(String resourceName) {
		// For example, a name with no entry gives null and so 0; after setLastUpdateTime(name,
		// 1500) the same call returns 1500.
		Long value = (Long) getLastUpdateTimeMap().get(resourceName);
		return value == null ? 0 : value.longValue();
	}

	public void setLastUpdateTime(String resourceName, long value) {
		// Replaces any time stored earlier under the same name.
		getLastUpdateTimeMap().put(resourceName, Long.valueOf(value));
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		// EMF calls this when a contained child leaves this object; basicRemove drops it from the
		// matching list without sending a further inverse notification.
		switch (featureID) {
		case CommandPackage.COMMAND_SET__COMMANDS:
			return ((InternalEList) getCommands()).basicRemove(otherEnd, msgs);
		case CommandPackage.COMMAND_SET__OFFLINE_ONLINE_MAP:
			return ((InternalEList) getOfflineOnlineMap()).basicRemove(otherEnd, msgs);
		case CommandPackage.COMMAND_SET__ONLINE_OFFLINE_MAP:
			return ((InternalEList) getOnlineOfflineMap()).basicRemove(otherEnd, msgs);
		case CommandPackage.COMMAND_SET__LAST_UPDATE_TIME_MAP:
			return ((InternalEList) getLastUpdateTimeMap()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case CommandPackage.COMMAND_SET__COMMANDS:
			return getCommands();
		case CommandPackage.COMMAND_SET__OFFLINE_ONLINE_MAP:
			// With coreType false the caller gets the java.util.Map view of the EMap instead of
			// the EMap itself; the same holds for the other two maps.
			return coreType ? getOfflineOnlineMap() : getOfflineOnlineMap().map();
		case CommandPackage.COMMAND_SET__ONLINE_OFFLINE_MAP:
			return coreType ? getOnlineOfflineMap() : getOnlineOfflineMap().map();
		case CommandPackage.COMMAND_SET__LAST_UPDATE_TIME:
			return getLastUpdateTime();
		case CommandPackage.COMMAND_SET__LAST_UPDATE_TIME_MAP:
			return coreType ? getLastUpdateTimeMap() : getLastUpdateTimeMap().map();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case CommandPackage.COMMAND_SET__COMMANDS:
			// Replaces the whole list: the old commands are cleared first, then the new value,
			// which must be a Collection, is added.
			getCommands().clear();
			getCommands().addAll((Collection) newValue);
			return;
		case CommandPackage.COMMAND_SET__OFFLINE_ONLINE_MAP:
			((EStructuralFeature.Setting) getOfflineOnlineMap()).set(newValue);
			return;
		case CommandPackage.COMMAND_SET__ONLINE_OFFLINE_MAP:
			((EStructuralFeature.Setting) getOnlineOfflineMap()).set(newValue);
			return;
		case CommandPackage.COMMAND_SET__LAST_UPDATE_TIME:
			// The value must be a non-null Long, since it is unboxed for the setter.
			setLastUpdateTime((Long) newValue);
			return;
		case CommandPackage.COMMAND_SET__LAST_UPDATE_TIME_MAP:
			((EStructuralFeature.Setting) getLastUpdateTimeMap()).set(newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case CommandPackage.COMMAND_SET__COMMANDS:
			getCommands().clear();
			return;
		case CommandPackage.COMMAND_SET__OFFLINE_ONLINE_MAP:
			getOfflineOnlineMap().clear();
			return;
		case CommandPackage.COMMAND_SET__ONLINE_OFFLINE_MAP:
			getOnlineOfflineMap().clear();
			return;
		case CommandPackage.COMMAND_SET__LAST_UPDATE_TIME:
			setLastUpdateTime(LAST_UPDATE_TIME_EDEFAULT);
			return;
		case CommandPackage.COMMAND_SET__LAST_UPDATE_TIME_MAP:
			getLastUpdateTimeMap().clear();
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case CommandPackage.COMMAND_SET__COMMANDS:
			// A list or map counts as set only when it exists and holds entries, so an empty one
			// is treated like one never created.
			return commands != null && !commands.isEmpty();
		case CommandPackage.COMMAND_SET__OFFLINE_ONLINE_MAP:
			return offlineOnlineMap != null && !offlineOnlineMap.isEmpty();
		case CommandPackage.COMMAND_SET__ONLINE_OFFLINE_MAP:
			return onlineOfflineMap != null && !onlineOfflineMap.isEmpty();
		case CommandPackage.COMMAND_SET__LAST_UPDATE_TIME:
			return lastUpdateTime != LAST_UPDATE_TIME_EDEFAULT;
		case CommandPackage.COMMAND_SET__LAST_UPDATE_TIME_MAP:
			return lastUpdateTimeMap != null && !lastUpdateTimeMap.isEmpty();
		}
		return super.eIsSet(featureID);
	}
} //CommandSetImpl
