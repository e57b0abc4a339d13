/*
 * Holds one String under a read-write lock; it is null until set and after reset. toStringBuffer
 * writes "name = value" and a newline, and shows null as "null".
 */
package com.ibm.openactivities.util.statistics;

// generic String statistic container

public class StringStatistic extends Statistic {

	ReadWriteLock _lock = new ReadWriteLock();

	private String _value = null;

	public StringStatistic(String name) {
		this(name, Location.THREAD);
	}

	public StringStatistic(String name, int loc) {
		super(name, loc);
	}

	// ---------------------- //

	public void set(String value) {
		_lock.getWriteLock();
		try {
			_value = value;
		} finally {
			_lock.releaseLock();
		}

	}

	public String get() {
		_lock.getReadLock();
		try {
			return _value;
		} finally {
			_lock.releaseLock();
		}

	}

	public void reset() {
		_lock.getWriteLock();
		try {
			_value = null;
		} finally {
			_lock.releaseLock();
		}

	}

	/**
	 * Returns the same reference as get, so a null value stays null rather than becoming text.
	 */
	public Object getValue() {
		return get();
	}

	public String toString() {
		StringBuffer toRet = new StringBuffer();
		toStringBuffer(toRet);
		return toRet.toString();
	}

	public void toStringBuffer(StringBuffer toRet) {
		toRet.append(getName());
		toRet.append(" = ");
		toRet.append(get());
		toRet.append("\n");
	}

	public String getType() {
		return "StringStatistic";
	}

}
