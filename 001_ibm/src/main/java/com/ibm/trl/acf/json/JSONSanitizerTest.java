/*
 * Runs JSONSanitizer.sanitize on four built-in JSON samples and then on the text of a file,
 * printing each result. The complex samples embed the simple ones, so one run covers nested
 * objects and arrays, quoted escapes, a percent-encoded string, negative and exponent numbers, and
 * empty objects. The sanitize helper wraps each call, so a JSONException prints its stack trace
 * and yields an empty line.
 */
package com.ibm.trl.acf.json;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/** Prints sanitized sample JSON documents.
 */
public class JSONSanitizerTest {
	public static void main(String[] args) throws IOException {
		System.out.println(sanitize( getSimpleObj1(0) ));
		System.out.println(sanitize( getSimpleObj2(0) ));
		System.out.println(sanitize( getComplexObj1(0) ));
		System.out.println(sanitize( getComplexObj2(0) ));
		
		// The path is relative to the working directory; if the file is missing, the
		// FileNotFoundException leaves main uncaught.
		Reader fr = new FileReader("./newACF/src/ai/json.js");
		char [] cbuf = new char [8192];
		int len = 0;
		StringBuffer buf = new StringBuffer();
		try {
			// Chunks of up to 8192 chars are appended until read returns -1 at end of stream.
			while (( len = fr.read(cbuf)) > 0) {
				buf.append(cbuf, 0, len);
			}
		} finally {
			// Closing in finally releases the file even if a read throws.
			fr.close();
		}
		System.out.println(sanitize(buf.toString()));
	}

	private static String sanitize(String txt) {
		String ret = "";
		try{
			ret = JSONSanitizer.sanitize(txt,true);
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		// On a JSONException this is still the empty string set above.
		return ret;
	}
	
	/**
	 * The value of key "a" is the argument, so getSimpleObj1(0) gives "a" : 0.
	 */
	private static String getSimpleObj1(int i) {
		return "{ \"a\" : " + i + ", \"b\": \"a string with \\\" escapes\" " +
				", \"c\" : \"%3Cscript%3Ealert%28%27hoge%27%29%3C%2Fscript%3E\" }";
	}
	
	private static String getSimpleObj2(int i) {
		return    "[{" +
				"\"precision\": \"zip\"," +
				"\"Latitude\":  37.7668," +
				"\"Longitude\": -122.3959," +
				" \"Address\":   \"\"," +	
				" \"City\":      \"SAN FRANCISCO\"," +
				" \"State\":     \"CA\"," +
				" \"Zip\":       \"94107\"," +
				"         \"Country\":   \"US\"" +
				"      }," +
				"      {" +
				"         \"precision\": \"zip\"," +
				"         \"Latitude\":  37.371991," +
				"         \"Longitude\": -122.026020," +
				"         \"Address\":   \"\"," +	
				"         \"City\":      \"SUNNYVALE\"," +
				"         \"State\":     \"CA\"," +
				"         \"Zip\":       \"94085\"," +
				"         \"Country\":   \"US\"" +
				"      }" +
				"   ]";
	}
	
	private static String getComplexObj1(int i) {
		// Holds four copies of the simple object inside an array, plus a number with a leading
		// zero, a fraction and a negative exponent.
		return "{ \"c1\" : " + getSimpleObj1(i) + ", \"c2\" : " + getSimpleObj1(i) + ", \"c3\" : { \"c31\": -0.0470e-10 , \"c32\": [" +
				getSimpleObj1(i) + "," +
				getSimpleObj1(i) + "," +
				getSimpleObj1(i) + "," +
				getSimpleObj1(i) + "] }}";
	}
	
	private static String getComplexObj2(int i) {
		return "{\"a\": " + getSimpleObj2(i) + "," +
				"\"b\": [[1, \"foo\", \"\\\\A\\nB\\rC\\tD\\bE\\uF12AB\"], [{\"a\": [0.1, 1.2345E+3, 1e-20]}, {}]]," +
				"\"c\": [" + getSimpleObj1(i) + ", " + getSimpleObj1(i) + ", " + getSimpleObj2(i) + ", " + getSimpleObj1(i) + ", " + getSimpleObj2(i) + "]," +
				"\"d\": {}," +
				"\"e\": {\"a\": 0.1, \"b\":0.2, \"c\":-345, \"d\":-1.3E+10, \"e\":0.11002e-20}" +
				"}";
	}
}
