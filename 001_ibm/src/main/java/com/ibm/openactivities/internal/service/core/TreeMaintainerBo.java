/*
 * Keeps a node tree as TreeEntry rows: one row per node for each of its ancestors, plus one for
 * the node itself, each row holding that ancestor's depth. updateAddNode copies the parent's rows
 * for a new node, updateRemoveNode deletes a node's own rows, and the getters read rows through
 * the TreeDao built in the constructor. reparentThread rewrites the rows of a node and all its
 * descendants when the node moves under a new parent. It then shifts the depths that the move
 * changes.
 */
package com.ibm.openactivities.internal.service.core;

import com.ibm.openactivities.ExecutionContext;
import com.ibm.openactivities.data.Node;
import com.ibm.openactivities.data.NodeCollection;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.data.TreeEntry;
import com.ibm.openactivities.internal.service.store.interfaces.TreeDao;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TreeMaintainerBo extends BaseBo
{
    private static ResourceBundleHelper _csresource = CSResourceBundle.getResourceHelper();
    private TreeDao _dao = null;

    public TreeMaintainerBo(ExecutionContext executionContext) throws OpenActivitiesException
    {
        super(executionContext);
        _dao = getDaoFactory().getTreeDao();
    }

    public void updateAddNode(Node node, BitSet fieldSet) throws OpenActivitiesException
    {
        String nodeUuid = node.getUuid();
        String parentUuid = node.getParentUuid();

        List<TreeEntry> treeEntries = new LinkedList<TreeEntry>();

        // Example: if the parent's rows carry depths 0, 1 and 2, the new node gets copies of those
        // three rows plus a self row at depth 3. A node with no parent gets only a self row at
        // depth 0.
        if (parentUuid != null)
        {
            int maxDepth = 0;

            TreeEntry[] parentEntries = _dao.getAncestors(parentUuid);

            for (int i=0; i < parentEntries.length; i++)
            {
                // Cloned before setNodeUuid, so the parent's entries returned by the DAO are not
                // changed in place.
                TreeEntry entry = (TreeEntry) parentEntries[i].clone();
                entry.setNodeUuid(nodeUuid);
                maxDepth = Math.max(entry.getDepth(), maxDepth);
                treeEntries.add(entry);
            }

            treeEntries.add(new TreeEntry(nodeUuid, maxDepth + 1, nodeUuid));
        }
        else  // parentUuid == null
        {
            treeEntries.add(new TreeEntry(nodeUuid, 0, nodeUuid));
        }

        _dao.insert(treeEntries.toArray(new TreeEntry[treeEntries.size()]));
    }

    /**
     * Deletes each row whose node is this one, its self row included; rows that name it as the
     * ancestor of other nodes are not touched.
     */
    public void updateRemoveNode(Node node, BitSet fieldSet) throws OpenActivitiesException
    {
        String nodeUuid = node.getUuid();
        TreeEntry[] ancestors = _dao.getAncestors(nodeUuid);

        for (int i=0; i < ancestors.length; i++)
        {
            _dao.purge(ancestors[i].getNodeUuid(), ancestors[i].getAncestorUuid());
        }
    }

    /**
     * Returns the ancestor uuids recorded in the tree for the given node.
     *
     * @param nodeUuid the node uuid
     * @throws OpenActivitiesException
     */
    public String[] getAncestorUuids(String nodeUuid) throws OpenActivitiesException
    {
        TreeEntry[] entries = _dao.getAncestors(nodeUuid);
        String[] ancestors = new String[entries.length];
        // Includes the node's own uuid when its self row exists, in the order the DAO returns.
        for (int i=0; i < entries.length; i++)
        {
            ancestors[i] = entries[i].getAncestorUuid();
        }
        return (ancestors);
    }

    public TreeEntry[] getAncestors(String nodeUuid) throws OpenActivitiesException
    {
        return (_dao.getAncestors(nodeUuid));
    }

    public String[] getDescendentUuids(String nodeUuid) throws OpenActivitiesException
    {
        return (_dao.getDescendentUuids(nodeUuid));
    }

    // -----------------------------------------------------------------------------------------------------
    //  Move a Node in the tree
    // -----------------------------------------------------------------------------------------------------

    public void reparentThread(String nodeUuid, String oldParentUuid, String newParentUuid) throws OpenActivitiesException
    {
        NodeSummaryBo nodeSummaryBo = new NodeSummaryBo(getExecutionContext());
        nodeSummaryBo.open(nodeUuid);

        NodeCollection desds = nodeSummaryBo.getDescendents(null);
        NodeSummary[] descendents = desds.getNodes();

        // Refuses a new parent that is one of the node's own descendants, since that would put the
        // subtree under itself.
        for (int i=0; i<descendents.length; i++)
        {
            if (newParentUuid.equals(descendents[i].getUuid()))
            {
                throw new OpenActivitiesException(_csresource.getString("err.reparating.node"));
            }
        }

        List<NodeSummary> nodeSummaries = new LinkedList<NodeSummary>();
        nodeSummaries.add(nodeSummaryBo.toDataObject());
        nodeSummaries.addAll(Arrays.asList(descendents));

        TreeEntry[] ancestorsOfMovedNode = getAncestors(nodeUuid);
        TreeEntry[] ancestorsOfNewParent = getAncestors(newParentUuid);
        
        TreeEntry newParentTEntry = _dao.getTreeEntry(newParentUuid, newParentUuid);
        TreeEntry oldNodeTEntry = _dao.getTreeEntry(nodeUuid, nodeUuid);
        // diffInDepth is how far the subtree shifts. Moving a depth-3 node under a depth-1 parent
        // gives newDepth 2 and diffInDepth -1.
        int newDepth = newParentTEntry.getDepth() + 1;
        int diffInDepth = newDepth - oldNodeTEntry.getDepth();

        for (NodeSummary summary : nodeSummaries)
        {
            String summaryUuid = summary.getUuid();

            for (int j=0; j < ancestorsOfMovedNode.length; j++)
            {
                // Only the moved node matches one of its own ancestor rows, so its self row is
                // rewritten at newDepth. For every node in the subtree, rows naming an old
                // ancestor other than the moved node are deleted, which keeps the links inside the
                // subtree.
                if (summaryUuid.equals(ancestorsOfMovedNode[j].getAncestorUuid()))
                {
                    _dao.update(new TreeEntry(summaryUuid, newDepth, summaryUuid));
                }
                else if (!ancestorsOfMovedNode[j].getAncestorUuid().equals(nodeUuid))
                {
                    _dao.purge(summaryUuid, ancestorsOfMovedNode[j].getAncestorUuid());
                }
            }

            // Each node in the subtree gets one row for each of the new parent's rows, the new
            // parent's self row included, copying that ancestor's depth.
            for (int k=0; k < ancestorsOfNewParent.length; k++)
            {
                TreeEntry ancestor = ancestorsOfNewParent[k];
                _dao.insert(new TreeEntry(ancestor.getAncestorUuid(), ancestor.getDepth(), summaryUuid));
            }
        }

        // ------------------------------------------
        // Fix up descendent depths
        // ------------------------------------------

        Set<String> newAncestorUuids = new HashSet<String>();
        for (int k=0; k < ancestorsOfNewParent.length; k++)
        {
            newAncestorUuids.add(ancestorsOfNewParent[k].getAncestorUuid());
        }

        for (int i=0; i<descendents.length; i++)
        {
            TreeEntry[] descEntries = _dao.getAncestors(descendents[i].getUuid());
            for (int j=0; j < descEntries.length; j++)
            {
                TreeEntry mte = descEntries[j];
                // Rows for new ancestors already carry the right depths, so only rows whose
                // ancestor lies inside the moved subtree are shifted. In the example above, a
                // descendant's self row at depth 4 becomes 3.
                if (!newAncestorUuids.contains(mte.getAncestorUuid()))
                {
                    mte.setDepth(mte.getDepth()+diffInDepth);
                    _dao.update(mte);
                }
            }
        }
    }
}
