/*
 * One partial match in Automata: the node it has reached, the element names matched so far, and
 * the token it was duplicated from.
 */
package com.ibm.trl.acf.xpath;

import java.util.Iterator;
import java.util.LinkedList;

class Token {
	public Node currentNodesIdx;
	public Token prevToken;
	public LinkedList/*<String>*/ matched;
	
	public Token(Node currentNode) {
		currentNodesIdx = currentNode;
		prevToken = null;
		matched = new LinkedList/*<String>*/();
	}
	
	/**
	 * The matched list is copied element by element, so pushes and pops on the copy leave the
	 * source's list unchanged. prevToken points back at the source.
	 */
	public Token duplicate() {
		Token dup = new Token(currentNodesIdx);
		dup.currentNodesIdx = currentNodesIdx;
		dup.prevToken = this;
		Iterator i = matched.iterator();
		while (i.hasNext()) {
			String str = (String)i.next();
			dup.matched.addLast(str);
		}
		return dup;
	}

}
