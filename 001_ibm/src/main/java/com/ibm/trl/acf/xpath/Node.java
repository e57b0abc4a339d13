/*
 * Abstract contract for automaton nodes: a successor map keyed by ident, a predecessor link, an
 * optional attribute condition and a scope state.
 */
package com.ibm.trl.acf.xpath;

import java.util.HashMap;

public abstract class Node {
	/**
	 * Scope states returned to Automata callers: no change, entering the scope, or entering a
	 * disabled part of it.
	 */
	public static final int NOCHANGE = 0;
	public static final int INTOSCOPE = 1;
	public static final int INTODISABLESCOPE = 2;
	
	public abstract HashMap getNextNodes();

	public abstract void setStateOfScope(int stateOfScope);

	public abstract int getStateOfScope();

	public abstract Node setNextNode(Node nextNode);

	public abstract Node getPreviousNode();
	
	public abstract boolean isEnd();
	
	public abstract String getIdent();

	public abstract Condition getCondition();
}
