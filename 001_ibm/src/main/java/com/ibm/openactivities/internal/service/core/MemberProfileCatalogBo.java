package com.ibm.openactivities.internal.service.core;

import com.ibm.openactivities.ExecutionContext;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.service.store.interfaces.MemberProfileDao;

import java.util.BitSet;

/**
 * Catalog of Member Profiles
 *
 */
public class MemberProfileCatalogBo extends BaseBo {

    private MemberProfileDao _dao = null;


    /**
     * Opens immediately with the given fields.
     */
    protected MemberProfileCatalogBo(ExecutionContext ec, BitSet fields) throws OpenActivitiesException {
        this(ec);
        open(fields);
    }

    public MemberProfileCatalogBo(ExecutionContext ec) throws OpenActivitiesException {
        super(ec);
        _dao = getDaoFactory().getMemberProfileDao();
    }

    public void open() throws OpenActivitiesException {
        // Opens with null fields.
        open(null);
    }
    
    @Override
    public void open(BitSet fields) throws OpenActivitiesException {
        super.open(fields);
    }
    
    /**
     * Only related members, or, when activityUuid is set, the members of that activity.
     * 
     * @param activityUuid
     * @return <code>MemberProfile</code> array
     * @throws OpenActivitiesException
     */
    public MemberProfile[] getRelatedMembers(String activityUuid) throws OpenActivitiesException {
        // Results are scoped to the member of the current execution context.
        return _dao.getRelatedMembers(getExecutionContext().getMemberId(), activityUuid);
    }
    
    /**
     * Finds members related to the logged in person, matching the filter.
     * 
     * @param filter
     * @return <code>MemberProfile</code> array
     * @throws OpenActivitiesException
     */
    public MemberProfile[] findRelatedMembers(String filter) throws OpenActivitiesException {
        return _dao.findRelatedMembers(getExecutionContext().getMemberId(), filter);
    }

    /**
     * Finds members matching the filter.
     * 
     * @param filter
     * @return
     * @throws com.ibm.openactivities.exception.OpenActivitiesException
     */
    public MemberProfile[] findMembers(String filter) throws OpenActivitiesException {
        return _dao.findMembers(filter);
    }

    /**
     * zero or more members are returned
     * lastMemberId may be empty (treat as find all)
     * 
     * @param lastMemberId
     * @return
     * @throws OpenActivitiesException
     */
    public MemberProfile[] findAllMembers(String lastMemberId)
            throws OpenActivitiesException {

        String localFilter = null;
        // A null or empty lastMemberId is passed to the store as "0", so the store never receives
        // null or empty here.
        if (lastMemberId == null || lastMemberId.length() == 0)
            localFilter = "0";
        else
            localFilter = lastMemberId;
        
        return _dao.findAllMembers(localFilter);
    }

    /**
     * Returns groups matching the filter value.
     * 
     * @param filter
     * @return
     * @throws com.ibm.openactivities.exception.OpenActivitiesException
     */
    public MemberProfile[] findGroups(String filter) throws com.ibm.openactivities.exception.OpenActivitiesException {
        return _dao.findGroups(filter);
    }
    
    /**
     * Returns all groups and communites
     * 
     * @return
     * @throws com.ibm.openactivities.exception.OpenActivitiesException
     */
    public MemberProfile[] findGroupsAndCommunitiesAll() throws com.ibm.openactivities.exception.OpenActivitiesException {
        return _dao.findGroupsAndCommunitiesAll();
    }
    
}
