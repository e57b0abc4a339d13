package com.ibm.trl.acf.basefilter;

import com.ibm.trl.acf.api.AbstractFilter;
import com.ibm.trl.acf.api.Filter;
import com.ibm.trl.acf.impl.ACDetectedExceptionImpl;
import com.ibm.trl.acf.impl.FilterRule;
import com.ibm.trl.acf.impl.StreamingSerializer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * <p>BaseFilter removes elements and attributes that match its rules.</p>
 * <p>Each rule has 6 attributes:</p>
 * <ol>
 * <li><attr>tag</attr></li>
 * <li><attr>attribute</attr></li>
 * <li><attr>attribute criterion</attr></li>
 * <li><attr>value</attr></li>
 * <li><attr>value criterion</attr></li>
 * <li><attr>action</attr></li>
 * </ol>
 * <p>The <attr>tag</attr>, <attr>attribute</attr> and <attr>value</attr>
 * attributes may be empty, in which case they match anything.</p>
 * <p>The <attr>attribute criterion</attr> and <attr>value criterion</attr>
 * attributes are one of three string values:</p>
 * <ol>
 * <li><tt>equals</tt> (also used when empty), a case-insensitive match</li>
 * <li><tt>starts-with</tt>, a prefix match</li>
 * <li><tt>contains</tt>, a substring match</li>
 * </ol>
 * <p>A rule with a <attr>tag</attr> removes matching elements together with
 * all of their content; a rule with an empty <attr>tag</attr> removes the
 * matching attributes of any element.</p>
 * <p>The <attr>countRemoveTag</attr> counter tracks the nesting depth inside
 * a removed element. While it is non-zero, start tags, characters and end tags
 * are not passed on to the next filter.</p>
 * <p>Depending on the mode, a match either aborts processing with an exception,
 * is replaced by an explanatory comment, or is removed silently.</p>
 * <p>The <attr>removedContent</attr> attribute holds the start tag of the last
 * element that was removed or had attributes removed.</p>
 */
public class BaseFilter extends Filter {

    /**
     * Logs under the impl package name, so logging configuration for that package covers this
     * class.
     */
    private static Logger logger = Logger.getLogger("com.ibm.trl.acf.impl");

    /** The logger prefix. */
    private static String CLS = (BaseFilter.baseFilterClass == null ? (baseFilterClass = loadClass(
            "com.ibm.trl.acf.basefilter.BaseFilter")) : BaseFilter.baseFilterClass).getName();

    /**
     * Loaded during class initialization; a missing bundle makes the class fail to initialize.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle(
            "com.ibm.trl.acf.impl.resources.acf");

    /** The element tag */
    public static final String TAG = "tag";

    /** The element attribute. */
    public static final String ATTRIBUTE = "attribute";

    /** How to match the attribute */
    public static final String ATTRIBUTE_CRITERION = "attribute-criterion";

    /** The attribute value */
    public static final String VALUE = "value";

    /** How to match the attribute value */
    public static final String VALUE_CRITERION = "value-criterion";

    /** The action */
    public static final String ACTION = "action";

    //criterions
    static final String CRITERION_EQUALS = "equals";
        
    static final String CRITERION_STARTS_WITH = "starts-with";
        
    static final String CRITERION_CONTAINS = "contains";

    //state variables
    private int countRemoveTag = 0;

    //content that is removed from the sgml file
    //this content could be used for informational purposes
    private String removedContent = null;

    //cache for rule
    private List cache = null;

    private List rulesInMapForCache = null;
    
    /**
     * Must stay without an initializer: CLS above assigns it during static initialization, and an
     * initializer here would run afterwards and overwrite that value.
     */
    static Class baseFilterClass;


    /**
     * Constructor.
     *
     * @param next The next filter in the chain. 
     * @param filterRule The rules for the filter. 
     * @param isProcess False aborts on a match, true removes the matched content.
     */
    public BaseFilter(AbstractFilter next, FilterRule filterRule, Boolean isProcess) {
        super(next, filterRule, isProcess);
    }


    
    /**
     * ContentHandler.startElement
     *
     * @param name The tag name.
     * @param attributeList The list of attributes for the tag.
     * @throws SAXException If active content is detected in abort mode.
     */
    public void startElement2(String uri, String name, String qName, Attributes attributeList,
            List applicableRules) throws SAXException {

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "startElement", new Object[]{uri, name, qName, attributeList});
        }

        // Null comes from a single target out of scope; null and empty both mean no rule applies,
        // so the tag goes downstream unchanged, unless it lies inside a removed element.
        if ((applicableRules == null || applicableRules.size() == 0) && countRemoveTag == 0) {
            outputStartElement(uri, name, qName, attributeList);

            return;
        }

        if (countRemoveTag > 0) {
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLS, "startElement", MessageFormat.format(bundle.getString(
                            "removing.start.tag"), new String[]{StreamingSerializer.formatStartTag(
                            name, attributeList)}));
            }

            // Depth grows so the matching end tag is dropped as well; for
            // <script><b></b></script> the count runs 1, 2, 1, 0, whether rules apply to b or not.
            countRemoveTag++;

            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLS, "startElement");
            }

            return;
        }

        applicableRules = changeRuleFormat(applicableRules);

        // Tag rules win: once the element is removed, attribute rules are not evaluated.
        if (checkTag(applicableRules, name, attributeList)) {
            removeTags(name, attributeList);

            // No exiting log here; removeTags writes it.
            return;
        } else {
            removeAttribute(applicableRules, uri, name, qName, attributeList);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "startElement");
        }
    }

    private List changeRuleFormat(List rulesInMap) {
        //use cache. When rules are changed each other, cache will be renewed.
        if (cache != null && rulesInMap == rulesInMapForCache) {
            return cache;
        }
		rulesInMapForCache = rulesInMap;
        List newRuleList = new ArrayList();

        for (int i = 0; i < rulesInMap.size(); i++) {
            Map ruleAttributes = (Map)rulesInMap.get(i);

            String tag = (String)ruleAttributes.get(TAG);
            String attribute = (String)ruleAttributes.get(ATTRIBUTE);
            String attributeCriterion = (String)ruleAttributes.get(ATTRIBUTE_CRITERION);
            String value = (String)ruleAttributes.get(VALUE);
            String valueCriterion = (String)ruleAttributes.get(VALUE_CRITERION);
            String action = (String)ruleAttributes.get(ACTION);
            
            newRuleList.add(new Rule(tag, attribute, attributeCriterion, value,
                    valueCriterion, action));
        }
        cache = newRuleList;

        return cache;
    }

    /**
     * ContentHandler.characters
     * @param characterArray
     * @param charLocation
     * @param dataLength
     * @throws SAXException
     */
    public void characters(char[] characterArray, int charLocation,
                           int dataLength) throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "characters", new Object[]{characterArray,
                    new Integer(charLocation), new Integer(dataLength)});
        }

        // Text is filtered only by nesting depth; no rule is applied to characters.
        if (countRemoveTag == 0) {
            if (next != null) {
                next.characters(characterArray, charLocation, dataLength);
            }
        } else {
           if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLS, "characters", MessageFormat.format(
                        bundle.getString("removing.characters"), new String[]{new String(
                                characterArray, charLocation, dataLength)}));
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "characters");
        }
    }


    /**
     * ContentHandler.endElement
     * @param uri
     * @param name
     * @param qName
     * @throws SAXException
     */
    public void endElement2(String uri, String name, String qName) throws SAXException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLS, "endElement", name);
        }

        if (countRemoveTag == 0) {
            if (next != null) {
                next.endElement(uri, name, qName);
            }
        } else {
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLS, "endElement", MessageFormat.format(bundle.getString(
                        "removing.end.tag"), new String[]{name}));
            }

            // Pairs with the increments in removeTags and in startElement2.
            countRemoveTag--;
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "endElement");
        }
    }

    /**
     * ContentHandler.endDocument
     * @throws SAXException 
     */
    public void endDocument() throws SAXException {
        // Replaces Filter.endDocument, so targets get no endDocument and endDocument2 is not
        // called; next still receives exactly one endDocument.
        if (next != null) {
            next.endDocument();
        }
    }

    /**
     * ContentHandler.ignorableWhitespace
     * @param characterArray
     * @param start
     * @param length
     * @throws SAXException
     */
    public void ignorableWhitespace(char[] characterArray, int start, int length) throws SAXException {
        if (next != null) {
            next.ignorableWhitespace(characterArray, start, length);
        }
    }

    /**
     * ContentHandler.processingInstruction
     * @param target
     * @param data
     * @throws SAXException 
     */
    public void processingInstruction(String target, String data) throws SAXException {
        if (next != null) {
            next.processingInstruction(target, data);
        }
    }

    /**
     * ContentHandler.setDocumentLocator
     * @param locator
     */
    public void setDocumentLocator(Locator locator) {
        if (next != null) {
            next.setDocumentLocator(locator);
        }
    }

    /**
     * Abstract Filter.startDocument
     * @throws SAXException 
     */
    public void startDocument2() throws SAXException {
        if (next != null) {
            next.startDocument();
        }
    }

    public void endDocument2() throws SAXException {
        if (next != null) {
            next.endDocument();
        }
    }

    /**
     * Rule tags are stored uppercased, hence equalsIgnoreCase. A tag rule with no attribute, or an
     * element without an attribute list, matches on the name alone.
     */
    private boolean /*@ pure @*/ checkTag(List validRules, String tagName, Attributes attributeList) {
        for (int i = 0; i < validRules.size(); i++) {
            Rule rule = (Rule)validRules.get(i);

            if (tagName.equalsIgnoreCase(rule.getTag())) {
                if (rule.getAttribute().equals(Filter.EMPTY) || (attributeList == null)) {
                    return true;
                } else {
                    for (int j = 0; j < attributeList.getLength(); j++) {
                        // Any one matching attribute is enough to remove the whole element.
                        if (check(rule, attributeList.getLocalName(j), attributeList.getValue(j))) {
                            return true;
                        } 
                    }
                }
            }
        }

        return false;
    }


    private boolean /*@ pure @*/ checkAttribute(List validRules, String name, String value) {
        for (int i = 0; i < validRules.size(); i++) {
            Rule rule = (Rule)validRules.get(i);

            // Only rules with an empty tag act on attributes; tagged rules are left to checkTag.
            if (rule.getTag().equals(Filter.EMPTY)) {
                if (check(rule, name, value)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Examples: 
     * &lt;tag/&gt; &lt;attr name="A"&gt; &lt;tag/&gt; &lt;attr name="A" value="X", criterion="starts-with"&gt;
     * @param rule
     * @param attrName
     * @param attrValue
     * @return
     */
    private boolean check(Rule rule, String attrName, String attrValue) {
        // Rule attribute and value are stored uppercased, so uppercasing here makes every
        // criterion case-insensitive; the value is trimmed first. Example: value " javascript:x"
        // becomes "JAVASCRIPT:X" and matches starts-with "javascript:".
        return compare(rule.getAttributeCriterion(), rule.getAttribute(),
                       attrName.toUpperCase()) &&
               compare(rule.getValueCriterion(), rule.getValue(),
                       attrValue.trim().toUpperCase());
    }

    private boolean /*@ pure @*/ compare(String criterion, String ruleValue, String value) {
        // An empty rule value is a wildcard whatever the criterion.
        if (Filter.EMPTY.equals(ruleValue)) {
            return true;
        }

        if (Filter.EMPTY.equals(criterion)) { // the default value
            return value.equalsIgnoreCase(ruleValue);
        } else if (CRITERION_EQUALS.equals(criterion)) {
            return value.equalsIgnoreCase(ruleValue);
        } else if (CRITERION_STARTS_WITH.equals(criterion)) {
            return value.startsWith(ruleValue);
        } else if (CRITERION_CONTAINS.equals(criterion)) {
            return value.indexOf(ruleValue) != -1;
        }

        // An unrecognised criterion, including one not in lower case such as "EQUALS", never
        // matches.
        return false; 
    }

    /**
     * removedContent is recorded before the mode check so it is available even when aborting; in
     * MODE_ABORT the depth counter is not raised. MODE_SILENT only drops the element.
     */
    private void removeTags(String name, Attributes attributeList)
                     throws SAXException {
        //the tag is going to get removed. save it's content for informational use
        removedContent = StreamingSerializer.formatStartTag(name, attributeList);

        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLS, "startElement",
                        MessageFormat.format(bundle.getString(
                                                     "removing.start.tag"),
                                             new String[] {
                                                 removedContent
                                             }));
        } 

        if (mode == Filter.MODE_ABORT) {
            throw new SAXException(new ACDetectedExceptionImpl(removedContent));
        } else if (mode == Filter.MODE_REWRITE) {
            // The note goes to next through characters(), not comment().
            StringBuffer tmpBuf = new StringBuffer(
                                          "<!--ACF filter removed element: \"");
            tmpBuf.append(name);
            tmpBuf.append("\"-->");

            String msg = tmpBuf.toString();

            if (next != null) {
                next.characters(msg.toCharArray(), 0, msg.length());
            }
        }

        //remove end tag too!
        countRemoveTag++;

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLS, "startElement");
        }
    }

    private void outputStartElement(String uri, String name, String qName, Attributes newAttributeList)
            throws SAXException {
        if (next != null) {
            next.startElement(uri, name, qName, newAttributeList);
        }
    }

    /**
     * The original list is forwarded untouched until the first match; from then on a copy is
     * built. Matched attributes stay with an empty value, e.g. a="1" onclick="x" b="2" with an
     * onclick rule forwards a="1" onclick="" b="2". Copies keep URI, local name, qName and type.
     */
    private void removeAttribute(List validRules, String uri, String name, String qName,
                                 Attributes attributeList) throws SAXException {
        Attributes newAttributeList = attributeList;
        boolean matched = false;
        StringBuffer buf = null;

        if (attributeList == null) {
            outputStartElement(uri, name, qName, attributeList);

            return;
        }

        for (int i = 0; i < attributeList.getLength(); i++) {
            String attributeName = attributeList.getLocalName(i);
            String value = attributeList.getValue(i);

            if (checkAttribute(validRules, attributeName, value)) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLS, "startElement",
                                MessageFormat.format(bundle.getString(
                                                             "removing.attribute"),
                                                     new String[] {
                                                         attributeName
                                                     }));
                } 

                if (!matched) {
                    newAttributeList = new AttributesImpl();

                    // Attributes before the first match are copied once, here; later ones are
                    // appended in the else branch.
                    for (int j = 0; j < i; j++) {
                        ((AttributesImpl)newAttributeList).addAttribute(attributeList.getURI(j),
                                attributeList.getLocalName(j), attributeList.getQName(j), attributeList.getType(j),
                                attributeList.getValue(j));
                    }

                    // Records the start tag with all original attributes, before any are blanked.
                    removedContent = StreamingSerializer.formatStartTag(name,
                            attributeList);

                    // Aborts on the first matching attribute, before anything is forwarded for
                    // this element.
                    if (mode == Filter.MODE_ABORT) {
                        throw new SAXException(new ACDetectedExceptionImpl(
                                                       removedContent));
                    } else if (mode == Filter.MODE_REWRITE) {
                        buf = new StringBuffer(
                                      "<!--ACF filter removed attribute:");
                    }
                }

                ((AttributesImpl)newAttributeList).addAttribute(attributeList.getURI(i),
                                                                attributeName,
                                                                attributeList.getQName(i), attributeList.getType(i), Filter.EMPTY);
                // buf exists only in MODE_REWRITE, so this check must match the one that created
                // it.
                if (mode == Filter.MODE_REWRITE) {
                    buf.append(" \"");
                    buf.append(attributeName);
                    buf.append("=");
                    buf.append(StreamingSerializer.escape(value.toCharArray(), 0,
                                    value.length()));
                    buf.append("\"");
                }
                matched = true;
            } else {
                if (matched) {
                    ((AttributesImpl)newAttributeList).addAttribute(attributeList.getURI(i),
                            attributeName, attributeList.getQName(i), attributeList.getType(i), value);
                }
            }
        } // for
       
        // The start tag goes first, so the note ends up as the element's first content.
        outputStartElement(uri, name, qName, newAttributeList);

        if (matched && (mode == Filter.MODE_REWRITE)) {
            buf.append("-->");

            String msg = buf.toString();

            if (next != null) {
                next.characters(msg.toCharArray(), 0, msg.length());
            }
        }
    }

    public String getRemovedContent() {
        return removedContent;
    }

    /**
     * Unlike the handlers above, these forward without a null check, so next must be non-null when
     * these events arrive.
     */
    public void endPrefixMapping(java.lang.String prefix)
                          throws org.xml.sax.SAXException {
        next.endPrefixMapping(prefix);
    }

    public void skippedEntity(java.lang.String name)
                       throws org.xml.sax.SAXException {
        next.skippedEntity(name);
    }

    public void startPrefixMapping(java.lang.String prefix, java.lang.String uri)
                            throws org.xml.sax.SAXException {
        next.startPrefixMapping(prefix, uri);
    }

    public void comment(char[] ch, int start, int length)
                 throws org.xml.sax.SAXException {
        next.comment(ch, start, length);
    }

    public void endCDATA() throws org.xml.sax.SAXException {
        next.endCDATA();
    }

    public void endDTD() throws org.xml.sax.SAXException {
        next.endDTD();
    }

    public void endEntity(java.lang.String name)
                   throws org.xml.sax.SAXException {
        next.endEntity(name);
    }

    public void startCDATA() throws org.xml.sax.SAXException {
        next.startCDATA();
    }

    public void startDTD(String name, String publicId, String systemId)
                  throws org.xml.sax.SAXException {
        next.startDTD(name, publicId, systemId);
    }

    public void startEntity(java.lang.String name)
                     throws org.xml.sax.SAXException {
        next.startEntity(name);
    }

    /**
     * Turns the checked ClassNotFoundException into an Error so it can be used from a static
     * initializer.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    } // loadClass(String):Class    
}
