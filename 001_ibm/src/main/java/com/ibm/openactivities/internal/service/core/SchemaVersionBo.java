/*
 * Wraps one schema version record read through SchemaVersionDao: opening by key loads the record
 * or throws NotFoundException, after which getSchemaVersion and toDataObject return its data.
 * Static helpers format the version and mismatch messages from this class's resource bundle.
 */
package com.ibm.openactivities.internal.service.core;

import com.ibm.openactivities.ExecutionContext;
import com.ibm.openactivities.exception.NotFoundException;
import com.ibm.openactivities.exception.OpenActivitiesException;
import com.ibm.openactivities.internal.data.SchemaVersion;
import com.ibm.openactivities.internal.service.store.interfaces.SchemaVersionDao;
import com.ibm.openactivities.util.ResourceBundleHelper;

import java.util.BitSet;

public class SchemaVersionBo extends BaseBo {
	private static ResourceBundleHelper RESOURCE = new ResourceBundleHelper(SchemaVersionBo.class);
	
	private SchemaVersionDao _dao = null;
	private SchemaVersion _data = null;

	/**
	 * Opens from a record that is already loaded, skipping the DAO lookup.
	 */
	protected SchemaVersionBo(ExecutionContext ctx, SchemaVersion v, BitSet properties) throws OpenActivitiesException {
		this(ctx);
		open(v, properties);
	}

	/**
	 * Constructor
	 * @param ctx Execution context
	 * @throws OpenActivitiesException 
	 */
	public SchemaVersionBo(ExecutionContext ctx) throws OpenActivitiesException {
		super(ctx);
		_dao = getDaoFactory().getSchemaVersionDao();
	}

	protected SchemaVersion getDataObject() {
		return _data;
	}
	
	/**
	 * @param key schema version key
	 * @throws OpenActivitiesException 
	 */
	public void open(String key) throws OpenActivitiesException {
		open(key, null);
	}
	
	/**
	 * A missing key raises NotFoundException carrying the key, instead of leaving _data null.
	 */
	public void open(String key, BitSet properties) throws OpenActivitiesException {
		SchemaVersion v = _dao.getSchemaVersion(key);
		if (v == null)
			throw new NotFoundException("key:" + key);
		open(v, properties);
	}

	protected void open(SchemaVersion v, BitSet properties) throws OpenActivitiesException {
		super.open(properties);
		_data = v;
	}

	public SchemaVersion toDataObject() throws OpenActivitiesException {
		return _data;
		
	}
	
	/**
	 * Requires a prior open, because _data stays null until then.
	 */
	public int getSchemaVersion() {
		return _data.getDbSchemaVersion();
	}
	
	/**
	 * Both numbers are passed as strings into the "err.schema.verification" message.
	 */
	public static String getSchemaVerificationErrorMessage(int actualVersion, int requiredVersion) {
		return RESOURCE.getString("err.schema.verification", String.valueOf(actualVersion), String.valueOf(requiredVersion));
	}
	
	public static String getSchemaVersionMessage(int version) {
		return RESOURCE.getString("info.schema.version", String.valueOf(version));
	}
	

}
