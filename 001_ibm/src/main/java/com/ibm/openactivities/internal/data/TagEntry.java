package com.ibm.openactivities.internal.data;

import com.ibm.openactivities.data.MemberStamp;
import com.ibm.openactivities.data.Tag;

import java.io.Serializable;

/**
 * Base class for a tag in the Activities database.
 */
public class TagEntry implements Serializable, Cloneable
{
  /**
   * Values for _type. setType does not check its argument, so any int can be stored.
   */
  public static class Type
  {
    public static final int PRIVATE = 0;
    public static final int SHARED = 1;
  }
  
  /**
   * The tag name.
   */
  private String _name;
  
  /**
   * The type of tag entry.
   */
  private int _type = Type.SHARED;
  
  
  /**
   * The tag owner.
   */
  private String _ownerId;
  
  /**
   * The Activities universally unique identification. 
   */
  private String _uuid;
  /**
   * The id of the node to which this tag is added 
   */
  private String _nodeUuid;
  
  private static final long serialVersionUID = 1L;

  protected MemberStamp _lastModified;
  protected MemberStamp _created;

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }
  
  public int getType()
  {
    return _type;
  }

  public void setType(int type)
  {
    _type = type;
  }

  public String getOwnerId()
  {
    return _ownerId;
  }

  public void setOwnerId(String ownerId)
  {
    _ownerId = ownerId;
  }

  /**
   * Returns the universally unique id of the tag.
   * @return The universally unique id of the tag.
   */
  public String getUuid()
  {
    return _uuid;
  }
  
  /**
   * Sets the universally unique id of the tag.
   * @param uuid The universally unique id of the tag.
   */
  public void setUuid(String uuid)
  {
    _uuid = uuid;
  }

  /**
   * The copy gets uuid, type, name and owner. The node uuid and both member stamps stay null in
   * it.
   */
  public Object clone()
  {
    TagEntry tag = new TagEntry();
    tag.setUuid(getUuid());
    tag.setType(getType());
    tag.setName(getName());
    tag.setUuid(getUuid());
    tag.setOwnerId(getOwnerId());
    return tag;
  }
  /**
   * Gets the created Memberstamp for this object.
   */
  public MemberStamp getCreated()
  {
    return _created;
  }
  public void setCreated(MemberStamp created)
  {
    this._created = created;
  }
  
  /**
   * Gets the last modified Memberstamp for this object.
   */
  public MemberStamp getLastModified()
  {
    return _lastModified;
  }

  /**
   * Sets the new last modified Memberstamp for this object.
   * @param modified the last modified Memberstamp
   */
  public void setLastModified(MemberStamp modified)
  {
    this._lastModified = modified;
  }
  
  /**
   * @return uuid of the node to which tag is added
   */
  public String getNodeUuid()
  {
    return _nodeUuid;
  }
  /**
   * @param nodeUuid
   */
  public void setNodeUuid(String nodeUuid)
  {
    _nodeUuid = nodeUuid;
  }
  
  /**
   * Only the name and uuid carry over into the Tag; the type, owner, node and stamps are not part
   * of it.
   */
  public Tag toTag()
  {
    Tag tag = new Tag();
    tag.setName(getName());
    tag.setUuid(_uuid);
    return tag;
  }

}
