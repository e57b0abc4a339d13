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
     * This overload takes the same two arguments as findRelatedMembers, which is documented to
     * filter by name prefix.
     */
    public MemberProfile[] getRelatedMembers(String memberUuid, String name);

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
     * findMembers and findAllMembers both take only a name filter.
     */
    public MemberProfile[] findMembers(String name);
    public MemberProfile[] findAllMembers(String name);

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
