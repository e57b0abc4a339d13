/*
 * Stand-in for the host platform's API (mail client platform): a document source failed to list its
 * documents.
 */
package com.ibm.csi.types;

public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}
}
