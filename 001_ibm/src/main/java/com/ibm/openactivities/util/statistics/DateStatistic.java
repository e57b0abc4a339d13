/*
 * Holds one Date under a read-write lock. The value is null until set and after reset, and the
 * no-argument set stamps the current time.
 */
package com.ibm.openactivities.util.statistics;

import java.util.Date;

// generic Date statistic container

public class DateStatistic extends Statistic {

	ReadWriteLock _lock = new ReadWriteLock();

	private Date _value = null;

	public DateStatistic(String name) {
		this(name, Location.THREAD);
	}

	public DateStatistic(String name, int loc) {
		super(name, loc);
	}

	// ---------------------- //

	public void set(Date value) {
		_lock.getWriteLock();
		try {
			_value = value;
		} finally {
			_lock.releaseLock();
		}

	}

	public void set() {
		set(new Date());
	}
	public Date get() {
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
		// A null date prints as "null", since StringBuffer.append(Object) writes that for a null
		// reference.
		toRet.append(get());
		toRet.append("\n");
	}

	public String getType() {
		return "DateStatistic";
	}

}
