/*
 * Hands out the store's data-access objects, one getter per DAO interface, from a single shared
 * factory. Each getter asks DaoConfig.getDaoManager() for the DAO the first time it is called. It
 * keeps the result in its own field, so later calls return the same object. clearInstance swaps
 * the shared INSTANCE for an empty factory, so the next getter calls on INSTANCE fetch fresh DAOs.
 * Callers that kept a reference to the old factory keep its cached DAOs.
 */
package com.ibm.openactivities.internal.service.store;

import com.ibm.openactivities.internal.service.store.interfaces.AclEntryDao;
import com.ibm.openactivities.internal.service.store.interfaces.ContentReferenceDao;
import com.ibm.openactivities.internal.service.store.interfaces.EventLogEntryDao;
import com.ibm.openactivities.internal.service.store.interfaces.ExtDataDao;
import com.ibm.openactivities.internal.service.store.interfaces.MemberProfileDao;
import com.ibm.openactivities.internal.service.store.interfaces.NodeDao;
import com.ibm.openactivities.internal.service.store.interfaces.NodeMemberDao;
import com.ibm.openactivities.internal.service.store.interfaces.NodeSummaryDao;
import com.ibm.openactivities.internal.service.store.interfaces.SchemaVersionDao;
import com.ibm.openactivities.internal.service.store.interfaces.TagDao;
import com.ibm.openactivities.internal.service.store.interfaces.ThumbnailDao;
import com.ibm.openactivities.internal.service.store.interfaces.TrashDao;
import com.ibm.openactivities.internal.service.store.interfaces.TreeDao;
import com.ibm.openactivities.internal.service.store.sqlmapdao.DaoConfig;

/**
 * Factory as a singleton
 * Creates corresponding Daos
 */
public class DaoFactory {
	/**
	 * Shared factory that callers reach directly. It is not final, so clearInstance can replace
	 * it, and code should read INSTANCE each time rather than keep it.
	 */
	public static DaoFactory INSTANCE = new DaoFactory();

	/**
	 * Drops every cached DAO at once by building a new, empty factory. The old factory is not
	 * changed.
	 */
	public static void clearInstance() {
		INSTANCE = new DaoFactory();
	}
	
	/**
	 * One cache field per DAO type. Each starts null and is filled on the first call to its
	 * getter, then never reset.
	 */
	private NodeDao _nodeDao;
	private ExtDataDao _extDataDao;
	private AclEntryDao _aclEntryDao;
	private NodeMemberDao _nodeMemberDao;
	private MemberProfileDao _memberProfileDao;
	private SchemaVersionDao _schemaVersionDao;
	private TreeDao _treeDao;
	private TagDao _tagDao;
	private NodeSummaryDao _nodeSummaryDao;
	private EventLogEntryDao _eventLogEntryDao;
	private ContentReferenceDao _contentReferenceDao;
	private ThumbnailDao _thumbnailDao;
	private TrashDao _trashDao;

	
	/**
	 * Looks up the DAO by its interface class and casts the result. A null from the manager is not
	 * cached, so the lookup runs again on the next call. The other getters below follow the same
	 * pattern.
	 */
	public NodeDao getNodeDao() {
		if (_nodeDao == null)
			_nodeDao = (NodeDao) DaoConfig.getDaoManager().getDao(NodeDao.class);

		return _nodeDao;
	}
	
	public ExtDataDao getExtDataDao() {
		if (_extDataDao == null)
			_extDataDao = (ExtDataDao) DaoConfig.getDaoManager().getDao(ExtDataDao.class);

		return _extDataDao;
	}
	
	public AclEntryDao getAclEntryDao() {
		if (_aclEntryDao == null)
			_aclEntryDao = (AclEntryDao) DaoConfig.getDaoManager().getDao(AclEntryDao.class);

		return _aclEntryDao;
	}

	public NodeMemberDao getNodeMemberDao() {
		if (_nodeMemberDao == null)
			_nodeMemberDao = (NodeMemberDao) DaoConfig.getDaoManager().getDao(NodeMemberDao.class);

		return _nodeMemberDao;
	}

	public MemberProfileDao getMemberProfileDao() {
		if (_memberProfileDao == null)
			_memberProfileDao = (MemberProfileDao) DaoConfig.getDaoManager().getDao(MemberProfileDao.class);

		return _memberProfileDao;
	}
	
	public SchemaVersionDao getSchemaVersionDao() {
		if (_schemaVersionDao == null)
			_schemaVersionDao = (SchemaVersionDao) DaoConfig.getDaoManager().getDao(SchemaVersionDao.class);

		return _schemaVersionDao;
	}

	public TreeDao getTreeDao() {
		if (_treeDao == null)
			_treeDao = (TreeDao) DaoConfig.getDaoManager().getDao(TreeDao.class);

		return _treeDao;
	}	
	
	public TagDao getTagDao() {
		if (_tagDao == null)
			_tagDao = (TagDao) DaoConfig.getDaoManager().getDao(TagDao.class);

		return _tagDao;
	}	
  	
	public NodeSummaryDao getNodeSummaryDao() {
		if (_nodeSummaryDao == null)
		  _nodeSummaryDao = (NodeSummaryDao) DaoConfig.getDaoManager().getDao(NodeSummaryDao.class);

		return _nodeSummaryDao;
	}

	public EventLogEntryDao getEventLogEntryDao() {
		if (_eventLogEntryDao == null)
		  _eventLogEntryDao = (EventLogEntryDao) DaoConfig.getDaoManager().getDao(EventLogEntryDao.class);

		return _eventLogEntryDao;
	}

	public ContentReferenceDao getContentReferenceDao() {
		if (_contentReferenceDao == null)
		  _contentReferenceDao = (ContentReferenceDao) DaoConfig.getDaoManager().getDao(ContentReferenceDao.class);

		return _contentReferenceDao;
	}
	
	public ThumbnailDao getThumbnailDao() {
		if (_thumbnailDao == null)
		  _thumbnailDao = (ThumbnailDao) DaoConfig.getDaoManager().getDao(ThumbnailDao.class);

		return _thumbnailDao;
	}

	/**
	 * Last of the lazy getters. Adding a new DAO type means adding a field here plus a getter of
	 * the same shape.
	 */
	public TrashDao getTrashDao() {
		if (_trashDao == null)
		  _trashDao = (TrashDao) DaoConfig.getDaoManager().getDao(TrashDao.class);

		return _trashDao;
	}

}
