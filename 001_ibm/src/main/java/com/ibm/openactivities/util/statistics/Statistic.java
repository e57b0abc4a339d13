/*
 * Base for named statistics. The constructor adds the new instance, keyed by name, either to the
 * global collector or to the current thread's collector.
 */
package com.ibm.openactivities.util.statistics;

public abstract class Statistic {

	String _name;

	public static final class Location {
		public static final int NONE = 0;
		public static final int GLOBAL = 1;
		public static final int THREAD = 2;
	}

	/**
	 * @param loc
	 *            either Location.THREAD or Location.GLOBAL or
	 *            Location.NONE
	 */
	protected Statistic(String name, int loc) {
		_name = name;
		// A THREAD statistic is registered only if createThreadInstance has run on this thread;
		// otherwise, like NONE, it stays unregistered. A name already present is replaced.
		if ((loc == Location.THREAD) && StatisticsCollector.getThreadInstance() != null) {
			StatisticsCollector.getThreadInstance().register(this);
		} else if (loc == Location.GLOBAL) {
			StatisticsCollector.getGlobalInstance().register(this);
		}
	}

	public Statistic(String name) {
		this(name, Location.THREAD);
	}

	public String getName() {
		return _name;
	}

	public abstract void reset();

	public abstract Object getValue();
	
	public abstract String getType();

	public abstract String toString();

	public abstract void toStringBuffer(StringBuffer toRet);

}
