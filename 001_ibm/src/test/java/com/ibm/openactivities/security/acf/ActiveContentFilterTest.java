/*
 * Checks ActiveContentFilter.INSTANCE.filterContent on three kinds of input: HTML with scripts,
 * event handlers and javascript: links, ordinary HTML that must come back unchanged, and content
 * of other or null MIME types, which is returned as it was given.
 */
package com.ibm.openactivities.security.acf;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The filter as ContentHelper and MimeEmailParser call it, with the built-in settings
 * (acf.enabled on, text/html active).
 */
public class ActiveContentFilterTest {

	@BeforeClass
	public static void withoutPlatform() {
		// Set before any test runs, as the method name says, for use without the platform.
		System.setProperty("oa.junit4", "true");
	}

	@Test
	public void removesScriptsAndEventHandlers() throws Exception {
		// The second link hides the scheme behind an entity-encoded tab, so the filter must catch
		// it in that form too.
		String html = "<p onmouseover=\"steal()\">Hi<script type=\"text/javascript\">alert(1)</script>"
				+ " <a href=\"javascript:go()\">a</a> <a href=\"java&#9;script:go()\">b</a></p>";
		// Handler and link attributes stay with empty values, while the script element goes with
		// its body.
		assertEquals("<p onmouseover=\"\">Hi <a href=\"\">a</a> <a href=\"\">b</a></p>",
				ActiveContentFilter.INSTANCE.filterContent("text/html", html));
	}

	@Test
	public void keepsOrdinaryMarkup() throws Exception {
		String html = "<p class=\"note\">Tom &amp; Jerry<br><a href=\"http://example.com/?a=1&amp;b=2\">link</a>"
				+ "<img src=\"cid:x.png\" alt=\"&quot;x&quot;\"></p><!-- note --><table><tbody><tr><td>c</td></tr></tbody></table>";
		// Entities, comments and nested tables must survive byte for byte.
		assertEquals(html, ActiveContentFilter.INSTANCE.filterContent("text/html", html));
		String page = "<!DOCTYPE html><html><head><title>T</title></head><body onload=\"x()\"><div>ok</div></body></html>";
		assertEquals("<!DOCTYPE html><html><head><title>T</title></head><body onload=\"\"><div>ok</div></body></html>",
				ActiveContentFilter.INSTANCE.filterContent("text/html", page));
	}

	@Test
	public void leavesOtherMimeTypesAlone() throws Exception {
		String text = "<script>alert(1)</script>";
		assertEquals(text, ActiveContentFilter.INSTANCE.filterContent("text/plain", text));
		// A null MIME type is left alone just as text/plain is.
		assertEquals(text, ActiveContentFilter.INSTANCE.filterContent(null, text));
	}
}
