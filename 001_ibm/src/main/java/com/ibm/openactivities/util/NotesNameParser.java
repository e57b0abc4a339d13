package com.ibm.openactivities.util;

/**
 * Reads a hierarchical mail name, canonical ("CN=Jane Doe/OU=Sales/O=Acme/C=US") or abbreviated
 * ("Jane Doe/Sales/Acme/US"): a common name, up to four organisational units, an organisation and
 * an optional country.
 */
public class NotesNameParser {

	private static final int MAX_UNITS = 4;

	private String _abbreviated;

	public NotesNameParser(String name) {
		_abbreviated = parse(name == null ? "" : name.trim());
	}

	/**
	 * @return true when the name has a valid hierarchy
	 */
	public boolean isValid() {
		return _abbreviated != null;
	}

	/**
	 * @return the name without its component labels, or null when it is not valid
	 */
	public String getAbbreviatedNotesName() {
		return _abbreviated;
	}

	private static String parse(String name) {
		String[] parts = name.split("/", -1);
		boolean canonical = parts[0].indexOf('=') >= 0;
		int units = 0;
		boolean org = false, country = false;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			String label = null;
			if (canonical) {
				int eq = part.indexOf('=');
				if (eq < 0)
					return null;
				label = part.substring(0, eq).trim().toUpperCase();
				part = part.substring(eq + 1).trim();
				// CN comes first, then the OUs, the O and the C, in that order
				if (i == 0) {
					if (!"CN".equals(label))
						return null;
				} else if ("OU".equals(label)) {
					if (org || ++units > MAX_UNITS)
						return null;
				} else if ("O".equals(label)) {
					if (org)
						return null;
					org = true;
				} else if ("C".equals(label)) {
					if (!org || country)
						return null;
					country = true;
				} else {
					return null;
				}
			}
			if (part.length() == 0 || (!canonical && part.indexOf('=') >= 0))
				return null;
			if (i > 0)
				sb.append('/');
			sb.append(part);
		}
		if (canonical ? !org : parts.length < 2 || parts.length > MAX_UNITS + 3)
			return null;
		return sb.toString();
	}
}
