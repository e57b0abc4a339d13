package com.ibm.openactivities.client.common.dialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Label, value and type for one entry field, identified by its constant. Ordering and comparison
 * use only the constant.
 */
public class EntryFieldDataObject implements Comparable<EntryFieldDataObject> {

	private String _constant;
	/**
	 * The label starts as an empty string; the value and type start as null.
	 */
	private String _label = "";
	private Object _value;
	
	private String _type;
	
	//for storing miscellaneous entries into an object.
	private Map <String, Object> miscValueMap = new HashMap<String, Object>();
	
	public void addEntryToMiscMap(String key, Object value){
		miscValueMap.put(key, value);
	}
	
	public Object getValueFromMiscMap(String key){
		return miscValueMap.get(key);
	}
	
	/**
	 * 
	 * @param constant  ---> the object's specific constant so we can reference from the model the specific _fields.get(x) we want.
	 */
	public EntryFieldDataObject(String constant){
		_constant = constant;
	}
	
	public void setLabel(String label){
		_label = label;
	}
	
	public String getLabel(){
		return _label;
	}
	
	public void setValue(Object value){
		_value = value;
	}
	
	public Object getValue(){
		return _value;
	}
	
	public String getFieldConstant(){
		return _constant;
	}
	
	public String getType(){
		return _type;
	}
	
	public void setType(String type){
		_type = type;
	}
	
	@Override
	public int compareTo(EntryFieldDataObject obj) {
		
		// A null argument sorts this object after it.
		if(obj == null){
			return 1;
		}
		
		return _constant.compareTo(obj.getFieldConstant());
	}
	
	
}
