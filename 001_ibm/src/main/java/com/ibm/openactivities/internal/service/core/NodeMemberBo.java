/*
 * Manages one stored link between a node and a member through NodeMemberDao. A record is opened by
 * its uuid, which fails with NotFoundException when it is unknown, or by node and member id, which
 * creates it when missing. create gives a record a fresh uuid and timestamp and inserts it only
 * when no record exists for the same node and member. Otherwise it opens the existing one. save,
 * fromDataObject and purge act on the record held by the last open.
 */
package com.ibm.openactivities.internal.service.core;

import com.ibm.openactivities.ExecutionContext;
import com.ibm.openactivities.data.helper.DateHelper;
import com.ibm.openactivities.exception.NotFoundException;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.data.NodeMember;
import com.ibm.openactivities.internal.service.store.interfaces.NodeMemberDao;

import java.util.BitSet;

/**
 * Social Context (SC) BO for node members.
 *
 */
class NodeMemberBo extends BaseBo {

    private NodeMemberDao _dao = null;
    /**
     * Null until an open or create call; every method below that reads it needs one first.
     */
    private NodeMember _data = null;

    protected NodeMemberBo(ExecutionContext ec, NodeMember nodeMember, BitSet fields) throws OpenActivitiesException {
        this(ec);
        open(nodeMember, fields);
    }

    public NodeMemberBo(ExecutionContext ec) throws OpenActivitiesException {
        super(ec);
        
        _dao = getDaoFactory().getNodeMemberDao();
    }
    
    /**
     * Retrieves the UUID for "this" object.
     * 
     * @return
     * @throws OpenActivitiesException
     */
    public String getUuid() throws OpenActivitiesException {
        return _data.getUuid();
    }

    protected NodeMember getDataObject() {
        return _data;
    }

    public void open(String uuid) throws OpenActivitiesException {
        open(uuid, null);
    }
    
    public void open(String uuid, BitSet fields) throws OpenActivitiesException {

        NodeMember existing = _dao.getNodeMember(uuid);
        if (existing == null) {
            throw new NotFoundException("uuid:" + uuid);
        }

        open(existing, fields);
    }

    /**
     * Creates or opens a local node member
     * @param nodeId
     * @param memberId
     * @throws OpenActivitiesException
     */
    public void openByNodeAndMember(String nodeId, String memberId) throws OpenActivitiesException {
        openByNodeAndMember(nodeId, memberId, null);
    }

    /**
     * Creates or opens a local node member
     * @param nodeId
     * @param memberId
     * @param fields
     * @throws OpenActivitiesException
     */
    public void openByNodeAndMember(String nodeId, String memberId, BitSet fields) throws OpenActivitiesException {
        
        // A node and member pair with no record is handed to create, which opens whatever it ends
        // up with.
        NodeMember existing = _dao.getNodeMember(nodeId, memberId);
        if (existing == null) {
            NodeMember nodeMember = new com.ibm.openactivities.internal.data.NodeMember();
            nodeMember.setMemberId(getExecutionContext().getMemberId());
            nodeMember.setNodeUuid(nodeId);
            create(nodeMember);
        }
        else {
            open(existing, fields);
        }
    }

    protected void open(NodeMember node, BitSet fields) throws OpenActivitiesException {
        super.open(fields);
        _data = node;
    }

    public void save() throws OpenActivitiesException {
        _dao.update(_data);
    }

    /**
     * Creates a new NodeMember record. If node member is already exists, opens it instead.
     * 
     * @param nodeMember
     * @throws com.ibm.openactivities.exception.OpenActivitiesException
     */
    public void create(NodeMember nodeMember) throws OpenActivitiesException {
        create(nodeMember, null);
    }

    public void create(NodeMember nodeMember, BitSet fields) throws OpenActivitiesException {
        // The uuid and timestamp are set before the duplicate check, so the passed object is
        // changed even when an existing record is opened instead.
        nodeMember.setUuid(generateUuid());
        nodeMember.setCreated( DateHelper.getCurrentTimestamp() );
    
        // At most one record per node and member pair is inserted through this method; a repeat
        // call opens the stored one.
        NodeMember oldFlavor = _dao.getNodeMember(nodeMember.getNodeUuid(), nodeMember.getMemberId());
        // If the node member already exists, open it. Otherwise, insert a new one. 
        if (oldFlavor == null) {
            _dao.insert(nodeMember);
            open(nodeMember, fields);
        }
        else {
            open(oldFlavor, fields);
        }

    }

    public NodeMember toDataObject() throws OpenActivitiesException {
        return _data;
    }
    
    /**
     * Copies only priority and read status into the held record; nothing is stored until save.
     */
    public void fromDataObject(NodeMember nodeMember) throws OpenActivitiesException {
        _data.setPriority(nodeMember.getPriority());
        _data.setReadStatus(nodeMember.getReadStatus());
    }

    public void remove() throws OpenActivitiesException {
        purge();
    }
    
    public void purge() throws OpenActivitiesException {
        // Deletes the held record by uuid, then closes the object.
        _dao.purge(_data.getUuid());
        close();
    }
}
