package com.ibm.openactivities.data.helper;

import com.ibm.openactivities.constant.Permission;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.NodeSummary;

/**
 * This class determines if someone has permission to accomplish a particular
 * action on a node. This class can be used with multiple member identifiers,
 * memberId, e-mail, and exId. For example, it will be possible to compare the
 * created member of a node with the passed-in member based on e-mail and exId.
 */
public class PermissionHelper
{
    /**
     * The node that you want to determine permissions for.
     */
    private final NodeSummary _summary;

    /**
     * A helper class that interprets the node's permissions bitmask.
     */
    private final PermissionMaskHelper _maskHelper;

    /**
     * The memberId of the actor that you want to determine permissions for.
     */
    private final String _memberId;

    /**
     * The e-mail address of the actor that you want to determine permissions
     * for.
     */
    private final String _email;

    /**
     * The exID of the actor that you want to determine permissions for.
     */
    private final String _exId;

    /**
     * Constructor setting the email and exId fields to null.
     * 
     * @param memberId
     *            The memberId of the actor.
     * @param summary
     *            A node.
     */
    public PermissionHelper(String memberId, NodeSummary summary)
    {
        _summary = summary;
        // The summary is dereferenced at once, so a null node throws NullPointerException here.
        // The permission mask is read only now, so later changes to the node's permissions are not
        // seen by this helper.
        _maskHelper = new PermissionMaskHelper(_summary.getPermissions());
        _memberId = memberId;
        _email = null;
        _exId = null;
    }

    /**
     * Constructor setting the exId field to null.
     * 
     * @param memberId
     *            The memberId of the actor.
     * @param email
     *            The e-mail address to check.
     * @param summary
     *            A node.
     */
    public PermissionHelper(String memberId, String email, NodeSummary summary)
    {
        _summary = summary;
        // As in the other constructors, a null summary fails here and the mask is fixed at
        // construction.
        _maskHelper = new PermissionMaskHelper(_summary.getPermissions());
        _memberId = memberId;
        _email = email;
        _exId = null;
    }

    /**
     * Constructor setting all member identifiers.
     *
     * @param memberId
     *            The memberId of the actor.
     * @param email
     *            The e-mail address to check
     * @param exId
     *            The exId to check.
     * @param summary
     *            The node.
     */
    public PermissionHelper(String memberId, String email, String exId, NodeSummary summary)
    {
        _summary = summary;
        _maskHelper = new PermissionMaskHelper(_summary.getPermissions());
        _memberId = memberId;
        _email = email;
        _exId = exId;
    }

    /**
     * Determines whether or not this node was created by the passed-in
     * identifiers.
     * 
     * @return True if the node was created by the input identifiers. Note that
     *         null values do not match null values.
     */
    private boolean isCreator() 
    {
        boolean result = false;
        String creatorIdentifier = null;
        String creatorEmail = null;
        String creatorExId = null;

        // Get the individual identifiers for the creator.
        if (_summary != null && _summary.getCreated() != null 
                && _summary.getCreated().getMemberProfile() != null)
        {
            creatorIdentifier = _summary.getCreated().getMemberProfile().getMemberId();
            creatorEmail = _summary.getCreated().getMemberProfile().getEmail();
            creatorExId = _summary.getCreated().getMemberProfile().getExId();
        }

        // Identifiers are compared case-insensitively and cross-matched. The memberId is tried
        // against the creator's memberId, email and exId, the email against email and exId, and
        // the exId only against exId. A null creator value never matches, so a node without a
        // creator profile has no creator.
        if (_memberId != null && (_memberId.equalsIgnoreCase(creatorIdentifier)
                    || _memberId.equalsIgnoreCase(creatorEmail)
                    || _memberId.equalsIgnoreCase(creatorExId)))
        {
            result = true;
        }
        else if (_email != null 
                    && (_email.equalsIgnoreCase(creatorEmail) 
                            || _email.equalsIgnoreCase(creatorExId)))
        {
            result = true;
        }
        else if (_exId != null && _exId.equalsIgnoreCase(creatorExId))
        {
            result = true;
        }

        return result;
    }

    /**
     * Does the current user have permission to check tasks?
     * 
     * @param assessedId
     *            The profile of the member being assessed.
     * 
     * @return True if the user has permission to check tasks; otherwise false.
     */
    public boolean canCheckTask(final MemberProfile assessedId)
    {
        /*
         * If the node is an activity, then the user must be the owner of the
         * activity in order to check the tasks.
         */
        if (_summary.isActivity())
        {
            // For an activity only ownership counts, and the assessed member and the creator are
            // not considered.
            return isOwner();
        }

        /*
         * If there is no assessed member, fall back to the permission to add
         * child entries.
         */
        if (assessedId == null)
        {
            return canAddChild();
        }

        // Only the assessed profile's memberId is compared, case-insensitively, with this helper's
        // memberId; email and exId play no part here. isOwner is tested first, so isCreator runs
        // only when ownership is missing.
        String assessedIdentifier = assessedId.getMemberId();

        /*
         * If the current user is not the owner or the creator, and the current
         * user is not the assessed user, then they do not have permission to
         * assess.
         */
        if (!(isOwner() || isCreator() || (_memberId != null && _memberId.equalsIgnoreCase(assessedIdentifier))))
            return false;

        /*
         * Otherwise they have permission to check tasks.
         */
        return true;
    }

    /**
     * Generate the Permission enumeration for the edit operation based on the
     * current node to be edited.
     * 
     * @return The appropriate Permission enumeration.
     */
    public Permission getEditPermission()
    {
        Permission result = null;
        // An activity always maps to EDIT_ACTIVITY, whether or not the current user created it.
        if (_summary.isActivity())
        {
            result = Permission.EDIT_ACTIVITY;
        }
        else
        {
            /*
             * Personal-entry permission applies when the current user created
             * the node, or when the node is a placeholder outside a pattern.
             */
            if (isCreator() || (!_summary.isInPattern() && _summary.isPlaceholder()))
            {
                result = Permission.EDIT_PERSONAL_ENTRIES;
            }
            else
            {
                result = Permission.EDIT_ALL_ENTRIES;
            }
        }

        return result;
    }
    
    /**
     * Does the current user have permission to edit the node?
     * 
     * @return True if the user has permission to edit the node; otherwise false.
     */
    public boolean canEdit()
    {
        // getEditPermission never returns null, so getMask below is always reachable.
        Permission operationPermission = getEditPermission();

        // Get whether or not they have capability.
        return _maskHelper.hasPermission(operationPermission.getMask());
    }
    
    /**
     * Generate the Permission enumeration for the delete operation based on the
     * current node to be edited.
     * 
     * @return The appropriate Permission enumeration.
     */
    public Permission getDeletePermission()
    {
        Permission result = null;
        // Unlike edit, delete has no placeholder case: a placeholder not created by the user needs
        // DELETE_ALL_ENTRIES.
        if (_summary.isActivity())
        {
            result = Permission.DELETE_ACTIVITY;
        }
        else
        {
            /*
             * Personal-entry permission applies when the current user created
             * the node.
             */
            if (isCreator())
            {
                result = Permission.DELETE_PERSONAL_ENTRIES;
            }
            else
            {
                result = Permission.DELETE_ALL_ENTRIES;
            }
        }

        return result;
    }

    /**
     * Does the current user have permission to delete a node?
     * 
     * @return True if the user has permission; otherwise false.
     */
    public boolean canDelete()
    {
        // getDeletePermission never returns null, so getMask is always reachable.
        Permission operationPermission = getDeletePermission();

        // Get whether or not they have capability.
        return _maskHelper.hasPermission(operationPermission.getMask());
    }

    /**
     * Does the current user have permission to add a child node?
     * 
     * @return True if the user has permission; otherwise false.
     */
    public boolean canAddChild()
    {
        return _maskHelper.hasPermission(Permission.CREATE_ENTRIES.getMask());
    }

    /**
     * Does the current user have permission to view the node?
     * 
     * @return True if the user has permission; otherwise false.
     */
    public boolean canView()
    {
        // Entries need the same VIEW_ACTIVITY bits as activities.
        return _maskHelper.hasPermission(Permission.VIEW_ACTIVITY.getMask());
    }

    /**
     * Generate the Permission enumeration for the tag operation based on the
     * current node to be tagged.
     * 
     * @return The appropriate Permission enumeration, or null for a private
     *         entry not created by the current user.
     */
    public Permission getTagPermission()
    {
        Permission result = null;
        if (_summary.isActivity())
        {
            result = Permission.EDIT_ACTIVITY_TAGS;
        }
        else
        {
            // The creator check comes first, so a creator may tag even a private entry. For anyone
            // else a private entry leaves the result null.
            if (isCreator())
            {
                result = Permission.EDIT_PERSONAL_ENTRY_TAGS;
            }
            else if (!_summary.isPrivate())
            {
                result = Permission.EDIT_ALL_ENTRY_TAGS;
            }
        }

        return result;
    }

    /**
     * Does the current user have permission to tag the node?
     * 
     * @return True if the user has permission; otherwise false.
     */
    public boolean canTag()
    {
        Permission operationPermission = getTagPermission();

        // Get whether or not they have capability.
        return operationPermission != null
                && _maskHelper.hasPermission(operationPermission.getMask());
    }
    
    /**
     * Does the current user has permission to edit the design of the node?
     * 
     * @return True if the user has permission; otherwise false.
     */
    public boolean canDesign()
    {
        return _maskHelper.hasPermission(Permission.DESIGN_ACTIVITY.getMask());
    }

    /**
     * Checks whether user can add a participant to the node
     * 
     * @param role
     *            The role of the user.
     * @return True if the user has permission; otherwise false.
     */
    public boolean canAddPermission(final int role)
    {
        // A role of 0 checks the ADD_MEMBERS bits. Any other role is treated as a bitmask and
        // passes only if every one of its bits is already in this node's mask.
        return (role == 0 ? _maskHelper
                .hasPermission(Permission.ADD_MEMBERS.getMask())
                : _maskHelper.hasPermission(role));
    }

    /**
     * Checks whether user can remove a participant from the node
     * 
     * @param role
     *            The role of the user.
     * @return True if the user has permission; otherwise false.
     */
    public boolean canRemovePermission(final int role)
    {
        // Same rule as canAddPermission, with DELETE_MEMBERS for a role of 0.
        return (role == 0 ? _maskHelper
                .hasPermission(Permission.DELETE_MEMBERS.getMask())
                : _maskHelper.hasPermission(role));
    }
    
    /**
     * Is the current user the owner of the node?
     * 
     * @return True if the user has the activity owner permission.
     */
    public boolean isOwner()
    {
        // Ownership is a bit in the mask, not a comparison with the creator, so creating a node
        // does not by itself make the user its owner.
        return _maskHelper.hasPermission(Permission.ACTIVITY_OWNER.getMask());
    }
}
