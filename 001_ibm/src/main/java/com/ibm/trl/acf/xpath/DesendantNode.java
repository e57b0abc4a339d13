/*
 * Automaton node for a "//name" step, which matches at any depth below its predecessor. Automata
 * handles this by keeping both an advanced token and a duplicate. Otherwise it stores ident,
 * optional condition, scope state, predecessor and successors just as a child step does.
 */
package com.ibm.trl.acf.xpath;

import java.util.HashMap;

public class DesendantNode extends Node {
	private String ident;
	private Condition condition;
	private int stateOfScope;
	private HashMap nextNodes;
	private Node previousNode;
	
	/**
	 * scopeState is the initial state. The parser passes NOCHANGE and afterwards sets INTOSCOPE or
	 * INTODISABLESCOPE on the final step of a path.
	 */
	public DesendantNode(String ident, String condition, int scopeState, Node previousNode) {
		this.ident = ident;
		if (condition == null) {
			this.condition = null;
		}else{
			this.condition = new Condition(condition);
		}
		this.stateOfScope = scopeState;
		this.nextNodes = new HashMap/*<Node>*/();
		this.previousNode = previousNode;
	}
	
	public boolean equals(Object obj) {
		if (! (obj instanceof DesendantNode)) {
			return false;
		}
		
		DesendantNode desendantToken = (DesendantNode)obj;		
		return ident.equals(desendantToken.ident)
			&& condition.equals(desendantToken.condition);
	}
	
	public void setStateOfScope(int stateOfScope) {
		this.stateOfScope = stateOfScope;
	}
	
	public int getStateOfScope() {
		return this.stateOfScope;
	}
	
	/**
	 * The first node stored under an ident wins and is returned, so a new node with the same name
	 * is discarded.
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
		return this.previousNode;
	}
	
	public String getIdent() {
		return ident;
	}

	public Condition getCondition() {
		return condition;
	}
	
	public boolean isEnd() {
		return false;
	}
}
