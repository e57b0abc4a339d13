/*
 * Serializable bean linking a member id to a node uuid, with creation and last-access dates, a
 * priority and a read status; every field is set through plain setters with no checks.
 */
package com.ibm.openactivities.internal.data;

import java.io.Serializable;
import java.util.Date;

public class NodeMember implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  private String _uuid;   
  private String _nodeUuid;
  private String _memberId;
  private Date _created;
  private Date _lastAccessed;
  /**
   * New members start with priority 1 and read status 0 until a setter changes them.
   */
  private int _priority = 1;
  private int _readStatus = 0;
  
  public NodeMember()
  {
    // blank constructor
  }
  public Date getCreated()
  {
    return _created;
  }
  public void setCreated(Date created)
  {
    this._created = created;
  }
  public int getPriority()
  {
    return _priority;
  }
  public void setPriority(int priority)
  {
    this._priority = priority;
  }
  public String getMemberId()
  {
    return _memberId;
  }
  public void setMemberId(String memberId)
  {
    this._memberId = memberId;
  }
  public String getNodeUuid()
  {
    return _nodeUuid;
  }
  public void setNodeUuid(String nodeUuid)
  {
    this._nodeUuid = nodeUuid;
  }

  public String getUuid()
  {
    return _uuid;
  }
  
  public void setUuid(String uuid)
  {
    this._uuid = uuid;
  }

  /**
   * Builds a new instance through the setters from uuid, node uuid, member id, priority and
   * created date; the created Date is passed by reference, so both instances share the same Date
   * object.
   */
  public Object clone()
  {
    NodeMember nodeMember = new NodeMember();
    nodeMember.setUuid(getUuid());
    nodeMember.setNodeUuid(getNodeUuid());
    nodeMember.setMemberId(getMemberId());
    nodeMember.setPriority(getPriority());
    nodeMember.setCreated(getCreated());
    return nodeMember;
  }
  /**
   * @return _lastAccessed
   */
  public Date getLastAccessed()
  {
    return _lastAccessed;
  }
  /**
   * @param accessed
   */
  public void setLastAccessed(Date accessed)
  {
    _lastAccessed = accessed;    
  }
  /**
   * @return _readStatus
   */
  public int getReadStatus()
  {
    return _readStatus;
  }
  /**
   * @param status
   */
  public void setReadStatus(int status)
  {
    _readStatus = status;    
  }
}
