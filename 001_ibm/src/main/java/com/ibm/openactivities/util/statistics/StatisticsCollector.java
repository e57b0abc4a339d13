/*
 * Keeps statistics in a Hashtable keyed by name, with one shared global collector and, optionally,
 * one per thread held in a ThreadLocal. Statistics add themselves when constructed, and callers
 * look them up by name, reset all of them or one subtype, or print them sorted by name. The
 * private constructor means instances come only from the static global field and from
 * createThreadInstance.
 */
package com.ibm.openactivities.util.statistics;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

public class StatisticsCollector {
	private final static ThreadLocal s_threadStatCollector = new ThreadLocal();

	private static StatisticsCollector GLOBALSTATS = new StatisticsCollector();
	public static StatisticsCollector getGlobalInstance() {
		return GLOBALSTATS;
	}

	public static StatisticsCollector getThreadInstance() {
		return (StatisticsCollector) s_threadStatCollector.get();
	}

	/**
	 * Replaces any collector already set for this thread, so statistics registered in the old one
	 * can no longer be reached through getThreadInstance.
	 */
	public static void createThreadInstance() {
		s_threadStatCollector.set(new StatisticsCollector());
	}

	/*
	 * NON STATIC interface
	 */

	private Hashtable s_stats = new Hashtable();

	private StatisticsCollector() {
		;
	}

	protected void register(Statistic p) {
		s_stats.put(p.getName(), p);
	}

	protected void unregister(String p) {
		s_stats.remove(p);
	}

	public Statistic get(String p) {
		return (Statistic) s_stats.get(p);
	}

	/**
	 * Returns the live table, not a copy, so changes made through the map alter this collector.
	 */
	public Map getMap(){return s_stats;}
	/**
	 * Resets the values of all statistics.
	 */
	public void reset() {
		Enumeration all = s_stats.elements();
		while (all.hasMoreElements()) {
			Statistic s = (Statistic) all.nextElement();
			s.reset();
		}
	}

	/**
	 * Resets the values of all stopwatch statistics.
	 */
	public void resetStopWatchStatistics() {
		Enumeration all = s_stats.elements();
		while (all.hasMoreElements()) {
			Statistic s = (Statistic) all.nextElement();
			if (s instanceof StopWatchStatistic)
				s.reset();
		}
	}

	/**
	 * Sorts names in String natural order and returns the statistics in that order, so "a.Count"
	 * comes before "a.Max".
	 */
	public Collection getAllStats() {
		Vector keyvec = new Vector(s_stats.keySet());
		Collections.sort(keyvec);

		LinkedList toRet = new LinkedList();
		Enumeration elements = keyvec.elements();
		while (elements.hasMoreElements()) {
			String key = (String) elements.nextElement();
			toRet.add(s_stats.get(key));
		}

		return toRet;
	}

	public void resetCacheStatistics() {
		Enumeration all = s_stats.elements();
		while (all.hasMoreElements()) {
			Statistic s = (Statistic) all.nextElement();
			if (s instanceof CacheStatistic) {
				s.reset();
			}
		}
	}


	/**
	 * Adds a newline after each statistic's own output. For Number, Date, String and Cache
	 * statistics, that output already ends in one, which leaves a blank line between them.
	 */
	public String toString() {
		StringBuffer toRet = new StringBuffer();

		Iterator i = getAllStats().iterator();
		while (i.hasNext()) {
			Statistic stat = (Statistic) i.next();
			stat.toStringBuffer(toRet);
			toRet.append("\n");
		}

		return toRet.toString();
	}

	public StringBuffer find(String query) {
		StringBuffer toRet = new StringBuffer();

		Iterator i = getAllStats().iterator();
		while (i.hasNext()) {
			Statistic stat = (Statistic) i.next();

			boolean bDoIt = false;

			// A null or empty query matches every statistic; otherwise the name must start with
			// the query. Unlike toString, no extra newline is added between entries.
			if (query == null) {
				bDoIt = true;
			} else if (query.length() == 0) {
				bDoIt = true;
			} else if (stat.getName().startsWith(query)) {
				bDoIt = true;
			}

			if (bDoIt) {
				stat.toStringBuffer(toRet);
			}
		}

		return toRet;
	}

}
