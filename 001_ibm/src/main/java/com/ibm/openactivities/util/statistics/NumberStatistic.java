/*
 * Holds one double under a read-write lock. It starts at 0.0: set replaces it, add adjusts it, and
 * reset returns it to 0.0. Cache and stop-watch statistics publish their derived figures through
 * instances of this class.
 */
package com.ibm.openactivities.util.statistics;

// generic double statistic container

public class NumberStatistic extends Statistic {

	ReadWriteLock _lock = new ReadWriteLock();

	private double _value = 0.0;

	public NumberStatistic(String name) {
		this(name, Location.THREAD);
	}

	public NumberStatistic(String name, int loc) {
		super(name, loc);
	}

	// ---------------------- //

	public void set(double value) {
		_lock.getWriteLock();
		try {
			_value = value;
		} finally {
			_lock.releaseLock();
		}

	}

	/**
	 * The read and the write of _value happen within one write-lock hold, so a negative argument
	 * works as a decrement, as the event queue counter uses it.
	 */
	public void add(double value) {
		_lock.getWriteLock();
		try {
			_value += value;
		} finally {
			_lock.releaseLock();
		}
	}

	public double get() {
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
			_value = 0.0;
		} finally {
			_lock.releaseLock();
		}

	}

	public String toString() {
		StringBuffer toRet = new StringBuffer();
		toStringBuffer(toRet);
		return toRet.toString();
	}

	public Object getValue() {
		return new Double(get());
	}

	/**
	 * Appends one line such as "name = 3.0" followed by a newline.
	 */
	public void toStringBuffer(StringBuffer toRet) {
		toRet.append(getName());
		toRet.append(" = ");
		toRet.append(new Double(get()).toString());
		toRet.append("\n");
	}

	public String getType() {
		return "NumberStatistic";
	}

}
