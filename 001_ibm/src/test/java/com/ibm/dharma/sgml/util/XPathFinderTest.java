/*
 * Checks the finder two ways: its main entry, run with standard output captured, prints exactly
 * two lines, and getPointedNodes returns a node list for a path that selects nodes but null for an
 * expression whose result is a number.
 */
package com.ibm.dharma.sgml.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.dharma.sgml.SGMLDocument;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class XPathFinderTest {

	@Test
	public void mainPrintsTheNodesFound() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Output goes to a buffer; the finally block puts the real stream back even when main
		// throws.
		System.setOut(new PrintStream(out, true));
		try {
			XPathFinder.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		// \R splits on any line break, so the check holds for both \n and \r\n output.
		String[] lines = out.toString().split("\\R");
		assertEquals(2, lines.length);
		assertEquals("[html: null]", lines[1]);
	}

	@Test
	public void givesNullForAResultThatIsNoNodeSet() throws Exception {
		SGMLDocument doc = new SGMLDocument();
		doc.appendChild(doc.createElement("html")).appendChild(doc.createElement("p"));
		XPathFinder finder = new XPathFinder();
		assertEquals(2, finder.getPointedNodes("//*", doc).getLength());
		assertNull(finder.getPointedNodes("count(//*)", doc));
	}
}
