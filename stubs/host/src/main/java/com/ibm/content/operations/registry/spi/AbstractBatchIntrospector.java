/*
 * Stand-in for the host platform's API (mail client platform): the base of an introspector.
 */
package com.ibm.content.operations.registry.spi;

public abstract class AbstractBatchIntrospector implements Introspector {
}
