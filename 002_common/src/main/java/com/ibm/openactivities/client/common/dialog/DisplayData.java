/*
 * Holds a dialog's field state: ResultObjects keyed by field id, a separate map of default values,
 * a return code, and the current user's identity, fetched lazily and cached along with a
 * PermissionHelper. _isDialog chooses the source for getResult: the result map when a dialog
 * returns, the default map when the dialog is first displayed. ResultObjects must be registered
 * with addToResultMap or setValue before setDefaultValues can give them defaults.
 * validateAllResults and setResultsMap then walk every registered object. Identity comes from
 * OAServiceManager on first need and stays cached in the fields.
 */
package com.ibm.openactivities.client.common.dialog;

import com.ibm.openactivities.client.common.service.OAServiceManager;
import com.ibm.openactivities.data.MemberProfile;
import com.ibm.openactivities.data.NodeSummary;
import com.ibm.openactivities.data.helper.PermissionHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 
 * Holds the results and default values of a dialog's UI fields, together
 * with information about the current user.
 * 
 */

public class DisplayData
{
	private int _returnCode;

	/**
	 * A later put under the same key replaces the earlier ResultObject.
	 */
	private Map<String,ResultObject> _resultMap = new HashMap<String,ResultObject>();

	/**
	 * Stays null until the first non-null setDefaultValue call.
	 */
	private Map _defaultValueMap = null;
	
	/**
	 * Defaults to true, so getResult reads the result map unless the boolean constructor sets
	 * false.
	 */
	protected boolean _isDialog = true;
	
	private String _userRole;
	private String _userName;
	private String _ownerDisplayName;
	private String _ownerEmail;
	
	private String _userMembershipID;
	private String _userEmailId;
	private String _userExId;
	
	private PermissionHelper _ph = null;
	
	private String _dialogMode = "";
	
	public DisplayData()
	{ 
		
	}
	
	public DisplayData(boolean isDialog)
	{ 
		_isDialog = isDialog;
	}
	
	

	public int getReturnCode()
	{
		return _returnCode;
	}

	public void setReturnCode(int rc)
	{
		_returnCode = rc;
	}

	public void addToResultMap(String key,
			ResultObject resultObject)
	{
		_resultMap.put(key, resultObject);		
	}

	/**
	 * Every object is validated even after one fails, because the loop does not stop early. An
	 * empty map gives true.
	 */
	public boolean validateAllResults()
	{
		boolean validated = true;
		
		Collection<ResultObject> results = _resultMap.values();
		Iterator<ResultObject> it = results.iterator();
		
		while (it.hasNext())
		{
			ResultObject resultObject = it.next();
			
			if (!resultObject.validateResult())
				validated = false;
		}
		
		return validated;
			
	}
	
	public void setResultsMap()
	{
		Collection<ResultObject> results = _resultMap.values();
		Iterator<ResultObject> it = results.iterator();
		
		while (it.hasNext())
		{
			ResultObject resultObject = it.next();
			
			// Each object's current getObjectResult value is stored as its result, for getResult
			// to read later.
			resultObject.setResult(resultObject.getObjectResult());
			
		}
		
	}

	public Object getResult(String fieldName)
	{		
		/* If we are returning from a dialog, get the value from the results set. */
		if (_isDialog && _resultMap != null)
		{		
			ResultObject resultObject = _resultMap.get(fieldName);
			if (resultObject != null)
			{				
				Object value =  resultObject.getResult();		
				
				// In dialog mode a missing or null result returns null, not the default, because
				// the default branch below needs _isDialog to be false.
				if (value != null)
					return value;							
			}
		}		
		
		/* If we are initially displaying, get the value from the defaults set. */
		if (_defaultValueMap != null && !_isDialog)
			return _defaultValueMap.get(fieldName);
		
		
		return null;
	}

	public void setDefaultValue(String fieldName, Object value)
	{
		// Null values are ignored, so a default cannot be cleared this way.
		if (value == null )
			return;
		
		if (_defaultValueMap == null)
			_defaultValueMap = new HashMap();
		_defaultValueMap.put(fieldName, value);

		return;
	}
	
	public Object getDefaultValue(String fieldName){

		if ( fieldName == null )			
			return null;		
		
		Object o = null;
		
		if ( _defaultValueMap != null )
			o = _defaultValueMap.get(fieldName);		

		return o;
	}
	
	/**
	 * Sets the default values associated with a specific UI object
	 * in the result object. Note that the results objects must have
	 * previously been added to the results map using addToResultMap.
	 * 
	 * @param newDefaultValuesMap - new DefaultValues map
	 */
	public void setDefaultValues(Map newDefaultValuesMap)
	{				
		// Keys with no registered ResultObject are skipped. These defaults go into the
		// ResultObjects, not into _defaultValueMap, so getDefaultValue does not see them.
		Set<Entry> s = newDefaultValuesMap.entrySet();
		Iterator<Entry> it = s.iterator();
		while(it.hasNext())
		{
			Map.Entry me = it.next();
			
			Object fieldId = me.getKey();			
			Object defaultValue = me.getValue();
			
			ResultObject resultObject = _resultMap.get(fieldId);
			
			if (resultObject != null)
				resultObject.setDefaultValue(defaultValue);		
		}
		
	}

	
	public Map getDefaultValues()
	{
		// Returns the internal map itself, which is null until a default has been set.
		return _defaultValueMap;		
	}
		
	
	public void setValue(String fieldId, Object value)
	{ 
		/* just add result object to map */
		addToResultMap(fieldId, new ResultObject(fieldId, value));		
	}
	
	public String getUserRole()
	{ 
		return _userRole; 
	}
	
	public String getUserName()
	{ 
		// Fetched again while the cached name is null or empty.
		if ( _userName == null || _userName.equals("")  ) {
			_userName = OAServiceManager.getOAService().getUserIdentifier();
		}
		
		return _userName;
	}
	
	public void createPermissionHelper(NodeSummary ns)
	{
		/* get the user's membership id */
		if ( _userMembershipID == null )
			getUserMbrID();
		if ( _userEmailId == null )
			getUserEmailID();
		if ( _userExId == null )
			getUserExId();

		
		if (ns == null)
		{
			_ph = null;
			return;
		}
		
		
		try
		{
			// Always rebuilt, unlike getPermissionHelper(ns). A null node or a constructor
			// exception leaves _ph null.
			_ph = new PermissionHelper(_userMembershipID, _userEmailId, _userExId, ns);
		}
		catch (Exception e)
		{
			_ph = null;
		}
			
	}
	
	public PermissionHelper getPermissionHelper(NodeSummary ns)
	{
		// Built only when none is cached, so a later call with a different node still returns the
		// helper made for the first node.
		if ( _ph == null ) {
			
			if (ns == null)
			{
				return null;
			}
			
			if ( _userMembershipID == null )
				getUserMbrID();
			if ( _userEmailId == null )
				getUserEmailID();
			if ( _userExId == null )
				getUserExId();
				
			try
			{
				_ph = new PermissionHelper(_userMembershipID, _userEmailId, _userExId, ns);
			}
			catch (Exception e)
			{
				_ph = null;
			}
				
			
		}
		
		return _ph;
	}
	
	public PermissionHelper getPermissionHelper()
	{
		return _ph;		
	}

	public String getNodeOwnerDisplayName(NodeSummary necessarySummary)
	{
		
		// Read from the creator's member profile and cached once non-empty, so later calls with
		// another summary return the first owner.
		if ( _ownerDisplayName == null || _ownerDisplayName.equals("") ){
				
			if ( necessarySummary != null && necessarySummary.getCreated() != null && necessarySummary.getCreated().getMemberProfile() != null ) {
				
				_ownerDisplayName = necessarySummary.getCreated().getMemberProfile().getDisplayName();
			}
		}
		
		return _ownerDisplayName;
		
	}
	
	public String getNodeOwnerEmail(NodeSummary necessarySummary)
	{
		if ( _ownerEmail == null || _ownerEmail.equals("") ){
				
			if ( necessarySummary != null && necessarySummary.getCreated() != null && necessarySummary.getCreated().getMemberProfile() != null ) {
				
				_ownerEmail = necessarySummary.getCreated().getMemberProfile().getEmail();
			}
		}
		
		return _ownerEmail;
	}
	
	private String getUserMbrID()
	{
		if ( _userMembershipID == null )
			_userMembershipID = OAServiceManager.getOAService().getMemberId();
		return _userMembershipID;
	}
	
	private String getUserEmailID(){
		if ( _userEmailId == null ){
			MemberProfile mp = OAServiceManager.getOAService().getMembershipProfile();
			if ( mp != null )
				_userEmailId = mp.getEmail();
			// With no profile, or a profile without an email, the user identifier stands in for
			// the email.
			if ( _userEmailId == null ){ //Fallback use userId
				_userEmailId = OAServiceManager.getOAService().getUserIdentifier();
				}
		}
		return _userEmailId;
	}
	private String getUserExId()
	{
		// May stay null when there is no profile, and is then fetched again on each call.
		if ( _userExId == null ){
			MemberProfile mp = OAServiceManager.getOAService().getMembershipProfile();
			if ( mp != null )
				_userExId = mp.getExId();
		}
		return _userExId;
	}
	
	public Map<String, ResultObject> getResultMap(){
		// The live map is returned, so changes made through it affect validation and results.
		return _resultMap;
	}
	
	public void setDialogMode(String mode) {
		_dialogMode = mode;
	}
	
	public String getDialogMode() {
		return _dialogMode;
	}
}
