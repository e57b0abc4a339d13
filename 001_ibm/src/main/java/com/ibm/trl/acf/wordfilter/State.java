/*
 * A trie node whose transitions are keyed by token label.
 */
package com.ibm.trl.acf.wordfilter;

import java.util.HashMap;
import java.util.Map;

class State {
	boolean isFinal;
	Map nextState;
	public State() {
		isFinal = false;
		nextState = new HashMap();
	}
	
}
