/*
 * Root of the path automaton: it has no name, condition or predecessor, and it keeps its
 * successors by element name. Any two BeginNode objects compare equal.
 */
package com.ibm.trl.acf.xpath;

import java.util.HashMap;

public class BeginNode extends Node {
	private HashMap nextNodes;
	private int stateOfScope;
	
	public BeginNode() {
		nextNodes = new HashMap/*<Node>*/();
		this.stateOfScope = Node.NOCHANGE;
	}
	
	public boolean equals(Object obj) {
		return obj instanceof BeginNode;
	}
	
	public void setStateOfScope(int stateOfScope) {
		this.stateOfScope = stateOfScope;
	}
	
	public int getStateOfScope() {
		return this.stateOfScope;
	}
	
	/**
	 * If a successor with the same ident already exists, that node is returned and the new one is
	 * discarded, so paths from several XPaths share their common prefixes.
	 */
	public Node setNextNode(Node nextNode) {
		Node returnNode = (Node)nextNodes.get(nextNode.getIdent());
		if (returnNode == null) {
			nextNodes.put(nextNode.getIdent(), nextNode);
			returnNode = nextNode;
		}
		return returnNode;
	}
	
	public HashMap getNextNodes() {
		return this.nextNodes;
	}
	
	public Node getPreviousNode() {
		return null;
	}
	
	public boolean isEnd() {
		return false;
	}
	
	public String getIdent() {
		return null;
	}
	
	public Condition getCondition() {
		return null;
	}
}
