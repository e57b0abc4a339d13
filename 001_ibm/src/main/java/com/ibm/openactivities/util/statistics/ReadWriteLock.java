package com.ibm.openactivities.util.statistics;

/**
 * Many readers or one writer. releaseLock gives up whichever of the two the calling thread holds.
 * The locks are not reentrant.
 */
public class ReadWriteLock {

	private int _readers = 0;

	private Thread _writer = null;

	public synchronized void getReadLock() {
		while (_writer != null)
			waitForRelease();
		_readers++;
	}

	public synchronized void getWriteLock() {
		while (_writer != null || _readers > 0)
			waitForRelease();
		_writer = Thread.currentThread();
	}

	public synchronized void releaseLock() {
		if (_writer == Thread.currentThread())
			_writer = null;
		else if (_readers > 0)
			_readers--;
		notifyAll();
	}

	private void waitForRelease() {
		try {
			wait();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
