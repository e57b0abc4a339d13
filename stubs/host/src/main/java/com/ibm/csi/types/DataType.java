/*
 * Stand-in for the host platform's API (mail client platform): the type of a document column's
 * value.
 */
package com.ibm.csi.types;

public enum DataType {
	TEXT, DATETIME
}
