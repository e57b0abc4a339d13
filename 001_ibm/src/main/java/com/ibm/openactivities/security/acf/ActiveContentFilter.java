package com.ibm.openactivities.security.acf;

import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.util.statistics.NumberStatistic;
import com.ibm.openactivities.util.statistics.Statistic;
import com.ibm.openactivities.util.statistics.StatisticsCollector;

/**
 * This utility filters active content out of strings, using the configured
 * FilterInterface implementation when filtering is enabled.
 * 
 * 
 */
public class ActiveContentFilter {
	/**
	 * Shared instance used by the stream and by ActiveContentV2; all of its state is static, so
	 * every instance sees the same configuration and implementation.
	 */
	public static ActiveContentFilter INSTANCE = new ActiveContentFilter();

	// set lazily by init
	private static FilterInterface _implementation;

	private static ContentFilterConfigLoader _config = ContentFilterConfigLoader.INSTANCE;

	/**
	 * Checks if the service-level is set to true to turn this utility on. If it
	 * is on, the scanning happens.
	 * 
	 * @return true if the utility is enabled at the service level, else false.
	 * @throws OpenActivitiesException
	 */
	public boolean isAcfEnabled() throws OpenActivitiesException {
		// A null configuration counts as disabled, so content is then passed through unchanged.
		if (_config != null && _config.isAcfEnabled()) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the input mime type is allowed for the utility to check.
	 * 
	 * @param mimeType
	 *            the mime type of the file that is being filtered
	 * @return true if the utility should be enabled for this file, else false.
	 * @throws OpenActivitiesException
	 */
	public boolean isActiveMimeType(String mimeType)
			throws OpenActivitiesException {
		// A null mime type is never active. The input is lower-cased before lookup, so a
		// configured entry only matches if it is written in lower case.
		return (mimeType == null) ? false : _config.getMimeTypes().contains(
				mimeType.toLowerCase());
	}

	/**
	 * Method called during actual scanning of each stream chunk.
	 * 
	 * @param mimeType
	 *            the mime type of the content
	 * @param in
	 *            the content to filter
	 * @return the filtered content, or the input unchanged if filtering is
	 *         disabled
	 * @throws OpenActivitiesException
	 */
	public String filterContent(String mimeType, String in)
			throws OpenActivitiesException {
		if (isAcfEnabled()) {
			// The first call creates the implementation; init checks again under the lock.
			if (_implementation == null) {
				init();
			}
			return _implementation.filterString(mimeType, in);
		} else {
			return in;
		}
	}

	/**
	 * Adds the scanned length to one counter and, for bad content, 1 to another. Nothing is
	 * recorded when there is no global collector.
	 */
	public static void logCheck(int len, boolean inappropriateContent) {
		StatisticsCollector instance = StatisticsCollector.getGlobalInstance();
		if (instance != null) {
			NumberStatistic check = (NumberStatistic) instance
					.get("activities.service.acf.bytes.scanned");
			if (check == null) {
				check = new NumberStatistic(
						"activities.service.acf.bytes.scanned", Statistic.Location.GLOBAL);
			}
			if (check != null) {
				check.add(len);
			}
		}
		if (inappropriateContent && instance != null) {
			NumberStatistic check = (NumberStatistic) instance
					.get("activities.service.acf.badcontent.found");
			if (check == null) {
				check = new NumberStatistic(
						"activities.service.acf.badcontent.found", Statistic.Location.GLOBAL);
			}
			if (check != null) {
				check.add(1.0);
			}
		}
	}

	/*
	 * Synchronized method to initialize the implementation class
	 */
	private synchronized void init() throws OpenActivitiesException {
		// The check is repeated under the lock so that racing threads create only one
		// implementation.
		if (_implementation == null) {
			String implementationClass = ContentFilterConfigLoader.INSTANCE
					.getImplementationClassName();
			try {
				if (implementationClass != null) {
					_implementation = (FilterInterface) Class.forName(
							implementationClass, true, this.getClass()
									.getClassLoader()).newInstance();
				} else {
					// Used whenever no implementation class name is configured.
					_implementation = new ActiveContentV2();
				}
			} catch (Throwable t) {
				// Any failure, including errors, is wrapped. _implementation stays null, so the
				// next call tries again.
				throw new OpenActivitiesException(t.toString(), t);
			}
		}
	}
}
