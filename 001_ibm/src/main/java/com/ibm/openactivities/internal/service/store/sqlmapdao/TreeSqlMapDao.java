/*
 * Reads and writes tree entries through named iBATIS SQL map statements, using the executor that
 * the base class supplies. Each entry is keyed by a node uuid paired with an ancestor uuid. The
 * ancestor and descendant lookups take only a node uuid and turn the query lists into arrays.
 * Every method catches SQLException and rethrows it as an unchecked DaoException, whose message
 * comes from the shared resource bundle under a key for that operation, formatted with the
 * original exception.
 */
package com.ibm.openactivities.internal.service.store.sqlmapdao;

import com.ibatis.dao.client.DaoException;
import com.ibatis.dao.client.DaoManager;
import com.ibm.openactivities.internal.data.TreeEntry;
import com.ibm.openactivities.internal.service.store.interfaces.TreeDao;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TreeSqlMapDao extends BaseDao implements TreeDao {

    /**
     * Static and shared by all instances; it only supplies the localized text for the DaoException
     * messages.
     */
    private static ResourceBundleHelper _csresource = CSResourceBundle.getResourceHelper();

    public TreeSqlMapDao(DaoManager daoManager) {
        super(daoManager);
    }

    /**
     * Insert a tree entry.
     */
    public void insert(TreeEntry added) {
        try {
            getSqlMapExecutor().insert("Tree.insertTreeEntry", added);
        } catch (SQLException e) {
            throw new DaoException(_csresource.getString("err.insert.treeentry", new Object[] { e }), e);
        }
    }

    /**
     * Insert mutiple tree entries.
     */
    public void insert(TreeEntry[] added) {
        try {
            // Every insert is queued between startBatch and executeBatch so the rows are sent
            // together; an empty array still starts and executes an empty batch.
            getSqlMapExecutor().startBatch();

            for (int i = 0; i < added.length; i++) {
                getSqlMapExecutor().insert("Tree.insertTreeEntry", added[i]);
            }

            getSqlMapExecutor().executeBatch();
        } catch (SQLException e) {
            throw new DaoException(_csresource.getString("err.insert.treeentry", new Object[] { e }), e);
        }

    }

    /**
     * Update a tree entry.
     */
    public void update(TreeEntry updated) {
        try {
            getSqlMapExecutor().update("Tree.updateTreeEntry", updated);
        } catch (SQLException e) {
            throw new DaoException(_csresource.getString("err.update.treeentry", new Object[] { e }), e);
        }
    }

    /**
     * Purge a tree entry from the database.
     *  
     */
    public void purge(String nodeUuid, String ancestorUuid) {
        try {
            // The map keys are looked up by name when the mapped statement binds its parameters,
            // so they must keep these exact spellings.
            Map paramMap = new TreeMap();
            paramMap.put("nodeUuid", nodeUuid);
            paramMap.put("ancestorUuid", ancestorUuid);

            getSqlMapExecutor().delete("Tree.purgeTreeEntry", paramMap);
        } catch (SQLException e) {
            throw new DaoException(_csresource.getString("err.purge.treeentry", new Object[] { e }), e);
        }
    }

    /**
     * Get one tree entry by uuid and ancestor uuid.
     *  
     */
    public TreeEntry getTreeEntry(String nodeUuid, String ancestorUuid) {
        TreeEntry treeEntry = null;

        try {
            Map paramMap = new TreeMap();
            paramMap.put("nodeUuid", nodeUuid);
            paramMap.put("ancestorUuid", ancestorUuid);

            // When no row matches, iBATIS queryForObject returns null, so callers get null rather
            // than an exception.
            treeEntry = (TreeEntry) getSqlMapExecutor().queryForObject("Tree.getTreeEntry", paramMap);
        } catch (SQLException e) {
            throw new DaoException(_csresource.getString("err.get.treeentry", new Object[] { e }), e);
        }

        return treeEntry;
    }

    /**
     * Get ancestor uuids.
     */
    public String[] getAncestorUuids(String nodeUuid) {
        String[] ancestorUuids;

        try {
            List treeEntries = getSqlMapExecutor().queryForList("Tree.getAncestorUuids", nodeUuid);

            // The typed toArray needs every list element to be a String, or it throws
            // ArrayStoreException; an empty result gives an empty array, never null.
            ancestorUuids = (String[]) treeEntries.toArray(new String[treeEntries.size()]);
        } catch (SQLException e) {
            throw new DaoException(_csresource.getString("err.get.ancestor.uuids", new Object[] { e }), e);
        }

        return ancestorUuids;
    }

    /**
     * Get ancestor tree entries.
     */
    public TreeEntry[] getAncestors(String nodeUuid) {
        TreeEntry[] treeEntries = null;

        try {
            List queryTreeEntries = getSqlMapExecutor().queryForList("Tree.getAncestorTreeEntry", nodeUuid);

            // The mapped statement must produce TreeEntry objects for this cast array to fill; no
            // matches yields a zero-length array.
            treeEntries = (TreeEntry[]) queryTreeEntries.toArray(new TreeEntry[queryTreeEntries.size()]);
        } catch (SQLException e) {
            throw new DaoException(_csresource.getString("err.get.ancestor.treeentries", new Object[] { e }), e);
        }

        return treeEntries;
    }

    /**
     * Get descendent uuids of the specified uuid
     */
    public String[] getDescendentUuids(String nodeUuid) {
        String[] descendentUuids = null;

        try {
            List queryDescendentUuids = getSqlMapExecutor().queryForList("Tree.getDescendentUuids", nodeUuid);

            // Same conversion as for ancestor uuids: one String per row, in the order the query
            // returns them.
            descendentUuids = (String[]) queryDescendentUuids.toArray(new String[queryDescendentUuids.size()]);
        } catch (SQLException e) {
            throw new DaoException(_csresource.getString("err.get.descendent.uuids", new Object[] { e }), e);
        }

        return descendentUuids;
    }
}
