/*
 * Holds the API schema version as a public, non-final static int.
 */
package com.ibm.openactivities.internal.constant;

public class VersionInfo
{
  public static int API_SCHEMA_VERSION = 31;

}
