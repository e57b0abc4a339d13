/*
 * Holds the content-filter settings, read once from OpenActivitiesConfig.INSTANCE when the
 * singleton INSTANCE is built. These are the "acf.enabled" flag (default false) and the
 * comma-separated "acf.tags" and "acf.mimeTypes" lists, stored as sets. The getters return these
 * sets themselves. The implementation class name is only ever set to null, so
 * ActiveContentFilter.init falls back to ActiveContentV2.
 */
package com.ibm.openactivities.security.acf;

import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.config.OpenActivitiesConfig;
import com.ibm.openactivities.util.LogUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

class ContentFilterConfigLoader {
	private Set _activeTags;

	private Set _mimeTypes;

	private boolean _acfEnabled;

	private String _acfImplementation;

	public static final ContentFilterConfigLoader INSTANCE = new ContentFilterConfigLoader();

	private ContentFilterConfigLoader() {
		_activeTags = new HashSet();
		_mimeTypes = new HashSet();
		_acfEnabled = false;
		_acfImplementation = null;
		loadConfig(OpenActivitiesConfig.INSTANCE);
	}

	private void loadConfig(OpenActivitiesConfig config) {
		if (config != null) {
			_acfEnabled = config.getStringAsBoolean("acf.enabled",
					false);

			_acfImplementation = null;

			if (LogUtil.isTraceEnabled()) {
				LogUtil.traceMessage("ContentFilterConfigLoader", "loadConfig",
						"Active Content Filtering Enabled :" + _acfEnabled);
			}

			addConfigToSet(config, "acf.tags", _activeTags, "tag");

			addConfigToSet(config, "acf.mimeTypes", _mimeTypes, "mimeType");
		}
	}

	@SuppressWarnings("unchecked")
	private void addConfigToSet(OpenActivitiesConfig config, String configName, Set set,
			String type) {
		String attribStr = config.getString(configName, null);
		// A missing or empty setting leaves the set empty; for mime types this means no type is
		// filtered.
		if ((attribStr == null) || (attribStr.length() == 0)) {
			return;
		}

		// Tokens are stored as written, neither trimmed nor lowercased, and duplicates collapse in
		// the set. Since ActiveContentFilter lowercases the queried type, "text/html, text/xml"
		// matches only "text/html".
		StringTokenizer st = new StringTokenizer(attribStr, ",");
		while (st.hasMoreElements()) {
			String s = (String) st.nextElement();

			if (LogUtil.isTraceEnabled()) {
				LogUtil.traceMessage("ContentFilterConfigLoader",
						"addConfigToSet", "Found " + s + " " + type + " for ACF");
			}

			set.add(s);
		}
	}

	protected boolean isAcfEnabled() throws OpenActivitiesException {
		return _acfEnabled;
	}

	protected Set getActiveTags() throws OpenActivitiesException {
		return _activeTags;
	}

	protected Set getMimeTypes() throws OpenActivitiesException {
		return _mimeTypes;
	}

	protected String getImplementationClassName() {
		return _acfImplementation;
	}

}
