/*
 * Aggregates timing samples into min, max, running average, count and total, each published
 * through a child NumberStatistic named with a suffix such as ".Min". add takes the write lock and
 * calls compute, which updates the raw fields and then copies them to the children through update.
 * The getters read the children, not the raw fields.
 */
package com.ibm.openactivities.util.statistics;

// this class is used for taking statistics on "stop watch" timings
// from start to stop.

public class StopWatchStatistic extends Statistic {

	ReadWriteLock _lock = new ReadWriteLock();

	double _min, _max;

	double _average;

	double _counter;
	double _total;

	boolean _bInitialized = false;

	// the following are based on above values
	NumberStatistic _dsMin;
	NumberStatistic _dsMax;
	NumberStatistic _dsAverage;
	NumberStatistic _dsCounter;
	NumberStatistic _dsTotalTime;

	public StopWatchStatistic(String name) {
		this(name, Location.THREAD);
	}

	public StopWatchStatistic(String name, int loc) {
		super(name, loc);
		_lock.getWriteLock();
		try {
			_dsTotalTime = new NumberStatistic(name + ".Total", loc);
			_dsMin = new NumberStatistic(name + ".Min", loc);
			_dsMax = new NumberStatistic(name + ".Max", loc);
			_dsAverage = new NumberStatistic(name + ".Average", loc);
			_dsCounter = new NumberStatistic(name + ".Count", loc);
		} finally {
			_lock.releaseLock();
		}
			
		// Runs after the children exist, since reset writes to each of them.
		reset();
	}

	public final void reset() {
		_lock.getWriteLock();
		try {
			_min = 0;
			_max = 0;
			_average = 0;
			_counter = 0;
			_total = 0;
			_bInitialized = false;

			_dsMin.set(0.0);
			_dsMax.set(0.0);
			_dsAverage.set(0.0);
			_dsCounter.set(0.0);
			_dsTotalTime.set(0.0);
		}finally{
			_lock.releaseLock();
		}
	}

	public final void add(StopWatch sw) {
		add(sw.elapsed());
	}

	public final void add(long elapsed) {
		_lock.getWriteLock();
		try {
			compute(elapsed);
		} finally {
			_lock.releaseLock();
		}
	}

	protected void compute(long elapsed) {

		if (!_bInitialized) {
			_min = Integer.MAX_VALUE;
			_bInitialized = true;
		}

		// Keeps a running mean without storing samples: after 10 and then 20, the average goes to
		// 10 and then to (10 * 1 + 20) / 2 = 15, with total 30.
		_average = ((_average * _counter) + elapsed) / (_counter + 1);
		_total = _total + elapsed;

		// The first sample sets the minimum directly, and later samples keep the smaller value, so
		// 10 followed by 20 leaves 10.
		if (_counter == 0) // special, don't get confused by initialization
							// value of _min
			_min = elapsed;
		else
			_min = Math.min(_min, elapsed);
		// _max is 0 after reset, so it rises above 0 only once a positive sample arrives.
		_max = Math.max(_max, elapsed);

		_counter++;
		
		update();
	}
	
	/**
	 * Takes no lock itself; compute calls it while add holds the write lock.
	 */
	public final void update(){
		_dsMin.set(_min);
		_dsMax.set(_max);
		_dsAverage.set(_average);
		_dsCounter.set(_counter);
		_dsTotalTime.set(_total);
	}

	public final double getAverage() {
		_lock.getReadLock();
		try {
			return _dsAverage.get();
		} finally {
			_lock.releaseLock();
		}
	}

	/**
	 * The count is stored as a double in the child and is truncated to int here.
	 */
	public final int getCounter() {
		_lock.getReadLock();
		try {
			return (int) _dsCounter.get();
		} finally {
			_lock.releaseLock();
		}
	}

	public final double getMax() {
		_lock.getReadLock();
		try {
			return _dsMax.get();
		} finally {
			_lock.releaseLock();
		}
	}

	public final double getMin() {
		_lock.getReadLock();
		try {
			return _dsMin.get();
		} finally {
			_lock.releaseLock();
		}
	}

	public final double getTotal() {
		_lock.getReadLock();
		try {
			return _dsTotalTime.get();
		} finally {
			_lock.releaseLock();
		}
	}

	public final Object getValue() {
		return "Stop Watch Statistic";
	}

	public final String toString() {
		StringBuffer toRet = new StringBuffer();
		this.toStringBuffer(toRet);
		return toRet.toString();
	}

	public final void toStringBuffer(StringBuffer toRet) {
		toRet.append(getName());
		toRet.append(":  ");
		toRet.append(this._dsTotalTime.toString());
		toRet.append(this._dsMin.toString());
		toRet.append(this._dsMax.toString());
		toRet.append(this._dsAverage.toString());
		// Ends without a newline, unlike the child lines before it.
		toRet.append("Count = " + (int) this._dsCounter.get());
	}

	public String getType() {
		return "StopWatchStatistic";
	}

}
