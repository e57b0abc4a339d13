/*
 * Stand-in for the host platform's API (mail client platform): a listed document that comes from a
 * source outside the mail store.
 */
package com.ibm.common.services.gdata;

import com.ibm.csi.types.DocumentSummary;

public class GDataDocumentSummary extends DocumentSummary {
}
