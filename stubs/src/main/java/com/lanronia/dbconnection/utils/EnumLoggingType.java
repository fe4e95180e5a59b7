package com.lanronia.dbconnection.utils;

/**
 * Stand-in for the maker's connection library: how a statement is logged.
 */
public final class EnumLoggingType extends EnumTypeBase
{
	private static final long serialVersionUID = 1L;

	public static final EnumLoggingType DEFAULT = new EnumLoggingType(1, "Default");

	private EnumLoggingType(int type, String name)
	{
		super(type, name);
	}
}
