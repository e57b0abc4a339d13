package com.ibm.openactivities.internal.data;

import java.io.Serializable;

/**
 * Base class for showing parent/child relationship for a node.
 */
public class TreeEntry implements Serializable
{
  /**
   * Each instance links one node to one of its ancestors at a given depth.
   */
  private static final long serialVersionUID = 1L;

  public TreeEntry()
  {
  }
  
  /**
   * Argument order is ancestor, depth, node, which differs from the order of the setters and of
   * clone.
   */
  public TreeEntry(String ancestorUuid, int depth, String nodeUuid)
  {
    _nodeUuid = nodeUuid;
    _depth = depth;
    _ancestorUuid = ancestorUuid;
  }
  /*
   * The universally unique ancestor id of the node. 
   */
  String _ancestorUuid;
  /*
   * The universally unique node id. 
   */
  String _nodeUuid;
  
  /**
   * The depth of the node from its root node
   */
  int _depth;
  /**
   * @return the ancestorUuid
   */
  public String getAncestorUuid()
  {
    return _ancestorUuid;
  }
  /**
   * @param ancestorUuid the ancestorUuid to set
   */
  public void setAncestorUuid(String ancestorUuid)
  {
    this._ancestorUuid = ancestorUuid;
  }
  /**
   * @return the nodeUuid
   */
  public String getNodeUuid()
  {
    return _nodeUuid;
  }
  /**
   * @param nodeUuid the uuid to set
   */
  public void setNodeUuid(String nodeUuid)
  {
    this._nodeUuid = nodeUuid;
  }
  /**
   * @return the depth
   */
  public int getDepth()
  {
    return _depth;
  }
  /**
   * @param depth the depth to set
   */
  public void setDepth(int depth)
  {
    this._depth = depth;
  }

  /**
   * Copies all three fields into a new instance built with the no-argument constructor.
   */
  public Object clone()
  {
    TreeEntry treeEntry = new TreeEntry();
    treeEntry.setNodeUuid(getNodeUuid());
    treeEntry.setAncestorUuid(getAncestorUuid());
    treeEntry.setDepth(getDepth());
    return treeEntry;
  }
}
