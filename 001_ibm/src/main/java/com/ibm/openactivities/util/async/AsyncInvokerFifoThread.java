/*
 * Runs queued Runnable objects one at a time, in the order they were added, on a single low-level
 * daemon thread. Producers add to the list from getQueue and call notify on it while holding its
 * monitor. run waits on that same monitor, removes the head, and calls invokeIt outside the lock.
 * Each dequeued entry lowers the global "activities.service.eventqueue.entries.current" counter
 * and raises the processed counter. A failing task is logged and the loop goes on, but an
 * interrupt while waiting ends the thread.
 */
package com.ibm.openactivities.util.async;

import com.ibm.openactivities.util.ResourceBundleHelper;
import com.ibm.openactivities.util.statistics.NumberStatistic;
import com.ibm.openactivities.util.statistics.Statistic;
import com.ibm.openactivities.util.statistics.StatisticsCollector;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AsyncInvokerFifoThread extends Thread {
	
	private static final String CLASS = AsyncInvokerFifoThread.class.getName();
	private static final String PKG = AsyncInvokerFifoThread.class.getPackage().getName();
	private static Logger LOGGER = Logger.getLogger(PKG);
	private static ResourceBundleHelper RBH = new ResourceBundleHelper(AsyncInvokerFifoThread.class);
	
	NumberStatistic _eventsProcessed = new NumberStatistic("activities.service.eventqueue.entries.processed", Statistic.Location.GLOBAL);

	/**
	 * The list is also the monitor for every queue access, so callers must hold it when adding and
	 * notifying; notify without it throws IllegalMonitorStateException.
	 */
	private LinkedList _queue = new LinkedList();
	public LinkedList getQueue(){ return _queue; }
	
	boolean interrupted = false;

	protected AsyncInvokerFifoThread(String label, int pri) {
		// Daemon status lets the JVM exit with tasks still queued; it is set here because
		// Thread.setDaemon rejects a thread that has already started.
		this.setDaemon(true);
		this.setPriority(pri);
		if(label != null)
			this.setName(label);
		else
			this.setName("AsyncInvoker-" + this.getName());
	} //eof-constructor
	
	@Override
	public void run() {
		final Runnable process = null;
		Thread check = Thread.currentThread();
		while(true){
			try{
				Runnable toInvoke = null;
				synchronized(_queue){
					if(_queue.size() == 0){
						// If run is called directly by another thread and the queue is empty, it
						// logs and returns instead of blocking that caller.
						if(this != check){
							LOGGER.logp(Level.SEVERE, "AsyncInvokerFifoThread", "run", "err.exiting.thread",
									new RuntimeException("EXITING"));
							return;
						}
						try{
							if(LOGGER.isLoggable(Level.FINER))
								LOGGER.finest("waiting for events");
							// wait releases the queue monitor so producers can add; their notify
							// wakes this thread.
							_queue.wait();
						}catch(InterruptedException ie){
							LOGGER.logp(Level.SEVERE, "AsyncInvokerFifoThread", "run", RBH.getString("err.invoker.interrupted"),ie);
							return;
						}
					}
					if(LOGGER.isLoggable(Level.FINER))
						LOGGER.finest("processing next event in queue");
					toInvoke = (Runnable)_queue.removeFirst();
					// Looked up by name, so it finds whichever NumberStatistic last registered
					// globally under that name, such as the one AsyncInvoker creates; if none is
					// registered, the decrement is skipped.
					NumberStatistic curEvents = (NumberStatistic)StatisticsCollector.getGlobalInstance().get("activities.service.eventqueue.entries.current");
					
					if(curEvents != null){
						curEvents.add(-1);
					}
				} //eos-synch
				if(toInvoke != null){
					// Runs after the synchronized block ends, so a slow task does not keep
					// producers waiting on the queue lock.
					invokeIt(toInvoke);
				}
				_eventsProcessed.add(1);
			}catch(Throwable t){
				LOGGER.logp(Level.SEVERE, "AsyncInvokerFifoThread", "run", "err.unhandled.exception.ignored",t);
			}
		}
	}

	public void invokeIt(Runnable toInvoke) {
		try{
			if(LOGGER.isLoggable(Level.FINER))
				LOGGER.finer("Executing "+toInvoke.toString());
			toInvoke.run();
		}catch(Throwable tc){
			LOGGER.logp(Level.SEVERE, "AsyncInvokerFifoThread", "run", "err.executing.event",tc);
		}
	}

}
