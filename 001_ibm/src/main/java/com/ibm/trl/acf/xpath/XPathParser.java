/*
 * Builds the path automaton from a scope XPath and an optional list of disable-target XPaths, and
 * returns its BeginNode root. The scope's last node is marked INTOSCOPE. Each disable target is
 * parsed from that node onward, and its last node is marked INTODISABLESCOPE. Each branch ends in
 * an EndNode. Only "/" and "//" steps, each with an optional bracketed condition, are understood.
 */
package com.ibm.trl.acf.xpath;

import java.util.Iterator;
import java.util.List;

public class XPathParser {
	static final String ErrorMessage = "Invalid XPath are declared";
	
	public Node parse(String scope, List disableTargets) throws XPathParserException {
		
		Node rootNode = new BeginNode();
		Node newNode = null;
		if (scope.equals("/")) {
			newNode = rootNode;
		} else {
			newNode = parseScope(scope, rootNode);
		}
		// For scope "/" the root itself is the scope node.
		newNode.setStateOfScope(Node.INTOSCOPE);
		
		if (disableTargets == null || disableTargets.size() == 0) {
			Node oldNode = newNode;
			newNode = new EndNode(oldNode);
			oldNode.setNextNode(newNode);
		} else {
			parseDisableTargets(disableTargets, newNode, scope);
		}
		
		return rootNode;
	}

	private Node parseScope(String xpath, Node newNode) throws XPathParserException {
		int idx = 0;
		while (idx < xpath.length()) {
			boolean isDescendant = false;
			
			if (xpath.charAt(idx++) != '/') {
				throw new XPathParserException(xpath + " is invalid form");
			}
			
			if (idx < xpath.length() && xpath.charAt(idx) == '/') {
				++idx;
				isDescendant = true;
			}
			
			int beginIdx = idx;
			while (idx < xpath.length() 
				&& xpath.charAt(idx) != '/' && xpath.charAt(idx) != '[' ) {
				++idx;
			}
			String ident = xpath.substring(beginIdx, idx);
			
			String condition = null;
			if (idx < xpath.length() && xpath.charAt(idx) == '[') {
				int conditionBeginIdx = ++idx;

				while (idx < xpath.length() && xpath.charAt(idx) != ']') {
					++idx;
				}
				if (idx >= xpath.length()) {
					throw new XPathParserException(xpath + " is invalid form");
				}
				
				condition = xpath.substring(conditionBeginIdx, idx);
				++idx;
			}
			
			Node oldNode = newNode;
			if (isDescendant) {
				newNode = new DesendantNode(ident, condition, Node.NOCHANGE, oldNode);
			}else{
				newNode = new ChildNode(ident, condition, Node.NOCHANGE, oldNode);
			}
			
			newNode = oldNode.setNextNode(newNode);
		}
		
		return newNode;
	}
	
	private void parseDisableTargets(List xpaths, Node newNode, String originalScope) throws XPathParserException {
		Node junctureNode = newNode;
		
		Iterator i = xpaths.iterator();
		while (i.hasNext()) {
			String xpath = (String)i.next();
			// Each target must begin with the scope text. For example, scope "/html/body" and
			// target "/html/body/div" leave "/div" to parse from the scope node. With scope "/"
			// the whole target is parsed from the root.
			if (! xpath.startsWith(originalScope)) {
				throw new XPathParserException("[Invalid disable-target:" + xpath + "] The prefix of this scope must be " + originalScope);
			}

			String subXpath;
			if( originalScope.equals("/") ) {
				subXpath = xpath;
			}else{
				subXpath = xpath.substring(originalScope.length());
			}
			
			newNode = parseScope(subXpath, junctureNode);
			newNode.setStateOfScope(Node.INTODISABLESCOPE);
			
			Node oldNode = newNode;
			newNode = new EndNode(oldNode);
			oldNode.setNextNode(newNode);
		}
	}
}
