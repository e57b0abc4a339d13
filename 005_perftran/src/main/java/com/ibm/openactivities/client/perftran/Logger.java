package com.ibm.openactivities.client.perftran;

import java.io.PrintWriter;
import java.util.Date;

/*
 * ------------------------------------------------------------------------
 *
 * Module: Logger.java
 *
 * Description:
 * 
 * Writes performance records to a writer. Records are queued on a SyncList
 * and written, one line each, by a background thread, so that the caller
 * of putMessage never waits for the disk.
 */

public class Logger implements Runnable {

    private final PrintWriter out;
    private final SyncList queue = new SyncList();
    private final Object monitor = new Object();
    private final Thread writer;
    private volatile boolean closed = false;

    /*
     * Start a logger writing to the given writer
     */
    public Logger(PrintWriter out) {
	this.out = out;
	writer = new Thread(this, "Perftran Logger"); //$NON-NLS-1$
	writer.setDaemon(true);
	writer.start();
    }

    /*
     * Set the priority of the writing thread, in percent from the lowest
     * (0) to the highest (100) thread priority
     */
    public void setPriority(int percent) {
	int range = Thread.MAX_PRIORITY - Thread.MIN_PRIORITY;
	int p = Thread.MIN_PRIORITY + Math.max(0, Math.min(100, percent)) * range / 100;
	writer.setPriority(p);
    }

    /*
     * queue one record: the user, its time and the message
     */
    public void putMessage(int user, Date key, Object message) {
	if (!closed) {
	    queue.addElement(new Object[] { Integer.valueOf(user), key, message }, monitor);
	}
    }

    /*
     * write what is still queued and close the writer
     */
    public void close() {
	closed = true;
	synchronized (monitor) {
	    monitor.notifyAll();
	}
	try {
	    writer.join();
	} catch (InterruptedException e) {
	    Thread.currentThread().interrupt();
	}
	out.close();
    }

    public void run() {
	while (true) {
	    drain();
	    if (closed) {
		drain();
		return;
	    }
	    synchronized (monitor) {
		try {
		    monitor.wait(1000);
		} catch (InterruptedException e) {
		    return;
		}
	    }
	}
    }

    private void drain() {
	Object o;
	boolean wrote = false;
	while ((o = queue.getElement()) != null) {
	    Object[] rec = (Object[]) o;
	    Date key = (Date) rec[1];
	    out.println(rec[0] + " " + (key == null ? 0 : key.getTime()) + " " + rec[2]); //$NON-NLS-1$ //$NON-NLS-2$
	    wrote = true;
	}
	if (wrote) {
	    out.flush();
	}
    }
}
