/*
 * Stores a long string against a node uuid and type as a series of rows of at most 2000 characters
 * each, numbered from 0, and reads it back by joining them in order. update first deletes the
 * existing rows by walking sequence numbers from 0 until one is missing, then slices the new value
 * and inserts one row per slice. Reads and deletes both go through the same per-sequence lookup,
 * so both rely on the rows being numbered without gaps. SQL failures surface as DaoException.
 */
package com.ibm.openactivities.internal.service.store.sqlmapdao;

import com.ibatis.dao.client.DaoException;
import com.ibatis.dao.client.DaoManager;
import com.ibm.openactivities.internal.service.core.ExtData;
import com.ibm.openactivities.internal.service.store.interfaces.ExtDataDao;
import com.ibm.openactivities.resources.CSResourceBundle;
import com.ibm.openactivities.util.GuidGenerator;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ExtDataSqlMapDao extends BaseDao implements ExtDataDao
{
	/**
	 * Maximum characters per stored row; update slices the value at this width.
	 */
	private static final int CHUNK_SIZE = 2000;

	private static ResourceBundleHelper _csresource =
			CSResourceBundle.getResourceHelper();

	public ExtDataSqlMapDao(DaoManager daoManager)
	{
		super(daoManager);
	}

	/*
	 * Reassembles the value from its chunks, in sequence order.
	 */
	@Override
	public String getByNodeUuid(String nodeUuid, int type)
	{		
		ExtData data = null;
		int seqNum = 0;
		StringBuffer extDataValue = new StringBuffer();
		try {
			// The loop stops at the first missing sequence number, so chunks must be contiguous
			// from 0. A gap cuts off everything after it. A SQLException is rethrown as a
			// DaoException.
			while ((data = getByNodeUuidAndSeqNum(nodeUuid, type, seqNum)) != null){
				extDataValue.append(data.getChunk());
				seqNum++;
			}
		} catch (SQLException se) {
			System.out.println(se.toString());			
			throw new DaoException(se.toString(), se);
		}
		return extDataValue.toString();
	}

	/**
	 * Looks up one chunk by node, type and sequence number; returns null when no row matches, and
	 * the first row when more than one does.
	 */
	private ExtData getByNodeUuidAndSeqNum(String nodeUuid, int type, int seqNum) throws SQLException {
		ExtData data = null;
		Map map = new TreeMap();
		map.put("uuid", nodeUuid);
		map.put("type", type);
		map.put("seqNum", seqNum);
		List dataList = getSqlMapExecutor().queryForList("ExtData.getExtData", map);
		if (dataList == null || dataList.isEmpty()){
			return null;
		} else{
			data = (ExtData)dataList.get(0);
		}			
		return data;
	}
	
	public void update(String nodeUuid, int type, String value)
	{	
		// First remove any previous chunks.		
		removeAll(nodeUuid, type);

		// Now chunk it up and insert the chunks.
		int seqNum =0;
		int len = value.length();
		// Example: a 4500-character value yields slices [0,2000), [2000,4000) and [4000,4500),
		// stored as sequence 0, 1 and 2. An empty value inserts nothing, so a later read returns
		// an empty string.
		for(int i=0; i<len; ){
			int end = i + CHUNK_SIZE;
			if (end > len){
				end = len;
			}
			// add the chunk.
			insertChunk(nodeUuid, type, value.substring(i, end), seqNum++);			
			i=end;
		}		
	}

	private void insertChunk(String nodeUuid, int type, String chunk, int seqNum){
		ExtData newChunk = new ExtData();
		// Each chunk row gets its own generated uuid, which is what remove later purges by.
		newChunk.setUuid(GuidGenerator.next());
		newChunk.setNodeUuid(nodeUuid);
		newChunk.setDataType(type);
		newChunk.setSeqNum(seqNum);
		newChunk.setChunk(chunk);		
		try {
			getSqlMapExecutor().insert("ExtData.insertExtData", newChunk);
		} catch (SQLException e) {
			throw new DaoException(_csresource.getString("err.insert.contentref", new Object[]{e}),e);
		}
	}

	private void removeAll(String nodeUuid, int type) {
		ExtData data = null;
		int i=0;
		try {
			// Deletes the row at each sequence number in turn until a lookup finds none.
			while ((data = getByNodeUuidAndSeqNum(nodeUuid, type, i)) != null){
				remove(data);
				i++;
			}
		} catch (SQLException e1) {
			throw new DaoException(e1.toString(), e1);
		}		
	}
	
	private void remove(ExtData data){
		if (data == null){
			return;
		}
		try {
			// Purges a single row by its own uuid, not by node and type.
			getSqlMapExecutor().update("ExtData.purgeExtData", data.getUuid());
		} catch (SQLException e) {
			throw new DaoException(e.toString(), e);
		}		
	}
}
