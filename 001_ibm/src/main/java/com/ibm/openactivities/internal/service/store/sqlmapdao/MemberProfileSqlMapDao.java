/*
 * Reads and writes member profile rows through iBatis mapped statements named "MemberProfile.*",
 * turning each SQLException into a DaoException whose message comes from the shared resource
 * bundle. Write methods fill in default timestamps or an id on the passed object before saving,
 * and do nothing when given a null object or member id. Single-key lookups return null for a null
 * key, while name and pattern searches lowercase their input and the pattern ones wrap it in SQL
 * LIKE wildcards; list results come back as arrays. Some related-member queries pick an
 * Oracle-specific statement based on BaseDao's database type.
 */
package com.ibm.openactivities.internal.service.store.sqlmapdao;

import com.ibatis.dao.client.DaoException;
import com.ibatis.dao.client.DaoManager;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.internal.service.store.interfaces.MemberProfileDao;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.util.GuidGenerator;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * DB operations for MemberProfile objects using iBatis
 */
public class MemberProfileSqlMapDao extends BaseDao implements MemberProfileDao
{
	/**
	 * Upper bound on rows returned by one findAllMembers call.
	 */
	private static int MEMBER_BATCH_SIZE = 200;

    private static ResourceBundleHelper _csresource =
        CSResourceBundle.getResourceHelper();

    public MemberProfileSqlMapDao(DaoManager daoManager)
    {
        super(daoManager);
    }


    /*
     * insert
     */
    public void insert(MemberProfile mbr)
    {
        try
        {
            // A null profile is ignored rather than rejected, so the caller gets no error for it.
            if (mbr == null) {
                return;
            }

            // Defaults are written onto the caller's object, so after the call it carries the
            // creation time and generated id that were stored.
            if (mbr.getCreated() == null) {
                mbr.setCreated(new Date(System.currentTimeMillis()));
            }
            if (mbr.getMemberId() == null) {
            	mbr.setMemberId(GuidGenerator.next());
            }

            // The insert statement receives the whole profile object, including the defaults just
            // set.
            getSqlMapExecutor().insert("MemberProfile.insertMemberProfile",
                                     mbr);
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.insert.memberprofile", new Object[]{e}),
                                   e);
        }
    }

    /*
     * update
     */
    public void update(MemberProfile mbr)
    {
        try
        {
            if (mbr == null) {
                return;
            }
            // Only fills updated when the caller left it empty; an explicit value is saved as
            // given.
            if (mbr.getUpdated() == null) {
                mbr.setUpdated(new Date(System.currentTimeMillis()));
            }

            getSqlMapExecutor().update("MemberProfile.updateMemberProfile",
                                     mbr);
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.update.memberprofile", new Object[]{e}),
                                   e);
        }
    }
    
    /*
     * update, including the last login
     */
    public void updateIncludeLastLogin(MemberProfile mbr)
    {
        try
        {
            if (mbr == null) {
                return;
            }

            // Unlike update, no timestamp is filled in here; the profile's fields are passed to
            // the statement as they are.
            getSqlMapExecutor().update("MemberProfile.updateMemberProfileIncludeLastLogin",
                                     mbr);
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.update.memberprofile", new Object[]{e}),
                                   e);
        }
    }

    /*
     * updateLocale
     */
    public void updateLocale(String memberId, String locale)
    {
        try
        {
            if (memberId == null) {
                return;
            }

            // Named parameters for the mapped statement; the keys must match the names it
            // references.
            Map args = new TreeMap();

            args.put("memberId", memberId);
            // locale is passed through unchecked, so a null locale reaches the statement as null.
            args.put("locale", locale);

            getSqlMapExecutor().update("MemberProfile.updateMemberProfileLocale",
                                     args);
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.update.memberprofile", new Object[]{e}),
                                   e);
        }
    }

    /*
     * updateLastLogin
     */
    public void updateLastLogin(String memberId, Date lastLogin)
    {
        try
        {
            if (memberId == null) {
                return;
            }

            Map args = new TreeMap();

            args.put("memberId", memberId);
            // lastLogin is passed as given, null included, unlike updateCreated which substitutes
            // the current time.
            args.put("lastLogin", lastLogin);

            getSqlMapExecutor().update("MemberProfile.updateMemberProfileLastLogin",
                                     args);
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.update.memberprofile", new Object[]{e}),
                                   e);
        }
    }

    /*
     * updateCreated
     */
    public void updateCreated(String memberId, Date created)
    {
        try
        {
            if (memberId == null) {
                return;
            }

            Map args = new TreeMap();

            args.put("memberId", memberId);
            // A null created date becomes the current time, so the statement always receives a
            // value.
            args.put("created", created != null ?
                            created : new Date(System.currentTimeMillis()));

            getSqlMapExecutor().update("MemberProfile.updateMemberProfileCreated",
                                     args);
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.update.memberprofile", new Object[]{e}),
                                   e);
        }
    }

    /*
     * purge
     */
    public void purge(String memberId)
    {
        try
        {
            if (memberId == null) {
                return;
            }
            // Deletes by member id; the returned row count is ignored, so a missing row raises no
            // error here.
            getSqlMapExecutor().delete("MemberProfile.purgeMemberProfile", memberId);
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.purge.memberprofile", new Object[]{e}),
                                   e);
        }
    }

    /*
     * getMemberProfile
     */
    public MemberProfile getMemberProfile(String memberId)
    {
        try
        {
            if (memberId == null) {
                return null;
            }

            // Returns the single row the statement yields cast to MemberProfile, or null when none
            // matches.
            return (MemberProfile)getSqlMapExecutor().queryForObject("MemberProfile.getMemberProfile",
                                                             memberId);
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.memberprofile", new Object[]{e}),
                                   e);
        }
    }

    /*
     * getMemberProfileByExId
     */
    public MemberProfile getMemberProfileByExId(String exId)
    {
        try
        {
            if (exId == null) {
                return null;
            }

            return (MemberProfile)getSqlMapExecutor().queryForObject("MemberProfile.getMemberProfileByExId",
                                                            exId);
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.memberprofile", new Object[]{e}),
                                   e);
        }
    }

    /*
     * getMemberProfileByEmail
     */
    public MemberProfile getMemberProfileByEmail(String email)
    {
        try
        {
            if (email == null) {
                return null;
            }

            // The email is lowercased before the lookup, so mixed-case input always reaches the
            // statement in lower case.
            return (MemberProfile)getSqlMapExecutor().queryForObject("MemberProfile.getMemberProfileByEmail",
                                                            email.toLowerCase());
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.memberprofile", new Object[]{e}),
                                   e);
        }
    }


    public MemberProfile[] getMemberProfilesByName(String name, int type)
    {
        MemberProfile[] members = null;

        try
        {
            Map args = new TreeMap();
            // The name is lowercased and the type boxed for the statement's parameter map.
            args.put("name", name.toLowerCase());
            args.put("type", new Integer(type));

            List l =
                getSqlMapExecutor().queryForList("MemberProfile.getMemberProfilesByName",
                                                 args);

            // toArray with a sized array gives a typed MemberProfile[]; an empty result gives a
            // zero-length array.
            members = (MemberProfile[])l.toArray(new MemberProfile[l.size()]);
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.memberprofile.byname", new Object[]{e}),
                                   e);
        }

        return members;
    }


    /*
     * getRelatedMembers
     */
    public MemberProfile[] getRelatedMembers(String memberId)
    {
        // Passing null as the activity selects the activity-independent query in the overload
        // below.
        return getRelatedMembers(memberId, null);
    }


    /*
     * getRelatedMembers
     */
    public MemberProfile[] getRelatedMembers(String memberId,
                                             String activityUuid)
    {
        MemberProfile[] members = null;

        try
        {
            List l = null;

            // With no activity, the query depends on the database: Oracle gets its own statement,
            // every other database the generic one.
            if (activityUuid == null)
            {
                // Oracle
                if (getDbType() == ORACLE) {
                    l = getSqlMapExecutor().queryForList("MemberProfile.getRelatedMembersOra",
                                                         memberId);
                }
                else {
                    l = getSqlMapExecutor().queryForList("MemberProfile.getRelatedMembers",
                                                         memberId);
                }
            }
            else
            {
                Map args = new TreeMap();
                args.put("activityUuid", activityUuid);
                args.put("memberId", memberId);
                // BaseDao's setupMemberCredentials adds its own entries to the same map before the
                // activity-members query runs.
                setupMemberCredentials(args);

                l = getSqlMapExecutor().queryForList("MemberProfile.getActivityMembers",
                                                     args);
            }

            // Every branch above sets l before it is converted to an array.
            members = (MemberProfile[])l.toArray(new MemberProfile[l.size()]);
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.relatedpeople", new Object[]{e}),
                                   e);
        }

        return members;
    }



    /*
     * findRelatedMembers
     */
    public MemberProfile[] findRelatedMembers(String memberId, String pattern)
    {
        MemberProfile[] members = null;
        try
        {
            // Example: "Ann" becomes "%ann%", matching the text anywhere within the compared
            // value.
            pattern = "%" + pattern.toLowerCase() + "%";
            Map args = new TreeMap();
            args.put("memberId", memberId);
            args.put("s1", pattern);
            List l = null;

            // Oracle
            if (getDbType() == ORACLE) {
                l = getSqlMapExecutor().queryForList("MemberProfile.findRelatedMembersOra",
                                                     args);
            }
            else {
                l = getSqlMapExecutor().queryForList("MemberProfile.findRelatedMembers",
                                                     args);
            }
            members = (MemberProfile[])l.toArray(new MemberProfile[l.size()]);
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.relatedpeople", new Object[]{e}),
                                   e);
        }

        return members;
    }

    /**
     * findMembers
     */
    public MemberProfile[] findMembers(String pattern)
    {
        MemberProfile[] members = null;

        try
        {
            // Each space becomes a wildcard too, so "john smith" becomes "%john%smith%", matching
            // the words in that order with anything between them.
            String likePattern = "%" + pattern.toLowerCase().replaceAll(" ", "%") + "%";

            Map args = new TreeMap();
            args.put("s1", likePattern);
            // This fixed id is passed to the statement as adminId alongside the pattern.
            args.put("adminId", "000000000000000000000000000000000000");

            List l =
                getSqlMapExecutor().queryForList("MemberProfile.findMembers",
                                                 args);

            members = (MemberProfile[])l.toArray(new MemberProfile[l.size()]);
        }
        catch (SQLException e)
        {
            // Unlike the other lookups, the message is formatted with the search pattern rather
            // than the exception; the exception is still attached as the cause.
            throw new DaoException(_csresource.getString("err.get.memberprofile", pattern),
                                   e);
        }

        return members;
    }

    /**
     * findAllMembers
     */
    public MemberProfile[] findAllMembers(String lastMemberId)
    {
        MemberProfile[] members = null;

        try
        {
           Map args = new TreeMap();
           // The statement receives lastMemberId, which may be null, together with the fixed
           // adminId.
           args.put("lastMemberId", lastMemberId);
           args.put("adminId", "000000000000000000000000000000000000");

            // Skip 0 and max MEMBER_BATCH_SIZE cap a single call at 200 rows.
            List l = getSqlMapExecutor().queryForList("MemberProfile.findAllMembers",
                                                 args, 0, MEMBER_BATCH_SIZE);

            members = (MemberProfile[])l.toArray(new MemberProfile[l.size()]);
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.memberprofile", e.toString()),
                                   e);
        }

        return members;
    }

    /*
     * findGroups
     */
    public MemberProfile[] findGroups(String pattern)
    {
        MemberProfile[] groups = null;
        // pattern1 matches values that start with the text and pattern2 values that end with it;
        // e.g. "Dev" gives "dev%" and "%dev".
        String pattern1 = pattern.toLowerCase() + "%";
        String pattern2 = "%" + pattern.toLowerCase();

        try
        {
            Map args = new TreeMap();
            args.put("s1", pattern1);
            args.put("s2", pattern2);

            List l = getSqlMapExecutor().queryForList("MemberProfile.findGroups",
                                                      args);
            groups =
                (MemberProfile[])l.toArray(new MemberProfile[l.size()]);
        }
        catch (SQLException e)
        {
            // The error message includes the prefix pattern and the exception.
            throw new DaoException(_csresource.getString("err.find.groups", new Object[]{pattern1, e}),
                                   e);
        }

        return groups;
    }


    /*
     * findGroupsAndCommunitiesAll
     */
    public MemberProfile[] findGroupsAndCommunitiesAll()
    {
        MemberProfile[] groups = null;

        try
        {
            // An empty map is passed, so the statement receives no parameters from here.
            Map args = new TreeMap();

            List l = getSqlMapExecutor().queryForList("MemberProfile.findGroupsAndCommunitiesAll",
                                                      args);
            groups =
                (MemberProfile[])l.toArray(new MemberProfile[l.size()]);
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.find.groups", new Object[]{"*", e}),
                                   e);
        }

        return groups;
    }

    public int countMembers()
    {
        int count = 0;

        try
        {
            // The statement takes no parameter; its single result is cast to Integer and unboxed.
            Integer countObj =
                (Integer)getSqlMapExecutor().queryForObject("MemberProfile.countMembers",
                                                            null);
            count = countObj.intValue();
        }
        catch (SQLException e)
        {
            // Count failures reuse the related-people error message key.
            throw new DaoException(_csresource.getString("err.get.relatedpeople", new Object[]{e}),
                                   e);
        }

        return count;
    }

    public int countDistinctOwners()
    {
        int count = 0;

        try
        {
            Integer countObj =
                (Integer)getSqlMapExecutor().queryForObject("MemberProfile.countDistinctOwners",
                                                            null);
            // Same shape as countMembers, using the distinct-owners statement.
            count = countObj.intValue();
        }
        catch (SQLException e)
        {
            throw new DaoException(_csresource.getString("err.get.relatedpeople", new Object[]{e}),
                                   e);
        }

        return count;
    }

}
