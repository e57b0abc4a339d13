/*
 * Tracks cache tries, hits and displacements and publishes them as percentage rates through five
 * child NumberStatistic objects, each registered under this name plus a suffix. Each event method
 * changes the raw counters under the write lock and then calls compute, which rewrites the derived
 * rates. For example, 4 tries with 3 hits gives HitRate 75.0. Count and MaxSize are set directly
 * by callers, and reset leaves them alone.
 */
package com.ibm.openactivities.util.statistics;

public class CacheStatistic extends Statistic {

	ReadWriteLock _lock = new ReadWriteLock();

	// for generating below stats values

	long _nTries;
	long _nHits;
	long _nDisplaces;

	// the following are based on above values
	NumberStatistic _statHitRate;
	NumberStatistic _statDisplaceRate;

	// the following are set programatically
	NumberStatistic _statCount;
	NumberStatistic _statMax;

	NumberStatistic _statTries;


	public CacheStatistic(String name) {
		this(name, Location.THREAD);
	}

	public CacheStatistic(String name, int loc) {
		super(name, loc);

		_lock.getWriteLock();
		try {
			_statHitRate = new NumberStatistic(name + ".HitRate", loc);
			_statDisplaceRate = new NumberStatistic(name + ".DisplaceRate", loc);
			_statCount = new NumberStatistic(name + ".Count", loc);
			_statMax = new NumberStatistic(name + ".MaxSize", loc);
			_statTries = new NumberStatistic(name + ".Tries", loc);
			_nTries = 0;
			_nHits = 0;
			_nDisplaces = 0;
		} finally {
			_lock.releaseLock();
		}

	}

	/**
	 * Expects the write lock to be held, as it is for every caller here; with zero tries it sets
	 * the rates to 0 rather than dividing by zero.
	 */
	protected void compute() {

		if (_nTries > 0) {
			_statHitRate.set((100.0 * _nHits) / _nTries);
			_statDisplaceRate.set((100.0 * _nDisplaces) / _nTries);
			_statTries.set(_nTries);
		} else {
			_statHitRate.set(0);
			_statDisplaceRate.set(0);
			_statTries.set(0);
		}

	}

	public void reset() {
		_lock.getWriteLock();
		try {
			_nTries = 0;
			_nHits = 0;
			_nDisplaces = 0;
			compute();
		} finally {
			_lock.releaseLock();
		}
	}

	/**
	 * Writes straight to the child statistic, which has its own lock, so _lock is not taken.
	 */
	public void setCount(int count) {
		_statCount.set(count);
	}

	public void setMax(int count) {
		_statMax.set(count);
	}

	public long getDisplaces() {
		_lock.getReadLock();
		try {
			return _nDisplaces;
		} finally {
			_lock.releaseLock();
		}
	}

	public long getHits() {
		_lock.getReadLock();
		try {
			return _nHits;
		} finally {
			_lock.releaseLock();
		}
	}

	public long getTries() {
		_lock.getReadLock();
		try {
			return _nTries;
		} finally {
			_lock.releaseLock();
		}
	}

	public void hit() {
		_lock.getWriteLock();
		try {
			_nTries++;
			_nHits++;
			compute();
		} finally {
			_lock.releaseLock();
		}
	}

	public void miss() {
		_lock.getWriteLock();
		try {
			_nTries++;
			compute();
		} finally {
			_lock.releaseLock();
		}
	}

	/**
	 * Counts a displacement without adding a try, so DisplaceRate is displacements per 100 tries
	 * and can go above 100.
	 */
	public void displacement() {
		_lock.getWriteLock();
		try {
			_nDisplaces++;
			compute();
		} finally {
			_lock.releaseLock();
		}
	}

	/**
	 * Takes back one hit without changing tries, so 3 hits in 4 tries becomes 2 hits and HitRate
	 * drops from 75.0 to 50.0.
	 */
	public void hitWasMiss() {
		_lock.getWriteLock();
		try {
			_nHits--;
			compute();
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
		return "Cache Statistic";
	}

	/**
	 * Appends only the five child lines, each ending in a newline, with no line for this
	 * statistic's own name.
	 */
	public void toStringBuffer(StringBuffer toRet) {
		toRet.append(_statHitRate.toString());
		toRet.append(_statDisplaceRate.toString());
		toRet.append(_statCount.toString());
		toRet.append(_statMax.toString());
		toRet.append(_statTries.toString());
	}

	public String getType() {
		return "CacheStatistic";
	}

}
