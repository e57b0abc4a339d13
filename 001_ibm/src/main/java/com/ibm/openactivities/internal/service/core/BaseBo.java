package com.ibm.openactivities.internal.service.core;

import com.ibm.openactivities.ExecutionContext;
import com.ibm.openactivities.constant.Permission;
import com.ibm.openactivities.data.AclEntry;
import com.ibm.openactivities.data.EventLogEntry;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeRetrievalOptions;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.service.store.DaoFactory;
import com.ibm.openactivities.util.GuidGenerator;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Base class for all BOs, implements common functions
 * for loading/saving.
 *       
 */
public abstract class BaseBo implements OpenFlags
{
    /**
     * Named after the package, so all business objects in this package log through one shared
     * logger.
     */
    private static final Logger LOGGER = Logger.getLogger(BaseBo.class.getPackage().getName());
    private static ResourceBundleHelper RESOURCE = new ResourceBundleHelper(SchemaVersionBo.class);


    private final ExecutionContext _ec;
    /**
     * Stays null until open() is called and again after close(); isFlagSet() treats null as "no
     * flag set".
     */
    private BitSet _flags;
    private boolean _isOpen = false;
    private DaoFactory _daoFactory = DaoFactory.INSTANCE;

    protected BaseBo(ExecutionContext ec)
    {
        _ec = ec;
    }

    public ExecutionContext getExecutionContext()
    {
        return _ec;
    }

    public MemberProfile getMemberProfile() throws OpenActivitiesException
    {
        // The guard avoids building the message string when FINEST logging is off.
        if (LOGGER.isLoggable(Level.FINEST))
        {
            LOGGER.finest("BaseBo:getMemberProfile:exId=" + getExecutionContext().getExId());
        }

        // The profile is opened with this object's flags, which are null if this object was never
        // opened.
        MemberProfileBo bo = new MemberProfileBo(getExecutionContext());
        bo.openByMemberId(getExecutionContext().getMemberId(), getFlags());
        return bo.toDataObject();
    }

    protected BitSet getFlags()
    {
        return _flags;
    }

    public boolean isOpen()
    {
        return _isOpen;
    }

    /**
     * Only records the flags and marks the object open; nothing is loaded here. Subclasses call
     * this before their own checks so that skipPermissionCheck() sees the new flags.
     */
    protected void open(BitSet flags) throws OpenActivitiesException
    {
        _flags = flags;
        _isOpen = true;
    }

    /**
     * Clearing the flags makes every later isFlagSet() call return false.
     */
    public void close()
    {
        _isOpen = false;
        _flags = null;
    }

    public DaoFactory getDaoFactory() throws OpenActivitiesException
    {
        return _daoFactory;
    }

    /**
     * Returns false, rather than throwing, when the object is not open.
     */
    protected boolean isFlagSet(int flag)
    {
        boolean isFlagSet = false;

        if (_flags != null)
        {
            isFlagSet = _flags.get(flag);
        }

        return isFlagSet;
    }

    /**
     * True when flag bit 1 is set or the execution context turns off enforcement; either one is
     * enough.
     */
    protected boolean skipPermissionCheck()
    {
        // skip permission check for case when we're opening a node for an internal operation
        if (   isFlagSet(OVERRIDE_PERMISSION_CHECK)
            || getExecutionContext().isSecurityEnforcementDisabled())
        {
            return true;
        }

        return false;
    }

    protected String generateUuid()
    {
        return GuidGenerator.next();
    }

    /**
     * Save an event log entry.
     * @param item  the event log entry to insert into the database
     * @param profile profile of the person which triggered the event.
     */
    public void createLogEntry(EventLogEntry item, MemberProfile profile) throws OpenActivitiesException
    {
        // While sync is active no event is recorded, and the caller gets no sign that the entry
        // was dropped.
        if (getExecutionContext().isSyncActive())
        {
            return;
        }

        new EventLogEntryBo(getExecutionContext()).create(item, profile, getFlags());
    }

    /**
     * Create a log entry.
     * @param item  the log item
     */
    public void createLogEntry(EventLogEntry item) throws OpenActivitiesException
    {
        // Passes a null profile.
        createLogEntry(item, null);
    }

    /** ---------------- shared helper methods below this line ---------------- **/

    public static int UUID_LENGTH = 36;

    /**
     * Restrict a uuid to 36 characters.
     * @param uuid  uuid
     * @return trimmed uuid
     */
    public static String trimUuid(String uuid)
    {
        // Null is returned as null and shorter strings are returned unchanged; a 40-character
        // value is cut to its first 36.
        String trimmed = uuid;

        if (uuid != null && uuid.length() > UUID_LENGTH)
        {
            trimmed = uuid.substring(0,UUID_LENGTH);
        }

        return trimmed;
    }

    /**
     * Matches any single one of the characters !, % or _.
     */
    protected static Pattern sqlWildcardPatt = Pattern.compile("(!|%|_)");

    protected static void populatePermissions(NodeSummary ns, AclEntry[] entries) throws OpenActivitiesException
    {
        // A null entry array leaves the node's existing permissions as they are; they are not
        // reset to 0.
        if (entries != null)
        {
            ns.setPermissions(computePermissions(entries));
        }
    }

    protected static void populatePermissions(AclBo bo, AclEntry[] entries) throws OpenActivitiesException
    {
        if (entries != null)
        {
            bo.setPermissions(computePermissions(entries));
        }
    }

    // return aggregated permissions present on the current node for the user identified by memberId associated with this ExecutionContext
    private static int computePermissions(AclEntry[] entries) throws OpenActivitiesException
    {
        if (entries != null)
        {
            return computePermissions(entries, 0, entries.length);
        }
        else
        {
            return 0;
        }
    }

    /**
     * ORs the permission bits of entries in [start, end). The first entry with member type 0
     * replaces everything gathered so far and stops the loop. For example, bits 1 and 4 followed
     * by a type-0 entry with 2 give 2, not 7. An empty range gives 0.
     */
    private static int computePermissions(AclEntry[] entries, int start, int end) throws OpenActivitiesException
    {
        int perms = 0;

        for (int i = start; i < end; ++i)
        {
            AclEntry entry = entries[i];

            // an entry of member type 0 decides the permissions on its own
            if (entry.getMemberType() == MemberProfile.MemberType.PERSON)
            {
                perms = entry.getPermissions();
                break;
            }
            else
            {
                perms |= entry.getPermissions();
            }
        }

        return perms;
    }

    protected AclEntry[] getEntries(String nodeUuid) throws OpenActivitiesException
    {
        List<String> memIds = getExecutionContext().getNamesList(true);
        return getDaoFactory().getAclEntryDao().getAclEntriesForNodes(memIds, new String[] { nodeUuid });
    }

    protected int getPermissions(String nodeUuid) throws OpenActivitiesException
    {
        // Same lookup as getEntries(), folded into one permission value.
        return computePermissions(getDaoFactory().getAclEntryDao()
                .getAclEntriesForNodes(getExecutionContext().getNamesList(true), new String[] { nodeUuid }));
    }

    protected void populateNodePermissions(NodeSummary nodeSummary) throws OpenActivitiesException
    {
        // Permissions are read from the ACL of the node's activity uuid, not from the node's own
        // uuid.
        populatePermissions(nodeSummary, getDaoFactory().getAclEntryDao()
                .getAclEntriesForNodes(getExecutionContext().getNamesList(true),
                                       new String[] { nodeSummary.getActivityUuid() }));
    }

    protected void populateCollectionPermissions(NodeCollection nodeCollection) throws OpenActivitiesException
    {
        populateCollectionPermissions(nodeCollection, null);
    }

    /**
     * Relies on the DAO returning the entries for one node next to each other. Nodes with no
     * entries get no key in the map, and the caller then leaves them untouched.
     */
    private void populateCollectionHelper(ArrayList<String> nodeIds, Map<String,Integer> permissions, List<String> memIds) throws OpenActivitiesException
    {
        String[] nodes = nodeIds.toArray(new String[nodeIds.size()]);
        AclEntry[] entries = getDaoFactory().getAclEntryDao().getAclEntriesForNodes(memIds, nodes);

        // group consecutive entries of the same node and compute their permissions
        for (int i=0; i < entries.length; )
        {
            String nodeUuid = entries[i].getObjectUuid();
            int j = i+1;

            while ((j < entries.length) && (nodeUuid.equals(entries[j].getObjectUuid())))
            {
                ++j;
            }

            // put() replaces any earlier value, so if a node's entries were split into two runs,
            // only the last run would count.
            permissions.put(nodeUuid, new Integer(computePermissions(entries, i, j)));
            i = j;
        }
    }

    protected void populateCollectionPermissions(NodeCollection nodeCollection, NodeSummary defaultNode) throws OpenActivitiesException
    {
        // The collection's node array must not be null; an empty array returns at once.
        NodeSummary[] nodes = nodeCollection.getNodes();

        if (nodes.length <= 0)
        {
            return;
        }

        // administrators automatically don't have issues with permissions.
        if (getExecutionContext().isAdministrator())
        {
            return;
        }

        // find the distinct node ids.
        // If more than one node in collection, this set will be size > 1
        Set<String> nodeIds = new HashSet<String>();

        // The set removes duplicates, so each activity is queried only once however many nodes
        // share it.
        for (int i=0; i < nodes.length; ++i)
        {
            nodeIds.add(nodes[i].getActivityUuid());
        }

        // may be able to avoid another SQL call: if all the nodes in the
        // collection are children of the given parent which has
        // populated permissions then just copy them to the child nodes.
        if (defaultNode != null && defaultNode.getPermissions() > 0 && nodeIds.size() == 1 && nodeIds.contains(defaultNode.getActivityUuid()))
        {
            for (int i=0; i < nodes.length; ++i)
            {
                nodes[i].setPermissions(defaultNode.getPermissions());
            }

            return;
        }

        // get permissions for the nodes in batches of 50.
        List<String> memIds = getExecutionContext().getNamesList(true);
        Iterator<String> iterator = nodeIds.iterator();
        Map<String,Integer> permissions = new HashMap<String,Integer>();
        ArrayList<String> nodeIdsSubset = new ArrayList<String>();

        // Put out 50 at a time, until all nodes have permissions
        while (iterator.hasNext())
        {
            nodeIdsSubset.add(iterator.next());

            if (nodeIdsSubset.size() >= 50)
            {
                populateCollectionHelper(nodeIdsSubset, permissions, memIds);
                // The helper copies the list into an array, so the same list can be cleared and
                // reused for the next batch.
                nodeIdsSubset.clear();
            }
        }

        // put out the properties that weren't quite 50..
        if (nodeIdsSubset.size() > 0)
        {
            populateCollectionHelper(nodeIdsSubset, permissions, memIds);
        }

        // now put the permissions on the actual nodes
        for (int i=0; i < nodes.length; ++i)
        {
            NodeSummary node = nodes[i];
            Integer perm = permissions.get(node.getActivityUuid());

            // Nodes with no matching ACL entries keep whatever permissions they already had.
            if (perm != null)
            {
                node.setPermissions(perm);
            }
        }
    }

    /**
     * Logs the access violation at INFO and also returns the message to the caller.
     */
    protected String logPerimissionFailure(String field, int perm, int expectedPerm)
    {
        String message = RESOURCE.getString("info.access.violation",
                                            getExecutionContext().getMemberId(),
                                            field,
                                            Permission.toPermissionsString(perm),
                                            Permission.toPermissionsString(expectedPerm));
        LOGGER.info(message);
        return message;
    }

    protected String logPermissionFailure(String field, int perm, String expectedPermString)
    {
        String message = RESOURCE.getString("info.access.violation",
                                            getExecutionContext().getMemberId(),
                                            field,
                                            Permission.toPermissionsString(perm),
                                            expectedPermString);
        LOGGER.info(message);
        return message;
    }

    /**
     * Returns -1 when there are no options, when results are skipped, or when the page is full,
     * since more rows may exist. Otherwise returns the count. With a maximum of 20, 7 nodes give 7
     * and 20 nodes give -1.
     */
    protected int getSelectedRowCount(NodeCollection nodesData, NodeRetrievalOptions options)
    {
        int selectedRowCount = -1;

        if (options == null)
        {
            return selectedRowCount;
        }

        if (options.getSkipResults() > 0)
        {
            return selectedRowCount;
        }

        NodeSummary[] nodes = nodesData.getNodes();
        int count;

        if (nodes == null)
        {
            count = 0;
        }
        else
        {
            count = nodes.length;
        }

        if (count < options.getMaxResults())
        {
            selectedRowCount = count;
        }

        return selectedRowCount;
    }

    /**
     * This method takes the member emails and makes sure the emails are
     * converted to userids.
     *
     * It is possible that a member profile with that email could not be
     * found in the database; in that case the member is left unchanged.
     */
    protected void verifyMemberIds(NodeRetrievalOptions options) throws OpenActivitiesException
    {
        if (options == null)
        {
            return;
        }

        String[] memberIds = options.getMemberIds();

        if (memberIds != null && memberIds.length > 0)
        {
            String member;

            for (int i = 0; i < memberIds.length; i++)
            {
                member = memberIds[i];

                // Elements must be non-null: indexOf() on a null element throws outside the try
                // block.
                if (member.indexOf("@") != -1)
                {
                    MemberProfileBo bo = new MemberProfileBo(getExecutionContext());

                    try
                    {
                        // A NullPointerException from the lookup leaves this entry as it was
                        // given.
                        bo.openByEmail(member, false);
                        memberIds[i] = bo.toDataObject().getMemberId();
                    }
                    catch (NullPointerException e)
                    {
                        // just ignore for now, since if the memberProfile could not found
                        // for that member id, then we just ignore that member.  It should only
                        // match members inside of IBMConnections when using the getMemberList API
                    }
                }
                else if (member.indexOf("-") != -1)
                {
                    MemberProfileBo bo = new MemberProfileBo(getExecutionContext());

                    // this does not throw an excetpion if the profile isn't found
                    try
                    {
                        bo.openByExId(member);
                        memberIds[i] = bo.toDataObject().getMemberId();
                    }
                    catch (NullPointerException e)
                    {
                        // just ignore for now, since if the memberProfile could not found
                        // for that member id, then we just ignore that member.  It should only
                        // match members inside of IBMConnections when using the getMemberList API
                    }
                }
            }

            options.setMemberIds(memberIds);
        }

        // The same conversion is applied to the assigned-to list.
        memberIds = options.getAssignedTo();

        if (memberIds != null && memberIds.length > 0)
        {
            String member;

            for (int i = 0; i < memberIds.length; i++)
            {
                member = memberIds[i];

                if (member.indexOf("@") != -1)
                {
                    MemberProfileBo bo = new MemberProfileBo(getExecutionContext());

                    try
                    {
                        bo.openByEmail(member, false);
                        memberIds[i] = bo.toDataObject().getMemberId();
                    }
                    catch (NullPointerException e)
                    {
                        // just ignore for now, since if the memberProfile could not found
                        // for that member id, then we just ignore that member.  It should only
                        // match members inside of IBMConnections when using the getMemberList API
                    }
                }
                else if (member.indexOf("-") != -1)
                {
                    MemberProfileBo bo = new MemberProfileBo(getExecutionContext());

                    try
                    {
                        bo.openByExId(member);
                        memberIds[i] = bo.toDataObject().getMemberId();
                    }
                    catch (NullPointerException e)
                    {
                        // ignore if we can't find user by Exid
                    }
                }
            }

            options.setAssignedTo(memberIds);
        }
    }
}
