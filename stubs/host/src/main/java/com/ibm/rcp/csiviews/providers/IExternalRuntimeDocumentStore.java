/*
 * Stand-in for the host platform's API (mail client platform): a source of documents from outside
 * the mail store that a view lists, and the user it lists them for.
 */
package com.ibm.rcp.csiviews.providers;

public interface IExternalRuntimeDocumentStore {

	String getUniqueId();

	String getCurrentUserName();
}
