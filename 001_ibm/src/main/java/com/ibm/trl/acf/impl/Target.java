package com.ibm.trl.acf.impl;

import com.ibm.trl.acf.xpath.Automata;
import com.ibm.trl.acf.xpath.Node;
import com.ibm.trl.acf.xpath.XPathParser;
import com.ibm.trl.acf.xpath.XPathParserException;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * A target of a filter rule: the rules that apply to the elements inside its scope, an XPath such
 * as "/" or "//body", except those inside one of its disable targets. It follows the document
 * events through an automaton built from those paths. The processors of a factory share their
 * targets, so each thread follows its own document.
 */
public class Target {

	private final String scope;
	private final List rules;
	private final List disableTargets;
	private final ThreadLocal tracking = new ThreadLocal();

	/** The automaton and the scope state of each open element, innermost last. */
	private static class Tracking {
		Automata automata;
		/**
		 * INTOSCOPE, INTODISABLESCOPE, or NOCHANGE outside both. An element that enters neither
		 * keeps the state of its parent.
		 */
		LinkedList states = new LinkedList();
	}

	/**
	 * @param scope the XPath of the scope.
	 * @param rules the rules, each a map of rule attribute to value.
	 * @param disableTargets the XPaths inside the scope where the rules do not apply.
	 */
	public Target(String scope, List rules, List disableTargets) {
		this.scope = scope;
		this.rules = rules;
		this.disableTargets = disableTargets;
	}

	/**
	 * Builds the automaton from the scope and disable targets; called for every new chain of
	 * filters, it starts the tracking afresh.
	 */
	public void makeAutomata() throws XPathParserException {
		Tracking t = new Tracking();
		t.automata = new Automata(new XPathParser().parse(scope, disableTargets));
		tracking.set(t);
	}

	public void startDocument() {
		Tracking t = (Tracking) tracking.get();
		t.states.clear();
		t.states.add(Integer.valueOf(t.automata.startDocument()));
	}

	public void endDocument() {
		Tracking t = (Tracking) tracking.get();
		t.automata.endDocument();
		t.states.clear();
	}

	public void beginElement(String name, Attributes attributeList) {
		Tracking t = (Tracking) tracking.get();
		int state = t.automata.beginElement(name, attributeList);
		if (state == Node.NOCHANGE && !t.states.isEmpty()) {
			t.states.add(t.states.getLast());
		} else {
			t.states.add(Integer.valueOf(state));
		}
	}

	public void endElement(String name) {
		Tracking t = (Tracking) tracking.get();
		t.automata.endElement(name);
		if (!t.states.isEmpty()) {
			t.states.removeLast();
		}
	}

	/**
	 * @return the rules when the current element is inside the scope and outside every disable
	 *         target, else null.
	 */
	public List getRulesIfInScope() {
		LinkedList states = ((Tracking) tracking.get()).states;
		if (!states.isEmpty() && ((Integer) states.getLast()).intValue() == Node.INTOSCOPE) {
			return rules;
		}
		return null;
	}
}
