/*
 * Holds one record of five fields (two string identifiers, an integer data type, an integer
 * sequence number and a string chunk) behind plain getters and setters that perform no checks, so
 * any value, null included, is stored as given.
 */
package com.ibm.openactivities.internal.service.core;

public class ExtData {

    private String _uuid;
    private String _nodeUuid;
    private int _dataType;
    private int _seqNum;
    private String _chunk;

    /**
     * The ExtData object is used internally by the service to store custom extension
     * data on behalf of sub-resources under activities.
     */
    public ExtData() {
    }

    /**
     * Copies each field from the given instance through its getters; a null argument throws
     * NullPointerException, and the String fields end up shared, which is harmless because Java
     * strings are immutable.
     */
    public ExtData(ExtData clone) {
        this._uuid = clone.getUuid();
        this._nodeUuid = clone.getNodeUuid();
        this._dataType = clone.getDataType();
        this._seqNum = clone.getSeqNum();
        this._chunk = clone.getChunk();
    }

    public String getUuid() {
        return _uuid;
    }

    public void setUuid(String uuid) {
        this._uuid = uuid;
    }

    public String getNodeUuid() {
        return _nodeUuid;
    }

    public void setNodeUuid(String nodeUuid) {
        this._nodeUuid = nodeUuid;
    }

    public String getChunk() {
        return _chunk;
    }

    public void setChunk(String chunk) {
        this._chunk = chunk;
    }

    public int getDataType() {
        return _dataType;
    }

    public void setDataType(int _dataType) {
        this._dataType = _dataType;
    }

    public int getSeqNum() {
        return _seqNum;
    }

    public void setSeqNum(int _seqNum) {
        this._seqNum = _seqNum;
    }

}
