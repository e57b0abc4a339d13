package com.ibm.openactivities.util.async;

import com.ibm.openactivities.util.statistics.NumberStatistic;
import com.ibm.openactivities.util.statistics.Statistic;

import java.util.LinkedList;

//The purpose of this is to provide some processing
//queue for async event processing of runnables
public class AsyncInvoker {
	private final AsyncInvokerFifoThread _invoker;
	
	NumberStatistic _curQueueSize = new NumberStatistic("activities.service.eventqueue.entries.current", Statistic.Location.GLOBAL);
	NumberStatistic _maxQueueSize = new NumberStatistic("activities.service.eventqueue.entries.max", Statistic.Location.GLOBAL);

	public AsyncInvoker() {
		// No label is passed, so the worker is named "AsyncInvoker-" plus its default thread name.
		// It is a daemon at minimum priority.
		_invoker = new AsyncInvokerFifoThread(null, Thread.MIN_PRIORITY);
		_invoker.start();
	}

	public void invokeAsync(final Runnable invoke) {
		LinkedList queue = _invoker.getQueue();
		// The worker waits on this same list, so the add, the size read and notify() must all
		// happen while holding its monitor.
		synchronized(queue) {
			queue.add(invoke);
			int qsize = queue.size();
			_curQueueSize.add(1);
			// qsize is read inside the lock, so it includes this entry. The maximum only ever
			// rises.
			if(qsize > _maxQueueSize.get())
				_maxQueueSize.set(qsize);
			//wake up queue thread to process the message.
			queue.notify();
		}
	}
}
