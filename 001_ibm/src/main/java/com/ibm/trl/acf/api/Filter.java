/*
 * Abstract SAX ContentHandler and LexicalHandler that keeps a set of Target objects from a
 * FilterRule in step with the parse. The final startDocument, startElement and endElement first
 * notify every target, then call the subclass hooks whose names end in 2. startElement also
 * gathers the rules that are in scope for the current element. The constructor fixes the mode
 * once, from isProcess and the rule's verbose flag.
 */
package com.ibm.trl.acf.api;

import com.ibm.trl.acf.impl.FilterRule;
import com.ibm.trl.acf.impl.Target;
import com.ibm.trl.acf.xpath.XPathParserException;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Abstract filter class.
 *
 */
public abstract class Filter implements AbstractFilter{

    public static final String EMPTY = "";

    public static final int MODE_ABORT = 0;

    public static final int MODE_REWRITE = 1;

    public static final int MODE_SILENT = 2;

    /**
     * Downstream handler; this class only stores it, and subclasses forward events to it.
     */
    protected AbstractFilter next;
    protected FilterRule filterRule;
    /**
     * Holds the list object returned by filterRule.getTarget(), and every event walks it in index
     * order.
     */
    protected List targets; //list of Target
    protected int mode;

    public Filter(AbstractFilter next, FilterRule filterRule, Boolean isProcess) {
        this.next = next;
        this.filterRule = filterRule;
        targets = filterRule.getTarget();
        // create automata descriptions based on rule xml.
        for(int i = 0 ; i < targets.size() ; i ++ )
        {
            // A target whose XPath fails to parse only has its stack trace printed; construction
            // goes on and that target stays in the list.
            try {
                ((Target)targets.get(i)).makeAutomata();
            } catch (XPathParserException e) {
                e.printStackTrace();
            }
        }
        // isProcess is unboxed here, so it must not be null. False gives MODE_ABORT; true gives
        // MODE_REWRITE if the rule is verbose, otherwise MODE_SILENT.
        if (!isProcess) {
            mode = MODE_ABORT;
        } else if (filterRule.isVerboseOutput()) {
            mode = MODE_REWRITE;
        } else {
            mode = MODE_SILENT;
        }
    }
    
    /**
     * ContentHandler.startDocument
     * @throws SAXException
     */
    public final void startDocument() throws SAXException {
        for(int i =0; i < targets.size(); i++){
            Target target = (Target)targets.get(i);
            target.startDocument();
        }
        // Targets see the event before the subclass hook runs.
        startDocument2();
    }
    
    public abstract void startDocument2() throws SAXException;
    
    /**
     * ContentHandler.endDocument
     * @throws SAXException 
     */
    public void endDocument() throws SAXException {
        for(int i =0; i < targets.size(); i++){
            Target target = (Target)targets.get(i);
            target.endDocument();
        }    
        endDocument2();
    }
    
    public abstract void endDocument2() throws SAXException;


    /**
     * ContentHandler.startElement
     * @param uri
     * @param name
     * @param qName
     * @param attrList
     * @throws SAXException
     */
    public final void startElement(final String uri, final String name, 
				   final String qName, final Attributes attrList)
      throws SAXException {
      // Must run before startElement2, because beginElement advances each target's state for this
      // element.
      List applicableRules = getValidRules(name, attrList);
      startElement2(uri, name, qName, attrList, applicableRules);
    }

    public abstract void startElement2(final String uri, final String name, 
				   final String qName, final Attributes attrList, final List applicableRules)
      throws SAXException;

  
    /**
     * Gives an empty list when there are no targets. With one target it gives that target's list,
     * which is null when out of scope. With several it gives a new concatenated list that is never
     * null, e.g. rules [a] and [b, c] from two in-scope targets give [a, b, c].
     */
    private List getValidRules(String name, Attributes attributeList){ 
      List validRules = null;
      
      if ( targets.isEmpty() ) {
	// Case 0: nothing to check
	return new LinkedList();
      }

      if (targets.size() == 1) {
	// Case 1: single target
	     Target target = (Target)targets.get(0);
	     target.beginElement(name, attributeList);
	     return target.getRulesIfInScope(); // null is returned when not in scope
      } 

      // Case 2: multiple targets
      // We'll have to go through rules candidates
      validRules = new LinkedList(); 
      for (int i = 0; i < targets.size(); i++) {
	    Target target = (Target)targets.get(i);
	    target.beginElement(name, attributeList);
	    List rules = target.getRulesIfInScope();
	    if (rules != null) {
	      validRules = combineRules(validRules, rules);
	    }
      }
      return validRules;
    }
    
    
    /**
     * Appends to oldRules in place and returns it. Duplicates are kept, so a rule returned by two
     * targets appears twice.
     */
    private List combineRules(List oldRules, List addRules) {
      // TODO : should handle union of rules to avoid duplicates
        for (int k=0; k<addRules.size(); k++) {
	  oldRules.add(addRules.get(k));
	}
        return oldRules;
    }


    
  
    /**
     * ContentHandler.endElement
     * @param uri
     * @param name
     * @param qName
     * @throws SAXException
     */
    public final void endElement(final String uri, final String name, 
				 final String qName)
      throws SAXException {

        // Targets leave the element before endElement2 runs, mirroring the order in startElement.
        checkScope(name);
	endElement2(uri, name, qName);
    }
    
    public abstract void endElement2( final String uri, final String name, 
				 final String qName) throws SAXException;
    
    private void checkScope(String name) {
        for (int i=0; i<targets.size(); i++) {
            Target target = (Target)targets.get(i);
            // Targets get only the local name here, as in beginElement.
            target.endElement(name);
        }
    }
 
}
