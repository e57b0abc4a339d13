/*
 * Stand-in for the host platform's API (mail client platform): the design (columns) of the view a
 * listing is made for. This host's views take the columns the documents carry, so it holds nothing.
 */
package com.ibm.csi.types;

public class FolderDesign {
}
