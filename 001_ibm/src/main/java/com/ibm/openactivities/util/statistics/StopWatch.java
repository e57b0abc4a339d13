package com.ibm.openactivities.util.statistics;

/**
 * Measures the time between start and stop, in milliseconds.
 */
public class StopWatch {

	private long _start;

	private long _stop;

	public void start() {
		_start = System.currentTimeMillis();
		_stop = 0;
	}

	public void stop() {
		_stop = System.currentTimeMillis();
	}

	/**
	 * @return the milliseconds from start to stop, or to now while the watch runs
	 */
	public long elapsed() {
		return (_stop == 0 ? System.currentTimeMillis() : _stop) - _start;
	}
}
