package com.lanronia.dbconnection;

import com.lanronia.dbconnection.utils.EnumTypeBase;

/**
 * Stand-in for the maker's connection library: the database server types.
 */
public class EnumServerType extends EnumTypeBase
{
	private static final long serialVersionUID = 1L;

	public static final EnumServerType DB2 = new EnumServerType(1, "DB2");
	public static final EnumServerType ORACLE = new EnumServerType(2, "ORACLE");
	public static final EnumServerType SQLSERVER = new EnumServerType(4, "SQLSERVER");
	public static final EnumServerType SYBASE = new EnumServerType(5, "SYBASE");
	public static final EnumServerType POSTGRESQL = new EnumServerType(6, "POSTGRESQL");

	protected EnumServerType(int type, String name)
	{
		super(type, name);
	}
}
