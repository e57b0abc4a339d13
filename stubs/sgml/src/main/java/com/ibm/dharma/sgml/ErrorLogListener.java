/*
 * Stand-in for com.ibm.dharma.sgml.ErrorLogListener (the SGML parser's error log callback), which no
 * registry serves: receives the messages of the parser it is added to (ACFParser).
 */
package com.ibm.dharma.sgml;

public interface ErrorLogListener {

	/** Message types passed to errorLog. */
	int WARNING = 0;
	int ERROR = 1;
	int FATAL_ERROR = 2;

	void errorLog(int type, String msg);
}
