package com.ibm.openactivities.internal.service.store.interfaces;

import com.ibatis.dao.client.Dao;
import com.ibm.openactivities.data.MemberProfile;

import java.util.Date;

/**
 * Member profiles can be found by uuid, external id, email or name. Group and community lookups
 * also return MemberProfile objects.
 */
public interface MemberProfileDao extends Dao {
    public void insert(MemberProfile member);
    public void update(MemberProfile member);
    public void updateIncludeLastLogin(MemberProfile member);
    /**
     * Last login and created date each have a dedicated setter keyed by member uuid, apart from
     * the full-profile updates.
     */
    public void updateLastLogin(String uUID, Date lastLogin);
    public void updateCreated(String uUID, Date created);
    public void purge(String uUID);
    public int getDbType();
    public MemberProfile getMemberProfile(String uUID);
    public MemberProfile getMemberProfileByExId(String extId);
    public MemberProfile getMemberProfileByEmail(String email);
    public MemberProfile[] getMemberProfilesByName(String name, int type);
    public MemberProfile[] getRelatedMembers(String memberUuid);
    /**
     * The second argument is an activity uuid, not a name filter: when it is set, the members of
     * that activity are returned instead of the members related to memberUuid.
     */
    public MemberProfile[] getRelatedMembers(String memberUuid, String activityUuid);

    /**
     * Returns a list of MemberProfile objects that are members of any activity
     * owned by, or to which, the caller's memberUuid belongs. If the second
     * argument &quot;name&quot; is set, only members whose name starts with the
     * name argument is returned.
     *
     * @param memberUuid
     * @param name A filter for a partial name
     * @return
     */
    public MemberProfile[] findRelatedMembers(String memberUuid, String name);

    /**
     * findMembers takes only a name filter; findAllMembers takes only the last member id already
     * read and returns the members after it.
     */
    public MemberProfile[] findMembers(String name);
    public MemberProfile[] findAllMembers(String lastMemberId);

    /**
     * Return an array of groups that match the name
     * @param name
     * @return
     */
    public MemberProfile[] findGroups(String name);

    /**
     * Return an array of all groups and communities.
     * @return
     */
    public MemberProfile[] findGroupsAndCommunitiesAll();

    /**
     * Return the count of the number of users that have registered.
     * @return
     */
    public int countMembers();

    /**
     * Return a count of distinct users who have created content.
     * @return
     */
    public int countDistinctOwners();
    /**
     * Update the locale field of the named member
     * @param memberUuid
     * @param locale
     */
    public void updateLocale(String memberUuid, String locale);

}
