/*
 * Drives a text/html processor from DefaultActiveContentProcessorFactory in two ways. validate
 * with only a reader returns the first active fragment, or null when there is none; with a writer
 * as well it throws ActiveContentDetectedException carrying that fragment. process with a
 * configuration passed as a stream shows that filter rules act only inside their target scope and
 * not inside a scope their disable-rule excludes.
 */
package com.ibm.trl.acf.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.trl.acf.api.ActiveContentDetectedException;
import com.ibm.trl.acf.api.ActiveContentProcessor;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class DefaultActiveContentProcessorTest {

	/**
	 * A new processor for each call, with null for the second argument.
	 */
	private static ActiveContentProcessor processor() throws Exception {
		return new DefaultActiveContentProcessorFactory().getActiveContentProcessor("text/html", null);
	}

	@Test
	public void validateReportsTheFirstActiveContent() throws Exception {
		assertEquals("<script>", processor().validate(new StringReader("<p>a<script>x()</script></p>")));
		assertNull(processor().validate(new StringReader("<p class=\"a\">a</p>")));
		try {
			processor().validate(new StringReader("<p><b onclick=\"x()\">a</b></p>"), new StringWriter());
			fail();
		} catch (ActiveContentDetectedException e) {
			assertEquals("<b onclick=\"x()\">", e.getDetectedActiveContentFragment());
		}
	}

	@Test
	public void rulesApplyInTheirScopeOnly() throws Exception {
		String config = "<acf-config><filter-chain keep-as-fragment=\"true\">"
				+ "<filter name=\"b\" class=\"com.ibm.trl.acf.basefilter.BaseFilter\"/></filter-chain>"
				+ "<filter-rule id=\"b\"><target scope=\"//div\"><rule attribute=\"onclick\"/><rule tag=\"object\"/>"
				+ "<disable-rule><disable-target scope=\"//div//pre\"/></disable-rule></target></filter-rule></acf-config>";
		ActiveContentProcessor scoped = new DefaultActiveContentProcessorFactory().getActiveContentProcessor(
				"text/html", null, "scoped", new ByteArrayInputStream(config.getBytes("UTF-8")));
		StringWriter out = new StringWriter();
		assertTrue(scoped.process(new StringReader("<p onclick=\"1\">a</p><div><b onclick=\"2\">b</b>"
				+ "<pre><i onclick=\"3\">c</i></pre><b onclick=\"4\">d</b></div><i onclick=\"5\">e</i>"), out));
		// Traced: onclick 1 and 5 lie outside any div and are kept, 2 and 4 are inside the div and
		// cleared, and 3 is inside the div's pre and kept.
		assertEquals("<p onclick=\"1\">a</p><div><b onclick=\"\">b</b><pre><i onclick=\"3\">c</i></pre>"
				+ "<b onclick=\"\">d</b></div><i onclick=\"5\">e</i>", out.toString());

		// a removed element goes whole, with what it holds outside the rules' scope
		out = new StringWriter();
		assertTrue(scoped.process(new StringReader("<div><object><pre>x</pre>y</object>z</div>"), out));
		// The object goes together with its pre and text, although the pre alone would be outside
		// the rules; only the text after it stays.
		assertEquals("<div>z</div>", out.toString());
	}
}
