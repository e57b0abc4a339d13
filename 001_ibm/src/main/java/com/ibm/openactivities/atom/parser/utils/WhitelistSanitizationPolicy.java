/*
 * Each check turns a name into a yes or no: the name is lower-cased and looked up in one of two
 * fixed sets, and a null name is always refused.
 */
package com.ibm.openactivities.atom.parser.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the XHTML elements and attributes of plain formatted text, links, images, lists and
 * tables; scripts, frames, objects, forms, styles and event attributes are dropped. Names are
 * compared ignoring case.
 */
public class WhitelistSanitizationPolicy implements ISanitizationPolicy {

    /**
     * Entries must be written in lower case, because the lookup lower-cases the queried name
     * first, so an entry with capitals could never match.
     */
    private static final Set<String> ELEMENTS = new HashSet<String>(Arrays.asList(
        "a", "abbr", "acronym", "address", "area", "b", "big", "blockquote", "br", "caption",
        "center", "cite", "code", "col", "colgroup", "dd", "del", "dfn", "div", "dl", "dt", "em",
        "font", "h1", "h2", "h3", "h4", "h5", "h6", "hr", "i", "img", "ins", "kbd", "li", "map",
        "ol", "p", "pre", "q", "s", "samp", "small", "span", "strike", "strong", "sub", "sup",
        "table", "tbody", "td", "tfoot", "th", "thead", "tr", "tt", "u", "ul", "var"));

    /**
     * Attributes are judged apart from their element, so an accepted attribute such as href or src
     * passes on any accepted element.
     */
    private static final Set<String> ATTRIBUTES = new HashSet<String>(Arrays.asList(
        "abbr", "align", "alt", "bgcolor", "border", "cellpadding", "cellspacing", "cite",
        "class", "clear", "color", "cols", "colspan", "coords", "datetime", "dir", "face",
        "height", "href", "hspace", "lang", "longdesc", "name", "nowrap", "rows", "rowspan",
        "scope", "shape", "size", "span", "src", "start", "summary", "title", "type", "usemap",
        "valign", "vspace", "width"));

    public boolean acceptableElement(String elementName) {
        // The null test comes before toLowerCase, so a missing name is refused instead of
        // throwing; "IMG" becomes "img" and is accepted.
        return elementName != null && ELEMENTS.contains(elementName.toLowerCase());
    }

    public boolean acceptableAttribute(String attributeName) {
        // "OnClick" becomes "onclick", which is not in the set, so it is refused.
        return attributeName != null && ATTRIBUTES.contains(attributeName.toLowerCase());
    }
}
