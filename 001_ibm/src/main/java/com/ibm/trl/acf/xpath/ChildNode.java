/*
 * Automaton node for a "/name" step, with an optional attribute condition. It keeps its
 * predecessor so Automata can back out on end tags, and it keeps its successors by ident. The
 * scope state starts as given, and the parser may later set it to INTOSCOPE or INTODISABLESCOPE.
 */
package com.ibm.trl.acf.xpath;

import java.util.HashMap;

public class ChildNode extends Node {
	private String ident;
	private Condition condition;
	private int stateOfScope;
	private HashMap nextNodes;
	private Node previousNode;
	
	/**
	 * A null condition string means no attribute test; otherwise the string is parsed by
	 * Condition.
	 */
	public ChildNode(String ident, String condition, int stateOfScope, Node previousNode) {
		this.ident = ident;
		if (condition == null) {
			this.condition = null;
		}else{
			this.condition = new Condition(condition);
		}
		this.stateOfScope = stateOfScope;
		this.previousNode = previousNode;
		nextNodes = new HashMap/*<Node>*/();
	}
	
	public boolean equals(Object obj) {
		if (! (obj instanceof ChildNode)) {
			return false;
		}
		
		ChildNode childToken = (ChildNode)obj;
			
		if (condition == null) {
			if (childToken.condition == null) {
				return true;
			}
			return false;
		}else if (childToken.condition == null) {
			return false;
		}
		
		return ident.equals(childToken.ident)
			&& condition.equals(childToken.condition);
	}

	public void setStateOfScope(int stateOfScope) {
		this.stateOfScope = stateOfScope;
	}
	
	public int getStateOfScope() {
		return this.stateOfScope;
	}
	
	/**
	 * The map is keyed by ident alone, so a later step with the same name returns the existing
	 * node even if its kind or condition differs. Callers must continue from the returned node.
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
