package com.ibm.openactivities.data;

import java.io.Serializable;

/**
 * A tag on a node: its name, the uuid of the stored tag row and how often it is used.
 * Two tags are equal when their names are equal; they sort by name.
 */
public class Tag implements Serializable, Comparable<Tag>
{
	private static final long serialVersionUID = 1L;

	private String _name;
	private String _uuid;
	private int _frequency;

	public Tag()
	{
	}

	public Tag(String name)
	{
		_name = name;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public String getUuid()
	{
		return _uuid;
	}

	public void setUuid(String uuid)
	{
		_uuid = uuid;
	}

	public int getFrequency()
	{
		return _frequency;
	}

	public void setFrequency(int frequency)
	{
		_frequency = frequency;
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof Tag))
			return false;
		String name = ((Tag) obj)._name;
		return _name == null ? name == null : _name.equals(name);
	}

	public int hashCode()
	{
		return _name == null ? 0 : _name.hashCode();
	}

	public int compareTo(Tag other)
	{
		return String.valueOf(_name).compareTo(String.valueOf(other._name));
	}

	public String toString()
	{
		return _name;
	}
}
