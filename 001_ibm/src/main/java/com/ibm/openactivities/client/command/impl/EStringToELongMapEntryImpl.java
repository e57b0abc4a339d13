/*
 * Stores one entry of the per-resource update-time map, a String key and a primitive long value.
 * Typed accessors change the fields and notify listeners; the untyped getKey, setKey, getValue and
 * setValue that BasicEMap calls delegate to them, boxing the value to a Long and casting it back.
 * The hash of the key is cached for the map's lookups.
 */
package com.ibm.openactivities.client.command.impl;

import com.ibm.openactivities.client.command.CommandPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An entry of the last-update-time map: a resource name and its time in milliseconds.
 */
public class EStringToELongMapEntryImpl extends EObjectImpl implements BasicEMap.Entry {
	/**
	 * A null key and a value of 0 are the defaults, and eIsSet reports both as unset.
	 */
	protected static final String KEY_EDEFAULT = null;

	protected String key = KEY_EDEFAULT;

	protected static final long VALUE_EDEFAULT = 0L;

	protected long value = VALUE_EDEFAULT;

	/**
	 * -1 marks the hash as not yet computed; getHash fills it in and setHash lets the map store it
	 * directly.
	 */
	protected int hash = -1;

	protected EStringToELongMapEntryImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return CommandPackage.Literals.ESTRING_TO_ELONG_MAP_ENTRY;
	}

	public String getTypedKey() {
		return key;
	}

	public void setTypedKey(String newKey) {
		String oldKey = key;
		key = newKey;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CommandPackage.ESTRING_TO_ELONG_MAP_ENTRY__KEY, oldKey, key));
	}

	public long getTypedValue() {
		return value;
	}

	public void setTypedValue(long newValue) {
		long oldValue = value;
		value = newValue;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CommandPackage.ESTRING_TO_ELONG_MAP_ENTRY__VALUE, oldValue, value));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case CommandPackage.ESTRING_TO_ELONG_MAP_ENTRY__KEY:
			return getTypedKey();
		case CommandPackage.ESTRING_TO_ELONG_MAP_ENTRY__VALUE:
			return getTypedValue();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case CommandPackage.ESTRING_TO_ELONG_MAP_ENTRY__KEY:
			setTypedKey((String) newValue);
			return;
		case CommandPackage.ESTRING_TO_ELONG_MAP_ENTRY__VALUE:
			setTypedValue((Long) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case CommandPackage.ESTRING_TO_ELONG_MAP_ENTRY__KEY:
			setTypedKey(KEY_EDEFAULT);
			return;
		case CommandPackage.ESTRING_TO_ELONG_MAP_ENTRY__VALUE:
			setTypedValue(VALUE_EDEFAULT);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case CommandPackage.ESTRING_TO_ELONG_MAP_ENTRY__KEY:
			// KEY_EDEFAULT is null, so this reduces to key != null.
			return KEY_EDEFAULT == null ? key != null : !KEY_EDEFAULT.equals(key);
		case CommandPackage.ESTRING_TO_ELONG_MAP_ENTRY__VALUE:
			return value != VALUE_EDEFAULT;
		}
		return super.eIsSet(featureID);
	}

	public int getHash() {
		// A null key hashes to 0; a key whose hashCode is itself -1 is recomputed on every call
		// because it matches the marker.
		if (hash == -1) {
			Object theKey = getKey();
			hash = (theKey == null ? 0 : theKey.hashCode());
		}
		return hash;
	}

	public void setHash(int hash) {
		this.hash = hash;
	}

	public Object getKey() {
		return getTypedKey();
	}

	public void setKey(Object key) {
		setTypedKey((String) key);
	}

	public Object getValue() {
		// Boxes the primitive so the map can hand out a Long.
		return Long.valueOf(getTypedValue());
	}

	public Object setValue(Object value) {
		Object oldValue = getValue();
		// The new value must be a non-null Long; the old value is read first so it can be
		// returned, for example 1500 when 2000 replaces it.
		setTypedValue(((Long) value).longValue());
		return oldValue;
	}
} //EStringToELongMapEntryImpl
