/*
 * Stand-in for the host platform's API (mail client platform): the context of a content registry
 * request (callers pass none).
 */
package com.ibm.content.operations.registry.api;

public interface Context {
}
