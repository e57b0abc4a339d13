/*
 * Holds one attribute test parsed from a predicate such as @type="text". Splitting on @, = and
 * quote characters gives ["", "type", "", "text"], since the trailing empty piece is dropped, so
 * the name and value come from indexes 1 and 3. Any other piece count leaves both fields null.
 */
package com.ibm.trl.acf.xpath;

class Condition {
	private String attrName;
	private String attrValue;	
	
	public Condition(String condition) {
		attrName = null;
		attrValue = null;
		
		condition = condition.trim();
		String[] conditions = condition.split("[@=\"\']");
		
		if (conditions.length == 4) {
			attrName = conditions[1];
			attrValue = conditions[3];
		}
	}
	
	public String getAttrName() {
		return attrName;
	}
	
	public String getAttrValue() {
		return attrValue;
	}
	
	/**
	 * Two conditions match when both names are null, or when both names and both values are equal
	 * ignoring case.
	 */
	public boolean equals(Condition condition) {
		if (attrName == null) {
			if (condition.getAttrName() == null) {
				return true;
			}else{
				return false;
			}
		}		
		return attrName.equalsIgnoreCase(condition.getAttrName())
			&& attrValue.equalsIgnoreCase(condition.getAttrValue());
	}
}
