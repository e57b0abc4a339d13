/*
 * Package-private contract for a named entry with a child count and an attached data object.
 */
package com.ibm.openactivities.client.common.ui;

interface ICategory
{
	void setName(String strData);
	String getName();
	
	void setChildernCount(int cnt);
	int getChildrenCount();
	
	void setData(Object object);
	Object getData();
}
