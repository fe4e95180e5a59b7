package com.lanronia.dbconnection.utils;

import java.io.Serializable;

/**
 * Stand-in for the maker's connection library: the base of its enumerated
 * types, an integer and a name.
 */
public abstract class EnumTypeBase implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final int type;
	private final String name;

	protected EnumTypeBase(int type, String name)
	{
		this.type = type;
		this.name = name;
	}

	public int getType()
	{
		return type;
	}

	public String toString()
	{
		return name;
	}
}
