/*
 * Tracks where a SAX-style walk of an XML document stands in the path automaton that XPathParser
 * builds. Each Token is one partial match: the node it has reached and the stack of element names
 * it has consumed. Callers must call startDocument first, then beginElement and endElement for
 * each tag, then endDocument. beginElement and endElement return the scope state of a node entered
 * or left, or NOCHANGE. A parallel stack holds the names of the open elements, and a token's last
 * matched name is compared with it by reference, which works because the same String object is
 * pushed onto both.
 */
package com.ibm.trl.acf.xpath;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;

public class Automata {
	/**
	 * Sentinel pushed onto the element stack and onto each token's matched list, so neither is
	 * empty before the first element.
	 */
	private static String BEGINNODE_IDENT = "#begin";
	
	/**
	 * Live partial matches, starting as a single token on the root node.
	 */
	private List/*<Token>*/ tokens;
	private LinkedList/*<String>*/ elementStack;
	
	public Automata(Node rootNode) {
		tokens = new LinkedList/*<Token>*/();
		elementStack = new LinkedList/*<String>*/();
		tokens.add(new Token(rootNode));
	}

	/**
	 * Debug dump to standard output: the token count, then each token's node and matched names,
	 * all on one line.
	 */
	public void printTokenStates() {
		System.out.println("------------------------------------------------------------");
		System.out.println("Tokens : " + tokens.size());
		Iterator i = tokens.iterator();
		while (i.hasNext()) {
			Token token = (Token)i.next();
			System.out.print(token + ": " + token.currentNodesIdx + " : [");
			Iterator j = token.matched.iterator();
			while (j.hasNext()) {
				String str = (String)j.next();
				System.out.print(str);
				System.out.print(", ");
			}
		}
		System.out.println();
	}
	
	
	/**
	 * Must come before beginElement, because the child check there calls getLast on both stacks,
	 * and getLast on an empty LinkedList throws NoSuchElementException. Returns the state of the
	 * last token's node, which is INTOSCOPE for a "/" scope.
	 */
	public int startDocument() {
		LinkedList newTokens = new LinkedList/*<Token>*/();
		int inScope = 0;
		Iterator i = tokens.iterator();
		while (i.hasNext()) {
			Token token = (Token)i.next();
			inScope = token.currentNodesIdx.getStateOfScope();
			token.matched.addLast(BEGINNODE_IDENT);
			newTokens.add(token);
		}
		elementStack.addLast(BEGINNODE_IDENT);
		tokens = newTokens;
		return inScope;
	}

	public void endDocument() {
		// Pops the last open name, which is the sentinel when tags are balanced. A token whose
		// last matched entry is that same object steps back one node and drops it.
		String removed = (String)elementStack.removeLast();
		HashSet newTokens = new HashSet/*<Token>*/();
		Iterator i = tokens.iterator();
		while (i.hasNext()) {
			Token token = (Token)i.next();
			if (token.matched.getLast() == removed) {
				token.currentNodesIdx = token.currentNodesIdx.getPreviousNode();
				token.matched.removeLast();
				newTokens.add(token);
			}else{
				newTokens.add(token);
			}
		}
	}
	
	public int beginElement(String ident, Attributes attributeList) {
		// If several tokens advance, the state of the last one processed is returned.
		int inScope = Node.NOCHANGE;		
		LinkedList newTokens = new LinkedList/*<Token>*/();
		Iterator i = tokens.iterator();
		while (i.hasNext()) {
			Token token = (Token)i.next();
			HashMap nextNodes = token.currentNodesIdx.getNextNodes();
			Node current = (Node)nextNodes.get(ident);
			if (current == null) {
				newTokens.add(token);
				continue;
			}
			// When the node has several successors, the unmoved token stays in the list and a
			// duplicate advances, so the other branches out of this node stay open.
			if (nextNodes.size() > 1) {
				newTokens.add(token);
				token = token.duplicate();
			}
						
			if (current instanceof ChildNode) {					
				
				// A child step matches only when the token's last match is the enclosing open
				// element, so ident must be a direct child of it. The attributes must also satisfy
				// the node's condition.
				if (token.matched.getLast() == elementStack.getLast()
					&& attributeEquals(current, attributeList)) {
					inScope = current.getStateOfScope();
					token.currentNodesIdx = current;
					token.matched.addLast(ident);
					newTokens.add(token);
				}else{
					newTokens.add(token);
				}
				
			}else if (current instanceof DesendantNode) {
				
				// A descendant step keeps two tokens: one at the new node with no name pushed, and
				// a duplicate that records ident. The end tag for ident is then matched against
				// the duplicate's record.
				if (attributeEquals(current, attributeList)) {
					inScope = current.getStateOfScope();
					token.currentNodesIdx = current;
					newTokens.add(token);
									
					Token newToken = token.duplicate();
					newToken.matched.addLast(ident);
					newTokens.add(newToken);
				}else{
					newTokens.add(token);
				}
			}
		}
		if (!newTokens.isEmpty()) {
			tokens = newTokens;
		}
		// Pushed only after the loop, so the child check above compares against the parent and not
		// this element.
		elementStack.addLast(ident);
		
		return inScope;
	}
	

	public int endElement(String ident) {
		int inScope = Node.NOCHANGE;
		// Name of the element being closed. A token retreats only if its last match is this same
		// object.
		String removed = (String)elementStack.removeLast();
		
		LinkedList newTokens = new LinkedList/*<Token>*/();
		Iterator i = tokens.iterator();
		while (i.hasNext()) {
			Token token = (Token)i.next();
			
			if (token.currentNodesIdx instanceof BeginNode) {
				// A token still on the root has matched nothing, so no end tag moves it.
				newTokens.add(token);
				
			}else if (token.matched.getLast() == removed) {
				Node current = token.currentNodesIdx;
				if (current instanceof ChildNode || current instanceof BeginNode) {
					// matchedChild or no-matching in scope
					inScope = current.getStateOfScope();
					token.currentNodesIdx = current.getPreviousNode();
					token.matched.removeLast();
					if (token.prevToken != null && tokens.contains(token.prevToken)) {
						// when at least one terminatedToken is created, the other
						// terminatedTokens aren't necessary
					}else{
						newTokens.add(token);
					}
					
				} else if (current instanceof DesendantNode) {
					// matchedDescendant
					token.currentNodesIdx = current.getPreviousNode();
					// After stepping back, this branch returns the previous node's state, while
					// the child branch returns the state of the node being left.
					inScope = token.currentNodesIdx.getStateOfScope();
					token.matched.removeLast();
					if (token.prevToken != null && tokens.contains(token.prevToken)) {
						// when at least one terminatedToken is created, the other
						// terminatedTokens aren't necessary
					}else{
						newTokens.add(token);
					}
					
				} else {
					throw new RuntimeException("shouldn't happen.");
				}
				
			}else{
				// no-match for this endElement()
				newTokens.add(token);
			}
		}
		
		tokens = newTokens;
		
		return inScope;
	}
	
		
	public boolean attributeEquals(Node node, Attributes attributeList) {
		Condition condition = node.getCondition();
		if (condition == null) {
			return true;
		}else if (attributeList.getLength() == 0) {
			return false;
		}
		
		String attrName = condition.getAttrName();
		String attrValue = condition.getAttrValue();
		for (int i = 0; i < attributeList.getLength(); ++i) {
			if (attrName.equalsIgnoreCase(attributeList.getLocalName(i))
				&& attrValue.equalsIgnoreCase(attributeList.getValue(i))) {
				return true;
			}
		}
		return false;		
	}
}
