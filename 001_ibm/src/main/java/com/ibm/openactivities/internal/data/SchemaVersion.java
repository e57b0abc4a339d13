/*
 * Serializable pair of a component key and its database schema version number, both held as plain
 * fields with unchecked setters.
 */
package com.ibm.openactivities.internal.data;

import java.io.Serializable;

public class SchemaVersion implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  private String _componentKey;
  private int _dbSchemaVersion; //max number is 2,147,483,647

  public SchemaVersion()
  {
    //Blank constructor
  }
  public String getComponentKey()
  {
    return _componentKey;
  }
  public void setComponentKey(String componentKey)
  {
    this._componentKey = componentKey;
  }
  public int getDbSchemaVersion()
  {
    return _dbSchemaVersion;
  }
  public void setDbSchemaVersion(int dbSchemaVersion)
  {
    this._dbSchemaVersion = dbSchemaVersion;
  }

  /**
   * @return object
   */
  public Object clone()
  {
    // Copies both fields into a fresh instance through the setters; the key String reference is
    // shared and the int is copied by value.
    SchemaVersion version = new SchemaVersion();
    version.setComponentKey(getComponentKey());
    version.setDbSchemaVersion(getDbSchemaVersion());
    return version;
  }
}
