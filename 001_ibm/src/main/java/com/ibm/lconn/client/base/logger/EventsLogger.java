package com.ibm.lconn.client.base.logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Times the phases of the client's longer events (start-up, sync, drops) and logs each phase's
 * duration and the event's total at FINE level (logger com.ibm.lconn.client.base.logger).
 */
public class EventsLogger {

	private static final Logger logger = Logger.getLogger(EventsLogger.class.getPackage().getName());

	/** Per event: its start, the running phase's name and that phase's start. */
	private static final Map<String, Object[]> running = new ConcurrentHashMap<String, Object[]>();

	/** Starts the event, or ends its running phase and starts the next one. */
	public static void startEvent(String event, String phase) {
		long now = System.currentTimeMillis();
		Object[] state = running.get(event);
		if (state == null) {
			running.put(event, new Object[] { now, phase, now });
		} else {
			logPhase(event, state, now);
			state[1] = phase;
			state[2] = now;
		}
	}

	/** Ends the event's running phase and the event. */
	public static void stopEvent(String event) {
		Object[] state = running.remove(event);
		if (state != null && logger.isLoggable(Level.FINE)) {
			long now = System.currentTimeMillis();
			logPhase(event, state, now);
			logger.logp(Level.FINE, "EventsLogger", event, event + " took " + (now - (Long) state[0]) + " ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	private static void logPhase(String event, Object[] state, long now) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, "EventsLogger", event, event + '/' + state[1] + " took " + (now - (Long) state[2]) + " ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
}
