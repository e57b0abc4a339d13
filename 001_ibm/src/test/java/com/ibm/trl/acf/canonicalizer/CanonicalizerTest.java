/*
 * Checks three decoders of the canonicalizer package on short inputs: entity references, URL
 * encoding and Base64. Each takes the text and a charset name and returns the decoded text; the
 * assertions show malformed sequences left as they stand and null returned for an unknown charset.
 */
package com.ibm.trl.acf.canonicalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CanonicalizerTest {

	@Test
	public void entityReferences() {
		assertEquals("javascript:", new EntityReferenceDecoder("&#106;ava&#x73cript&#0000058", "UTF-8").decode());
		assertEquals("\u00e9 &#zz; &", new EntityReferenceDecoder("&#195;&#169; &#zz; &", "UTF-8").decode());
	}

	@Test
	public void urlEncoding() {
		assertEquals("java script:", new URLEncodingDecoder("%6Aava+script%3A", "UTF-8").decode());
		assertEquals("100% %A", new URLEncodingDecoder("100% %%41", "UTF-8").decode());
		assertNull(new URLEncodingDecoder("a", "no-such-charset").decode());
	}

	@Test
	public void base64() {
		assertEquals("<script>", new Base64Decoder("PHNjcmlw\r\ndD4=", "UTF-8").decode());
		assertEquals("ab", new String(Base64Table.decode("xYWI=", 1, 3)));
		assertEquals("a", new String(Base64Table.decode("YQ", 0, 2)));
	}
}
