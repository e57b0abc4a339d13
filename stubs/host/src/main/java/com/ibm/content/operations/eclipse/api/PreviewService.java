/*
 * Stand-in for the host platform's API (mail client platform): a content registry service that shows
 * a content's preview. This host has no preview pane, so nothing of it is called.
 */
package com.ibm.content.operations.eclipse.api;

public interface PreviewService {
}
