package com.ibm.trl.acf.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;

import org.junit.Test;

public class JSONSanitizingTest {

	@Test
	public void samplesOfJSONSanitizerTestPrint() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			JSONSanitizerTest.main(new String[0]);
		} catch (FileNotFoundException e) {
			// its last sample, ./newACF/src/ai/json.js, is not here
		} finally {
			System.setOut(stdout);
		}
		String[] lines = out.toString("UTF-8").split("\n");
		assertEquals("{\"a\":0,\"b\":\"a string with \\\" escapes\",\"c\":\"%3Cscript%3Ealert%28%27hoge%27%29%3C%2Fscript%3E\"}",
				lines[0]);
		assertTrue(lines[3], lines[3].startsWith("{\"a\":[{\"precision\":\"zip\",\"Latitude\":37.7668,"));
		assertTrue(lines[3], lines[3].contains("\"b\":[[1,\"foo\",\"\\\\A\\nB\\rC\\tD\\bE\uf12aB\"],[{\"a\":[0.1,1.2345E+3,1e-20]},{}]]"));
	}

	@Test
	public void normalizesStringsAndEscapesMarkup() throws Exception {
		assertEquals("[\"\\u003c/script\\u003e \\u0026\",\"a/\\u0001\"]", JSONSanitizer.sanitize(" [ \"</script> &\" , \"\\u0061\\/\\u0001\" ] ", true));
		assertEquals("{\"a\":\"<b>\",\"n\":[-0,1.5e+3,true,false,null]}",
				JSONSanitizer.sanitize("{\"a\":\"<b>\",\"n\":[-0,1.5e+3,true,false,null]}", false));
	}

	@Test
	public void refusesWhatIsNotJSON() {
		String[] bad = { "", "{'a':1}", "{a:1}", "[1,]", "[1] alert(1)", "/* c */ 1", "\"a\\x\"", "\"a", "01",
				"1.", "-", "[\"a\nb\"]", "{\"a\" 1}", "nul", "\"\\u12\"", "alert(1)" };
		for (String text : bad) {
			try {
				JSONSanitizer.sanitize(text, true);
				fail(text);
			} catch (JSONException e) {
				// refused
			}
		}
	}
}
