/*
 * Answers whether an element or attribute name may be kept; INSTANCE holds a shared
 * WhitelistSanitizationPolicy.
 */
package com.ibm.openactivities.atom.parser.utils;

public interface ISanitizationPolicy {

    ISanitizationPolicy INSTANCE = new WhitelistSanitizationPolicy();

    boolean acceptableElement(String elementName);

    boolean acceptableAttribute(String attributeName);

}
