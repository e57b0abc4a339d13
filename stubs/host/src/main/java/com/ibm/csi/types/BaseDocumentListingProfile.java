/*
 * Stand-in for the host platform's API (mail client platform): what a listing of documents asks for.
 */
package com.ibm.csi.types;

public class BaseDocumentListingProfile {
}
