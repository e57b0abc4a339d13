package com.ibm.trl.acf.json;

/**
 * Sanitizes JSON text: reads it by the JSON grammar and writes it back compact, so that anything
 * that is not JSON data, such as code, comments, unquoted names or single-quoted strings, is
 * refused instead of reaching a script that evaluates it. Strings come out with their escapes
 * normalized.
 */
public class JSONSanitizer {

	private final String text;
	private final boolean escapeHtml;
	private final StringBuffer out;
	private int pos = 0;

	private JSONSanitizer(String text, boolean escapeHtml) {
		this.text = text;
		this.escapeHtml = escapeHtml;
		this.out = new StringBuffer(text.length());
	}

	/**
	 * @param text the JSON text: one value, with white space around it if any.
	 * @param escapeHtml when true, the characters &lt;, &gt; and &amp; in strings are written as
	 *            \u003c, \u003e and \u0026, so that the result can stand inside an HTML script
	 *            element.
	 * @return the value, compact.
	 * @throws JSONException where the text is not JSON; the message gives the position.
	 */
	public static String sanitize(String text, boolean escapeHtml) throws JSONException {
		JSONSanitizer sanitizer = new JSONSanitizer(text, escapeHtml);
		sanitizer.value();
		sanitizer.skipSpace();
		if (sanitizer.pos < text.length()) {
			throw sanitizer.error("text after the value");
		}
		return sanitizer.out.toString();
	}

	private void value() throws JSONException {
		skipSpace();
		if (pos >= text.length()) {
			throw error("missing value");
		}
		char c = text.charAt(pos);
		if (c == '{') {
			object();
		} else if (c == '[') {
			array();
		} else if (c == '"') {
			string();
		} else if (c == '-' || (c >= '0' && c <= '9')) {
			number();
		} else if (!literal("true") && !literal("false") && !literal("null")) {
			throw error("unexpected character '" + c + "'");
		}
	}

	private void object() throws JSONException {
		out.append('{');
		pos++;
		skipSpace();
		if (!next('}')) {
			while (true) {
				skipSpace();
				if (pos >= text.length() || text.charAt(pos) != '"') {
					throw error("member name expected");
				}
				string();
				skipSpace();
				expect(':');
				out.append(':');
				value();
				skipSpace();
				if (!next(',')) {
					break;
				}
				out.append(',');
			}
			expect('}');
		}
		out.append('}');
	}

	private void array() throws JSONException {
		out.append('[');
		pos++;
		skipSpace();
		if (!next(']')) {
			while (true) {
				value();
				skipSpace();
				if (!next(',')) {
					break;
				}
				out.append(',');
			}
			expect(']');
		}
		out.append(']');
	}

	private void string() throws JSONException {
		out.append('"');
		pos++;
		while (true) {
			if (pos >= text.length()) {
				throw error("unterminated string");
			}
			char c = text.charAt(pos++);
			if (c == '"') {
				break;
			}
			if (c < 0x20) {
				throw error("control character in string");
			}
			if (c == '\\') {
				if (pos >= text.length()) {
					throw error("unterminated string");
				}
				char e = text.charAt(pos++);
				switch (e) {
				case '"': case '\\': case '/': c = e; break;
				case 'b': c = '\b'; break;
				case 'f': c = '\f'; break;
				case 'n': c = '\n'; break;
				case 'r': c = '\r'; break;
				case 't': c = '\t'; break;
				case 'u':
					if (pos + 4 > text.length() || !isHex4(pos)) {
						throw error("bad unicode escape");
					}
					try {
						c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
					} catch (NumberFormatException ex) {
						throw error("bad unicode escape");
					}
					pos += 4;
					break;
				default:
					throw error("bad escape '\\" + e + "'");
				}
			}
			appendChar(c);
		}
		out.append('"');
	}

	/**
	 * True when the four characters from start are ASCII hex digits. Integer.parseInt alone would
	 * also take a leading sign and non-ASCII digits such as U+0661 or U+FF11.
	 */
	private boolean isHex4(int start) {
		for (int i = start; i < start + 4; i++) {
			char h = text.charAt(i);
			if (!((h >= '0' && h <= '9') || (h >= 'a' && h <= 'f') || (h >= 'A' && h <= 'F'))) {
				return false;
			}
		}
		return true;
	}

	private void appendChar(char c) {
		switch (c) {
		case '"': out.append("\\\""); return;
		case '\\': out.append("\\\\"); return;
		case '\b': out.append("\\b"); return;
		case '\f': out.append("\\f"); return;
		case '\n': out.append("\\n"); return;
		case '\r': out.append("\\r"); return;
		case '\t': out.append("\\t"); return;
		}
		if (c < 0x20 || (escapeHtml && (c == '<' || c == '>' || c == '&'))) {
			String hex = Integer.toHexString(c);
			out.append("\\u0000", 0, 6 - hex.length()).append(hex);
		} else {
			out.append(c);
		}
	}

	/** -?(0|[1-9][0-9]*)(.[0-9]+)?([eE][+-]?[0-9]+)?, written as it stands. */
	private void number() throws JSONException {
		int start = pos;
		next('-');
		if (!next('0')) {
			if (digits() == 0) {
				throw error("digit expected");
			}
		}
		if (next('.') && digits() == 0) {
			throw error("digit expected");
		}
		if (next('e') || next('E')) {
			if (!next('+')) {
				next('-');
			}
			if (digits() == 0) {
				throw error("digit expected");
			}
		}
		out.append(text, start, pos);
	}

	private int digits() {
		int start = pos;
		while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
			pos++;
		}
		return pos - start;
	}

	private boolean literal(String word) {
		if (text.startsWith(word, pos)) {
			pos += word.length();
			out.append(word);
			return true;
		}
		return false;
	}

	private boolean next(char c) {
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(char c) throws JSONException {
		if (!next(c)) {
			throw error("'" + c + "' expected");
		}
	}

	private void skipSpace() {
		while (pos < text.length() && " \t\n\r".indexOf(text.charAt(pos)) >= 0) {
			pos++;
		}
	}

	private JSONException error(String what) {
		return new JSONException(what + " at position " + pos);
	}
}
