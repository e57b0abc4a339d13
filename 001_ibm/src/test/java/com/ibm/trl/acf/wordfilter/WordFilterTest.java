/*
 * Builds a WordFilterAutomata from the given words and feeds the text through a WordFilterHandler,
 * collecting what it passes to the wrapped handler's characters method. The assertions show each
 * match replaced by xxx whatever its case and the run of spaces inside it, while near misses pass
 * unchanged.
 */
package com.ibm.trl.acf.wordfilter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.xml.sax.helpers.DefaultHandler;

public class WordFilterTest {

	private static String filter(String text, String... words) throws Exception {
		WordFilterAutomata automata = new WordFilterAutomata();
		for (String word : words) {
			automata.addFilterWord(word);
		}
		// Final so the anonymous handler below can append to it.
		final StringBuffer out = new StringBuffer();
		new WordFilterHandler(new DefaultHandler() {
			public void characters(char[] ch, int start, int length) {
				out.append(ch, start, length);
			}
		}, automata).characters(text.toCharArray(), 0, text.length());
		return out.toString();
	}

	@Test
	public void replacesFilterWordsWhateverTheirCaseAndSpacing() throws Exception {
		assertEquals("a xxx, xxx!", filter("a Bad   WORD, bad word!", "bad word"));
		assertEquals("bad wolf and badword", filter("bad wolf and badword", "bad word"));
		assertEquals("xxx xxx", filter("foo bar", "foo", "bar"));
	}
}
