/*
 * Stand-in for the host platform's API (mail client platform): the type of a content, as a content
 * introspector names it.
 */
package com.ibm.content.operations.registry.api;

public interface ContentType {

	ContentType getParentType();

	String getType();

	String getTitle();

	String getDescription();

	boolean isKindOf(ContentType type);
}
