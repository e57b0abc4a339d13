/*
 * Pairs the state a partial match has reached with the token where that match began.
 */
package com.ibm.trl.acf.wordfilter;

class AutomataCondition {
	State state;
	Token initialToken;
	public AutomataCondition(State state, Token initialToken) {
		this.state = state;
		this.initialToken = initialToken;
	}
}
