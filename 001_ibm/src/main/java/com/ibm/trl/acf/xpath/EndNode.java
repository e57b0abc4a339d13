/*
 * Terminal marker placed after the last step of a scope or disable target. It has no successors,
 * accepts none, ignores state changes and always reports NOCHANGE; it keeps only its predecessor.
 */
package com.ibm.trl.acf.xpath;

import java.util.HashMap;

public class EndNode extends Node {
	private Node previousNode;
	
	public EndNode(Node previousNode) {
		this.previousNode = previousNode;
	}
	
	public boolean equals(Object obj) {
		return obj instanceof EndNode;
	}
	
	public void setStateOfScope(int stateOfScope) {
	}
	
	public int getStateOfScope() {
		return Node.NOCHANGE;
	}
	
	public Node setNextNode(Node nextNode) {
		return null;
	}

	public HashMap getNextNodes() {
		return null;
	}
	
	public Node getPreviousNode() {
		return previousNode;
	}
	
	public boolean isEnd() {
		return true;
	}
	
	public String getIdent() {
		return null;
	}

	public Condition getCondition() {
		return null;
	}
}
