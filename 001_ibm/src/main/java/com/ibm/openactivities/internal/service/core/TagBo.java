package com.ibm.openactivities.internal.service.core;

import com.ibm.openactivities.ExecutionContext;
import com.ibm.openactivities.data.MemberStamp;
import com.ibm.openactivities.data.helper.DateHelper;
import com.ibm.openactivities.exception.NotFoundException;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.data.TagEntry;
import com.ibm.openactivities.internal.service.store.interfaces.TagDao;

/**
 * Core business object for one tag of a node.
 */
public class TagBo extends BaseBo {
	private TagDao _dao = null;
	private TagEntry _data = null;

	public TagBo(ExecutionContext context) throws OpenActivitiesException {
		super(context);
		_dao = getDaoFactory().getTagDao();
	}

	public void open(String tagUuid) throws OpenActivitiesException {
		TagEntry data = _dao.getTag(tagUuid);
		if (data == null)
			throw new NotFoundException("uuid:" + tagUuid);
		super.open(null);
		_data = data;
	}

	/**
	 * Stores the tag on its node for the member of the context. A name that the node already
	 * carries is not stored twice: that entry is opened instead.
	 */
	public void create(TagEntry tag) throws OpenActivitiesException {
		TagEntry[] existing = _dao.getTagObjectsForNode(tag.getNodeUuid(), null);
		for (int i = 0; i < existing.length; i++) {
			if (existing[i].getName().equals(tag.getName())) {
				super.open(null);
				_data = existing[i];
				return;
			}
		}
		MemberStamp stamp = new MemberStamp(DateHelper.getCurrentTimestamp(), getMemberProfile());
		tag.setUuid(generateUuid());
		tag.setOwnerId(getExecutionContext().getMemberId());
		tag.setCreated(stamp);
		tag.setLastModified(stamp);
		_dao.insert(tag);
		super.open(null);
		_data = tag;
	}

	/**
	 * Deletes the opened tag; its data object stays readable.
	 */
	public void remove() throws OpenActivitiesException {
		_dao.purge(_data.getUuid());
		close();
	}

	public TagEntry getDataObject() {
		return _data;
	}

	public TagEntry toDataObject() {
		return _data;
	}
}
